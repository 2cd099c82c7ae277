/*
 * Stand-in for the Alipay billing service (the real payment service is not rebuilt).
 * It plays the payment side for ExternalPartner: it takes the order the app hands it
 * (order number, subject, body, price) and answers in the form of the Alipay client's result:
 *   resultStatus={code};memo={text};result={out_trade_no="..."&subject="..."&body="..."&total_fee="..."}
 * Codes: 9000 paid, 6001 not paid (the payer did not pay), 4000 the order is not payable.
 * It always answers not paid; only a test may switch it to paid (the package-private field below).
 */
package com.peldalin.selfplatform.stubs.pay;

import java.util.Locale;

public final class AlipayStandIn {

    public static final String STATUS_PAID = "9000";
    public static final String STATUS_NOT_PAID = "6001";
    public static final String STATUS_NOT_PAYABLE = "4000";

    /** set only by tests */
    static boolean sPaid = false;

    private AlipayStandIn() {
    }

    public static String pay(String orderNo, String subject, String body, double price) {
        String status;
        String memo;
        if (orderNo == null || orderNo.trim().length() == 0 || subject == null || !(price > 0)) {
            status = STATUS_NOT_PAYABLE;
            memo = "订单信息有误";
        } else if (sPaid) {
            status = STATUS_PAID;
            memo = "支付成功";
        } else {
            status = STATUS_NOT_PAID;
            memo = "用户中途取消";
        }
        return "resultStatus={" + status + "};memo={" + memo + "};result={out_trade_no=\"" + orderNo
                + "\"&subject=\"" + subject + "\"&body=\"" + body + "\"&total_fee=\""
                + String.format(Locale.US, "%.2f", price) + "\"}";
    }
}
