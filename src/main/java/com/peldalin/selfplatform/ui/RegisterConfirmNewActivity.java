/*
 * Shows a confirmation screen for a same-day outpatient registration or an advance appointment. It
 * fills patient, doctor, time and fee details from the launching Intent and the current family
 * account, and builds the payment choices from hospital parameters. onCreate runs initViews,
 * initEvents, handleIntent and handleHosiptalParams in that order, then loads the bound visit card
 * and its balance in the background. If no card is bound, a bind screen is offered, and its result
 * reloads the cards. One shared check-change listener keeps the pay-mode, SMS-validation and
 * confirm-button states in step. Confirming goes through commitConfirm to a balance check, online
 * order creation, an optional number lock, or straight to OrderInfoActivity with the collected
 * data.
 */
package com.peldalin.selfplatform.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.interfaces.INoCardCallback;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.DemoGenerator;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.common.utils.TextUtil;
import com.peldalin.selfplatform.config.HospitalParams;
import com.peldalin.selfplatform.db.gen.ExT_Phr_CardBindRec;
import com.peldalin.selfplatform.db.gen.T_Phone_AuthCode;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.db.gen.T_Phr_CardBindRec;
import com.peldalin.selfplatform.db.gen.T_UserInfo;
import com.peldalin.selfplatform.module.net.beans.OrderParamater;
import com.peldalin.selfplatform.module.net.connector.GWIVolleyError;
import com.peldalin.selfplatform.module.net.connector.RequestCallback;
import com.peldalin.selfplatform.module.net.connector.RequestError;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.peldalin.selfplatform.module.net.response.G1011;
import com.peldalin.selfplatform.module.net.response.G1017;
import com.peldalin.selfplatform.module.net.response.G1211;
import com.peldalin.selfplatform.module.net.response.G1213;
import com.peldalin.selfplatform.module.net.response.G1417;
import com.peldalin.selfplatform.module.net.response.OrderResult;
import com.peldalin.selfplatform.module.pay.zhifubao.ExternalPartner;
import com.peldalin.selfplatform.module.pay.zhifubao.Product;
import com.peldalin.selfplatform.ui.base.BaseActivity;
import com.peldalin.selfplatform.ui.base.BaseDialog;
import com.peldalin.selfplatform.ui.service.ValidateCodeService;
import com.peldalin.selfplatform.ui.view.ValidateButton;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: RegisterConfirmNewActivity
 * @Description: 门诊挂号/预约确认（支付方式列表根据医院参数中RegisterPayType和OrderRegisterPayType的值确定）
 */
public class RegisterConfirmNewActivity extends BaseActivity {

    /**
     * Used as the log tag and as the request tag passed to every ApiCodeTemplate call.
     */
    private final static String TAG = RegisterConfirmNewActivity.class.getSimpleName();

    // 选择onCheckChangeListener回调
    private CompoundButton.OnCheckedChangeListener mOnCheckChangedListener;

    /**
     * Root scroller; the check listener scrolls it to the bottom after each selection so newly
     * shown sections are visible.
     */
    ScrollView mSvRoot;
    // 基本信息
    TextView mTvPatient;
    TextView mTvSex;
    TextView mTvMobile;
    TextView mTvIDCard;
    // 就诊信息
    TextView mTvHospital;
    TextView mTvDept;
    TextView mTvDct;
    TextView mTvDctRank;
    TextView mTvDateTime;
    TextView mTvAmount;
    /**
     * Row holding the doctor rank; handleIntent hides it when the rank name is empty.
     */
    View mLayoutDctRank;
    // 就诊卡
    TextView mTvCardNo;
    TextView mTvBalance;

    // 支付信息
    View mLayoutSelectivePay;
    /**
     * Pay-now and pay-at-hospital choices; handleHosiptalParams shows them only for appointments
     * whose pay list contains "0".
     */
    RadioButton mRbPayNow;
    RadioButton mRbPayInHospital;
    TextView mSelectivePayHint;
    // 短信验证
    View mLayoutValidate;
    EditText mEtValidateInput;
    /**
     * getValidateCode casts the clicked view to ValidateButton, so the layout must declare this
     * button with that type.
     */
    Button mBtnVlidateGet;

    /**
     * Container of the pay-mode radios; each radio and its divider is made visible only when its
     * code appears in the supported pay list.
     */
    View mLayouPayMode;
    RadioButton mRbAliPay;
    RadioButton mRbUPay;
    RadioButton mRbWeixin;
    RadioButton mRbBOC;
    RadioButton mRbICBC;
    RadioButton mRbBCM;
    RadioButton mRbCCB;
    RadioButton mRbMedicalCard;
    View mDivAliPay;
    View mDivUPay;
    View mDivWeixin;
    View mDivBOC;
    View mDivICBC;
    View mDivBCM;
    View mDivCCB;
    View mDivMedicalCard;
    Button mBtnConfirm;

    /**
     * Read from GlobalSettings in initViews; handleIntent relies on it being set before it runs.
     */
    private T_Phr_BaseInfo mPersonInfo;
    private T_UserInfo mUserInfo;
    /**
     * First bound card with a non-null number, set by loadBindedCardAsync; stays null if no such
     * card exists.
     */
    private ExT_Phr_CardBindRec mCardInfo;
    /**
     * Card holder data with the balance; null until loadBindCardMoney succeeds, so the check
     * listener and commitConfirm skip balance checks while it is null.
     */
    private G1011 mPatientInfo;

