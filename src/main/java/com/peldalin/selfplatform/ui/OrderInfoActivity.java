package com.peldalin.selfplatform.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.common.utils.TextUtil;
import com.peldalin.selfplatform.db.gen.ExT_Phr_CardBindRec;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.module.net.beans.OrderParamater;
import com.peldalin.selfplatform.module.net.connector.RequestCallback;
import com.peldalin.selfplatform.module.net.connector.RequestError;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.peldalin.selfplatform.module.net.response.G1011;
import com.peldalin.selfplatform.module.net.response.G1211;
import com.peldalin.selfplatform.module.net.response.G1417;
import com.peldalin.selfplatform.module.net.response.OrderResult;
import com.peldalin.selfplatform.ui.base.BaseActivity;

/**
 * 订单信息：显示挂号/预约订单，确认后在医院服务器创建订单并显示订单号
 */
public class OrderInfoActivity extends BaseActivity {

    private static final String TAG = OrderInfoActivity.class.getSimpleName();

    private TextView mTvOrderNo;
    private Button mBtnConfirm;

    private ExT_Phr_CardBindRec mCardInfo;
    private T_Phr_BaseInfo mPersonInfo;
    private G1011 mPatientInfo;
    private G1211 mDept;
    private G1417 mDct;
    private String mOrderDate;
    private String mTypeId;
    private String mPayMode;
    private boolean mIsRegist;
    private boolean mHasDetailTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        if (bundle == null || bundle.getSerializable("Dct") == null || bundle.getSerializable("Dept") == null) {
            showToast(R.string.msg_error_regist_data);
            finish();
            return;
        }
        mCardInfo = (ExT_Phr_CardBindRec) bundle.getSerializable("CardInfo");
        mPersonInfo = (T_Phr_BaseInfo) bundle.getSerializable("PersonInfo");
        mPatientInfo = (G1011) bundle.getSerializable("patientInfo");
        mDept = (G1211) bundle.getSerializable("Dept");
        mDct = (G1417) bundle.getSerializable("Dct");
        mOrderDate = bundle.getString("OrderDate");
        mTypeId = bundle.getString("type_id");
        mPayMode = bundle.getString("PayMode");
        mIsRegist = bundle.getBoolean("is_type_regist", true);
        mHasDetailTime = bundle.getBoolean("hasDetailTime", false);

        initViews();
    }

    @Override
    protected void initViews() {
        setTitle(mIsRegist ? R.string.order_info_title_regist : R.string.order_info_title_order);
        ((TextView) findViewById(R.id.order_info_patient)).setText(mPersonInfo == null ? "" : mPersonInfo.getName());
        ((TextView) findViewById(R.id.order_info_card)).setText(mCardInfo == null ? "" : mCardInfo.getCardNoFormat());
        ((TextView) findViewById(R.id.order_info_dept)).setText(mDept.getDeptName());
        ((TextView) findViewById(R.id.order_info_doctor)).setText(TextUtil.isEmpty(mDct.getDoctName())
                ? mDct.getRegSourceName() : mDct.getDoctName());
        String time;
        if (!mIsRegist && mHasDetailTime) {
            time = CommonUtils.formatTimePoint(mDct.getStartTime(), mDct.getEndTime());
        } else {
            time = getResources().getStringArray(R.array.timeRegion)[Integer.valueOf(mDct.getTimeRegion()) - 1];
        }
        ((TextView) findViewById(R.id.order_info_time)).setText(mOrderDate + " " + time);
        ((TextView) findViewById(R.id.order_info_amount)).setText(CommonUtils.formatCash(getAmount())
                + getString(R.string.moneyUnit));
        mTvOrderNo = (TextView) findViewById(R.id.order_info_order_no);
        mBtnConfirm = (Button) findViewById(R.id.order_info_confirm);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish(R.anim.push_right_in, R.anim.push_right_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.order_info_confirm) {
            createOrder();
        }
    }

    private double getAmount() {
        return mDct.getRegFee() == 0 ? mDct.getTotalRegFee() : mDct.getRegFee();
    }

    /**
     * 创建订单
     */
    private void createOrder() {
        OrderParamater paramater = new OrderParamater();
        paramater.setUserInfo(GlobalSettings.INSTANCE.getCurrentUser());
        paramater.setBaseInfo(mPersonInfo);
        paramater.setBussinessType(mIsRegist ? "1" : "2");
        paramater.setPayType(mPayMode);
        paramater.setDct(mDct);
        paramater.setDept(mDept);
        paramater.setPatientInfo(mPatientInfo);
        paramater.setTransactionValue(getAmount());
        paramater.setCardInfo(mCardInfo);
        paramater.setTypeID(mTypeId);
        if (!mIsRegist) {
            paramater.setOrderDate(mOrderDate.split("\\（")[0]);
        }
        mBtnConfirm.setEnabled(false);
        ApiCodeTemplate.createOrderAsync(this, TAG, paramater, new RequestCallback<OrderResult>() {
            @Override
            public void onRequestSuccess(OrderResult result) {
                if (result != null && !TextUtil.isEmpty(result.getOrderNo())) {
                    mTvOrderNo.setText(result.getOrderNo());
                    showToast(R.string.order_info_created);
                } else {
                    mBtnConfirm.setEnabled(true);
                    showToast(R.string.msg_service_disconnected);
                }
            }

            @Override
            public void onRequestError(RequestError error) {
                Logger.e(TAG, "createOrder failed");
                mBtnConfirm.setEnabled(true);
                CommonUtils.showError(OrderInfoActivity.this, error.getException());
            }
        });
    }
}
