/*
 * Health data helpers: one fills a sign record for the current family account from raw values, the
 * other expands a day range into a list of formatted day strings. Both parse text dates, and a
 * parse failure is logged or printed rather than thrown.
 */
package com.peldalin.selfplatform.common.utils;

import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.db.T_Phr_SignRec;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HealthCommonUtils {

    /**
     * Builds a sign record for the current family account.
     * 
     * @param dataTime
     * @param signCode
     * @param signValue
     * @param deviceName
     * @param groupId
     * @return
     */
    public static T_Phr_SignRec generateADemoSign(String dataTime,
            int signCode, String signValue, String deviceName, String groupId) {

        T_Phr_SignRec sc = new T_Phr_SignRec();

        sc.setSignCode(signCode);
        sc.setSignValue(signValue);
        sc.setTerminalNo(deviceName);
        // The EHR id comes from the current family account in the global settings, so one must be
        // set before this is called.
        sc.setEhrID(GlobalSettings.INSTANCE.getCurrentFamilyAccount()
                .getEhrID());
        sc.setGroupId(groupId);
        sc.setUpdateFlag(false);

        // If dataTime does not match the pattern, the failure is only logged and the record is
        // returned without a record date.
        try {
            sc.setRecordDate(CommonUtils.stringPhaseDate(dataTime,
                    "yyyy年MM月dd日 HH:mm:ss"));
        } catch (ParseException e) {
            Logger.e("generateADemoSign", e.getMessage());
        }

        return sc;
    }

    /**
     * Lists every day from startDate to endDate (both "yyyy-MM-dd"),
     * formatted with formatStr.
     * 
     * @param startDate
     * @param endDate
     * @param formatStr
     * @return
     */
    public static List<String> getDateListFromRange(String startDate,
            String endDate, String formatStr) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());
        long days = 0;
        Date date = null;
        try {
            date = dateFormat.parse(startDate);
            // days is the distance CommonUtils reports between the two dates; the loop below runs
            // from 0 to days inclusive, so a distance of 2 yields three entries.
            days = CommonUtils.getDistanceDays(startDate, endDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();

        List<String> datekList = new ArrayList<String>();
        // Each step adds a fixed 86,400,000 ms to the start instant and formats it with formatStr,
        // reusing the same formatter after its pattern is switched.
        long DayUnit = 24 * 60 * 60 * 1000;
        dateFormat.applyPattern(formatStr);
        long current = date.getTime();
        for (long k = 0; k <= days; k++) {
            calendar.setTime(new Date(current));
            String dateStr = dateFormat.format(calendar.getTime());
            datekList.add(dateStr);
            current = current + DayUnit;
        }
        return datekList;
    }
}