    // 从用户中心传入的参数：
    private G1211 mFromIntentDept;// 科室信息
    /**
     * The fee used throughout is getRegFee() when it is nonzero, otherwise getTotalRegFee(); for
     * example regFee 0 and totalRegFee 20 gives a fee of 20.
     */
    private G1417 mFromIntentDoctor;// 医生属性
    private String mfromIntentTypeID;// 挂号类型
    private String mfromIntentOrderDate;// 就诊日期
    private G1017 mfromIntentSubHos;// 子院区

    /**
     * Defaults to true when the extra is missing, so a bare Intent is treated as a registration
     * rather than an appointment.
     */
    private boolean mFromIntentIsRegist;// 是否为挂号
    private boolean mFromIntentHasDetailTime;

    // 随就诊类型变化的参数
    private boolean mCanCharge = false;
    /**
     * Filled by handleHosiptalParams; loadBindCardMoney reads it, which is safe only because
     * onCreate returns before loading cards if that method throws.
     */
    private List<String> mCurrentSupportedPayTypeList;
    /**
     * Starts true but is always overwritten by handleHosiptalParams before any user action.
     */
    private boolean mNeedMobileValidate = true;
    /**
     * Created lazily on the first tap of the get-code button; validate() treats a null service as
     * a wrong code.
     */
    private ValidateCodeService mCodeService = null;

