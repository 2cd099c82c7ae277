/*
 * Shows the wristband dashboard: a step progress bar measured against a goal, today's calorie,
 * distance and minute figures, an hourly step line chart, and a navigation drawer that opens the
 * device, sleep, history and personal settings screens. onCreate builds the views, checks for
 * Bluetooth LE and starts WristbandLeService, then loads the step goal in the background and
 * registers with EventBus. Later updates arrive as EventBus events on the main thread: a
 * T_WristBandUser replaces the goal, and an UpdateSportDataEvent either rebuilds the chart or
 * refreshes the daily figures. The progress bar's maximum is 10000 until a stored goal replaces
 * it.
 */
package com.peldalin.selfplatform.ui.wristband;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.ExGlobalSettings;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.db.T_LocalSport;
import com.peldalin.selfplatform.db.T_WristBandUser;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.module.net.AsyncCallback;
import com.peldalin.selfplatform.module.net.bluetooth.wristband.DailySport;
import com.peldalin.selfplatform.module.net.bluetooth.wristband.LocalSport;
import com.peldalin.selfplatform.ui.base.BaseActivity;
import com.peldalin.selfplatform.ui.view.ChartFactory;
import com.peldalin.selfplatform.ui.view.ChartView;
import com.peldalin.selfplatform.ui.view.StepCountProgressBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.achartengine.model.TimeSeries;

/**
 * 体征设备
 */
public class WristbandMainActivity extends BaseActivity implements  WristbandNavDrawerFragment.NavigationDrawerCallbacks {
	
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
	private WristbandNavDrawerFragment mNavigationDrawerFragment;
    
    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;
    
    // 折线图所需要数据
    private List<TimeSeries> mDataSource = null;
    /**
     * Holds the chart currently inside mllContainer, so reflashStepsChart can remove it before
     * adding a new one.
     */
    ChartView mChartView = null;
    
    StepCountProgressBar mStepsProgress = null;
    TextView mTxtDailyCalory = null;
    TextView mTxtDailyDistantce = null;
    TextView mTxtDailyMinute = null;
    
