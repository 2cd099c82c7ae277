/*
 * A read-only view of a report: a score and a message as strings, plus a nested HealthReportData
 * of readings. Each reading is a string, and most carry a separate unit string.
 */
package com.peldalin.selfplatform.module.net.beans;

/**
 * A family member's health report, computed by the hospital server from the member's stored sign
 * records: a score, a message and the latest readings with their units.
 */
public class HealthReport {

    /**
     * A string, not a number; no parsing happens here.
     */
    private String Score;
    private String Msg;
    /**
     * The nested readings; there are no setters, so nothing in this class ever assigns it.
     */
    private HealthReportData RecData;

    public String getScore() {
        return Score;
    }

    public String getMsg() {
        return Msg;
    }

    public HealthReportData getRecData() {
        return RecData;
    }

    /**
     * Each value has only a getter and is kept as text, so callers format or parse it themselves.
     * Body fat, BMI and diastolic pressure have no unit field of their own.
     */
    public static class HealthReportData {
        private String BodyFat;
        private String BMI;
        private String HeartRate;
        private String HeartRateUnit;
        private String SystolicPressure;
        private String SystolicPressureUnit;
        private String DiastolicPressure;
        private String BloodOxygen;
        private String BloodOxygenUnit;
        private String Weight;
        private String WeightUnit;
        private String Stature;
        private String StatureUnit;

        public String getBodyFat() {
            return BodyFat;
        }

        public String getBMI() {
            return BMI;
        }

        public String getHeartRate() {
            return HeartRate;
        }

        public String getHeartRateUnit() {
            return HeartRateUnit;
        }

        public String getSystolicPressure() {
            return SystolicPressure;
        }

        public String getSystolicPressureUnit() {
            return SystolicPressureUnit;
        }

        public String getDiastolicPressure() {
            return DiastolicPressure;
        }

        public String getBloodOxygen() {
            return BloodOxygen;
        }

        public String getBloodOxygenUnit() {
            return BloodOxygenUnit;
        }

        public String getWeight() {
            return Weight;
        }

        public String getWeightUnit() {
            return WeightUnit;
        }

        public String getStature() {
            return Stature;
        }

        public String getStatureUnit() {
            return StatureUnit;
        }
    }
}
