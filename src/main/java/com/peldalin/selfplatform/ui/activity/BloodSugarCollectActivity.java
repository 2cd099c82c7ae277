/*
 * Runs one blood-glucose measurement: it finds a Bluetooth meter, hands it to BloodSugarService,
 * shows the readings that service reports, and stores the final value. initViews creates the
 * service with mHandler and registers mBluetoothReceiver for four adapter and device actions.
 * onStart and the reconnect button call startSearchDevice, and the receiver picks a matching
 * device from discovery results and asks the service to pair it. The service then reports
 * connection, progress and results as numbered messages to mHandler, which switches the panels and
 * fills mStrResult. The save button passes mStrResult to doSaveData, which uploads or stores it
 * locally and closes the screen.
 */
package com.peldalin.selfplatform.ui.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.HealthCommonUtils;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.common.utils.NetworkUtil;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.db.wrapper.ExDBHelper;
import com.peldalin.selfplatform.module.net.AsyncCallback;
import com.peldalin.selfplatform.module.net.ExApiCodeTemplate;
import com.peldalin.selfplatform.module.net.bluetooth.bloodsugar.BloodSugarService;
import com.peldalin.selfplatform.ui.base.BaseActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 血糖测量 Activity Screen
 *
 */
public class BloodSugarCollectActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = BloodSugarCollectActivity.class.getSimpleName();
    /*************************************** UI变量 ******************************************/
    // 重连
    private LinearLayout mLlReConnect = null;

    private LinearLayout mLlReLoading = null;
    private ImageView mIvReloading = null;

    private Button mBtnReConnect = null;

    // 操作面板
    // 操作区域
    private LinearLayout mLlOperation = null;
    // 重新开始
    private Button mBtnReset = null;
    // 保存数据
    private Button mBtnSaveData = null;
    // 开始
    private Button mBtnReadResult = null;

    // 显示测量的值
    private TextView mTvValue = null;

    // 重试面板
    private LinearLayout mLlOverSelect = null;

    /**
     * Set by the start button or by message code 8 so that the next code-7 message goes to
     * handleResponse; it is cleared after that one message.
     */
    private boolean mIsStartClicked = false;
    /**
     * Set by the stop button; while mIsStartClicked is false, a code-7 message with this flag set
     * puts the screen back to its waiting text through resetStart.
     */
    private boolean mIsStopClicked = false;

    /*************************************** 血糖变量 ******************************************/
    // 血糖测量时间
    private String mStrDateTime;
    // 血糖测量结果
    private String mStrResult;

    /*************************************** 蓝牙变量 ******************************************/
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Device chosen by the current search, from either ACTION_FOUND or a pairing request;
     * startSearchDevice clears it, and a null value when discovery ends means no meter was found.
     */
    private BluetoothDevice mDevice;

    private BloodSugarService mBSServie = null;

    /*************************************** 处理血糖消息 ******************************************/
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            // The service posts its messages here, keyed by what; for codes 2, 6 and 7 the message
            // object carries the raw bytes. Returning false lets Handler's own handleMessage run
            // afterwards.
            switch (msg.what) {
            case 2:
                Logger.i(TAG, "MESSAGE_READ");
                showData((byte[]) msg.obj);
                break;

            case 5:
                // The Handler was built on the thread that constructed the activity, so this
                // callback already runs on the main thread and runOnUiThread executes the block at
                // once.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // A live connection reveals the operation panel and hides both the search
                        // animation and the reconnect panel; code 10 does the opposite.
                        showOperation(true);
                        // 关闭搜索动画
                        showReloading(false);
                        showReConnect(false);
                    }
                });
                break;

            case 6:
            {
                Logger.i(TAG, "MESSAGE_FINISHED");
                // The finished frame needs at least seven bytes: the year offset, month, day, hour
                // and minute in bytes 0 to 4, then the value as a big-endian 16-bit number in
                // bytes 5 and 6.
                byte[] readBuf2 = (byte[]) msg.obj;

                // 获取测量时间（Date 的年份从 1900 起算）
                int year = 100 + readBuf2[0];
                // The frame's month is 1-based while Date counts months from 0, hence the minus
                // one. A year byte b gives 1900 + 100 + b, that is 2000 + b, and because no
                // seconds are passed the formatted time always ends in :00.
                Date date = new Date(year, readBuf2[1] - 1, readBuf2[2], readBuf2[3], readBuf2[4]);
                mStrDateTime = CommonUtils.phareDateFormat("yyyy年MM月dd日 HH:mm:ss", date);

                // 获取测量结果
                int tmp1;
                // Both bytes are masked with 0xff so that values above 127 are not read as
                // negative; for bytes 0x01 and 0x2C the sum is 256 + 44 = 300, shown as 30.0
                // mmol/L.
                tmp1 = (readBuf2[5] & 0xff) << 8;
                tmp1 += (readBuf2[6] & 0xff);

                // Locale.US fixes the decimal separator as a dot whatever the device language, and
                // the pattern always keeps one decimal, so a raw 55 becomes 5.5 and a raw 50
                // becomes 5.0.
                DecimalFormat fnum = new DecimalFormat("##0.0", DecimalFormatSymbols.getInstance(Locale.US));
                float m1 = tmp1 / 10.0f;
                String dd = fnum.format(m1);
                setValue(dd + "mmol/L");

                // The retry panel and the save button appear only once a result exists; mStrResult
                // keeps the number without its unit for doSaveData.
                mLlOverSelect.setVisibility(View.VISIBLE);
                mBtnSaveData.setVisibility(View.VISIBLE);
                mStrResult = dd;
                break;
            }
            case 7:
                // Code 7 answers a start or stop command; if both flags are set, the start flag is
                // handled first.
                if (mIsStartClicked) {
                    handleResponse((byte[]) msg.obj);
                    mIsStartClicked = false;
                } else if (mIsStopClicked) {
                    resetStart();
                }
                break;

            // Sets the same flag as the start button, so the next code 7 goes to handleResponse.
            case 8:
                setValue("测试中...");
                mIsStartClicked = true;
                break;

            case 9:
                setValue("出错了...");
                // An error has no value to save: only restart is offered.
                mBtnSaveData.setVisibility(View.GONE);
                mLlOverSelect.setVisibility(View.VISIBLE);
                break;

            case 10:
                showToast("连接失败");
                showReConnect(true);
                // 关闭搜索动画
                showReloading(false);
                showOperation(false);
                break;

            default:
                break;
            }
            return false;
        }
    });

    // 存储最后返回的值, 如果和上一次的差别太大就抛弃了
    private int lastValue = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        // 如果适配器为空，那么蓝牙不支持
        if (mBluetoothAdapter == null) {
            showToast("设备不支持蓝牙！！");
            finish();
        }

        setContentView(R.layout.activity_blood_sugar_collect);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initViews must run before initEvents because the listeners are attached to the views it
        // looks up; it also creates mBSServie, which onStart reads.
        initViews();
        initEvents();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // 如果蓝牙没有打开, 尝试直接打开, 打开失败则关闭
        if (!mBluetoothAdapter.isEnabled()) {
            // enable() only begins turning the adapter on. A refused request closes the screen; on
            // success the search runs again once the receiver sees STATE_ON.
            if (mBluetoothAdapter.enable()) {
                startSearchDevice();
            } else {
                finish();
            }
        } else {
            // mBSServie is created in initViews during onCreate, so it exists here; with a
            // connection already up the search is skipped and only the prompt is reset.
            if (!mBSServie.isConncted()) {
                startSearchDevice();
            } else {
                resetStart();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Discovery is cancelled first. The single unregisterReceiver call then drops all four
        // registrations made in initViews, and the service stops the meter before it is stopped
        // itself.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }

        if (mBluetoothReceiver != null) {
            unregisterReceiver(mBluetoothReceiver);
        }

        if (mBSServie != null) {
            mBSServie.stopDevice();
            mBSServie.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        // 重新连接
        mLlReLoading = (LinearLayout) findViewById(R.id.blood_pressure_collect_ll_reloading);
        mLlReConnect = (LinearLayout) findViewById(R.id.blood_pressure_collect_ll_reconnect);
        // 搜索动画
        mIvReloading = (ImageView) findViewById(R.id.blood_pressure_collect_reloading);
        // 重新连接
        mBtnReConnect = (Button) findViewById(R.id.blood_pressure_collect_btn_reconnect);
        // 操作区域
        mLlOperation = (LinearLayout) findViewById(R.id.blood_pressure_collect_ll_operation);
        // 重新开始
        mBtnReset = (Button) findViewById(R.id.blood_sugar_collect_btn_restart);
        // 保存数据
        mBtnSaveData = (Button) findViewById(R.id.blood_sugar_collect_btn_save_data);
        // 开始
        mBtnReadResult = (Button) findViewById(R.id.blood_pressure_collect_btn_start);
        // 显示测量的值
        mTvValue = (TextView) findViewById(R.id.blood_pressure_collect_value);
        // 重试面板
        mLlOverSelect = (LinearLayout) findViewById(R.id.blood_sugar_collect_btn_over_select);

        // 获取背景，执行播放动画
        AnimationDrawable reloadingAnim = (AnimationDrawable) mIvReloading.getBackground();
        // The cast needs the image's background to be an AnimationDrawable; it is started once
        // here and is shown or hidden only through its panel in showReloading.
        reloadingAnim.start();

        // The service gets mHandler, which is how every numbered message handled above reaches
        // this screen.
        mBSServie = new BloodSugarService(this, mHandler);

        // 注册广播
        registerReceiver(mBluetoothReceiver, initIntentFilter());

        // The same receiver is registered once per action, four times in all, and onReceive tells
        // the actions apart.
        registerReceiver(mBluetoothReceiver, getConnIntentFilter());

        registerReceiver(mBluetoothReceiver, getFoundIntentFilter());

        registerReceiver(mBluetoothReceiver, getFinishedIntentFilter());
    }

    @Override
    protected void initEvents() {
        mBtnReConnect.setOnClickListener(this);
        mBtnReset.setOnClickListener(this);
        mBtnSaveData.setOnClickListener(this);
        mBtnReadResult.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // Only request code 7 is handled: RESULT_OK starts the search, and any other result closes
        // the screen and returns without calling the superclass.
        case 7:
            // When the request to enable Bluetooth returns
            // 返回蓝牙打开请求
            if (resultCode == Activity.RESULT_OK) {
                // Bluetooth is now enabled, so set up a session
                // 蓝牙打开，执行搜索
                startSearchDevice();
            } else {
                // User did not enable Bluetooth or an error occurred
                // 用户没有打开蓝牙或发生错误，则关闭
                finish();
                return;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 设置 血糖测量参数
     *
     * @param value
     */
    private void setValue(String value) {
        // Only a GONE value view is made visible before its text is set.
        if (mTvValue.getVisibility() == View.GONE) {
            mTvValue.setVisibility(View.VISIBLE);
        }

        mTvValue.setText(value);
    }

    /**
     * 开始设备搜索
     */
    private void startSearchDevice() {
        Logger.d(TAG, "startSearchDevice");
        // 如果正在搜索蓝牙设备, 那么中断
        if (mBluetoothAdapter.isDiscovering()) {
            // A running discovery is cancelled so that a fresh one starts from the beginning.
            mBluetoothAdapter.cancelDiscovery();
        }
        // A device found by an earlier search must not count for this one.
        mDevice = null;
        // startDiscovery returns at once; results arrive later as ACTION_FOUND and
        // ACTION_DISCOVERY_FINISHED broadcasts in mBluetoothReceiver.
        mBluetoothAdapter.startDiscovery();

        // While searching, only the animation panel is shown; code 5, code 10 or the end of
        // discovery later switches to the operation panel or the reconnect panel.
        showReloading(true);
        showReConnect(false);
        showOperation(false);
    }

    // 蓝牙状态Filter
    private IntentFilter initIntentFilter() {
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return actionFilter;
    }

    private IntentFilter getConnIntentFilter() {
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST); // 请求配对设备，可以通过abortBroadcast()主动结束掉
        return intent;
    }

    private IntentFilter getFoundIntentFilter() {
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothDevice.ACTION_FOUND);
        return intent;
    }

    private IntentFilter getFinishedIntentFilter() {
        IntentFilter intent = new IntentFilter();
        intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        return intent;
    }

    /**
     * 设置搜索动画的显示/隐藏
     *
     * @param isShow
     *            是否显示
     */
    private void showReloading(boolean isShow) {
        if (isShow) {
            mLlReLoading.setVisibility(View.VISIBLE);
        } else {
            mLlReLoading.setVisibility(View.GONE);
        }
    }

    /**
     * 设置搜索按钮显示/隐藏
     *
     * @param isShow
     *            是否显示
     */
    private void showReConnect(boolean isShow) {
        if (isShow) {
            mLlReConnect.setVisibility(View.VISIBLE);
        } else {
            mLlReConnect.setVisibility(View.GONE);
        }
    }

    /**
     * 设置操作面板显示/隐藏
     *
     * @param isShow
     *            是否显示
     */
    private void showOperation(boolean isShow) {
        if (isShow) {
            mLlOperation.setVisibility(View.VISIBLE);
        } else {
            mLlOperation.setVisibility(View.GONE);
        }
    }

    /**
     * 按钮的点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.blood_pressure_collect_btn_reconnect:
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
            startSearchDevice();
            break;

        case R.id.blood_pressure_collect_btn_start:

            // Without a connection the button restarts the search; with one it sends the start
            // command and arms mIsStartClicked for the reply.
            if (!mBSServie.isConncted()) {
                startSearchDevice();
            } else {
                mBSServie.startDevice();
                mIsStartClicked = true;

            }
            break;

        case R.id.blood_pressure_collect_btn_stop:

            if (!mBSServie.isConncted()) {
                startSearchDevice();
            } else {
                mBSServie.stopDevice();
                mIsStopClicked = true;
            }
            break;

        case R.id.blood_sugar_collect_btn_restart:
            resetStart();
            break;

        case R.id.blood_sugar_collect_btn_save_data:
            doSaveData();
            break;
        }
    }

    private void resetStart() {
        // INVISIBLE hides the retry panel but keeps its space, so the layout does not shift when
        // the panel reappears after a result.
        mLlOverSelect.setVisibility(View.INVISIBLE);
        setValue("请开始测试");
    }

    /**
     * 处理血糖仪的响应
     *
     * @param response
     */
    private void handleResponse(byte[] response) {

        // True only when both of the first two bytes are 0; any other start reply leaves the
        // display unchanged.
        if ((response[0] | response[1]) == 0) {
            showToast("开始测量!");
            setValue(String.valueOf(0));
        }
    }

    /**
     * 测试中状态显示
     *
     * @param readBuf
     */
    private void showData(byte[] readBuf) {
        int tmp;

        // Byte 1 is read as unsigned, so -56 becomes 200.
        if (readBuf[1] < 0) {
            tmp = readBuf[1] + 256;
        } else {
            tmp = readBuf[1];
        }

        // Zero readings are ignored, and a reading is shown only if it is within 49 of the last
        // shown one. lastValue starts at 0, so the first value must be below 50. After 30, a 70 is
        // shown (difference 40), but a 90 is skipped (difference 60) and 30 stays the reference.
        if (tmp != 0) {
            // 与上一次的值比较，差别太大则说明有问题，跳过这次
            if (Math.abs(tmp - lastValue) < 50) {
                setValue(String.valueOf(tmp));
                lastValue = tmp;
            }
        }
    }

    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // 蓝牙状态变化
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing state extra yields Integer.MIN_VALUE. Like every state other than
                // STATE_ON, it puts the screen into the reconnect state.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                if (state == BluetoothAdapter.STATE_ON) {
                    Logger.d(TAG, "STATE_ON");
                    // Discovery started while the adapter was still turning on fails, so the
                    // search runs now.
                    startSearchDevice();
                } else {
                    showReConnect(true);
                    showOperation(false);
                    showReloading(false);
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                Logger.d(TAG, "EXTRA_DEVICE");
                // A pairing request also records its device, so the end of discovery is not then
                // reported as no meter found.
                mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Logger.d(TAG, "ACTION_FOUND");
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    // getAddress gives colon-separated hex octets, so index 2 is the third octet.
                    String[] addrarray = device.getAddress().split(":");

                    // A device qualifies only by its exact fixed name and a third address octet of
                    // 0E; the literal comes first, so a null name simply fails the test.
                    if ("Sinocare".equals(device.getName()) && addrarray[2].equals("0E")) {
                        Logger.d(TAG, "Found measure device: " + device.getName() + ";");
                        mDevice = device;

                        // The service carries out pairing and connection, and its outcome reaches
                        // this screen through mHandler.
                        mBSServie.pairDevice(mDevice);

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showToast("" + device.getName());
                            }
                        });
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Logger.d(TAG, "ACTION_DISCOVERY_FINISHED");
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // With no device the search is reported as failed; with a device, service
                        // state 3 counts as a failed connection. In any other state the screen
                        // waits for the service's messages.
                        if (mDevice == null) {
                            showToast("没有发现血糖仪");
                            showReConnect(true);
                            // 关闭搜索动画
                            showReloading(false);
                            showOperation(false);
                        } else if (mBSServie.getState() == 3) {
                            showToast("连接失败");
                            showReConnect(true);
                            // 关闭搜索动画
                            showReloading(false);
                            showOperation(false);
                        }
                    }
                });
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fade override follows super.onBackPressed, which finishes the activity.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home closes the screen with the same fade as the back key, and the superclass still
            // receives the item afterwards.
            finish(android.R.anim.fade_in, android.R.anim.fade_out);
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void doSaveData() {
        final AsyncCallback<Boolean> callback = new AsyncCallback<Boolean>() {
            // Set inside callAsync and read in onPostCall, so that the success toast is preceded
            // by the offline note.
            boolean isOffData = false;

            @Override
            public Boolean callAsync() throws Exception {
                List<T_Phr_SignRec> itemList = new LinkedList<T_Phr_SignRec>();
                // One random group id ties together the items of this save; here the list holds a
                // single record.
                String groupId = UUID.randomUUID().toString();
                // The record is stamped with the save time, which overwrites the meter time
                // decoded for code 6.
                mStrDateTime = CommonUtils.phareDateFormat("yyyy年MM月dd日 HH:mm:ss", new Date());

                itemList.add(HealthCommonUtils.generateADemoSign(mStrDateTime,
                        ExDBHelper.SIGNCODES[11], mStrResult, Build.MODEL, groupId));

                Boolean ret;

                // Online, the record is uploaded and the list that uploadSignRec returns is
                // stored; the result is true whenever no exception is thrown. Offline, the record
                // is stored locally with the flag cleared, and the result is whatever
                // savingSignDatas reports.
                if (NetworkUtil.isServiceAvaliable(BloodSugarCollectActivity.this)) {
                    List<T_Phr_SignRec> resItems = ExApiCodeTemplate.uploadSignRec(itemList);
                    ExDBController.updateFlag(itemList, true);
                    ExDBController.INSTANCE.savingSignDatas(resItems, true);
                    ret = true;
                } else {
                    isOffData = true;
                    ExDBController.updateFlag(itemList, false);
                    ret = ExDBController.INSTANCE.savingSignDatas(itemList, true);
                }

                return ret;
            }

            @Override
            public void onPostCall(Boolean result) {
                // A null or false result shows the error toast, and the screen closes in both
                // cases.
                if (result != null && result) {
                    if (isOffData) {
                        showToast(R.string.msg_save_offline);
                    }
                    showToast(R.string.msg_save_success);
                } else {
                    showToast(R.string.msg_error_save);
                }
                finish(R.anim.zoom_enter, R.anim.zoom_exit);
            }

            @Override
            public void onCallFailed(Exception exception) {
                // Unlike onPostCall, this path leaves the screen open.
                showToast(R.string.msg_error_save_offline);
                Logger.e(TAG, "doSave#onCallFailed=> ", exception);
            }
        };

        // doCancellableAsyncTask is inherited from BaseActivity and receives the loading text
        // along with the callback.
        doCancellableAsyncTask(this, getText(R.string.msg_upload_loading), callback);
    }
}
