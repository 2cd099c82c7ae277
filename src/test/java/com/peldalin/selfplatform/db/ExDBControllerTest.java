/*
 * Exercises ExDBController against a database that ExDBManager is initialized with before each
 * test, using the Robolectric application as context. Each test stores records through the
 * controller's save methods and reads them back through its query methods. The tests check result
 * order, filtering by EHR id, sign code and date window, per-day and per-range averages, upload
 * flags, replacement of a wristband user, per-hour sport sums and family members stored through
 * DBHelper. The controller is one shared singleton, so each test depends on setUp running before
 * its first call.
 */
package com.peldalin.selfplatform.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.db.gen.T_UserInfo;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.db.wrapper.ExDBManager;
import com.peldalin.selfplatform.module.net.bluetooth.wristband.DailySport;
import com.peldalin.selfplatform.module.net.bluetooth.wristband.LocalSport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExDBControllerTest {

    /**
     * EHR id that most records are stored under; records saved under other ids show that the
     * queries filter by it.
     */
    private static final String EHR = "EHR-A";
    private final ExDBController db = ExDBController.INSTANCE;

    @Before
    public void setUp() {
        // Hands the manager the application context before any test touches the database.
        ExDBManager.INSTANCE.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a local-time Date with seconds set to zero. Calling clear() first also zeroes the
     * milliseconds, so two calls with the same arguments give equal Dates, which the birthday
     * comparison in the family test needs. The month is zero-based, so Calendar constants are
     * passed for it.
     */
    private static Date at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute, 0);
        return c.getTime();
    }

    /**
     * Wraps a Date in a Calendar in the default time zone, for the range queries that take a
     * Calendar and a DataRange.
     */
    private static Calendar cal(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }

    /**
     * Builds a record that is not stored yet; saving it with the insert flag is expected to fill
     * its record number. The uploaded flag may be null, and the pending-upload test treats null as
     * not uploaded.
     */
    private static T_Phr_SignRec rec(String ehr, String group, int code, String value, Date date, Boolean uploaded) {
        return new T_Phr_SignRec(null, ehr, group, code, value, null, date, "test", uploaded);
    }

    /**
     * Reduces records to "code=value" strings so a whole result, including its order, can be
     * compared in one assertion.
     */
    private static List<String> values(List<T_Phr_SignRec> list) {
        List<String> out = new ArrayList<String>();
        for (T_Phr_SignRec r : list) out.add(r.getSignCode() + "=" + r.getSignValue());
        return out;
    }

    @Test
    public void savesUpdatesAndDeletesSignRecords() {
        Date d = at(2026, Calendar.MARCH, 5, 8, 0);
        T_Phr_SignRec one = rec(EHR, "g1", 6, "60.5", d, false);
        // The boolean chooses insert (true) or update (false); the insert assigns the record
        // number that the update below relies on.
        assertTrue(db.saveSignData(one, true));
        assertNotNull(one.getRecNo());
        one.setSignValue("61.0");
        assertTrue(db.saveSignData(one, false));
        // The lookup by EHR id, code and exact measurement time sees the updated value.
        assertEquals("61.0", db.getMeasuredSignData(EHR, 6, d).getSignValue());

        List<T_Phr_SignRec> two = Arrays.asList(rec(EHR, "g2", 6, "62", at(2026, Calendar.MARCH, 6, 8, 0), false),
                rec(EHR, "g3", 6, "63", at(2026, Calendar.MARCH, 7, 8, 0), false));
        // Batch form of the same insert/update switch; after the first value changes, saving again
        // with false updates that row in place.
        assertTrue(db.savingSignDatas(two, true));
        two.get(0).setSignValue("72");
        assertTrue(db.savingSignDatas(two, false));
        Date from = at(2026, Calendar.MARCH, 1, 0, 0), to = at(2026, Calendar.MARCH, 31, 0, 0);
        // The month window returns all three code 6 records in time order with their updated
        // values, from both the single save and the batch save.
        assertEquals(Arrays.asList("6=61.0", "6=72", "6=63"), values(db.getMeasuredSignDataList(EHR, 6, from, to)));

        assertTrue(db.deleteSignData(one));
        assertTrue(db.deleteSignDatas(two));
        // Deleting by the same objects removes their rows, so the same window is now empty.
        assertTrue(db.getMeasuredSignDataList(EHR, 6, from, to).isEmpty());
        // nothing to write or delete reports false
        assertFalse(db.savingSignDatas(new ArrayList<T_Phr_SignRec>(), true));
        assertFalse(db.deleteSignDatas(null));
        // a record never stored cannot be updated
        assertFalse(db.saveSignData(rec(EHR, "g4", 6, "1", d, false), false));
    }

    @Test
    public void readsOneDaysRecordsByMeasurement() {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 23);
        today.set(Calendar.MINUTE, 59);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        // Pinning the time to 23:59 today keeps the record one minute earlier on the same day.
        // getDailySportRec takes no date and still finds these values.
        Date band = today.getTime();
        Date scale = new Date(band.getTime() - 60000L);
        // Scale readings (codes 6, 13, 10) at one time, band readings (9, 10, 11) a minute later,
        // and one band reading under another EHR id that no query below may return.
        db.savingSignDatas(Arrays.asList(rec(EHR, "s", 6, "60", scale, false), rec(EHR, "s", 13, "21", scale, false),
                rec(EHR, "s", 10, "1400", scale, false), rec(EHR, "b", 9, "3000", band, false),
                rec(EHR, "b", 10, "120.5", band, false), rec(EHR, "b", 11, "2.5", band, false),
                rec("EHR-B", "x", 9, "99", band, false)), true);

        // Only records at the scale time come back, sorted by code, so code 10 (stored third)
        // precedes 13; the band's code 10 a minute later is left out.
        assertEquals(Arrays.asList("6=60", "10=1400", "13=21"), values(db.getWeightScaleSignData(EHR, scale)));
        // The step-count query likewise keeps only this EHR id's records at the band time, in code
        // order; EHR-B's code 9 is not returned.
        assertEquals(Arrays.asList("9=3000", "10=120.5", "11=2.5"), values(db.getStepCountData(EHR, band)));
        assertEquals("60", db.getMeasuredSignData(EHR, 6, scale).getSignValue());
        // The single-record lookup matches the exact time, so code 6 is not found at the band
        // time.
        assertNull(db.getMeasuredSignData(EHR, 6, band));
        assertTrue(db.getStepCountData(EHR, new Date(band.getTime() - 86400000L)).isEmpty());

        // Steps, calorie and distance are the band's codes 9, 10 and 11: 3000, 120.5 and 2.5. The
        // calorie is 120.5, not the 1400 the scale stored under code 10.
        DailySport sport = db.getDailySportRec(EHR);
        assertEquals(3000, sport.getSteps());
        assertEquals(120.5f, sport.getCalorie(), 0.001f);
        assertEquals(2.5f, sport.getDistance(), 0.001f);
    }

    @Test
    public void readsACodesRecordsOverARangeOrBetweenDates() {
        // Code 6 records in mid-month, on the month's first at midnight and on the next month's
        // first at midnight, plus a code 5 record and another EHR id's code 6.
        db.savingSignDatas(Arrays.asList(rec(EHR, "a", 6, "70", at(2026, Calendar.MAY, 20, 9, 0), false),
                rec(EHR, "b", 6, "71", at(2026, Calendar.MAY, 1, 0, 0), false),
                rec(EHR, "c", 6, "72", at(2026, Calendar.JUNE, 1, 0, 0), false),
                rec(EHR, "d", 5, "20", at(2026, Calendar.MAY, 10, 9, 0), false),
                rec("EHR-B", "e", 6, "90", at(2026, Calendar.MAY, 10, 9, 0), false)), true);
        Calendar may = cal(at(2026, Calendar.MAY, 15, 12, 0));
        // The month window starts at the month's first midnight and stops before the next month,
        // so the next month's midnight record is left out; results come in time order.
        assertEquals(Arrays.asList("6=71", "6=70"), values(db.getMeasuredSignDataList(EHR, 6, may, DBController.DataRange.month)));
        // The two-date form includes its end: the record exactly at the upper bound is returned.
        assertEquals(Arrays.asList("6=71", "6=70", "6=72"), values(db.getMeasuredSignDataList(EHR, 6,
                at(2026, Calendar.MAY, 1, 0, 0), at(2026, Calendar.JUNE, 1, 0, 0))));
        // A day range covers the whole calendar day of the given time, whatever its hour, so the
        // 09:00 record matches an 18:00 query.
        assertEquals(Arrays.asList("6=70"), values(db.getMeasuredSignDataList(EHR, 6,
                cal(at(2026, Calendar.MAY, 20, 18, 0)), DBController.DataRange.day)));
        // The week containing the given day holds none of these records, so the list is empty.
        assertTrue(db.getMeasuredSignDataList(EHR, 6, cal(at(2026, Calendar.MAY, 13, 12, 0)), DBController.DataRange.week).isEmpty());
        // An EHR id with no records gives an empty list, not null.
        assertTrue(db.getMeasuredSignDataList("EHR-C", 6, may, DBController.DataRange.year).isEmpty());
    }

    @Test
    public void readsAveragesPerDay() {
        // Code 12 values 5.0 and 7.0 on one day and 9.5 on the next, plus a code 6 record the
        // averages must ignore.
        db.savingSignDatas(Arrays.asList(rec(EHR, "a", 12, "5.0", at(2026, Calendar.APRIL, 3, 8, 0), false),
                rec(EHR, "b", 12, "7.0", at(2026, Calendar.APRIL, 3, 18, 0), false),
                rec(EHR, "c", 12, "9.5", at(2026, Calendar.APRIL, 4, 8, 0), false),
                rec(EHR, "d", 6, "60", at(2026, Calendar.APRIL, 4, 8, 0), false)), true);
        Calendar april = cal(at(2026, Calendar.APRIL, 10, 12, 0));
        // One record per day that has values, with the average carried as a string in the sign
        // value.
        List<T_Phr_SignRec> perDay = db.getAverageSignRecPerDay(EHR, 12, april, DBController.DataRange.month);
        assertEquals(2, perDay.size());
        List<Double> avgs = Arrays.asList(Double.valueOf(perDay.get(0).getSignValue()), Double.valueOf(perDay.get(1).getSignValue()));
        // Sorted because the order of the per-day rows is not asserted: (5.0+7.0)/2 = 6.0, and the
        // next day gives 9.5.
        Collections.sort(avgs);
        assertEquals(Arrays.asList(6.0, 9.5), avgs);
        // The range average is taken over the three records, not over the daily averages:
        // (5.0+7.0+9.5)/3 = 7.1667, whereas (6.0+9.5)/2 would give 7.75.
        assertEquals(7.1667, Double.parseDouble(db.getAverageSignRecByDataRange(EHR, 12, april, DBController.DataRange.month)
                .get(0).getSignValue()), 0.001);
        // For a month with no data, the per-day form returns an empty list but the range form
        // returns null.
        assertTrue(db.getAverageSignRecPerDay(EHR, 12, cal(at(2026, Calendar.JULY, 1, 12, 0)), DBController.DataRange.month).isEmpty());
        assertNull(db.getAverageSignRecByDataRange(EHR, 12, cal(at(2026, Calendar.JULY, 1, 12, 0)), DBController.DataRange.month));
    }

    @Test
    public void readsRecordsNotYetUploaded() {
        Date d = at(2026, Calendar.FEBRUARY, 2, 8, 0);
        // Flags false, null and true for this EHR id, and false under another id; only the first
        // two count as pending.
        db.savingSignDatas(Arrays.asList(rec(EHR, "a", 1, "80", d, false), rec(EHR, "a", 2, "120", d, null),
                rec(EHR, "b", 1, "85", d, true), rec("EHR-B", "c", 1, "70", d, false)), true);
        List<T_Phr_SignRec> pending = db.getNotUpdatedSignDataList(EHR);
        assertEquals(Arrays.asList("1=80", "2=120"), values(pending));
        // Narrowed to code 1 within the week of the date, only the first record remains.
        assertEquals(Arrays.asList("1=80"), values(db.getNotUpdatedSignDataList(EHR, 1, cal(d), DBController.DataRange.week)));

        // Marks the pending records uploaded in memory only; saving them with false writes the
        // flag, so nothing is pending afterwards.
        ExDBController.updateFlag(pending, true);
        assertTrue(db.savingSignDatas(pending, false));
        assertTrue(db.getNotUpdatedSignDataList(EHR).isEmpty());
    }

    @Test
    public void secondWristbandUserSaveReplacesTheFirst() {
        assertNull(db.getWristBandUser(EHR));
        // Two saves for the same EHR id; the second changes height, weight, age and goal.
        assertTrue(db.saveWristBandUser(new T_WristBandUser(EHR, 1, 170, 65, 30, 8000)));
        assertTrue(db.saveWristBandUser(new T_WristBandUser(EHR, 1, 172, 64, 31, 10000)));
        T_WristBandUser user = db.getWristBandUser(EHR);
        assertEquals(Integer.valueOf(172), user.getHeight());
        assertEquals(Integer.valueOf(10000), user.getGoal());
        // A direct row count shows that the second save replaced the first instead of adding a row
        // beside it.
        Cursor c = db.executeRawQuery("select count(*) from T__WRIST_BAND_USER where EHR_ID = ?", new String[]{EHR});
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }

    /**
     * Builds one minute of band data. The month is set one-based from Calendar's zero-based month.
     * Distance and calorie are 0.7 and 0.04 per step, so 100 steps give 70 and 4.
     */
    private static LocalSport sport(Calendar day, int hour, int minute, int steps) {
        LocalSport s = new LocalSport();
        s.setYear(day.get(Calendar.YEAR));
        s.setMonth(day.get(Calendar.MONTH) + 1);
        s.setDay(day.get(Calendar.DAY_OF_MONTH));
        s.setHour(hour);
        s.setMinute(minute);
        s.setMinuteSteps(steps);
        s.setMinuteDistance(steps * 0.7f);
        s.setMinuteCalorie(steps * 0.04f);
        return s;
    }

    @Test
    public void savesFiveMinuteSportSumsTodayPerHourAndCountsTheDaysMinutes() {
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        assertTrue(db.getLoaclSports().isEmpty());
        assertTrue(db.saveLoaclSportData(EHR, sport(today, 7, 5, 100)));
        db.saveLoaclSportData(EHR, sport(today, 7, 0, 80));
        db.saveLoaclSportData(EHR, sport(today, 7, 10, 0));
        db.saveLoaclSportData(EHR, sport(today, 8, 0, 50));
        db.saveLoaclSportData(EHR, sport(yesterday, 6, 0, 40));

        // Today's entries are summed per hour: hour 7 gets 100+80+0 = 180 steps, 126 distance and
        // 7.2 calorie, and hour 8 gets 50. Yesterday's entry is not returned.
        List<T_LocalSport> hours = db.getLoaclSports();
        assertEquals(2, hours.size());
        assertEquals(Integer.valueOf(7), hours.get(0).getHour());
        assertEquals(Integer.valueOf(180), hours.get(0).getSteps());
        assertEquals(126f, hours.get(0).getDistance(), 0.01f);
        assertEquals(7.2f, hours.get(0).getCalorie(), 0.01f);
        assertEquals(Integer.valueOf(50), hours.get(1).getSteps());

        // Today has four entries but counts 15 minutes: the three with steps give 5 minutes each
        // and the zero-step entry adds nothing. Yesterday's one entry gives 5.
        assertEquals(15, db.getSportDailyMinutes(today));
        assertEquals(5, db.getSportDailyMinutes(yesterday));
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // A day with no entries counts zero minutes.
        assertEquals(0, db.getSportDailyMinutes(yesterday));
    }

    /**
     * Builds a base-info record; every member built here gets the same phone number.
     */
    private static T_Phr_BaseInfo member(String ehr, String name, Integer sex, Date birth) {
        T_Phr_BaseInfo m = new T_Phr_BaseInfo();
        m.setEhrID(ehr);
        m.setName(name);
        m.setSex(sex);
        m.setBirthDay(birth);
        m.setSelfPhone("13800000001");
        return m;
    }

    @Test
    public void savesAndReadsAUsersFamilyMembers() {
        T_UserInfo user = new T_UserInfo();
        user.setUserId(7L);
        user.setEhrId("E1");
        T_Phr_BaseInfo own = member("E1", "张三", 1, at(1980, Calendar.JANUARY, 2, 0, 0));
        T_Phr_BaseInfo wife = member("E2", "李四", 2, at(1982, Calendar.MARCH, 4, 0, 0));
        // Logging in makes user id 7 the current user, and DBHelper then stores both members under
        // that id.
        GlobalSettings.INSTANCE.login(user, Arrays.asList(own, wife));
        DBHelper.getSingleInstance().saveBaseInfoList(7L, Arrays.asList(own, wife));

        // Saving through DBController updates the stored second member's alias and adds a third
        // member that has no birth date.
        wife.setAlias("老婆");
        DBController.INSTANCE.saveFamilyAccount(wife);
        DBController.INSTANCE.saveFamilyAccount(member("E3", "王五", 1, null));

        // Members come back in the order they were stored, keeping both the birth date and the
        // missing one; a user id with no members gives an empty list.
        List<T_Phr_BaseInfo> stored = ExDBController.INSTANCE.getFamilyMembers(7L);
        assertEquals(3, stored.size());
        assertEquals("张三", stored.get(0).getName());
        assertEquals(at(1980, Calendar.JANUARY, 2, 0, 0), stored.get(0).getBirthDay());
        assertEquals("老婆", stored.get(1).getAlias());
        assertEquals(Integer.valueOf(2), stored.get(1).getSex());
        assertEquals("王五", stored.get(2).getName());
        assertNull(stored.get(2).getBirthDay());
        assertTrue(ExDBController.INSTANCE.getFamilyMembers(8L).isEmpty());

        // Saving a shorter list for the same user replaces the stored members, leaving only the
        // user's own record.
        DBHelper.getSingleInstance().saveBaseInfoList(7L, Arrays.asList(own));
        assertEquals(1, ExDBController.INSTANCE.getFamilyMembers(7L).size());
    }
}
