/*
 * Part of the hospital server STAND-IN: computes a member's health report from the member's stored
 * sign records (latest value of each sign, checked against common adult reference ranges).
 */
package com.peldalin.selfplatform.stubs.server;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class HealthReportMaker {

    static JsonObject make(HospitalServer server, String ehrId) throws ParseException {
        Double systolic = value(server.latest(ehrId, 2));
        Double diastolic = value(server.latest(ehrId, 1));
        Double heartRate = value(server.latest(ehrId, 3));
        Double oxygen = value(server.latest(ehrId, 4));
        Double fat = value(server.latest(ehrId, 5));
        Double weight = value(server.latest(ehrId, 6));
        Double bmi = value(server.latest(ehrId, 13));

        List<String> findings = new ArrayList<String>();
        int measured = 0;
        if (systolic != null && diastolic != null) {
            measured++;
            if (systolic >= 140 || diastolic >= 90) {
                findings.add("血压偏高");
            } else if (systolic < 90 || diastolic < 60) {
                findings.add("血压偏低");
            }
        }
        if (heartRate != null) {
            measured++;
            if (heartRate < 60) {
                findings.add("心率偏慢");
            } else if (heartRate > 100) {
                findings.add("心率偏快");
            }
        }
        if (oxygen != null) {
            measured++;
            if (oxygen < 95) {
                findings.add("血氧偏低");
            }
        }
        if (bmi != null) {
            measured++;
            if (bmi < 18.5) {
                findings.add("体重偏轻");
            } else if (bmi >= 28) {
                findings.add("肥胖");
            } else if (bmi >= 24) {
                findings.add("体重超重");
            }
        }
        if (fat != null) {
            measured++;
            if (fat > (server.sexOf(ehrId) == 2 ? 32 : 25)) {
                findings.add("体脂率偏高");
            }
        }

        JsonObject data = new JsonObject();
        data.addProperty("BodyFat", text(fat, "%.1f", "0"));
        data.addProperty("BMI", text(bmi, "%.1f", "0"));
        data.addProperty("HeartRate", text(heartRate, "%.0f", "--"));
        data.addProperty("HeartRateUnit", "次/分");
        data.addProperty("SystolicPressure", text(systolic, "%.0f", "--"));
        data.addProperty("DiastolicPressure", text(diastolic, "%.0f", "--"));
        data.addProperty("SystolicPressureUnit", "mmHg");
        data.addProperty("BloodOxygen", text(oxygen, "%.0f", "--"));
        data.addProperty("BloodOxygenUnit", "%");
        data.addProperty("Weight", text(weight, "%.1f", "--"));
        data.addProperty("WeightUnit", "kg");
        Double stature = weight != null && bmi != null && bmi > 0 ? Math.sqrt(weight / bmi) * 100 : null;
        data.addProperty("Stature", text(stature, "%.0f", "--"));
        data.addProperty("StatureUnit", "cm");

        JsonObject report = new JsonObject();
        report.addProperty("Score", measured == 0 ? "0" : String.valueOf(100 - 10 * findings.size()));
        if (measured == 0) {
            report.addProperty("Msg", "暂无体征数据，请先测量");
        } else if (findings.isEmpty()) {
            report.addProperty("Msg", "各项指标正常，请继续保持");
        } else {
            StringBuilder msg = new StringBuilder();
            for (String finding : findings) {
                msg.append(msg.length() == 0 ? "" : "，").append(finding);
            }
            report.addProperty("Msg", msg.append("，请注意").toString());
        }
        report.add("RecData", data);
        return report;
    }

    private static Double value(JsonObject rec) {
        try {
            return rec == null ? null : Double.valueOf(rec.get("SignValue").getAsString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(Double value, String format, String none) {
        return value == null ? none : String.format(Locale.US, format, value);
    }
}
