/*
 * Connects the phone to a Bluetooth LE body-fat scale named "VScale", shows its readings on the
 * page of the selected family member, and stores and uploads the readings. A shake of the phone,
 * detected through the accelerometer, starts a ten-second LE scan. A matching device is connected
 * through the bound BluetoothLeService, which then sends its state and data messages to mHandler.
 * mHandler decodes the byte frames into a live weight or a full eight-value result, and a full
 * result is saved through ExDBController. The flags mIsStartTested, mScanning and mIsShakeEnabled
 * are shared by the handler, the shake logic and the scan callback. onCreate must bind the service
 * and register the listeners before onActivityCreated loads the family members into the adapter
 * that onCreateView built.
 */
package com.peldalin.selfplatform.module.net.bluetooth.fatscale;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.db.DBController;
import com.peldalin.selfplatform.db.DBHelper;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.T_WristBandUser;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.db.wrapper.ExDBHelper;
import com.peldalin.selfplatform.module.net.AsyncCallback;
import com.peldalin.selfplatform.module.net.AsyncTasks;
import com.peldalin.selfplatform.module.net.ExApiCodeTemplate;
import com.peldalin.selfplatform.module.net.connector.RequestCallback;
import com.peldalin.selfplatform.module.net.connector.RequestError;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.peldalin.selfplatform.ui.activity.FatScaleConfigActivity;
import com.peldalin.selfplatform.ui.adapter.FatscaleUserAdapter;
import com.peldalin.selfplatform.ui.base.BaseActivity;
import com.peldalin.selfplatform.ui.base.BaseDialog;
import com.viewpagerindicator.TabPageIndicator;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FatscaleUserFragment extends Fragment {

	private static final String TAG = FatscaleUserFragment.class.getSimpleName();
	
	/**
	 * Bundle key under which showImproveInfoDlg passes the member to FatScaleConfigActivity. Its
	 * value is the class's simple name, the same as TAG.
	 */
	public static final String KEY_FAMILY_INFO = FatscaleUserFragment.class.getSimpleName() ;
	
	private ViewPager mContainer = null;
	private TabPageIndicator mIndicator = null;
	private FatscaleUserAdapter mAdapter = null;
	private CheckedTextView mConnectedStatusView = null;
	private TextView mTvConnectStatusHint = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothLeService mBluetoothLeService = null;
	/**
	 * Set by MESSAGE_START_TEST and MESSAGE_STATE_DISCOVERED, and cleared by a response, a
	 * finished result or too many shakes. While it is set, a shake counts a retry instead of
	 * starting a scan.
	 */
	private boolean mIsStartTested = false;
	/**
	 * True from startLeScan until a connect, the 10-second timeout or onDestroy stops the scan. It
	 * keeps a second shake from starting a second scan.
	 */
	private boolean mScanning = false;
	/**
	 * Mirrors the last connection state, taken from a state message or from the service in
	 * onStart.
	 */
	private boolean mConnected = false;
	

	/**
	 * Made with the no-Looper constructor while the fragment is created, so it runs on that
	 * thread's looper. onLeScan hands it to the service, so the service's messages arrive here. It
	 * also runs the delayed scan-stop and shake re-enable tasks. Returning false lets Handler fall
	 * through to its own empty handleMessage.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case BluetoothLeService.MESSAGE_RESPONSE:
				Logger.i(TAG, "MESSAGE_RESPONSE");
				if (mIsStartTested) {
					// Only the first response after a test starts is passed on, because the flag
					// is cleared right after. handleResponse reads the first two bytes of msg.obj.
					handleResponse((byte[]) msg.obj);
					mIsStartTested = false;
				}
				break;
			case BluetoothLeService.MESSAGE_FINISH:
				Logger.i(TAG, "MESSAGE_FINISH");				
				playEffect(2);				
				// The tone and vibration play before the frame is decoded and saved.
				showResult((byte[]) msg.obj);
				mIsStartTested = false;
				break;	
			case BluetoothLeService.MESSAGE_FINISH_WEIGHT:
				Logger.i(TAG, "MESSAGE_FINISH_WEIGHT");				
				// This carries a weight reading that is shown but never saved. Only MESSAGE_FINISH
				// builds and stores the full record set.
				mAdapter.setPieColor(R.drawable.pai_progress, false, mContainer.getCurrentItem());
				showWeight((byte[]) msg.obj);
				break;	
			case BluetoothLeService.MESSAGE_START_TEST:
				Logger.i(TAG, "MESSAGE_START_TEST");
				mIsStartTested = true;
				break;
			case BluetoothLeService.MESSAGE_STATE_DISCONNECTED:{
				Logger.i(TAG, "MESSAGE_STATE_DISCONNECTED");
	        	mTvConnectStatusHint.setText(R.string.msg_fat_scale_shake_hint);
	        	mConnectedStatusView.setChecked(false);
	        	mConnected = false;	        	
			}
	        	break;
			case BluetoothLeService.MESSAGE_STATE_CONNECTED:{
				Logger.i(TAG, "MESSAGE_STATE_CONNECTED");
	        	mTvConnectStatusHint.setText(R.string.msg_connected);
	        	mConnectedStatusView.setChecked(true);
	        	mConnected = true;	        	
			}
	        	break;
			case BluetoothLeService.MESSAGE_STATE_DISCOVERED:
				Logger.i(TAG, "MESSAGE_STATE_DISCOVERED");
				if(mBluetoothLeService != null) {
					if(mBluetoothLeService.getWristBandUser() == null) {
						// The user is set here only when the service has none. readWeight is
						// always given the current page's user, so the measured member follows the
						// shown page.
						mBluetoothLeService.setUser(getCurrentWBUser());
					}					
					mBluetoothLeService.readWeight(getCurrentWBUser());
					mIsStartTested = true;
				}
			break;
			case BluetoothLeService.MESSAGE_ERROR:
				// Errors are only logged. The connection view and mConnected keep their last
				// values.
				Logger.i(TAG, "MESSAGE_DISCONNECTED_ERROR");
				break;
			default:
				break;
			}			
			return false;
		}
	});
	
    /**
     * Fills mBluetoothLeService once binding completes. Until then the scan callback, onStart and
     * the page listener skip their service calls, because they check it for null.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.e(TAG, "onServiceConnected");
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // If Bluetooth cannot be initialized in the service, the hosting activity is closed.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                getActivity().finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    /**
     * May be called once per advertisement and off the main thread, so each result is handled on
     * the UI thread. Only a device whose name is exactly "VScale" is used, and unnamed devices are
     * skipped. The handler is given to the service before connect so that the connection messages
     * reach this fragment. A failed connect leaves the scan running, so a later advertisement from
     * the scale retries until the timeout. A successful connect stops the scan, so repeated
     * advertisements don't connect again.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "onLeScan " + device.getName() + "," + device.getAddress());
					if(device.getName() != null && device.getName().equals("VScale")) {
						if(mBluetoothLeService != null) {
							mBluetoothLeService.setHandler(mHandler);
							if (!mBluetoothLeService.connect(device.getAddress())) {
								Log.d(TAG, "onLeScan connect fail " + device.getName() + "," + device.getAddress());
								getActivity().runOnUiThread(new Runnable(){
									@Override
									public void run() {
										Toast.makeText(getActivity(), "connect " + device.getName() + " fail", Toast.LENGTH_SHORT).show();
									}
								});
							} else {
								mScanning = false;
								mBluetoothAdapter.stopLeScan(mLeScanCallback);
								getActivity().runOnUiThread(new Runnable(){
									@Override
									public void run() {
										Toast.makeText(getActivity(), "" + device.getName(), Toast.LENGTH_SHORT).show();
									}
								});
							}					
						}
					}
				}
			});
		}
	};   
    
    /**
     * Shake detector. Each event takes the length of the x, y, z acceleration vector, and mAccel
     * adds the change from the previous length to 0.9 of its old value. At rest the length stays
     * near 9.81, so mAccel decays toward 0. A jolt from 9.8 to 25 m/s² with mAccel at 0 gives 0 +
     * 15.2 = 15.2, which passes 12 and counts as a shake.
     */
    private final SensorEventListener mSensorListener = new SensorEventListener() {

        public void onSensorChanged(SensorEvent se) {
          float x = se.values[0];
          float y = se.values[1];
          float z = se.values[2];
          mAccelLast = mAccelCurrent;
          mAccelCurrent = (float) Math.sqrt(x*x + y*y + z*z);
          float delta = mAccelCurrent - mAccelLast;
          mAccel = mAccel * 0.9f + delta; // perform low-cut filter
          
          if (mAccel > 12) {
        	  Toast.makeText(getActivity(), "Device has shaken.", Toast.LENGTH_SHORT).show();
        	  handleShake();
          }
        }
        
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    
    private View.OnClickListener mArrowClickListener = new View.OnClickListener() {
		// The listener starts from the shown page, however it was reached. It wraps: left from 0
		// goes to getCount()-1, right from the last page goes to 0.
		int curItemPos=0;
		@Override
		public void onClick(View v) {
			curItemPos = mContainer.getCurrentItem();
			if (v.getId() == R.id.fat_scale_arrow_left) {
				curItemPos =(--curItemPos) < 0?mAdapter.getCount()-1 : curItemPos;;
				mContainer.setCurrentItem(curItemPos, true);
			} else {
				curItemPos =(++curItemPos) >= mAdapter.getCount()? 0 : curItemPos;;
				mContainer.setCurrentItem(curItemPos, true);
			}
		}

	};
    
    /**
     * Filter state for mSensorListener. onCreate starts the two magnitudes at gravity, so the
     * first event gives a change near zero instead of a false shake.
     */
    private float mAccel;
    private float mAccelCurrent;
    private float mAccelLast;
    
    private SensorManager mSensorManager;
    private Vibrator mVibrator;
    /**
     * Shakes counted while a test is running. The fourth such shake clears the test flag and
     * resets this count.
     */
    private int mRetryCnt = 0;
    /**
     * Debounce flag. An accepted shake clears it, and a task posted for 2000 ms later sets it
     * again. Shakes at 0 s and 1 s act once, and a shake at 2.5 s acts again.
     */
    private boolean mIsShakeEnabled = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// The Bluetooth checks come before super.onCreate. finish() only asks the activity to
    	// close, so the method still goes on to register the sensor, bind the service and register
    	// with EventBus, and onDestroy undoes these.
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Checks if Bluetooth is supported on the
		// device.
		if (mBluetoothAdapter == null) {
			getBaseActivity().showToast("设备不支持蓝牙！！");
			getBaseActivity().finish();
			;
		}
    	
    	// Use this check to determine whether BLE is supported on the device. Then you can
        // selectively disable BLE-related features.
        if (!getBaseActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            getBaseActivity().showToast(R.string.ble_not_supported);
            getBaseActivity().finish();
        }
    	
        super.onCreate(savedInstanceState);
        
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // onResume registers the listener again after each onPause removal.
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
        mAccel = 0.00f;
        mAccelCurrent = SensorManager.GRAVITY_EARTH;
        mAccelLast = SensorManager.GRAVITY_EARTH;
        
        Intent gattServiceIntent = new Intent(getActivity(), BluetoothLeService.class);
        // Binding is asynchronous, and BIND_AUTO_CREATE creates the service if needed.
        // mBluetoothLeService stays null until onServiceConnected runs.
        getActivity().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        
        mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        
        // EventBus delivers posted T_WristBandUser objects to onEvent.
        EventBus.getDefault().register(this);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    	
        View v = inflater.inflate(R.layout.fragment_fat_scale, container, false);
        
        mContainer = (ViewPager) v.findViewById(R.id.fat_scale_user_content);
        mIndicator = (TabPageIndicator) v.findViewById(R.id.fat_scale_user_indicator);
        mConnectedStatusView = (CheckedTextView) v.findViewById(R.id.fat_scale_user_ble_status);
        mTvConnectStatusHint = (TextView) v.findViewById(R.id.fat_scale_user_hint);
        
        ImageButton leftArrrow = (ImageButton) v.findViewById(R.id.fat_scale_arrow_left);
        ImageButton rightArrrow = (ImageButton) v.findViewById(R.id.fat_scale_arrow_right);
        leftArrrow.setOnClickListener(mArrowClickListener);
        rightArrrow.setOnClickListener(mArrowClickListener);        
        
        // The pager starts with a single page for the current family account and no records. This
        // way a page exists before the member list loads, and getFamilyInfoAsync later replaces
        // the set through updatDataSet.
        List<T_Phr_BaseInfo> members = new ArrayList<T_Phr_BaseInfo>();
        members.add(GlobalSettings.INSTANCE.getCurrentFamilyAccount());
        
		mAdapter = new FatscaleUserAdapter(getActivity(), members, new HashMap<String, List<T_Phr_SignRec>>());		
        
        mContainer.setAdapter(mAdapter);        
        
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);        
        
        // Loading starts only after the views exist, because its callbacks read mAdapter,
        // mContainer and mIndicator.
        getFamilyInfoAsync();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_NORMAL);
    }
    
    @Override
    public void onPause() {
        mSensorManager.unregisterListener(mSensorListener);
        super.onPause();
    }
    
    @Override
    public void onStart() {  
    	
    	super.onStart();  
    	
    	// Without an adapter onCreate has already finished the screen.
    	if(mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() && !mBluetoothAdapter.enable()) {
			getBaseActivity().finish();
    	} else {
    		// If binding has not completed yet, the status views keep their current state until a
    		// state message arrives.
    		if(mBluetoothLeService != null) {
    			// Only STATE_CONNECTED is treated as connected. Any other value shows the shake
    			// hint.
    			mConnected = mBluetoothLeService.getConnectionStatus() == BluetoothProfile.STATE_CONNECTED;
    			mConnectedStatusView.setChecked(mConnected);
    			if(mConnected) {
    				mTvConnectStatusHint.setText(R.string.msg_connected);
    			} else {
    				mTvConnectStatusHint.setText(R.string.msg_fat_scale_shake_hint);
    			} 
    		}
    	}
    	
    }
    
    /**
     * The timeout is posted before the scan starts. After 10000 ms it stops the scan only if
     * mScanning is still true. A successful connect clears mScanning first, which makes the
     * timeout a no-op.
     */
    private void startSearchDevice() {
    	Logger.d(TAG, "startSearchDevice");
    	
		// Stops scanning after a pre-defined scan period.
        mHandler.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	                if (mScanning) {
	                    mScanning = false;
	                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
	                }
	            }
	        }, 10000L);

        mBluetoothAdapter.startLeScan(mLeScanCallback);
        mScanning = true;
    }
    
    private void handleShake() {
    	    	
    	// While a test is running, shakes only count retries. Once mRetryCnt exceeds 3, the test
    	// flag is cleared so a later shake can start a new search, and the count starts again.
    	if (mIsStartTested) {
    		++mRetryCnt;
    		if(mRetryCnt > 3) {
    			mIsStartTested = false;
    			mRetryCnt = 0;
    		}
    	} else if(mIsShakeEnabled) {
    		
    		// The re-enable task is posted before the flag is cleared, so even a shake that ends
    		// at the info check keeps shakes blocked for 2 seconds.
    		mHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					mIsShakeEnabled = true;
				}
			}, 2000);
    		mIsShakeEnabled = false;
    		
            // When the member has no stored scale user, isImprovedInfo shows the settings dialog
            // and returns false. In that case no sound plays and no scan starts.
            if(isImprovedInfo()) {
            	playEffect(1);
        		if (!mBluetoothAdapter.isEnabled()) {
        			mBluetoothAdapter.enable();    			
        		}
                
                if(!mScanning) {                	
                	startSearchDevice();
                }
            }
            
    	}
    	
    	
    }

    /**
     * Shows the start toast only when the first two bytes are both zero, since their OR is zero
     * only then. For example, 0x00 and 0x01 give 1, so no toast appears.
     */
    private void handleResponse(byte[] data) {    	
    	if ((data[0] | data[1]) == 0) {
    		 getBaseActivity().showToast("开始测量!");
    	}
    }
       
    /**
     * Code 1 plays the shake sound. Any other code plays the tone and vibrates for 1000 ms. Each
     * call creates its own MediaPlayer.
     */
    private void playEffect(int code) {
    	MediaPlayer mPlayer;
    	if(code == 1) {
    		mPlayer = MediaPlayer.create(getActivity(), R.raw.shake_sound);
    		mPlayer.start();
    	} else {
    	    mPlayer = MediaPlayer.create(getActivity(), R.raw.tone);
    	    mPlayer.start();
    		mVibrator.vibrate(1000);
    	}
    	// Each sound's player is released once it has played.
    	mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    		@Override
    		public void onCompletion(MediaPlayer mp) {
    			mp.release();
    		}
    	});
    }     
    
    /**
     * With a non-empty member list, the stored records of all members are loaded. On a null or
     * empty list, only the member on the current page is loaded, which at startup is the
     * placeholder account from onCreateView. On error the message is shown and the adapter is left
     * as it is.
     */
    private void getFamilyInfoAsync() {
    	
    	ApiCodeTemplate.loadFamilyMembersAsync(getActivity(), TAG, null, new RequestCallback<List<T_Phr_BaseInfo>>() {

			@Override
			public void onRequestSuccess(List<T_Phr_BaseInfo> result) {
				if(result != null && !result.isEmpty()){
					getDataByFamilyMemberAsync(result);
				} else {
					List<T_Phr_BaseInfo> offlineMember = new ArrayList<T_Phr_BaseInfo>();
					offlineMember.add(mAdapter.getFamilyInfo(mContainer.getCurrentItem()));
					getDataByFamilyMemberAsync(offlineMember);
				}
			}

			@Override
			public void onRequestError(RequestError error) {
				CommonUtils.showError(getBaseActivity(), error.getException());
			}
		});
    }        
    
    private BaseActivity getBaseActivity() {
    	return (BaseActivity) getActivity();
    }
    
    /**
     * Weight is a big-endian 16-bit value in bytes 4 and 5, in tenths. For example, 0x02 and 0x6C
     * give 620, which becomes 62.0 and is formatted as "62.0". The "##0.0" pattern keeps one
     * integer digit and one decimal, so 5 tenths becomes "0.5".
     */
    private void showWeight(byte[] data) {    	    	
    	int iWeight = (((data[4] & 0xff) << 8)
    				+ (data[5] & 0xff));
		float fWeigh = iWeight / 10.0f;			
		
		DecimalFormat fnum = new DecimalFormat("##0.0");
		testUpdate(fnum.format(fWeigh));
    }
    
    /**
     * Reads at least 19 bytes. Weight, fat, water, bone and muscle are big-endian pairs in tenths
     * starting at byte 4. Visceral fat is the single byte 14, calorie is the unscaled pair at 15
     * and 16, and BMI is the pair at 17 and 18 in tenths.
     */
    private void showResult(byte[] data) {    	    	
    	int iWeight = (((data[4] & 0xff) << 8)
    				+ (data[5] & 0xff));
		float fWeigh = iWeight / 10.0f;			
		
		int iFat = (((data[6] & 0xff) << 8)
				+ (data[7] & 0xff));
		float fFat = iFat / 10.0f;
		
		int iWater = (((data[8] & 0xff) << 8)
				+ (data[9] & 0xff));
		float fWater = iWater / 10.0f;
		
		int iBone = (((data[10] & 0xff) << 8)
				+ (data[11] & 0xff));
		float fBone = iBone / 10.0f;
		
		int iMuscle = (((data[12] & 0xff) << 8)
				+ (data[13] & 0xff));
		float fMuscle = iMuscle / 10.0f;
		
		// Visceral fat and calories are whole numbers, but they go through the same format, so 12
		// becomes "12.0".
		int iVisceralFat = (data[14] & 0xff);
		
		int iCalorie = (((data[15] & 0xff) << 8)
				+ (data[16] & 0xff));
		
		int iBMI = (((data[17] & 0xff) << 8)
				+ (data[18] & 0xff));
		float fBMI = iBMI / 10.0f;
		
		DecimalFormat fnum = new DecimalFormat("##0.0");			
		
		String str = "体重:"+ fnum.format(fWeigh) +"; 脂肪:" + fnum.format(fFat) + "; 水分:" + fnum.format(fWater) +
				"; 骨骼:" + fnum.format(fBone) + "; 肌肉:" + fnum.format(fMuscle) +"; 内脏脂肪:" + fnum.format(iVisceralFat) +
				"; 卡路里:" + fnum.format(iCalorie) + "; BMI:" + fnum.format(fBMI);
		
		Logger.d(TAG, str);
		
		// The record goes to whichever page is shown when the result arrives.
		T_Phr_BaseInfo curMember = mAdapter.getFamilyInfo(mContainer.getCurrentItem());
		String familyName = curMember.getName();
		List<T_Phr_SignRec> result = new ArrayList<T_Phr_SignRec>();
		
		Date now = getWeightScaleTime().getTime();
		// All eight records share one timestamp and one random group id, so they can be read back
		// as one set.
		String uuid = UUID.randomUUID().toString();		
		
		// The list order is weight (6), BMI (13), fat (5), calorie (10), water (15), muscle (16),
		// visceral fat (17) and bone (18). saveData copies values by these indices, and
		// getDataByFamilyMemberAsync sorts loaded sets into the same order.
		T_Phr_SignRec weightRec = generateASignRec(now, 6, fnum.format(fWeigh), uuid, curMember.getEhrID());
		result.add(weightRec);
		
		T_Phr_SignRec bmiRec = generateASignRec(now, 13, fnum.format(fBMI), uuid, curMember.getEhrID());
        result.add(bmiRec);
			
        T_Phr_SignRec fatRec = generateASignRec(now, 5, fnum.format(fFat), uuid, curMember.getEhrID());
        result.add(fatRec);
			
        T_Phr_SignRec caloriesRec = generateASignRec(now, 10, fnum.format(iCalorie), uuid, curMember.getEhrID());
        result.add(caloriesRec);
			
        T_Phr_SignRec waterRec = generateASignRec(now, 15, fnum.format(fWater), uuid, curMember.getEhrID());
        result.add(waterRec);
			
        T_Phr_SignRec muscleRec = generateASignRec(now, 16, fnum.format(fMuscle), uuid, curMember.getEhrID());
        result.add(muscleRec);
			
        T_Phr_SignRec fatInternal = generateASignRec(now, 17, fnum.format(iVisceralFat), uuid, curMember.getEhrID());
        result.add(fatInternal);
			
        T_Phr_SignRec boneRec = generateASignRec(now, 18, fnum.format(fBone), uuid, curMember.getEhrID());
        result.add(boneRec);		
		
		// The page is updated before the database work, so the display does not wait on saving.
		mAdapter.updateData(familyName, result, mContainer.getCurrentItem());			
		
		saveData(result, now, curMember);		
						
    }
      
    private Calendar getWeightScaleTime() {  //时间固定为当天23：58
    	Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, 58);
        c.set(Calendar.HOUR_OF_DAY, 23);
    	c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        
        return c;
    }
    
    /**
     * Builds one record for the scale. The terminal number is the phone model, and the update flag
     * starts as false.
     */
    public T_Phr_SignRec generateASignRec(Date measureDate, int signCode, String signValue, String groupId, String ehrId){
		T_Phr_SignRec sc = new T_Phr_SignRec();
		sc.setSignCode(signCode);
		sc.setSignValue(signValue);
		sc.setTerminalNo(Build.MODEL);
		sc.setEhrID(ehrId);
		sc.setGroupId(groupId);
		sc.setUpdateFlag(false);
		sc.setRecordDate(measureDate);

		return sc;
	}
    
    /**
	 * 保存体征数据信息
	 */
	private void saveData(List<T_Phr_SignRec> data, Date date, T_Phr_BaseInfo curMember) {
		
		// The new records are always saved first, before the check for an existing record for the
		// day.
		ExDBController.INSTANCE.savingSignDatas(data, false);
		
		String ehrId = curMember.getEhrID();
		//先查询是否有当天的数据
		if(ExDBController.INSTANCE.getMeasuredSignData(ehrId, DBHelper.SIGNCODES[5], date) != null){
			
			//有当天的记录，则先查询所有在体脂秤上精确到天的记录，查询下来的结果应该有8条
			List<T_Phr_SignRec> sinRecs = new ArrayList<T_Phr_SignRec>();
			sinRecs.addAll(ExDBController.INSTANCE.getWeightScaleSignData(ehrId, date));
			
			// A set for the day with fewer than eight records is deleted, and the method returns
			// before the upload.
			if(sinRecs.size() < 8){
				ExDBController.INSTANCE.deleteSignDatas(sinRecs);
				return ;
			}
			
			//用本次测量的数据更新当天的记录
			for(int i = 0;i<sinRecs.size();i++){
				// Values are matched by sign code to the index order that showResult builds: index
				// 0 holds code 6, index 1 code 13, and so on up to index 7 with code 18. Any other
				// code is left unchanged.
				if(sinRecs.get(i).getSignCode() == 6){
					sinRecs.get(i).setSignValue(data.get(0).getSignValue());
				}
                else if(sinRecs.get(i).getSignCode() == 13){
                	sinRecs.get(i).setSignValue(data.get(1).getSignValue());;
				}
                else if(sinRecs.get(i).getSignCode() == 5){
                	sinRecs.get(i).setSignValue(data.get(2).getSignValue());
				}
                else if(sinRecs.get(i).getSignCode() == 10){
                	sinRecs.get(i).setSignValue(data.get(3).getSignValue());;
				}
                else if(sinRecs.get(i).getSignCode() == 15){
                	sinRecs.get(i).setSignValue(data.get(4).getSignValue());
				}
                else if(sinRecs.get(i).getSignCode() == 16){
                	sinRecs.get(i).setSignValue(data.get(5).getSignValue());;
				}
                else if(sinRecs.get(i).getSignCode() == 17){
                	sinRecs.get(i).setSignValue(data.get(6).getSignValue());
				}
                else if(sinRecs.get(i).getSignCode() == 18){
                	sinRecs.get(i).setSignValue(data.get(7).getSignValue());
				}
			}
			
			ExDBController.updateFlag(sinRecs, false);
			ExDBController.INSTANCE.savingSignDatas(sinRecs, false);  //存储在体脂秤上传的精确到天的数据
			
		}else{
			ExDBController.updateFlag(data, false);
			
			ExDBController.INSTANCE.savingSignDatas(data, true);
		}
		// The upload runs for this member with the application context rather than the activity.
		ExApiCodeTemplate.uploadNotUpdatedSignRecsAsync(getActivity().getApplicationContext(), ehrId);
		
	
	}
    
    /**
     * Shows a live weight only. The record carries just sign code 6 and the value, nothing is
     * saved, and -1 is passed as the position instead of the current page.
     */
    private void testUpdate(String value) {
    	
    	String familyName = mAdapter.getFamilyInfo(mContainer.getCurrentItem()).getName();
    	
		T_Phr_SignRec weightRec = new T_Phr_SignRec();
		weightRec.setSignCode(6);
		weightRec.setSignValue(value);
		List<T_Phr_SignRec> result = new ArrayList<T_Phr_SignRec>();
		result.add(weightRec);
		    	
    	mAdapter.updateData(familyName, result, -1);
    }
    
    /**
     * On a background task, reads each member's scale records for the fixed day stamp and keys
     * them by member name. A member with the same name as an earlier one replaces its entry. A
     * null result gives no entry. A set of any size other than eight is deleted and gives no
     * entry.
     */
    private void getDataByFamilyMemberAsync(final List<T_Phr_BaseInfo> member) {
    	   	
		AsyncTasks.doAsyncTask(getActivity(), getActivity().getText(R.string.msg_loading_data),
				new AsyncCallback<Map<String, List<T_Phr_SignRec>>>() {

					@Override
					public Map<String, List<T_Phr_SignRec>> callAsync() throws Exception {
						
						final Map<String, List<T_Phr_SignRec>> result = new HashMap<String, List<T_Phr_SignRec>>();
						CommonUtils.getDateRange(Calendar.getInstance(), DBController.DataRange.day);					
						int[] is = new int[] {6, 13, 5, 10, 15, 16, 17, 18};
						Date date = getWeightScaleTime().getTime();
						
						for(int memPos=0;memPos<member.size();memPos++) {
							List<T_Phr_SignRec> data = ExDBController.INSTANCE.getWeightScaleSignData(member.get(memPos).getEhrID(), date);
							if(data == null) {//没体征数据
								Collections.<T_Phr_SignRec> emptyList();
							} else if(data.size() != 8){  //不为8的话不正常
								ExDBController.INSTANCE.deleteSignDatas(data);
							} else{
								List<T_Phr_SignRec> sorted = new ArrayList<T_Phr_SignRec>();
								// For each of the eight slots, all records are scanned for that
								// slot's code. If a code occurs twice, both records are added. If
								// a code is missing, the list ends up shorter than eight.
								for (int i = 0; i < 8; i++) {
									for(T_Phr_SignRec rec : data) {
										if (i == 0 && rec.getSignCode() == 6) {
											sorted.add(rec);	
										} else if(i == 1 && rec.getSignCode() == 13){
											sorted.add(rec);
										} else if(i == 2 && rec.getSignCode() == 5){
											sorted.add(rec);
										} else if(i == 3 && rec.getSignCode() == 10){
											sorted.add(rec);
										} else if(i == 4 && rec.getSignCode() == 15){
											sorted.add(rec);
										} else if(i == 5 && rec.getSignCode() == 16){
											sorted.add(rec);
										} else if(i == 6 && rec.getSignCode() == 17){
											sorted.add(rec);
										} else if(i == 7 && rec.getSignCode() == 18){
											sorted.add(rec);
										} 
									}
								}
								
								result.put(member.get(memPos).getName(), sorted);
							}
						}
						return result;
					}

					@Override
					public void onPostCall(Map<String, List<T_Phr_SignRec>> result) {
						// The member set is replaced before the indicator is bound, so the tabs
						// match the new pages. The page listener then gives the service the scale
						// user of each newly selected member.
						mAdapter.updatDataSet(member, result);
		    			mIndicator.setViewPager(mContainer);			    			
		    			mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
							
							@Override
							public void onPageSelected(int position) {
								if(isImprovedInfo() && null != mBluetoothLeService){			    				
					                mBluetoothLeService.setUser(getCurrentWBUser());
								}
							}
							
							@Override
							public void onPageScrolled(int position,
									float positionOffset, int positionOffsetPixels) {						
							}
							
							@Override
							public void onPageScrollStateChanged(int state) {						
							}
						});
		    			
		    			// The page shown at load time gets its user here, because the listener
		    			// fires only on later page changes.
		    			if(isImprovedInfo() && null != mBluetoothLeService) {			    				
			                mBluetoothLeService.setUser(getCurrentWBUser());			    				
						}
					}

					@Override
					public void onCallFailed(Exception exception) {						
						Logger.e(TAG, "onCallFailed", exception);
						// Shows the exception's message, or a fixed disconnect message when it has
						// none.
						if(exception.getLocalizedMessage() != null){
							getBaseActivity().showToast(exception.getLocalizedMessage());
						}else{
							getBaseActivity().showToast(R.string.msg_service_disconnected);
						}						
					}
								
		    	}, true);
    }
    
    /**
     * Returns false only when the lookup succeeds and finds no stored scale user, and in that case
     * it also shows the settings dialog. If the lookup throws, the exception is printed and the
     * method returns true.
     */
    private boolean isImprovedInfo() {    	
    	try{
    		T_Phr_BaseInfo info = mAdapter.getFamilyInfo(mContainer.getCurrentItem());
    		T_WristBandUser wbUser = ExDBHelper.getSingleInstance().getWristBandUser(info.getEhrID());    		    		
	    	if (wbUser == null) {
	    		showImproveInfoDlg(info);
	    		return false;
	    	}
    	}catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return true;
    }
    
    /**
     * Returns null both when the current member has no stored scale user and when the lookup
     * throws.
     */
    public T_WristBandUser getCurrentWBUser() {
    	T_WristBandUser wbUser = null;
    	try {
    		T_Phr_BaseInfo info = mAdapter.getFamilyInfo(mContainer.getCurrentItem());
            wbUser = ExDBHelper.getSingleInstance().getWristBandUser(info.getEhrID());
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return wbUser;
    }
    
    /**
     * Called by EventBus for each posted T_WristBandUser, and passes it straight to the service.
     */
    public void onEvent(T_WristBandUser user) {
    	Logger.d(TAG, "onEvent");
    	mBluetoothLeService.setUser(user);
    }
    
    /**
     * A touch outside does not close the dialog. Cancel dismisses it and closes the activity.
     * Confirm opens FatScaleConfigActivity with the member under KEY_FAMILY_INFO and leaves the
     * dialog open.
     */
    private void showImproveInfoDlg(final T_Phr_BaseInfo info) {
		BaseDialog dlg = new BaseDialog(getActivity());
		dlg.showHeader(true);
		dlg.showFooter(true);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setTitle(getActivity().getText(R.string.dialog_title_prompt));
		dlg.setContent(getActivity().getString(R.string.msg_improve_height_info));
		dlg.setLeftButton(getActivity().getString(R.string.dialog_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						getActivity().finish();
					}
				});
		dlg.setRightButton(getActivity().getString(R.string.dialog_cofirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Bundle b = new Bundle();
						b.putSerializable(KEY_FAMILY_INFO, info);
						getBaseActivity().openActivity(FatScaleConfigActivity.class, b);
					}
				});
		dlg.show();
	}

    @Override
    public void onDestroy() {
    	// Pairs with the bindService and EventBus registration made in onCreate. A running scan
    	// is stopped, since its callback needs the activity.
    	if (mScanning) {
    		mScanning = false;
    		mBluetoothAdapter.stopLeScan(mLeScanCallback);
    	}
    	getBaseActivity().unbindService(mServiceConnection);
    	EventBus.getDefault().unregister(this);
        super.onDestroy();        
    }
    
}
