/*
 * Shows one month of a single sign-record series as a chart, with previous and next buttons that
 * move a shared Calendar one month at a time. The constructor picks the sign code and series
 * label. onCreateView inflates the layout, and initView wires the buttons, titles the current
 * month and starts the first load. Each load reads the month's records from the local database
 * inside an async callback. When none are stored and the service is reachable, it fetches them
 * from the server and saves them locally. The resulting list goes to reflashSignRecChart, which
 * swaps the old ChartView in the month container for a newly built one.
 */
package com.peldalin.selfplatform.ui.wristband;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.common.utils.NetworkUtil;
import com.peldalin.selfplatform.db.DBController;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.gen.T_UserInfo;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.module.net.AsyncCallback;
import com.peldalin.selfplatform.module.net.AsyncTasks;
import com.peldalin.selfplatform.module.net.ExApiCodeTemplate;
import com.peldalin.selfplatform.ui.view.ChartFactory;
import com.peldalin.selfplatform.ui.view.ChartView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.model.TimeSeries;

public final class CaloriesFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = CaloriesFragment.class.getSimpleName();
	private View layout;
	private LinearLayout  mllHistoryMonth ;
	private Button pre_month;
	private Button next_month;
	private TextView mTxtDateTitle;
	/**
	 * The month on screen; the title, the database and server queries and the chart's day count
	 * all read it, so initView creates it before the first load.
	 */
	private Calendar mCalendar;
	

    /**
     * Field initializers run before this body, so a listed code overrides both defaults; an
     * unlisted code keeps the default label but is still used for every query.
     */
    public CaloriesFragment(int chartType) {
        mSignCode = chartType;
        switch(mSignCode){
        case 10:
        	mSignRecName = "卡路里";
        	break;
        case 11:
        	mSignRecName = "距离";
        	break;
        case 19:
        	mSignRecName = "时间";
        	break;
        case 9:
        	mSignRecName = "步数";
        	break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	 
    		// layout must be assigned before initView, because initView finds every child view
    		// through it.
    		layout = inflater.inflate(R.layout.tend_data_layout, null);
    		this.initView();
    		
    		return this.layout;
    }
    
    private void initView(){
    	mllHistoryMonth = (LinearLayout) layout.findViewById(R.id.history_month_chart); 
    	pre_month = (Button)layout.findViewById(R.id.month_date_prev);
    	next_month = (Button)layout.findViewById(R.id.month_date_next);
    	mTxtDateTitle = (TextView)layout.findViewById(R.id.date_title);
    	pre_month.setOnClickListener(this);
    	next_month.setOnClickListener(this);
    	
    	mCalendar = Calendar.getInstance();
    	setDateTitle(mCalendar);
    	loadMonthSignRecDataAsync();
    }
    
    private void setDateTitle(Calendar cal){
    	// Calendar.MONTH is zero-based, so index 2 becomes 3 and is padded to "03" in the title.
    	DecimalFormat fnum = new DecimalFormat("00");
		this.mTxtDateTitle.setText(cal.get(Calendar.YEAR) + "年" + fnum.format(cal.get(Calendar.MONTH) + 1) + "月");
    }
    @Override
    public void onClick(View view){
    	// Only the two month buttons change the month; any other view returns before the title and
    	// data are refreshed. Calendar.add carries into the year, so going back from January shows
    	// December of the year before.
    	switch(view.getId()){
    	case R.id.month_date_prev:
    		mCalendar.add(Calendar.MONTH, -1);
    		break;
    	case R.id.month_date_next:
    		mCalendar.add(Calendar.MONTH, 1);
    		break;
    	default:
    		return;
    	}
    	setDateTitle(mCalendar);
    	loadMonthSignRecDataAsync();
    }

    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    }

    /**
     * The chart now in the container, kept so the next refresh can remove it before adding its
     * replacement.
     */
    ChartView mChartView = null;
    private int mSignCode = 10;
    private String mSignRecName = "卡路里";
    
    private void loadMonthSignRecDataAsync() {
        // callAsync does the loading; onPostCall and onCallFailed both end in a chart refresh,
        // with an empty list standing in for a null result or a failure.
        AsyncTasks.doSilenceAsyncTask(new AsyncCallback<List<T_Phr_SignRec>>() {

            @Override
            public List<T_Phr_SignRec> callAsync() throws Exception {
                List<T_Phr_SignRec> list = null;

                T_UserInfo t_UserInfo = GlobalSettings.INSTANCE.getCurrentUser();

                // Local query for the current user, this sign code and the whole month containing
                // mCalendar.
                list = ExDBController.INSTANCE.getMeasuredSignDataList(
                		t_UserInfo.getEhrId(), mSignCode, mCalendar, DBController.DataRange.month);
                if (list == null || list.isEmpty()) {
                    // Nothing stored locally, fall back to the server when it is reachable.
                    boolean isServiceAvailable = NetworkUtil.isServiceAvaliable(getActivity());
                    if (isServiceAvailable) {
                        // The two dates are passed as the start and end of the same month range
                        // used for the local query.
                        Date[] range = CommonUtils.getDateRange(mCalendar, DBController.DataRange.month);
                        list = ExApiCodeTemplate.getSignRecsOfAll(
                        		mSignCode, 
                                range[0], range[1]);
                        if (!list.isEmpty()) {
                            for (T_Phr_SignRec item : list) {
                            	// Each server record is saved locally, so a later visit to the
                            	// same month is answered from the database.
                            	ExDBController.INSTANCE.saveSignData(item,true);
                            }
                        }
                    }
                }

                return list;
            }

            @Override
            public void onPostCall(List<T_Phr_SignRec> result) {

                reflashSignRecChart(result == null ? new ArrayList<T_Phr_SignRec>() : result);
            }

            @Override
            public void onCallFailed(Exception e) {
                Logger.e(TAG, "loadSignRecDataAsync#onCallFailed", e);
                reflashSignRecChart(new ArrayList<T_Phr_SignRec>());
            }
        });
    }

    private void reflashSignRecChart(List<T_Phr_SignRec> datas) {
        if (mChartView != null) {
            mllHistoryMonth.removeView(mChartView);
        }

        List<TimeSeries> mDataSource = new ArrayList<TimeSeries>();
        TimeSeries timeSeriesItem = new TimeSeries(mSignRecName);
        // The y-axis maximum starts at 500 and only grows: a month whose largest value is 742.6
        // gives 742 after the int cast, while a month of small values keeps 500.
        int mMaxValue = 500;
        for (T_Phr_SignRec item : datas) {
           Date date = item.getRecordDate();
		   Calendar calendar = Calendar.getInstance();
		   calendar.setTime(date);
		   // Each record is placed at its day of month on the x-axis, so a record dated the 15th
		   // is plotted at x = 15.
		   int day = calendar.get(Calendar.DAY_OF_MONTH);
		   // The stored value is text; it is parsed once here and used for both the point and the
		   // running maximum.
		   double value = Double.parseDouble(item.getSignValue());
           timeSeriesItem.add(day, value);
           if (mMaxValue < value) {
               mMaxValue = (int) value;
           }
        }
       
        mDataSource.add(timeSeriesItem);
        mChartView = ChartFactory.generateChartForSignRecMonth(getActivity(),
                mDataSource, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH), mMaxValue,mSignRecName);
        mllHistoryMonth.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

}
