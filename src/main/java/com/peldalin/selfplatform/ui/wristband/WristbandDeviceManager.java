/*
 * Activity that finds, pairs and disconnects a BLE wristband through WristbandLeService. onCreate
 * builds the views, then initEvents checks for BLE support, starts the service and creates the
 * Handler. That Handler reacts to message codes 1 (show the pairing-code row), 2 (connected:
 * update labels, store the band, stop scanning) and 3 (not connected). onResume passes the Handler
 * to the service singleton, asks for Bluetooth to be enabled if it is off and restores the
 * connected labels. The search button either disconnects or starts a 30-second scan whose callback
 * connects to devices named with "Bracelet". The pairing button checks a four-character code
 * against the device name before writing it to the band.
 */
package com.peldalin.selfplatform.ui.wristband;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.ExGlobalSettings;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.module.net.bluetooth.wristband.WristBand;
import com.peldalin.selfplatform.ui.base.BaseActivity;

public class WristbandDeviceManager extends BaseActivity implements View.OnClickListener {

	private static final String TAG = WristbandDeviceManager.class.getSimpleName();

    private BluetoothAdapter mBluetoothAdapter;

    // 连接设备.
    private WristBand mWristBand = null;

    /**
     * Static, so the reference outlives this activity instance; it is fetched again from
     * WristbandLeService.getInstance on resume and on each search click.
     */
    private static WristbandLeService mWristbandLeService = null;
    /**
     * True while a scan started by scanLeDevice runs. The 30-second timeout stops the scan and
     * shows its toast only if this is still true, so a connection in case 2, which clears it,
     * suppresses the not-found message.
     */
    private boolean mScanning;

    private LinearLayout mLlPairing;
    private LinearLayout mLlProgress;

    private EditText mEdtPairCode;
    private Button mBtnPairing;

    private Button mBtnSearchDevice;

