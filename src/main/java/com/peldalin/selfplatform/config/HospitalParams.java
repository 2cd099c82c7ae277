package com.peldalin.selfplatform.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reading the hospital's parameters (GlobalSettings.getHospitalParams). A list value holds codes
 * separated by commas; MobileFunctionList names the hospital's functions, each mapped to a home tile
 * key 0..18 (see ExHomeLayoutAdapter).
 */
public class HospitalParams {

    private Map<String, Integer> mHomeMapping;

    /**
     * @return the codes of a list value; empty for null or ""
     */
    public static List<String> getFields(String value) {
        List<String> fields = new ArrayList<String>();
        if (value != null) {
            for (String field : Arrays.asList(value.split(","))) {
                if (field.trim().length() > 0) {
                    fields.add(field.trim());
                }
            }
        }
        return fields;
    }

    /**
     * @return the parameter's value, "" when the hospital has none
     */
    public static String getValue(Map<String, String> params, String key) {
        String value = params == null ? null : params.get(key);
        return value == null ? "" : value;
    }

    public static boolean isShow(String field, List<String> fields) {
        return fields != null && fields.contains(field);
    }

    /**
     * function codes of MobileFunctionList and the home tiles they show
     */
    public void initHomeParamsMapping() {
        mHomeMapping = new HashMap<String, Integer>();
        mHomeMapping.put("1001", 0);   // 预约挂号
        mHomeMapping.put("1002", 0);   // 当日挂号
        mHomeMapping.put("1003", 5);   // 挂号查询
        mHomeMapping.put("1101", 4);   // 处方
        mHomeMapping.put("1102", 3);   // 门诊缴费
        mHomeMapping.put("1103", 18);  // 处方缴费明细
        mHomeMapping.put("1201", 2);   // 充值
        mHomeMapping.put("1202", 15);  // 预付订单
        mHomeMapping.put("1203", 13);  // 住院费用
        mHomeMapping.put("1301", 1);   // 检验单
        mHomeMapping.put("1302", 11);  // 检查单
        mHomeMapping.put("1303", 17);  // 检查导航
        mHomeMapping.put("1401", 12);  // 排队
        mHomeMapping.put("1402", 16);  // 药品查询
        mHomeMapping.put("1403", 14);  // 智能导诊
        mHomeMapping.put("1501", 6);   // 健康宣教
        mHomeMapping.put("1502", 10);  // 健康百科
        mHomeMapping.put("1601", 9);   // 地图导航
        mHomeMapping.put("1602", 8);   // 科室医生
        mHomeMapping.put("1603", 7);   // 医院介绍
    }

    /**
     * @return the home tile key (below count) of a function code, -1 when it has no tile
     */
    public int isShowHomeItem(String code, int count) {
        Integer key = mHomeMapping.get(code);
        return key != null && key < count ? key : -1;
    }
}