    LinearLayout mllContainer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.wristband_activity_main);
        initViews();
        initEvents();
        // Must run after initViews, because its callbacks write to mStepsProgress, which initViews
        // assigns.
        loadGoal();
        // 注册通知
        EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the register call in onCreate, so events are no longer delivered to this
		// destroyed activity.
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void initViews() {
		// actionbar
        mNavigationDrawerFragment = (WristbandNavDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        // Kept so restoreActionBar can put the activity title back on the action bar.
        mTitle = getTitle();
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        
        mStepsProgress = (StepCountProgressBar) findViewById(R.id.wrist_band_progressbar);
        mTxtDailyCalory = (TextView) findViewById(R.id.wrist_band_dialy_calories);
        mTxtDailyDistantce = (TextView) findViewById(R.id.wrist_band_dialy_distantce);
        mTxtDailyMinute = (TextView) findViewById(R.id.wrist_band_dialy_minute);
        // 折线图表容器
        mllContainer = (LinearLayout) findViewById(R.id.chart_daily);
        
        // Runs before the wristband binding check, so the chart and today's minutes come from
        // stored records even when no wristband is bound.
        reflashStepsChart();
        
        // Placeholder goal of 10000 steps, kept until loadGoal's callback or a T_WristBandUser
        // event sets the real one.
        mStepsProgress.setProgress(0);
        mStepsProgress.setMaxProgress(10000);
        
        // With no bound wristband the device manager opens so one can be bound; otherwise today's
        // stored totals are shown, but only if a daily record exists.
        if ( ExGlobalSettings.INSTANCE.getWristBand() == null ) {
        	openActivity(WristbandDeviceManager.class);
        } else {
        	DailySport daily = ExDBController.INSTANCE.getDailySportRec(GlobalSettings.INSTANCE.getCurrentUser().getEhrId());
        	if (daily != null) {
        		mStepsProgress.setProgress(daily.getSteps());
        		mTxtDailyCalory.setText(Float.toString(daily.getCalorie()));
        		mTxtDailyDistantce.setText(Float.toString(daily.getDistance()));
        	}
        }
	}

	@Override
	protected void initEvents() {
		// Without BLE the activity closes, and the return skips the adapter lookup and the service
		// start.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        } else {
        	// Started with startService; nothing in this activity stops it.
        	Intent gattServiceIntent = new Intent(this, WristbandLeService.class);
            startService(gattServiceIntent);
            restoreActionBar();
        }
	}
	
	
	@Override
    public void onNavigationDrawerItemSelected(int position) {
        // Drawer positions: 0 opens the device manager; 1 opens sleep settings only when a
        // wristband is bound, and otherwise opens the device manager with a prompt to bind; 2
        // opens history; 3 opens personal settings. Any other position is ignored.
        switch (position) {
        case 0:
        	openActivity(WristbandDeviceManager.class);
			break;
        case 1:
        	if ( ExGlobalSettings.INSTANCE.getWristBand() == null ) {
        		openActivity(WristbandDeviceManager.class);
        		Toast.makeText(this, R.string.bind_wristband, Toast.LENGTH_SHORT).show();
            }else {
            	openActivity(WristbandSleepSet.class);
            }
			break;
        case 2:
			openActivity(WristbandHistoryData.class);
			break;
        case 3:
        	openActivity(WristbandPersonSet.class);
			break;
        default:
			break;
		}
    }
	
	/**
	 * Sets the bar to standard mode with mTitle shown and the home icon hidden. It is called after
	 * the service starts and whenever the options menu is built while the drawer is closed.
	 */
	public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle(mTitle);
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the drawer is closed, this only restores the title and inflates no items; while it
        // is open, the superclass result is returned.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action, and every other item is reported as
        // unhandled.
        if (id == R.id.menu_main_setting) {
        	return true;
        }
        return false;
    }

    /**
     * Reads the current user's wristband profile off the UI thread. A missing profile and a failed
     * read both fall back to a goal of 10000 steps.
     */
    private void loadGoal() {
    	doSilenceAsyncTask(new AsyncCallback<T_WristBandUser>() {

			@Override
			public T_WristBandUser callAsync() throws Exception {
				return ExDBController.INSTANCE.getWristBandUser(GlobalSettings.INSTANCE.getCurrentUser().getEhrId());
			}

			@Override
			public void onPostCall(T_WristBandUser result) {
				if ( result != null )
					mStepsProgress.setMaxProgress(result.getGoal());
				else
					mStepsProgress.setMaxProgress(10000);
			}

			@Override
			public void onCallFailed(Exception ex) {
				mStepsProgress.setMaxProgress(10000);
			}
    		
    	});
    }
    
    /**
     * 刷新运动记录曲线图表
     */
    private void reflashStepsChart() {
        // Today's minutes are looked up with the current time from Calendar.getInstance().
        mTxtDailyMinute.setText(Integer.toString(ExDBController.INSTANCE.getSportDailyMinutes(Calendar.getInstance())));

        // 显示曲线图表
        if (mChartView != null) {
            // Removing the previous chart first keeps the container from stacking one chart per
            // refresh.
            mllContainer.removeView(mChartView);
        }
        
        mDataSource = new ArrayList<TimeSeries>();
        TimeSeries timeSeriesItem = new TimeSeries("步数");
        int mMaxSteps = 0;

        // Each record adds a point (hour, steps), and mMaxSteps keeps the largest step count for
        // scaling the chart. For example, records (8, 1200) and (9, 3400) give a maximum of 3400.
        // An empty list gives an empty series and a maximum of 0.
        List<T_LocalSport> localSportList = ExDBController.INSTANCE.getLoaclSports();
		for (T_LocalSport localSport : localSportList) {
			timeSeriesItem.add(localSport.getHour().intValue(), localSport.getSteps().intValue());
			if ( mMaxSteps < localSport.getSteps().intValue() ) {
				mMaxSteps = localSport.getSteps();
			}
		}
        
        mDataSource.add(timeSeriesItem);
        mChartView = ChartFactory.generateChartForWristbandDaily(this, mDataSource, mMaxSteps);
        mllContainer.addView(mChartView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    
    }
    
    /**
     * Posted by WristbandPersonSet after a profile is saved; the new goal becomes the progress
     * bar's maximum.
     */
    public void onEventMainThread(T_WristBandUser event) {
    	mStepsProgress.setMaxProgress(event.getGoal());		
    }
    
    /**
     * Carries either a new localSport record, which triggers a chart rebuild, or new dailySport
     * totals.
     */
    public static class UpdateSportDataEvent {
    	public LocalSport localSport;
    	public DailySport dailySport;
    }
    
    public void onEventMainThread(UpdateSportDataEvent event) {
    	// localSport takes priority: if both fields are set, only the chart is rebuilt and
    	// dailySport is ignored.
    	if (event.localSport != null) {
    		reflashStepsChart();
    	} else if (event.dailySport != null) {
    		mStepsProgress.setProgress(event.dailySport.getSteps());
    		mTxtDailyCalory.setText(Float.toString(event.dailySport.getCalorie()));
    		mTxtDailyDistantce.setText(Float.toString(event.dailySport.getDistance()));
    	}
    }
}