    private TextView mTxtDeviceName;
    private TextView mTxtConnectState;
    
    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.wristband_search_device_activity);
	
	        initViews();
	        initEvents();
	    }
	
	    @Override
	    protected void onDestroy() {
	        super.onDestroy();
	    }
	
	    // -----------------------------------------------------------------------------
	    // Interface
	    // -----------------------------------------------------------------------------
	    @Override
	    protected void initViews() {
	    	
	    	mTxtDeviceName = (TextView)findViewById(R.id.connect_device_name);
	    	mTxtConnectState = (TextView)findViewById(R.id.connect_state);
	    	mBtnSearchDevice = (Button) findViewById(R.id.search_device_button);
	    	mBtnSearchDevice.setOnClickListener(this);

	        mLlPairing = (LinearLayout) findViewById(R.id.wrist_band_layout_pairing);
	        mEdtPairCode = (EditText) findViewById(R.id.wrist_band_et_code);
	        mBtnPairing = (Button) findViewById(R.id.wrist_band_btn_pairing);
	        mBtnPairing.setOnClickListener(this);
	        mLlProgress = (LinearLayout) findViewById(R.id.layout_progress_bar);
	        // The progress row stays hidden until a scan starts.
	        mLlProgress.setVisibility(View.GONE);
	
	
	    }
	
	    @Override
	    protected void initEvents() {

	        // Use this check to determine whether BLE is supported on the device.
	        // Then you can selectively disable BLE-related features.
	        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
	            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
	            finish();
	        }
	
	        final BluetoothManager bluetoothManager =
	                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
	        mBluetoothAdapter = bluetoothManager.getAdapter();
	
	        // Checks if Bluetooth is supported on the device.
	        if (mBluetoothAdapter == null) {
	            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
	            finish();
	        } else {

	        // WristbandLeService.
	        Intent gattServiceIntent = new Intent(this, WristbandLeService.class);
	        // The service is started, not bound; this screen reaches it only through the static
	        // getInstance.
	        startService(gattServiceIntent);

	        // A Handler made without a Looper uses the creating thread's Looper, the UI thread
	        // here, so the views below can be changed directly.
	        mHandler = new Handler(new Handler.Callback() {

	            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	            @Override
	            public boolean handleMessage(Message msg) {
	                Logger.d(TAG, "polling handled.");

	                switch (msg.what) {
	                    case 1:

	                        // Code 1 shows the row for entering the pairing code and hides the
	                        // progress row.
	                        mLlPairing.setVisibility(View.VISIBLE);
	                        mLlProgress.setVisibility(View.GONE);
	                        break;
	
	                    case 2:
	                    	mLlPairing.setVisibility(View.GONE);
	                        mLlProgress.setVisibility(View.GONE);
	                        
                    		mTxtConnectState.setText(R.string.device_connected);
	                    	mBtnSearchDevice.setText(R.string.disconnect_device);
	                    	// 正常连接,则记录设备.

	                        mTxtDeviceName.setText(mWristBand.getName());
	                        // Stores the connected band in global settings, which onResume reads
	                        // back into mWristBand.
	                        ExGlobalSettings.INSTANCE.setWristBandDevice(mWristBand);
	                        
	                        mScanning = false;
	                        // Stopping the scan here keeps later results from starting another
	                        // connection.
	                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
	                        break;
	
	                    case 3:
	
	                        mTxtConnectState.setText(R.string.device_not_connect);
	                    	mBtnSearchDevice.setText(R.string.search_device);
	                        mLlProgress.setVisibility(View.GONE);

	                        break;
	                }
	
	                // Returning false lets the Handler's own handleMessage run after this
	                // callback.
	                return false;
	            }
	        });
	        }

	    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Reloads the last stored band, so the labels and the pairing check can use it before any
        // new scan.
        mWristBand = ExGlobalSettings.INSTANCE.getWristBand();

	        // This screen's Handler is passed to getInstance on every resume, before the
	        // connection status is read below.
	        mWristbandLeService = WristbandLeService.getInstance(mHandler);
			if (!mBluetoothAdapter.isEnabled()) {
	            if (!mBluetoothAdapter.isEnabled()) {
	                // enable() only requests that Bluetooth turn on; the adapter may still be off
	                // when the status check below runs.
	                mBluetoothAdapter.enable();
	            }
			}
			// This is the same status the search button treats as connected. In that state the
			// connected labels are restored after returning to this screen.
			if (mWristbandLeService != null && mWristbandLeService.getWristbandConnectStatus() == WristbandLeService.STATE_CONNECTED) {
				WristBand wristBand = ExGlobalSettings.INSTANCE.getWristBand();
				if(wristBand != null)
					mTxtDeviceName.setText(wristBand.getName());
	    		mTxtConnectState.setText(R.string.device_connected);
	        	mBtnSearchDevice.setText(R.string.disconnect_device);
			}
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 搜索设备事件处理.
            case R.id.search_device_button:

                mWristbandLeService = WristbandLeService.getInstance(mHandler);
                // Bluetooth has started, init it.
                if (mWristbandLeService != null) {
                    mWristbandLeService.initialize();

                    // When connected, the button acts as disconnect: it closes the service, unbinds
                    // the stored device and resets the labels. Otherwise it starts a scan.
                    if (mWristbandLeService.getWristbandConnectStatus() == WristbandLeService.STATE_CONNECTED) {
                        mWristbandLeService.close();
	        	        ExGlobalSettings.INSTANCE.unbindWristBandDevice();
	                	mTxtConnectState.setText(R.string.device_not_connect);
	                	mBtnSearchDevice.setText(R.string.search_device);
                    } else {
                        scanLeDevice(true);
                    }
                }

                break;
            // Write WristBand Pair.

	        case R.id.wrist_band_btn_pairing:

                String strPairCode = mEdtPairCode.getText().toString();

                // Only a non-empty entry of exactly four characters is compared; anything else
                // shows the input prompt toast.
                if (!TextUtils.isEmpty(strPairCode) && strPairCode.length() == 4) {

                    // Check pair Code.
                    if (mWristBand.getName().substring(9).equals(strPairCode)) {
                        if (mWristbandLeService != null) {
                            // Without a service instance the click ends here and nothing is
                            // written.
                            mWristbandLeService.writeWristBandPair(strPairCode);
                        }
                    } else {
                    	showToast("匹配码不正确");
                    }
                } else {
                	showToast("请正确输入匹配码");
                }

                break;
            default:
                break;
        }
    }

    //Scan and Connect wristband.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

            // The work is posted to the UI thread, where the toasts, the field updates and the
            // service calls then run.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log.d(TAG, "onLeScan " + device.getName() + "," + device.getAddress());
                    // Names are checked for null first, so contains is never called on a nameless
                    // device; only names containing "Bracelet" go on to a connection.
                    if (device.getName() != null && device.getName().contains("Bracelet")
                            && mWristbandLeService !=  null) {
                    		mWristbandLeService.setConnectType(2);
                            // The band is remembered before connecting, so case 2 of the Handler
                            // can show and store its name.
                            mWristBand = new WristBand(device.getName(), device.getAddress());
                        
                        // A false result shows a failure toast and a true one shows the device
                        // name. In both cases the scan keeps running until the Handler or the
                        // timeout stops it.
                        if (!mWristbandLeService.connect(device.getAddress())) {

                            Log.d(TAG, "onLeScan connect fail " + device.getName() + "," + device.getAddress());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                	showToast("connect " + device.getName() + " fail");
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    showToast("" + device.getName());
                                }
                            });
                        }
                    }
                }
            });
        }
    };

    //Scan BLE wristband device.
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	    private void scanLeDevice(final boolean enable) {
		        if (enable) {
		            mScanning = true;
		            mBluetoothAdapter.startLeScan(mLeScanCallback);
	
	                mLlProgress.setVisibility(View.VISIBLE);
		
		            // Stops scanning after a pre-defined scan period.
		            mHandler.postDelayed(new Runnable() {
		                @Override
		                public void run() {
		                    if (mScanning) {
		                        scanLeDevice(false);
		
		                        runOnUiThread(new Runnable() {

		                            @Override
		                            public void run() {
		                            	showToast("未发现手环设备");
		                            }
		                        });
		                    }
		                }
		            }, 30 * 1000);
		        } else {
		            // Clearing the flag here means any timeout still pending finds it false and
		            // skips its toast.
		            mScanning = false;
		            mBluetoothAdapter.stopLeScan(mLeScanCallback);
	
	                mLlProgress.setVisibility(View.GONE);
		        }
		    }

}
