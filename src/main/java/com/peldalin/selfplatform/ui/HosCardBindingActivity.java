/*
 * Binds a treatment card number to a family member after an SMS code check. initViews builds an
 * ExT_Phr_CardBindRec from the card number in the extras, with card type 1 and the hospital code
 * from WebUtil. The member comes from "key_card_binder" or, failing that, the current family
 * account. The user requests a code for the logged-in user's mobile, and the returned code is
 * handed to ValidateCodeService. Binding then runs only when the typed code matches and has not
 * expired; success returns RESULT_OK and closes the screen.
 */
package com.peldalin.selfplatform.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.common.utils.WebUtil;
import com.peldalin.selfplatform.db.gen.ExT_Phr_CardBindRec;
import com.peldalin.selfplatform.db.gen.T_Phone_AuthCode;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.module.net.AsyncCallback;
import com.peldalin.selfplatform.module.net.webservice.WebServiceController;
import com.peldalin.selfplatform.ui.base.BaseActivity;
import com.peldalin.selfplatform.ui.service.ValidateCodeService;
import com.peldalin.selfplatform.ui.view.ValidateButton;

/**
 * 划卡页面
 */
@Deprecated
public class HosCardBindingActivity extends BaseActivity {
    private static final String TAG = HosCardBindingActivity.class
            .getSimpleName();

    private TextView mTvUserName = null;
    private TextView mTvPhone = null;
    private TextView mTvIdCard = null;
    private TextView mTvCard = null;
    private EditText mEtValidateCode = null;

    /**
     * Record sent to the bind service; filled in initViews and read on the background call in
     * bindingCardAysnc.
     */
    private ExT_Phr_CardBindRec mCardRec = null;

    /**
     * Tracks the last fetched code and its expiry; validate() relies on start() having been called
     * after a successful fetch.
     */
    private ValidateCodeService mCodeService = null;

    /**
     * Member the card is bound for, resolved in initViews.
     */
    T_Phr_BaseInfo mMember = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hos_card_binding);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mTvUserName = (TextView) findViewById(R.id.hos_card_bind_user);
        mTvPhone = (TextView) findViewById(R.id.hos_card_bind_phone);
        mTvIdCard = (TextView) findViewById(R.id.hos_card_bind_id_card);
        mTvCard = (TextView) findViewById(R.id.hos_card_bind_card);
        mEtValidateCode = (EditText) findViewById(R.id.hos_card_binding_validate_code);

        mCodeService = new ValidateCodeService();

        // 初始化诊疗卡信息
        mCardRec = new ExT_Phr_CardBindRec();

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // The card number is required; without it the screen logs and calls finish(), though
            // the rest of initViews still runs.
            if (bundle.containsKey("key_binding_card")) {
                String cardNo = bundle.getString("key_binding_card");
                mCardRec.setCardNo(cardNo);
                mCardRec.setCardType(1);
                mTvCard.setText(cardNo);
                mMember = (T_Phr_BaseInfo) bundle
                        .getSerializable("key_card_binder");

            } else {
                Logger.e(TAG, "card is null");
                finish();
            }
        }
        // Falls back to the current family account when no member was passed or the intent carried
        // no extras.
        if (mMember == null) {
            mMember = GlobalSettings.INSTANCE.getCurrentFamilyAccount();
        }

        // The member's EHR id and the fixed hospital code together tell the service where the card
        // belongs.
        mCardRec.setEhrId(mMember.getEhrID());
        mCardRec.setHospitalCode(WebUtil.HOSP_CODE);
        mTvUserName.setText(mMember.getName());
        // Shows the logged-in user's phone, the same number the code is requested for.
        mTvPhone.setText(GlobalSettings.INSTANCE.getCurrentUser()
                .getMobilePhone());

        mTvIdCard.setText(mMember.getIDCard());
    }

    @Override
    protected void initEvents() {

    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.hos_card_bind_validate) {
            getValidationCode(v);
        } else if (id == R.id.hos_card_bind_binding_now) {
            if (validate()) {
                bindingCardAysnc();
            }
        }
    }

    public boolean validate() {
        boolean valid = false;

        // Checked in order: empty, wrong code, then expired. Each failure marks the field with an
        // error and focuses it.
        if (TextUtils.isEmpty(mEtValidateCode.getText())) {
            mEtValidateCode.setError(getText(R.string.msg_empty_validation_code));
            mEtValidateCode.requestFocus();
        } else if (!mCodeService.isValid(mEtValidateCode.getText().toString())) {
            mEtValidateCode.setError(getText(R.string.msg_error_validation_code));
            mEtValidateCode.requestFocus();
        } else if (mCodeService.isExpired()) {
            mEtValidateCode
                    .setError(getText(R.string.msg_error_validation_expired));
            mEtValidateCode.requestFocus();
        } else {
            valid = true;
        }

        return valid;
    }

    /**
     * 获取验证码
     */
    private void getValidationCode(final View v) {
        // Fetches an auth code through doForcableAsyncTask. A non-null result starts the code
        // timer and blocks the pressed button, which must be a ValidateButton. A null result or an
        // exception shows one of two error toasts.
        doForcableAsyncTask(this,
                getString(R.string.msg_mobile_validation),
                new AsyncCallback<T_Phone_AuthCode>() {

                    @Override
                    public T_Phone_AuthCode callAsync() throws Exception {
                        return WebServiceController
                                .getValidationCode(GlobalSettings.INSTANCE
                                        .getCurrentUser().getMobilePhone());
                    }

                    @Override
                    public void onPostCall(T_Phone_AuthCode result) {
                        if (result != null) {
                            mCodeService.start(result.getAuthCode());

                            ((ValidateButton) v).sendBlockMessage();
                        } else {
                            HosCardBindingActivity.this
                                    .showToast(R.string.msg_error_cannot_get_code_1);
                        }
                    }

                    @Override
                    public void onCallFailed(Exception exception) {
                        Logger.e(TAG, "" + exception.getLocalizedMessage());
                        HosCardBindingActivity.this
                                .showToast(R.string.msg_error_cannot_get_code_2);
                    }
                });
    }

    /**
     * 绑定诊疗卡
     */
    private void bindingCardAysnc() {
        // Sends mCardRec to the bind service. A true result sets RESULT_OK and closes the screen,
        // and false shows a retry toast. An exception shows its own message, or a disconnection
        // message when it has none.
        doForcableAsyncTask(this, "绑定中，请稍后...",
                new AsyncCallback<Boolean>() {

                    @Override
                    public Boolean callAsync() throws Exception {
                        return WebServiceController.bindCard(mCardRec);
                    }

                    @Override
                    public void onPostCall(Boolean result) {
                        if (result) {
                            HosCardBindingActivity.this.showToast("绑定成功");

                            setResult(RESULT_OK);
                            HosCardBindingActivity.this.finish(
                                    R.anim.push_right_in, R.anim.push_right_out);
                        } else {
                            HosCardBindingActivity.this
                                    .showToast("绑定失败，请稍后再试！");
                        }
                    }

                    @Override
                    public void onCallFailed(Exception exception) {
                        Logger.e(TAG, "" + exception.getLocalizedMessage());

                        if (exception.getLocalizedMessage() != null) {
                            HosCardBindingActivity.this.showToast(exception
                                    .getLocalizedMessage());
                        } else {
                            HosCardBindingActivity.this
                                    .showToast(R.string.msg_service_disconnected);
                        }
                    }
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Uses the same right-slide transition as the home button.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Closes with the slide animation, then still passes the item to the superclass
            // handler.
            this.finish(R.anim.push_right_in, R.anim.push_right_out);
            break;
        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }
}
