/*
 * Lets the user pick same-day registration or an appointment day, then a department, then a source
 * row, and opens the confirm screen with that choice. Departments load once from onCreate. Every
 * change of type, day or department calls loadSources, which clears the source list and fetches it
 * again for the current selection. A reply that arrives after the selection has changed is dropped
 * by comparing it against a snapshot of department, type and date. mDepts and mSources stay
 * index-aligned with their adapters, so a tapped list position maps straight to its record.
 */
package com.peldalin.selfplatform.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.TextUtil;
import com.peldalin.selfplatform.config.HospitalParams;
import com.peldalin.selfplatform.module.net.AsyncCallback;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.peldalin.selfplatform.module.net.response.G1211;
import com.peldalin.selfplatform.module.net.response.G1417;
import com.peldalin.selfplatform.ui.base.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 挂号/预约选择：当日挂号或预约日期，再选科室和号源（医生），进入挂号确认
 */
public class RegistrationSelectActivity extends BaseActivity {

    // 可预约的天数（明天起）
    private static final int ORDER_DAYS = 7;

    private RadioButton mRbToday;
    private RadioButton mRbOrder;
    private Spinner mSpDate;
    private View mLoading;

    /**
     * Kept in the same order as mDeptAdapter, because the department click handler uses the list
     * position as an index into this list; mSources pairs with mSourceAdapter the same way.
     */
    private final List<G1211> mDepts = new ArrayList<G1211>();
    private final List<G1417> mSources = new ArrayList<G1417>();
    /**
     * Filled once in initViews with one Calendar per spinner entry, so spinner position i is today
     * plus i+1 days, counted from when the screen was created.
     */
    private final List<Calendar> mOrderDays = new ArrayList<Calendar>();
    private ArrayAdapter<String> mDeptAdapter;
    private ArrayAdapter<String> mSourceAdapter;
    /**
     * Stays null until a department row is tapped, and loadSources does nothing while it is null.
     */
    private G1211 mDept;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_select);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();
        initEvents();
        // Runs after initViews because its reply fills mDeptAdapter, which initViews creates.
        loadDepts();
    }

    @Override
    protected void initViews() {
        mRbToday = (RadioButton) findViewById(R.id.regist_select_today);
        mRbOrder = (RadioButton) findViewById(R.id.regist_select_order);
        mSpDate = (Spinner) findViewById(R.id.regist_select_date);
        mLoading = findViewById(R.id.regist_select_loading);

        // 与首页一致：有"1002"时为挂号（含当日挂号），否则只能预约
        boolean canRegist = HospitalParams.isShow("1002",
                HospitalParams.getFields(GlobalSettings.INSTANCE.getHospitalParams().get("MobileFunctionList")));
        setTitle(canRegist ? R.string.registerTitle : R.string.regist_select_appointment);
        // Without same-day registration, the today option is hidden and appointment is checked
        // here, before the date spinner's visibility is set from that checked state below.
        if (!canRegist) {
            mRbToday.setVisibility(View.GONE);
            mRbOrder.setChecked(true);
        }

        // i runs from 1 to ORDER_DAYS, so with 7 the entries run from tomorrow to seven days out,
        // and today is never offered as an appointment day.
        List<String> days = new ArrayList<String>();
        for (int i = 1; i <= ORDER_DAYS; i++) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_MONTH, i);
            mOrderDays.add(day);
            days.add(orderDate(day));
        }
        mSpDate.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, days));
        mSpDate.setVisibility(mRbOrder.isChecked() ? View.VISIBLE : View.GONE);

        mDeptAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        mSourceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.regist_select_dept_list)).setAdapter(mDeptAdapter);
        ((ListView) findViewById(R.id.regist_select_source_list)).setAdapter(mSourceAdapter);
    }

    @Override
    protected void initEvents() {
        ((RadioGroup) findViewById(R.id.regist_select_type)).setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Switching type changes both the date sent and the time text shown, so
                        // the sources are fetched again.
                        mSpDate.setVisibility(mRbOrder.isChecked() ? View.VISIBLE : View.GONE);
                        loadSources();
                    }
                });
        mSpDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // loadSources returns at once while no department has been chosen, so a selection
                // event before the first department tap only clears the empty source list.
                loadSources();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ((ListView) findViewById(R.id.regist_select_dept_list)).setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes mDepts directly, which holds because loadDepts
                        // fills mDepts and the adapter in the same order.
                        mDept = mDepts.get(position);
                        loadSources();
                    }
                });
        ((ListView) findViewById(R.id.regist_select_source_list)).setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        openConfirm(mSources.get(position));
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Uses slide animations on the way out instead of BaseActivity's plain finish.
            finish(R.anim.push_right_in, R.anim.push_right_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isRegist() {
        // True whenever appointment is not checked; when same-day registration is unavailable,
        // appointment is checked in initViews, so this is false.
        return !mRbOrder.isChecked();
    }

    private Calendar selectedDay() {
        // Same-day uses the current time at the moment of the call; Math.max turns the spinner's
        // -1 for "no selection" into the first day.
        return isRegist() ? Calendar.getInstance() : mOrderDays.get(Math.max(0, mSpDate.getSelectedItemPosition()));
    }

    /**
     * 日期（星期），如 2016-05-06（星期五）
     */
    private static String orderDate(Calendar day) {
        return new SimpleDateFormat("yyyy-MM-dd（EEEE）", Locale.CHINA).format(day.getTime());
    }

    private void loadDepts() {
        doProgressAsyncTask(mLoading, new AsyncCallback<List<G1211>>() {
            @Override
            public List<G1211> callAsync() throws Exception {
                return ApiCodeTemplate.getDeptListOfDoct(null);
            }

            @Override
            public void onPostCall(List<G1211> result) {
                // Both the list and the adapter are cleared and refilled together so they stay
                // index-aligned; a null reply counts as empty and shows the no-department toast.
                mDepts.clear();
                mDeptAdapter.clear();
                if (result != null) {
                    mDepts.addAll(result);
                }
                for (G1211 dept : mDepts) {
                    mDeptAdapter.add(dept.getDeptName());
                }
                if (mDepts.isEmpty()) {
                    showToast(R.string.regist_select_no_dept);
                }
            }

            @Override
            public void onCallFailed(Exception exception) {
                CommonUtils.showError(RegistrationSelectActivity.this, exception);
            }
        });
    }

    /**
     * 加载所选科室在所选日期的号源/医生
     */
    private void loadSources() {
        // Clearing before the request means stale rows cannot be tapped while the new reply is
        // pending, and a missing department still leaves an empty list.
        mSources.clear();
        mSourceAdapter.clear();
        if (mDept == null) {
            return;
        }
        // This snapshot of department, type and date is what onPostCall compares against the live
        // selection.
        final G1211 dept = mDept;
        final boolean regist = isRegist();
        // The server date is plain yyyy-MM-dd, unlike the weekday form that orderDate builds for
        // display and for the confirm screen.
        final String date = CommonUtils.phareDateFormat("yyyy-MM-dd", selectedDay().getTime());
        doProgressAsyncTask(mLoading, new AsyncCallback<List<G1417>>() {
            @Override
            public List<G1417> callAsync() throws Exception {
                return ApiCodeTemplate.getRegResources(dept, date);
            }

            @Override
            public void onPostCall(List<G1417> result) {
                // 选择已变化的结果丢弃
                if (dept != mDept || regist != isRegist()
                        || !date.equals(CommonUtils.phareDateFormat("yyyy-MM-dd", selectedDay().getTime()))) {
                    // Example: tap department A, then B before A's reply arrives; A's reply finds
                    // dept != mDept and returns here, so only B's reply fills the list.
                    return;
                }
                // Cleared again because two requests with the same selection can both pass the
                // check above, and without this the second reply would add its rows after the
                // first.
                mSources.clear();
                mSourceAdapter.clear();
                if (result != null) {
                    mSources.addAll(result);
                }
                for (G1417 source : mSources) {
                    mSourceAdapter.add(sourceText(source, regist));
                }
                if (mSources.isEmpty()) {
                    showToast(R.string.regist_select_no_source);
                }
            }

            @Override
            public void onCallFailed(Exception exception) {
                CommonUtils.showError(RegistrationSelectActivity.this, exception);
            }
        });
    }

    private String sourceText(G1417 source, boolean regist) {
        // The doctor name is used when present and the source name otherwise; the rank is added
        // only when it is non-empty.
        StringBuilder sb = new StringBuilder(TextUtil.isEmpty(source.getDoctName())
                ? source.getRegSourceName() : source.getDoctName());
        if (!TextUtil.isEmpty(source.getRankName())) {
            sb.append(" ").append(source.getRankName());
        }
        sb.append(" ").append(timeText(source, regist));
        // A zero regFee falls back to totalRegFee; for example, regFee 0 with totalRegFee 12 shows
        // the formatted 12 followed by the currency unit string.
        sb.append(" ").append(CommonUtils.formatCash(source.getRegFee() == 0
                ? source.getTotalRegFee() : source.getRegFee())).append(getString(R.string.moneyUnit));
        return sb.toString();
    }

    private String timeText(G1417 source, boolean regist) {
        // A start-end time is shown only for appointments whose source has both times; otherwise
        // the time region label is used.
        if (!regist && hasDetailTime(source)) {
            return CommonUtils.formatTimePoint(source.getStartTime(), source.getEndTime());
        }
        // timeRegion must be a numeric string from 1 to the array length; "1" maps to element 0. A
        // non-numeric value throws NumberFormatException, and an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        return getResources().getStringArray(R.array.timeRegion)[Integer.valueOf(source.getTimeRegion()) - 1];
    }

    private static boolean hasDetailTime(G1417 source) {
        return !TextUtil.isEmpty(source.getStartTime()) && !TextUtil.isEmpty(source.getEndTime());
    }

    private void openConfirm(G1417 source) {
        boolean regist = isRegist();
        Bundle bundle = new Bundle();
        bundle.putSerializable("Dept", mDept);
        bundle.putSerializable("Dct", source);
        bundle.putBoolean("is_type_regist", regist);
        // Uses the same rule as timeText, so this flag matches the time text the user saw in the
        // row.
        bundle.putBoolean("hasDetailTime", !regist && hasDetailTime(source));
        // "1" is sent for same-day registration and "2" for an appointment.
        bundle.putString("type_id", regist ? "1" : "2");
        // The date goes in the display form with the weekday, not the yyyy-MM-dd form sent to the
        // server.
        bundle.putString("OrderDate", orderDate(selectedDay()));
        openActivity(RegisterConfirmNewActivity.class, bundle);
    }
}
