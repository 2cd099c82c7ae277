package com.peldalin.selfplatform.module.pay.zhifubao;

import java.io.Serializable;

/**
 * 支付宝支付的商品信息：名称、描述、价格（元）
 */
public class Product implements Serializable {

    private String subject;
    private String body;
    private double price;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
