/*
 * Shows and edits one family member passed in the intent under "key_family_info": initViews fills
 * the name, ID card, sex and phone fields from it, and loadCardBindingAsync fills in the bound
 * medical card number. The load runs at creation and again, 600 ms later, whenever a
 * T_Phr_BaseInfo arrives on EventBus. The card entry opens HosCardOperationActivity, which may
 * post such an event. The save button runs validate, then modifyFamilyInfoAsync, which writes the
 * form back into the same member object, sends it to the server, posts it on EventBus and closes
 * the screen. mHandler, created in initViews, is shared by the delayed reload and by the error
 * path that closes the screen.
 */
package com.peldalin.selfplatform.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.TextUtil;
import com.peldalin.selfplatform.common.utils.validator.CardValidator;
import com.peldalin.selfplatform.db.gen.ExT_Phr_CardBindRec;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.db.gen.T_Phr_CardBindRec;
import com.peldalin.selfplatform.module.net.connector.RequestCallback;
import com.peldalin.selfplatform.module.net.connector.RequestError;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.peldalin.selfplatform.ui.HosCardOperationActivity;
import com.peldalin.selfplatform.ui.base.BaseActivity;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class FamilyInfoActivity extends BaseActivity {

    @SuppressWarnings("unused")
	private static final String TAG = FamilyActivity.class.getSimpleName();
    public static String KEY_BIND_PHONE = "key_bind_phone";

    EditText       mEtName, mEtIDCard, mTvAddPhone;
    TextView       mTvTitle, mTvSex, mTvModifyMedicalCard;
    View           mDividerBottom, mLayoutCardInfo;
    T_Phr_BaseInfo mFamilyMember;
    T_Phr_CardBindRec mCardInfo;
    /**
     * Sex code as stored on the member; copied back unchanged on save, since nothing here edits
     * it.
     */
    int mSex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_info);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        initEvents();
        loadCardBindingAsync(mFamilyMember);
        // Registered after the first load is started, and unregistered in onDestroy so the bus
        // drops its reference to this activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Any T_Phr_BaseInfo event triggers a reload; the payload is ignored and mFamilyMember is
     * reloaded instead. The isFinishing check matters because this screen posts such an event
     * itself just before it finishes after a save.
     */
    public void onEvent(T_Phr_BaseInfo member) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing()) {
                    loadCardBindingAsync(mFamilyMember);
                }
            }
        }, 600);
    }

    @Override
    protected void initViews() {

        Intent intent = getIntent();
        if (intent != null) {
            mFamilyMember = (T_Phr_BaseInfo) intent.getSerializableExtra("key_family_info");

            mTvTitle = (TextView) findViewById(R.id.title);
            mEtName = (EditText) findViewById(R.id.hos_personal_info_real_name);
            mEtIDCard = (EditText) findViewById(R.id.hos_personal_info_id_card);
            mTvSex = (TextView) findViewById(R.id.family_add_sex);
            mTvModifyMedicalCard = (TextView) findViewById(R.id.family_modify_card);
            mTvAddPhone = (EditText) findViewById(R.id.family_add_phone);
            mDividerBottom = findViewById(R.id.divider_bottom);
            mLayoutCardInfo = findViewById(R.id.family_modify_card_info_layout);

            mTvTitle.setText("完善信息可得到更多专业的服务");

            mDividerBottom.setVisibility(View.VISIBLE);
            mLayoutCardInfo.setVisibility(View.VISIBLE);

            // A member whose phone equals the logged-in user's mobile phone gets a read-only phone
            // field.
            mTvAddPhone.setText(mFamilyMember.getSelfPhone());
            if (mFamilyMember.getSelfPhone().equals(GlobalSettings.INSTANCE.getCurrentUser().getMobilePhone())) {
                mTvAddPhone.setEnabled(false);
                mTvAddPhone.clearFocus();
            }

            mEtName.setText(mFamilyMember.getName());
            mEtIDCard.setText(mFamilyMember.getIDCard());

            // The stored sex is 1-based, so sex 1 shows the first entry of R.array.sex_type.
            mTvSex.setText(getResources().getTextArray(R.array.sex_type)[mFamilyMember.getSex() - 1]);
            mSex = mFamilyMember.getSex();
            mHandler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        // Sent only from the card-query error path, one second after the error is
                        // shown, so the screen closes once the message has been seen.
                        case 8193:
                            FamilyInfoActivity.this.finish(R.anim.push_right_in, R.anim.push_right_out);
                            break;
                    }
                    return false;
                }
            });
        }
        else {
            showToast(R.string.msg_error_common);
            finish();
        }
    }

    @Override
    protected void initEvents() {
    }

    /**
     * 查询绑卡记录
     * @param mMember
     */
    private void loadCardBindingAsync(T_Phr_BaseInfo mMember) {
        ApiCodeTemplate.loadBindedCardAsync(this, TAG, mMember, new RequestCallback<List<ExT_Phr_CardBindRec>>() {
            @Override
            public void onRequestSuccess(List<ExT_Phr_CardBindRec> result) {
                // The first non-null record wins: the loop skips null entries, and if every entry
                // is null it returns without touching the card label. An empty or null list shows
                // the prompt to bind a card instead.
                if (result != null && !result.isEmpty()) {
                    T_Phr_CardBindRec cardInfo;
                    Iterator<ExT_Phr_CardBindRec> iterator = result.iterator();
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }
                        cardInfo = iterator.next();
                    } while (cardInfo == null);
                    mCardInfo = cardInfo;
                    mTvModifyMedicalCard.setText(cardInfo.getCardNo());
                } else {
                    mTvModifyMedicalCard.setText("没有绑定诊疗卡，立刻去绑定");
                }
            }
            @Override
            public void onRequestError(RequestError error) {
                CommonUtils.showError(FamilyInfoActivity.this, error.getException());
                mHandler.sendEmptyMessageDelayed(8193, 1000);
            }
        });
    }

    public void onClick(View v) {
        int resID = v.getId();
        if (resID == R.id.family_modify_card) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("key_card_binder", mFamilyMember);
            openActivity(HosCardOperationActivity.class, bundle);
        } else if (resID == R.id.family_add) {
            if (validate()) {
                modifyFamilyInfoAsync();
            }
        }
    }

    /** 修正家庭成员 **/
    private void modifyFamilyInfoAsync() {
        // No copy is made: the fields below overwrite mFamilyMember itself, so the in-memory
        // member keeps the edits even when the request fails.
        final T_Phr_BaseInfo baseinfo = mFamilyMember;
        baseinfo.setSelfPhone(mTvAddPhone.getText().toString());
        baseinfo.setName(mEtName.getText().toString());
        baseinfo.setIDCard(mEtIDCard.getText().toString());
        baseinfo.setSex(mSex);
        try {
            // The birthday is taken from the ID card number and parsed with the pattern
            // yyyy年MM月dd日. If parsing fails, the current date is stored instead.
            baseinfo.setBirthDay(CommonUtils.stringPhaseDate(CommonUtils.getBirthFromIDCard(mEtIDCard.getText().toString()),"yyyy年MM月dd日"));
        } catch (ParseException e) {
            e.printStackTrace();
            baseinfo.setBirthDay(new Date());
        }
       
        ApiCodeTemplate.modifyFamilyInfoAsync(this, TAG, baseinfo, new RequestCallback<List<T_Phr_BaseInfo>>() {
            @Override
            public void onRequestSuccess(List<T_Phr_BaseInfo> result) {
                showToast(R.string.msg_success_modifying);
                // The global current family account is replaced only when the edited member is
                // that account, matched by EhrID.
                if (GlobalSettings.INSTANCE.getCurrentFamilyAccountId().equals(baseinfo.getEhrID())) {
                    GlobalSettings.INSTANCE.setCurrentFamilyAccount(baseinfo);
                }
                // Listeners that show this member get the new values. This activity's own onEvent
                // also fires, but its isFinishing check skips the reload once finish has been
                // called.
                EventBus.getDefault().post(baseinfo);
                FamilyInfoActivity.this.finish(R.anim.push_left_in, R.anim.push_left_out);
            }
            @Override
            public void onRequestError(RequestError error) {
                CommonUtils.showError(FamilyInfoActivity.this, error.getException());
            }
        });
    }

    /**
     * The checks run in a fixed order and only the first failure is reported. A bad ID number
     * shows a toast, because only the ID card validator's nonzero return is known here. Returns
     * true only when all five checks pass.
     */
    public boolean validate() {
        boolean result = false;
        CardValidator validator = new CardValidator();

        if (TextUtils.isEmpty(mTvAddPhone.getText())) {
            mTvAddPhone.setError(getText(R.string.msg_empty_phone));
        }
        else if (!TextUtil.matchPhone(mTvAddPhone.getText().toString())) {
            mTvAddPhone.setError(getText(R.string.msg_error_phone));
        }
        else if (TextUtils.isEmpty(mEtName.getText())) {
            mEtName.setError(getText(R.string.msg_empty_name));
        }
        else if (TextUtils.isEmpty(mEtIDCard.getText())) {
            mEtIDCard.setError(getText(R.string.msg_empty_id_card));
        }
        else if (validator.validate(mEtIDCard.getText().toString(), CardValidator.TYPE_ID_CARD) != 0) {
            showToast(R.string.msg_error_id_card);
        }
        else {
            result = true;
        }
        return result;
    }
}