    // 按钮事件回调处理
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Creates the service before sending the request so the success callback in
            // getValidateCode has something to start.
            if (v.getId() == R.id.register_confirm_validat_get) {
                if (mCodeService == null) {
                    mCodeService = new ValidateCodeService();
                }
                getValidateCode(v);
            } else if (v.getId() == R.id.register_confirm_btn_confirm) {
                // 提交确认
                commitConfirm();
            }
        }
    };

    // check选择事件响应
    {
        // Set in an instance initializer so the listener exists before initEvents registers it.
        // Only isChecked == true events are acted on, so the uncheck half of each radio switch is
        // ignored.
        mOnCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 状态有更改的
                if (isChecked) {
                    switch (buttonView.getId()) {
                        case R.id.register_confirm_pay_now:
                            // Switching to pay-now shows the modes again and shows SMS validation
                            // only if the card-payment radio is still the checked mode.
                            mLayouPayMode.setVisibility(View.VISIBLE);
                            if (mRbMedicalCard.isChecked()) {
                                mLayoutValidate.setVisibility(View.VISIBLE);
                            } else {
                                mLayoutValidate.setVisibility(View.GONE);
                            }
                            mSelectivePayHint.setText(R.string.register_confirm_hint_pay);
                            break;

                        case R.id.register_confirm_pay_in_hospital:
                            mLayouPayMode.setVisibility(View.GONE);
                            mSelectivePayHint.setText(R.string.register_confirm_hint_noPay);
                            // Paying at the hospital needs no balance, so confirm is always
                            // enabled here, undoing any earlier disable from a short balance.
                            mBtnConfirm.setEnabled(true);
                            break;

                        case R.id.pay_mode_medical_card:
                            // The validation row is shown only when SMS checking is required; it
                            // is not hidden otherwise, so it keeps whatever state it had.
                            if (mNeedMobileValidate) {
                                mLayoutValidate.setVisibility(View.VISIBLE);
                            }
                            try {
                                if (mPatientInfo != null) {
                                    double money = Double.valueOf(mPatientInfo.getMoney());
                                    // Confirm is enabled when mCanCharge is set or the balance
                                    // covers the fee. For example, money "15.00" against a fee of
                                    // 20 disables it unless mCanCharge is true. If the balance is
                                    // not loaded yet, the button state is left unchanged.
                                    mBtnConfirm.setEnabled(mCanCharge || money >= (mFromIntentDoctor.getRegFee() == 0
                                            ? mFromIntentDoctor.getTotalRegFee() : mFromIntentDoctor.getRegFee()));
                                }
                            } catch (NumberFormatException e) {
                                Logger.e(TAG, "onCheckedChanged", e);
                                // A balance string that cannot be parsed ends with a dialog whose
                                // OK button closes the screen.
                                showErrorBackDialog("系统内部错误，请稍后再试~");
                            }
                            break;

                        // Any other online pay mode needs neither balance nor SMS, so it enables
                        // confirm and hides the validation row.
                        default:
                            // 按钮可点击
                            mBtnConfirm.setEnabled(true);
                            // 隐藏短信验证
                            if (mLayoutValidate.getVisibility() == View.VISIBLE) {
                                mLayoutValidate.setVisibility(View.GONE);
                            }
                            break;
                    }
                    // 滚到最下方
                    mSvRoot.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted rather than run directly so the scroll happens after the
                            // visibility changes above have been laid out.
                            mSvRoot.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_confirm_new);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        addHomeButton();

        // initViews must come first because it sets mPersonInfo, which handleIntent reads.
        // initEvents must come before handleHosiptalParams so the setChecked calls there fire the
        // shared listener.
        initViews();
        initEvents();

        // Any failure while reading extras or parameters is caught here: a missing extra, a bad
        // sex or time index, or a missing hospital parameter. It shows a toast, closes the screen,
        // and skips card loading.
        try {
            handleIntent();
            handleHosiptalParams();
        } catch (Exception e) {
            Logger.e(TAG, e.getLocalizedMessage());
            showToast(R.string.msg_error_regist_data);
            finish(R.anim.push_right_in, R.anim.push_right_out);
            return;
        }
        // Runs only after the pay list is known, because the balance callback consults it.
        loadBindedCardAsync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 7 matches openActivityForResult in the no-card dialog. A successful bind
        // reloads the cards; any other result shows a dialog that closes this screen.
        if (requestCode == 7) {
            if (resultCode == RESULT_OK) {// 绑卡成功
                loadBindedCardAsync();
            } else {
                showErrorBackDialog("请先去用户中心绑定诊疗卡");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes with the same slide animation used by the other exits, then still passes
                // the item to the superclass.
                finish(R.anim.push_right_in, R.anim.push_right_out);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applies the same slide transition as finish() uses elsewhere, so back and error exits
        // look alike.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void initViews() {
        mSvRoot = (ScrollView) findViewById(R.id.root);
        // 基本信息
        mTvPatient = (TextView) findViewById(R.id.register_confirm_patient);
        mTvSex = (TextView) findViewById(R.id.register_confirm_sex);
        mTvMobile = (TextView) findViewById(R.id.register_confirm_mobile);
        mTvIDCard = (TextView) findViewById(R.id.register_confirm_id_card);
        // 就诊信息
        mTvHospital = (TextView) findViewById(R.id.register_confirm_hospital);
        mTvDept = (TextView) findViewById(R.id.register_confirm_dept);
        mTvDct = (TextView) findViewById(R.id.register_confirm_doctor);
        mTvDctRank = (TextView) findViewById(R.id.register_conform_doctorRank);
        mTvDateTime = (TextView) findViewById(R.id.register_confirm_rgtTime);
        mTvAmount = (TextView) findViewById(R.id.register_confirm_amount);
        mLayoutDctRank = findViewById(R.id.resigter_conform_doctor_rank_layout);
        // 就诊卡
        mTvCardNo = (TextView) findViewById(R.id.resiger_confirm_card);
        mTvBalance = (TextView) findViewById(R.id.register_confirm_cardMoney);
        // 支付信息
        mLayoutSelectivePay = findViewById(R.id.register_confirm_selected_pay_layout);
        mRbPayNow = (RadioButton) findViewById(R.id.register_confirm_pay_now);
        mRbPayInHospital = (RadioButton) findViewById(R.id.register_confirm_pay_in_hospital);
        mSelectivePayHint = (TextView) findViewById(R.id.register_confirm_pay_hint);

        // 短信验证
        mLayoutValidate = findViewById(R.id.register_confirm_validate_layout);
        mEtValidateInput = (EditText) findViewById(R.id.register_confirm_validate_input);
        mBtnVlidateGet = (Button) findViewById(R.id.register_confirm_validat_get);
        mBtnConfirm = (Button) findViewById(R.id.register_confirm_btn_confirm);
        // 挂号支付信息
        mLayouPayMode = findViewById(R.id.layout_pay_mode);
        mRbAliPay = (RadioButton) findViewById(R.id.pay_mode_alipay);
        mRbUPay = (RadioButton) findViewById(R.id.pay_mode_upay);
        mRbWeixin = (RadioButton) findViewById(R.id.pay_mode_weixin);
        mRbBOC = (RadioButton) findViewById(R.id.pay_mode_boc);
        mRbICBC = (RadioButton) findViewById(R.id.pay_mode_icbc);
        mRbBCM = (RadioButton) findViewById(R.id.pay_mode_bcm);
        mRbCCB = (RadioButton) findViewById(R.id.pay_mode_ccb);
        mRbMedicalCard = (RadioButton) findViewById(R.id.pay_mode_medical_card);

        mDivAliPay = findViewById(R.id.div_zhifubao);
        mDivUPay = findViewById(R.id.div_upay);
        mDivWeixin = findViewById(R.id.div_weixin);
        mDivBOC = findViewById(R.id.div_boc);
        mDivICBC = findViewById(R.id.div_icbc);
        mDivBCM = findViewById(R.id.div_bcm);
        mDivCCB = findViewById(R.id.div_ccb);
        mDivMedicalCard = findViewById(R.id.div_cardPay);

        mPersonInfo = GlobalSettings.INSTANCE.getCurrentFamilyAccount();
        mUserInfo = GlobalSettings.INSTANCE.getCurrentUser();
        // Message 8193 closes the screen. Error paths post it with a one-second delay so their
        // error message is seen before the activity finishes.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 8193:
                        finish(R.anim.push_right_in, R.anim.push_right_out);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    @Override
    protected void initEvents() {
        // One shared listener serves both buttons and one shared check listener serves all radios,
        // dispatching by view id.
        mBtnVlidateGet.setOnClickListener(mOnClickListener);
        mBtnConfirm.setOnClickListener(mOnClickListener);

        mRbPayInHospital.setOnCheckedChangeListener(mOnCheckChangedListener);
        mRbPayNow.setOnCheckedChangeListener(mOnCheckChangedListener);

        mRbAliPay.setOnCheckedChangeListener(mOnCheckChangedListener);
        mRbUPay.setOnCheckedChangeListener(mOnCheckChangedListener);
        mRbWeixin.setOnCheckedChangeListener(mOnCheckChangedListener);
        mRbBOC.setOnCheckedChangeListener(mOnCheckChangedListener);
        mRbICBC.setOnCheckedChangeListener(mOnCheckChangedListener);
        mRbBCM.setOnCheckedChangeListener(mOnCheckChangedListener);
        mRbCCB.setOnCheckedChangeListener(mOnCheckChangedListener);
        mRbMedicalCard.setOnCheckedChangeListener(mOnCheckChangedListener);
    }

    /**
     * 验证短信验证码是否输入正确
     *
     * @return
     */
    public boolean validate() {
        // Returns true without checks when SMS validation is off. Otherwise the checks run in
        // order (empty input, wrong code or no code requested, expired code), and each failure
        // marks the input with an error and focuses it.
        if (mNeedMobileValidate) {
            if (TextUtils.isEmpty(mEtValidateInput.getText())) {
                mEtValidateInput.setError(getText(R.string.msg_empty_validation_code));
                mEtValidateInput.requestFocus();
                return false;
            } else if (mCodeService == null || !mCodeService.isValid(mEtValidateInput.getText().toString())) {
                mEtValidateInput.setError(getText(R.string.msg_error_validation_code));
                mEtValidateInput.requestFocus();
                return false;
            } else if (mCodeService.isExpired()) {
                mEtValidateInput.setError(getText(R.string.msg_error_validation_expired));
                mEtValidateInput.requestFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * 处理意图中的数据
     *
     * @throws Exception
     */
    private void handleIntent() throws Exception {
        // Reads the extras set by the launching screen; a missing Dept or Dct extra surfaces later
        // as an exception caught in onCreate.
        Intent intent = getIntent();
        mFromIntentDept = (G1211) intent.getSerializableExtra("Dept");
        mFromIntentDoctor = (G1417) intent.getSerializableExtra("Dct");
        mFromIntentIsRegist = intent.getBooleanExtra("is_type_regist", true);
        mFromIntentHasDetailTime = intent.getBooleanExtra("hasDetailTime", false);
        mfromIntentTypeID = intent.getStringExtra("type_id");
        mfromIntentOrderDate = intent.getStringExtra("OrderDate");
        mfromIntentSubHos = (G1017) intent.getParcelableExtra("key_sub_hospital");

        // 基本信息
        mTvPatient.setText(mPersonInfo.getName());
        // Sex is 1-based into the sex_type array, so sex 1 shows element 0. Values outside the
        // array throw and are handled by onCreate.
        mTvSex.setText(getResources().getTextArray(R.array.sex_type)[mPersonInfo.getSex() - 1]);
        mTvMobile.setText(mPersonInfo.getSelfPhone());
        mTvIDCard.setText(mPersonInfo.getIDCard());

        // 就诊信息
        mTvHospital.setText(GlobalSettings.INSTANCE.getHospitalName());
        // Shows the registration source name when the doctor name is empty.
        mTvDct.setText(TextUtil.isEmpty(mFromIntentDoctor.getDoctName()) ? mFromIntentDoctor.getRegSourceName()
                : mFromIntentDoctor.getDoctName());
        mTvDept.setText(mFromIntentDept.getDeptName());

        if (TextUtil.isEmpty(mFromIntentDoctor.getRankName())) {// 没有就隐藏
            mLayoutDctRank.setVisibility(View.GONE);
        } else {
            mTvDctRank.setText(mFromIntentDoctor.getRankName());
        }

        if (mFromIntentIsRegist) {
            // The time-region string is parsed and used 1-based, so "2" selects index 1. A
            // non-numeric value throws NumberFormatException, which onCreate catches.
            String timeRegion = getResources().getStringArray(R.array.timeRegion)[Integer.valueOf(mFromIntentDoctor.getTimeRegion()) - 1];
            mTvDateTime.setText(mfromIntentOrderDate + " " + timeRegion);
            setTitle("挂号确认");
        } else {
            setTitle("预约确认");
            // Appointments with an exact slot show a start–end range; the others fall back to the
            // time-region label like registrations.
            if (mFromIntentHasDetailTime) {
                mTvDateTime
                        .setText(mfromIntentOrderDate
                                + " "
                                + CommonUtils.formatTimePoint(mFromIntentDoctor.getStartTime(),
                                mFromIntentDoctor.getEndTime()));
            } else {
                String timeRegion = getResources().getStringArray(R.array.timeRegion)[Integer.valueOf(mFromIntentDoctor.getTimeRegion()) - 1];
                mTvDateTime.setText(mfromIntentOrderDate + " " + timeRegion);
            }
        }
        // 费用显示
        mTvAmount.setText(CommonUtils.cashText(CommonUtils.formatCash(mFromIntentDoctor.getRegFee() == 0 ?
                mFromIntentDoctor.getTotalRegFee() : mFromIntentDoctor.getRegFee()) + "元"));
    }

    /**
     * 处理医院参数 获取RegisterPayType 和 OrderRegisterPayType
     * 按照实际参数进行交互
     *
     * @throws Exception
     */
    private void handleHosiptalParams() throws Exception {
        Map<String, String> params = GlobalSettings.INSTANCE.getHospitalParams();
        // SMS validation is required only when this parameter equals "0"; any other value turns it
        // off. A missing value makes equals throw, which onCreate handles.
        mNeedMobileValidate = HospitalParams.getValue(params,
                "IsCardBindNeedMobileValidateEnabled").equals("0");
        // mCanCharge is true when the MobileFunctionList fields contain "1201". It lets card
        // payment enable confirm despite a short balance, but commitConfirm still blocks on the
        // balance.
        mCanCharge = HospitalParams.getFields(params.get("MobileFunctionList")).contains("1201");

        // Registrations use RegisterPayType and appointments use OrderRegisterPayType, each split
        // into a list of code strings.
        if (mFromIntentIsRegist) {
            // 挂号支付方式
            mCurrentSupportedPayTypeList = HospitalParams.getFields(HospitalParams.getValue(params,
                    "RegisterPayType"));
        } else {
            // 预约挂号支付方式
            mCurrentSupportedPayTypeList = HospitalParams.getFields(HospitalParams.getValue(params,
                    "OrderRegisterPayType"));
        }

        // A single code of "1", "11" or "0" leaves no choice, so both choice sections are hidden
        // and the validation row is shown regardless of mNeedMobileValidate. With a list of just
        // "1", no radio is checked, so commitConfirm skips its balance test and only
        // loadBindCardMoney can block confirm.
        if (mCurrentSupportedPayTypeList.size() == 1 && (mCurrentSupportedPayTypeList.contains("1")
                || mCurrentSupportedPayTypeList.contains("11")
                || mCurrentSupportedPayTypeList.contains("0"))) {
            mLayoutSelectivePay.setVisibility(View.GONE);
            mLayoutValidate.setVisibility(View.VISIBLE);
            mLayouPayMode.setVisibility(View.GONE);
        } else {// 可选几种，或只有一种在线支付
            // 预约且支持"0"时显示现场缴费/立即支付选项
            if (mCurrentSupportedPayTypeList.contains("0") && !mFromIntentIsRegist) {
                mLayoutSelectivePay.setVisibility(View.VISIBLE);
                mRbPayNow.setChecked(true);
            } else {
                mLayoutSelectivePay.setVisibility(View.GONE);
            }

            // Within the loop, the first listed code wins the default selection, except code 7,
            // which is checked whenever present, even after an earlier code was checked. Codes
            // without a branch here, such as "0" or "11", are ignored by the loop.
            boolean hasPayModeChecked = false;
            for (String payType : mCurrentSupportedPayTypeList) {
                //1-诊疗卡支付|7-支付宝|9-优医付|6-微信支付|10-中行直连|12-工行扫码支付|13-招商银行网关支付|14-建设银行
                if (payType.equals("7")) {
                    mRbAliPay.setVisibility(View.VISIBLE);
                    mDivAliPay.setVisibility(View.VISIBLE);
                    mRbAliPay.setChecked(true);
                    hasPayModeChecked = true;
                } else if (payType.equals("9")) {
                    mRbUPay.setVisibility(View.VISIBLE);
                    mDivUPay.setVisibility(View.VISIBLE);
                    if (!hasPayModeChecked) {
                        mRbUPay.setChecked(true);
                        hasPayModeChecked = true;
                    }
                } else if (payType.equals("6")) {
                    mRbWeixin.setVisibility(View.VISIBLE);
                    mDivWeixin.setVisibility(View.VISIBLE);
                    if (!hasPayModeChecked) {
                        mRbWeixin.setChecked(true);
                        hasPayModeChecked = true;
                    }
                } else if (payType.equals("10")) {
                    mRbBOC.setVisibility(View.VISIBLE);
                    mDivBOC.setVisibility(View.VISIBLE);
                    if (!hasPayModeChecked) {
                        mRbBOC.setChecked(true);
                        hasPayModeChecked = true;
                    }
                } else if (payType.equals("12")) {
                    mRbICBC.setVisibility(View.VISIBLE);
                    mDivICBC.setVisibility(View.VISIBLE);
                    if (!hasPayModeChecked) {
                        mRbICBC.setChecked(true);
                        hasPayModeChecked = true;
                    }
                } else if (payType.equals("13")) {
                    mRbBCM.setVisibility(View.VISIBLE);
                    mDivBCM.setVisibility(View.VISIBLE);
                    if (!hasPayModeChecked) {
                        mRbBCM.setChecked(true);
                        hasPayModeChecked = true;
                    }
                } else if (payType.equals("14")) {
                    mRbCCB.setVisibility(View.VISIBLE);
                    mDivCCB.setVisibility(View.VISIBLE);
                    if (!hasPayModeChecked) {
                        mRbCCB.setChecked(true);
                        hasPayModeChecked = true;
                    }
                } else if (payType.equals("1")) {//诊疗卡支付
                    mRbMedicalCard.setVisibility(View.VISIBLE);
                    mDivMedicalCard.setVisibility(View.VISIBLE);
                    if (!hasPayModeChecked) {
                        mRbMedicalCard.setChecked(true);
                        hasPayModeChecked = true;
                    }
                }
            }
        }
    }

    /**
     * 加载已绑定的就诊卡
     */
    private void loadBindedCardAsync() {
        // Looks up cards for the current family account, not for mPersonInfo captured at creation.
        ApiCodeTemplate.loadBindedCardAsync(this, TAG, GlobalSettings.INSTANCE.getCurrentFamilyAccount(),
                new RequestCallback<List<ExT_Phr_CardBindRec>>() {
                    @Override
                    public void onRequestSuccess(List<ExT_Phr_CardBindRec> result) {
                        // With no cards, the dialog either opens the bind screen with request code
                        // 7 (handled in onActivityResult) or closes this screen.
                        if (result == null || result.isEmpty()) {// 无卡
                            CommonUtils.showNoCardDialog(RegisterConfirmNewActivity.this, new INoCardCallback() {
                                @Override
                                public void isBindNow(boolean isBind) {
                                    if (isBind) {
                                        openActivityForResult(HosCardOperationActivity.class, 7);
                                    } else {
                                        finish(R.anim.push_right_in, R.anim.push_right_out);
                                    }
                                }
                            });
                        } else {// 有卡
                            // Takes the first card whose number is non-null and loads its balance.
                            // If every card lacks a number, nothing is set and the balance never
                            // loads.
                            for (ExT_Phr_CardBindRec cardBind : result) {
                                if (cardBind.getCardNo() != null) {
                                    mCardInfo = cardBind;
                                    mTvCardNo.setText(cardBind.getCardNoFormat());
                                    loadBindCardMoney(cardBind);
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onRequestError(RequestError error) {
                        Object e = error.getException();
                        // Prefers the message of the cause wrapped in a GWIVolleyError and falls
                        // back to a generic disconnected text; either way the dialog closes the
                        // screen.
                        if (e != null && e instanceof GWIVolleyError && ((GWIVolleyError) e).getCause() != null) {
                            showErrorBackDialog(((GWIVolleyError) e).getCause().getLocalizedMessage());
                        } else {
                            showErrorBackDialog(getText(R.string.msg_service_disconnected));
                        }
                    }
                });
    }

    /**
     * 加载就诊卡余额
     *
     * @param cardInfo
     */
    private void loadBindCardMoney(T_Phr_CardBindRec cardInfo) {
        ApiCodeTemplate.loadPatientInfoAsync(this, TAG, cardInfo,
                new RequestCallback<G1011>() {
                    @Override
                    public void onRequestSuccess(G1011 result) {
                        if (result != null) {
                            // Stored before parsing the balance, so the raw money string stays
                            // available to later checks even if it fails to parse here.
                            mPatientInfo = result;
                            try {
                                mTvBalance.setText(CommonUtils.formatCash(Double.valueOf(result.getMoney()))
                                        + getString(R.string.moneyUnit));
                            } catch (Exception e) {
                                // An unparseable balance is displayed as zero instead of failing
                                // the screen.
                                mTvBalance.setText(CommonUtils.formatCash(Double.valueOf(0.00))
                                        + getString(R.string.moneyUnit));
                            }
                            // The fee goes through formatCash and back to double, so this relies
                            // on formatCash producing a string that Double.valueOf can parse.
                            double money = Double.valueOf(CommonUtils.formatCash(mFromIntentDoctor.getRegFee() == 0
                                    ? mFromIntentDoctor.getTotalRegFee() : mFromIntentDoctor.getRegFee()));

                            // Blocks confirm only for registrations where card payment is the sole
                            // option ("1" alone, no "0" or "11") and mCanCharge is off, when the
                            // balance is missing or below the fee. For example, a fee of 20 and
                            // money "15" disables the button and shows a toast. Appointments are
                            // never blocked here.
                            if ((mPatientInfo.getMoney() == null || money > CommonUtils.getDoubleData(mPatientInfo.getMoney()))
                                    && mFromIntentIsRegist
                                    && !mCurrentSupportedPayTypeList.contains("0")
                                    && !mCurrentSupportedPayTypeList.contains("11")
                                    && mCurrentSupportedPayTypeList.contains("1")
                                    && mCurrentSupportedPayTypeList.size() == 1
                                    && !mCanCharge) {
                                mBtnConfirm.setEnabled(false);
                                showToast("余额不足，请到人工窗口办理业务!");
                            }
                        }
                    }

                    @Override
                    public void onRequestError(RequestError error) {
                        // Uses the cause's message when one exists; otherwise shows the generic
                        // disconnected text. Both dialogs close the screen.
                        if (error != null && error.getException() != null) {
                            Exception exception = error.getException();
                            if (exception.getCause() != null) {
                                showErrorBackDialog(exception.getCause().getLocalizedMessage());
                                return;
                            }
                        }
                        showErrorBackDialog(getText(R.string.msg_service_disconnected));
                    }
                });
    }

    /**
     * 显示错误时需要回退对话框
     *
     * @param msg
     */
    private void showErrorBackDialog(CharSequence msg) {
        // Touching outside does not dismiss it; the single button dismisses the dialog and closes
        // this screen, so it is used for errors the screen cannot continue after.
        BaseDialog baseDlg = new BaseDialog(this);
        baseDlg.setCanceledOnTouchOutside(false);
        baseDlg.showHeader(true);
        baseDlg.showFooter(true);
        baseDlg.setContent(msg);
        baseDlg.setLeftButton(getString(R.string.dialog_cofirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish(R.anim.push_right_in, R.anim.push_right_out);
                    }
                });
        baseDlg.show();
    }

    /**
     * 显示余额不足对话框
     */
    private void showRechargeDialog() {
        // Cancel only dismisses. Confirm opens the top-up screen and leaves this activity in the
        // back stack.
        BaseDialog baseDialog = new BaseDialog(this);
        baseDialog.setCanceledOnTouchOutside(false);
        baseDialog.showHeader(true);
        baseDialog.showFooter(true);
        baseDialog.setTitle("充值提示");
        baseDialog.setContent("当前余额不足，是否需要充值？");
        baseDialog.setLeftButton(getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        baseDialog.setRightButton(getString(R.string.dialog_cofirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openActivity(MobileChargeActivity.class);
                        dialog.dismiss();
                    }
                });
        baseDialog.show();
    }

    /**
     * 获取验证码
     *
     * @param v
     */
    private void getValidateCode(final View v) {
        // Requests a code for the person's own phone. On success the returned code is handed to
        // mCodeService, which validate() later checks against, and the button is blocked from
        // immediate resending.
        ApiCodeTemplate.getValidationCodeAsync(this, TAG, mPersonInfo.getSelfPhone(),
                new RequestCallback<T_Phone_AuthCode>() {
                    @Override
                    public void onRequestSuccess(T_Phone_AuthCode result) {
                        if (result != null) {
                            mCodeService.start(result.getAuthCode());
                            ((ValidateButton) v).sendBlockMessage();
                        } else {
                            showToast(R.string.msg_error_cannot_get_code_1);
                        }
                    }

                    @Override
                    public void onRequestError(RequestError error) {
                        CommonUtils.showError(RegisterConfirmNewActivity.this,
                                error.getException());
                    }
                });
    }

    /**
     * 提交确认
     */
    private void commitConfirm() {
        // Payment checks apply to registrations, and to appointments unless pay-at-hospital is
        // chosen.
        if (mFromIntentIsRegist || !mRbPayInHospital.isChecked()) {// 需要前置处理费用和验证
            if (mRbMedicalCard.isChecked()) {
                // 判断余额
                double money = Double.valueOf(CommonUtils.formatCash(mFromIntentDoctor.getRegFee() == 0
                        ? mFromIntentDoctor.getTotalRegFee() : mFromIntentDoctor.getRegFee()));
                // When the balance is loaded and missing or below the fee, the recharge dialog is
                // shown and nothing is submitted. For example, a fee of 20 and money "15.5" gives
                // 20 > 15.5. If mPatientInfo is still null, this check is skipped.
                if (mPatientInfo != null && (mPatientInfo.getMoney() == null || money > CommonUtils.getDoubleData(mPatientInfo.getMoney()))) {
                    showRechargeDialog();
                    return;
                }
            } else if (mRbAliPay.isChecked()) {// 跳支付宝
                // Online order creation replaces the lock and validation path entirely;
                // createOrder leads to its own payment screen.
                createOrder();
                return;
            } else if (mRbUPay.isChecked()) {
                DemoGenerator.showUnderConstruction(this);
                return;
            } else if (mRbWeixin.isChecked()) {
                DemoGenerator.showUnderConstruction(this);
                return;
            } else if (mRbBOC.isChecked()) {
                DemoGenerator.showUnderConstruction(this);
                return;
            } else if (mRbICBC.isChecked()) {
                DemoGenerator.showUnderConstruction(this);
                return;
            } else if (mRbBCM.isChecked()) {
                DemoGenerator.showUnderConstruction(this);
                return;
            } else if (mRbCCB.isChecked()) {
                DemoGenerator.showUnderConstruction(this);
                return;
            }
        }
        // Pay-at-hospital appointments skip SMS validation; every other path must pass validate()
        // before submitting.
        if (((!mFromIntentIsRegist && mRbPayInHospital.isChecked()) || validate())) {
            // 挂号时根据医院参数决定是否锁号
            Map<String, String> params = GlobalSettings.INSTANCE.getHospitalParams();
            // Only registrations whose NeedLockRegister parameter equals "1" lock the number
            // first; appointments and other registrations submit directly.
            if (mFromIntentIsRegist && HospitalParams.getValue(params, "NeedLockRegister").equals("1")) {
                lockRegistRegResourceAsync();// 锁号
            } else {
                commitRequest();
            }
        }
    }

    /**
     * 提交上送数据
     */
    private void commitRequest() {
        // Packs everything OrderInfoActivity needs; the keys must match what that activity reads.
        // PayMode is always "0" on this path.
        Bundle bundle = new Bundle();

        bundle.putSerializable("CardInfo", mCardInfo);
        // Copies the department name onto the doctor object before it is serialized, so the next
        // screen receives it in the Dct extra.
        mFromIntentDoctor.setDeptName(mFromIntentDept.getDeptName());
        bundle.putBoolean("hasDetailTime", mFromIntentHasDetailTime);
        bundle.putSerializable("Dct", mFromIntentDoctor);
        bundle.putString("OrderDate", mfromIntentOrderDate);
        bundle.putSerializable("patientInfo", mPatientInfo);
        bundle.putBoolean("is_type_regist", mFromIntentIsRegist);
        bundle.putString("type_id", mfromIntentTypeID);
        bundle.putSerializable("PersonInfo", mPersonInfo);
        bundle.putSerializable("Dept", mFromIntentDept);
        bundle.putString("PayMode", "0");
        bundle.putParcelable("key_sub_hospital", mfromIntentSubHos);

        openActivity(OrderInfoActivity.class, bundle);
    }

    /**
     * 锁号
     */
    private void lockRegistRegResourceAsync() {
        ApiCodeTemplate.lockRegistRegResourceAsync(this, TAG, mfromIntentTypeID, mFromIntentDoctor, mFromIntentDept, mPatientInfo, new RequestCallback<G1213>() {
            @Override
            public void onRequestSuccess(G1213 result) {
                if (mFromIntentDoctor != null) {
                    // Replaces the doctor's registration source id with the lock's transaction
                    // serial number, which commitRequest then forwards inside the Dct extra.
                    mFromIntentDoctor.setRegSourceID(result.getTranSerNo());
                }
                commitRequest();
            }

            @Override
            public void onRequestError(RequestError error) {
                CommonUtils.showError(RegisterConfirmNewActivity.this, error.getException());
                // After a lock failure, the error is shown and the screen closes one second later
                // through handler message 8193.
                mHandler.sendEmptyMessageDelayed(8193, 1000);
            }
        });
    }

    /**
     * 创建订单
     */
    private void createOrder() {
        // Same fee rule as elsewhere: the registration fee, or the total fee when the registration
        // fee is 0.
        double money;
        if (mFromIntentDoctor.getRegFee() == 0) {
            money = mFromIntentDoctor.getTotalRegFee();
        } else {
            money = mFromIntentDoctor.getRegFee();
        }
        // Business type "1" marks a registration and "2" an appointment; the Type extra below
        // mirrors it.
        String bussinessType = mFromIntentIsRegist ? "1" : "2";

        OrderParamater paramater = new OrderParamater();
        paramater.setUserInfo(mUserInfo);
        paramater.setBaseInfo(mPersonInfo);
        paramater.setBussinessType(bussinessType);
        paramater.setPayType("7");//7  支付宝 
        paramater.setDct(mFromIntentDoctor);
        paramater.setDept(mFromIntentDept);
        paramater.setPatientInfo(mPatientInfo);
        paramater.setTransactionValue(money);
        paramater.setCardInfo(mCardInfo);
        paramater.setTypeID(mfromIntentTypeID);
        if (!mFromIntentIsRegist) {
            // Appointments send the order date cut at the first full-width "（", so a value "A（B）"
            // is sent as "A". A date without that character is sent whole.
            paramater.setOrderDate(mfromIntentOrderDate.split("\\（")[0]);
        }

        // Final copy so the anonymous callback can read the amount.
        final double amount = money;
        ApiCodeTemplate.createOrderAsync(this, TAG, paramater, new RequestCallback<OrderResult>() {
            @Override
            public void onRequestSuccess(OrderResult result) {
                if (result != null) {
                    Product product = new Product();
                    if (mFromIntentIsRegist) {
                        product.setSubject("挂号");
                    } else {
                        product.setSubject("预约挂号");
                    }
                    product.setBody(GlobalSettings.INSTANCE.getHospitalName());
                    // The price is rebuilt from the amount's string form through getDoubleData.
                    product.setPrice(CommonUtils.getDoubleData(amount + ""));

                    Bundle bundle = new Bundle();
                    bundle.putString("OrderNo", result.getOrderNo());
                    bundle.putSerializable("Product", product);
                    bundle.putSerializable("CardInfo", mCardInfo);
                    bundle.putSerializable("Dept", mFromIntentDept);
                    bundle.putSerializable("Dct", mFromIntentDoctor);
                    bundle.putString("OrderDate", mfromIntentOrderDate);
                    bundle.putSerializable("PersonInfo", mPersonInfo);
                    if (mFromIntentIsRegist) {
                        bundle.putString("Type", "1");
                    } else {
                        bundle.putString("Type", "2");
                    }
                    // Hands the order number and product to ExternalPartner for payment, along
                    // with the card, department, doctor, date and person data.
                    openActivity(ExternalPartner.class, bundle);
                } else {
                    showToast(R.string.msg_service_disconnected);
                    // A null order result is treated like a disconnection: a toast, then the
                    // screen closes after one second.
                    mHandler.sendEmptyMessageDelayed(8193, 1000);
                }
            }

            @Override
            public void onRequestError(RequestError error) {
                CommonUtils.showError(RegisterConfirmNewActivity.this, error.getException());
                mHandler.sendEmptyMessageDelayed(8193, 1000);
            }
        });
    }

}
