/*
 * Edits an existing family member's profile (phone, name, ID card, sex and birth date) and shows
 * the treatment card bound to that member. The member arrives as a serialized intent extra, and
 * initViews fills the form from it. After that, the text watcher, the sex radio listener and the
 * ID-card dialog set mIsChanged whenever the user edits something. When the ID number validates,
 * sex and birth are derived from it and locked; otherwise the user picks them by hand. On submit
 * the form is written into the member object, sent to the server and posted on EventBus.
 */
package com.peldalin.selfplatform.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.common.utils.TextUtil;
import com.peldalin.selfplatform.common.utils.validator.CardValidator;
import com.peldalin.selfplatform.db.gen.ExT_Phr_CardBindRec;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.module.net.connector.RequestCallback;
import com.peldalin.selfplatform.module.net.connector.RequestError;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.peldalin.selfplatform.ui.base.BaseActivity;
import com.peldalin.selfplatform.ui.base.BaseDialog;
import com.peldalin.selfplatform.ui.dialog.DateTimePickerDialog;
import com.peldalin.selfplatform.ui.view.DateTimePicker;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * 修改家庭成员的信息
 */
public class FamilyModifyActivity extends BaseActivity {
    /**
     * Log tag, also passed as the request tag to the ApiCodeTemplate calls.
     */
    private static final String TAG = FamilyModifyActivity.class.getSimpleName();

    public static String KEY_BIND_PHONE = "key_bind_phone";

    TextView mTvTitle;
    View mDividerBottom, mLayoutCardInfo;
    TextView mTvModifyMedicalCard;
    EditText mEtName;
    EditText mEtAddPhone;
    TextView mTvSex;
    TextView mTvBirth;
    TextView mTvIDCard;
    /**
     * Card record taken from the last successful card lookup; null until one arrives.
     */
    ExT_Phr_CardBindRec mCardInfo;

    T_Phr_BaseInfo mFamilyMember;
    /**
     * The checks in this class treat a validate() result of 0 as a passing number and any other
     * value as a failure.
     */
    CardValidator validator = new CardValidator();

    private RadioGroup mRgSex = null;
    private RadioButton mRbMale = null;
    private RadioButton mRbFemale = null;
    /**
     * Sex code saved with the member: 1 for male, 2 for female. It is also used as a 1-based index
     * into the sex_type string array.
     */
    int mSex;

    /**
     * Submitting is refused while this is false. Listeners are attached in initEvents, after
     * initViews fills the form, so populating the fields does not set it.
     */
    boolean mIsChanged = false;

    /**
     * Any check change marks the form edited, but mSex is updated only for the button becoming
     * checked, so the unchecking callback from the other radio leaves the code alone.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mIsChanged = true;
            if (isChecked) {
                if (buttonView.getId() == R.id.hos_personal_info_male) {
                    mSex = 1;
                } else {
                    mSex = 2;
                }
            }
        }
    };

    /**
     * Only onTextChanged acts: any change to the birth, name or phone text marks the form edited,
     * including text set by the dialogs.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            mIsChanged = true;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This layout is also used for adding a member; initViews reveals the card section and
        // bottom divider that apply only to modification.
        setContentView(R.layout.activity_family_add_new);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        addHomeButton();

        initViews();
        initEvents();

        // Must follow initViews, which sets mFamilyMember and mHandler that the lookup and its
        // error path use.
        loadBindedCardNewAsync(mFamilyMember);

        // EventBus 初始化
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregister before destruction so EventBus stops delivering member updates to this
        // instance.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Receives any posted T_Phr_BaseInfo, such as the one modifyFamilyInfoNewAsync posts after
     * saving. After 600 ms it reloads the bound cards for mFamilyMember, unless the activity is
     * already finishing.
     */
    public void onEvent(final T_Phr_BaseInfo member) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!FamilyModifyActivity.this.isFinishing()) {
                    loadBindedCardNewAsync(mFamilyMember);
                }
            }
        }, 600);
    }

    @Override
    protected void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            // The sender must use exactly this key string for the member extra.
            mFamilyMember = (T_Phr_BaseInfo) intent
                    .getSerializableExtra("key_family_memer");
            mTvTitle = (TextView) findViewById(R.id.title);

            mEtName = (EditText) findViewById(R.id.hos_personal_info_real_name);
            mTvIDCard = (TextView) findViewById(R.id.hos_personal_info_id_card);
            mTvSex = (TextView) findViewById(R.id.family_add_sex);
            mTvModifyMedicalCard = (TextView) findViewById(R.id.family_modify_card);
            mEtAddPhone = (EditText) findViewById(R.id.family_add_phone);
            mDividerBottom = findViewById(R.id.divider_bottom);
            mLayoutCardInfo = findViewById(R.id.family_modify_card_info_layout);

            mTvBirth = (TextView) findViewById(R.id.hos_personal_info_birth);
            mRgSex = (RadioGroup) findViewById(R.id.hos_personal_info_sex);
            mRbMale = (RadioButton) findViewById(R.id.hos_personal_info_male);
            mRbFemale = (RadioButton) findViewById(R.id.hos_personal_info_female);

            mTvTitle.setText("完善信息可得到更多专业的服务");
            mDividerBottom.setVisibility(View.VISIBLE);
            mLayoutCardInfo.setVisibility(View.VISIBLE);

            // 设置手机号
            mEtAddPhone.setText(mFamilyMember.getSelfPhone());

            // 当用户的电话和当前电话一致时，电话不可更改
            if (mFamilyMember.getSelfPhone().equals(
                    GlobalSettings.INSTANCE.getCurrentUser().getMobilePhone())) {
                // The member's phone is the logged-in user's own mobile, so the field is made
                // non-focusable and cannot be edited.
                mEtAddPhone.setFocusable(false);
                mEtAddPhone.clearFocus();
            }

            mEtName.setText(mFamilyMember.getName());
            mTvIDCard.setText(mFamilyMember.getIDCard());
            // The tag holds the raw ID number; the birth-picker check, validate() and saving all
            // read the tag rather than the displayed text.
            mTvIDCard.setTag(mFamilyMember.getIDCard());

            // Sex codes 1 and 2 map to array positions 0 and 1; for example, sex 2 shows the
            // second sex_type entry.
            mTvSex.setText(getResources().getTextArray(R.array.sex_type)[mFamilyMember
                    .getSex() - 1]);
            mSex = mFamilyMember.getSex();

            // With an ID number, birth and sex come from the number. The radios are hidden, the
            // read-only sex label is shown and the birth picker is disabled.
            if (!TextUtil.isEmpty(mFamilyMember.getIDCard())) {
                String birthStr = CommonUtils.getBirthFromIDCard(mFamilyMember
                        .getIDCard());
                mTvBirth.setText(birthStr);
                try {
                    // The tag stores the Date parsed back from the displayed yyyy年MM月dd日 text; if
                    // parsing fails, only the stack trace is printed and no tag is set.
                    mTvBirth.setTag(CommonUtils.stringPhaseDate(birthStr,
                            "yyyy年MM月dd日"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                mRgSex.setVisibility(View.GONE);
                mTvIDCard.setVisibility(View.VISIBLE);
                mTvSex.setVisibility(View.VISIBLE);
                mTvBirth.setClickable(false);
            } else {
                // Without an ID number, the stored birthday is shown (empty when null). The radio
                // matching the stored sex is checked, and any code other than 1 selects female.
                mTvBirth.setText(mFamilyMember.getBirthDay() == null ? "" : CommonUtils.phareDateFormat(
                        "yyyy年MM月dd日", mFamilyMember.getBirthDay()));
                mTvBirth.setTag(mFamilyMember.getBirthDay());
                if (mFamilyMember.getSex() == 1) {
                    mRbMale.setChecked(true);
                } else {
                    mRbFemale.setChecked(true);
                }
                mRgSex.setVisibility(View.VISIBLE);
                mTvSex.setVisibility(View.GONE);
                mTvBirth.setClickable(true);
            }

            // Handles delayed self-closing: message 8193, sent after a failed card lookup,
            // finishes the screen with the right-slide animation.
            mHandler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                    case 8193:
                        FamilyModifyActivity.this.finish(R.anim.push_right_in,
                                R.anim.push_right_out);
                        break;
                    }
                    return false;
                }
            });
        } else {
            // Without an intent there is no member to show, so the screen reports a generic error
            // and closes.
            showToast(R.string.msg_error_common);
            this.finish();
        }

    }

    /**
     * Asks for a new ID number. Confirm always marks the form changed and stores the text as both
     * the label and the tag, then recomputes the derived sex and birth fields.
     */
    private void showIDCardInputDialog() {
        final BaseDialog dlg = new BaseDialog(this);
        dlg.setTitle("请输入身份证号码");

        View content = dlg.setDialogContentView(R.layout.dialog_item_input);

        final EditText idCardText = (EditText) content
                .findViewById(android.R.id.text1);

        dlg.showHeader(true);
        dlg.showFooter(true);
        dlg.setLeftButton(getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        dlg.setRightButton(getString(R.string.dialog_cofirm),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsChanged = true;
                        mTvIDCard.setText(idCardText.getText().toString());
                        mTvIDCard.setTag(idCardText.getText().toString());

                        // A number whose validate() result is 0 fixes sex and birth from the card
                        // and locks them. For example, a valid number whose derived sex is 1 shows
                        // the first sex_type entry and hides the radios.
                        if (!TextUtils.isEmpty(idCardText.getText())) {
                            if (validator.validate(idCardText.getText()
                                    .toString(), CardValidator.TYPE_ID_CARD) == 0) {
                                try {
                                    mSex = CommonUtils.getSexFromIdCard(idCardText
                                            .getText().toString());
                                    CharSequence sexType = FamilyModifyActivity.this
                                            .getResources().getTextArray(
                                                    R.array.sex_type)[mSex - 1];
                                    mTvSex.setText(sexType);

                                    mRgSex.setVisibility(View.GONE);
                                    mTvSex.setVisibility(View.VISIBLE);

                                    mTvBirth.setText(CommonUtils
                                            .getBirthFromIDCard(idCardText
                                                    .getText().toString()));
                                    mTvBirth.setClickable(false);
                                } catch (Exception e) {
                                    // A failure while deriving sex or birth is only printed, so
                                    // the fields may be partly updated.
                                    e.printStackTrace();
                                }
                            } else {
                                // For a number that fails validation, sex and birth go back to
                                // manual entry; the label keeps the typed text, which validate()
                                // rejects on submit.
                                mTvSex.setVisibility(View.GONE);
                                mRgSex.setVisibility(View.VISIBLE);
                                mTvBirth.setClickable(true);
                            }
                        } else {
                            // For a cleared number, sex and birth go back to manual entry and the
                            // birth text is blanked, so validate() reports it missing until a date
                            // is picked.
                            mTvSex.setVisibility(View.GONE);
                            mRgSex.setVisibility(View.VISIBLE);
                            mTvBirth.setClickable(true);
                            mTvBirth.setText("");
                        }
                    }
                });
        dlg.show();
    }

    @Override
    protected void initEvents() {
        // Watchers are added after initViews, so only user or dialog edits mark the form changed.
        mTvBirth.addTextChangedListener(mTextWatcher);
        mEtName.addTextChangedListener(mTextWatcher);
        mEtAddPhone.addTextChangedListener(mTextWatcher);

        mTvIDCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showIDCardInputDialog();
            }
        });

        mTvBirth.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The birth picker opens only when the tagged ID number fails validation; with a
                // valid card, birth is derived from the number.
                if (validator.validate((String) mTvIDCard.getTag(),
                        CardValidator.TYPE_ID_CARD) != 0) {
                    showBirthDialog();
                }
            }
        });

        mRbFemale.setOnCheckedChangeListener(mCheckedChangeListener);
        mRbMale.setOnCheckedChangeListener(mCheckedChangeListener);
    }

    /**
     * Requests the cards bound to a member. On success the first non-null record becomes mCardInfo
     * and its number is shown, while a null or empty list shows the prompt to bind a card. On
     * failure the error is shown and message 8193 closes the screen one second later.
     */
    private void loadBindedCardNewAsync(T_Phr_BaseInfo member) {
        ApiCodeTemplate.loadBindedCardAsync(this, TAG, member,
                new RequestCallback<List<ExT_Phr_CardBindRec>>() {

                    @Override
                    public void onRequestSuccess(
                            List<ExT_Phr_CardBindRec> result) {
                        if (result != null && !result.isEmpty()) {
                            for (ExT_Phr_CardBindRec cardInfo : result) {
                                if (cardInfo != null) {
                                    mCardInfo = cardInfo;
                                    mTvModifyMedicalCard.setText(cardInfo
                                            .getCardNo());
                                    return;
                                }
                            }
                        } else {
                            mTvModifyMedicalCard.setText("还没有绑定诊疗卡，立刻去绑定");
                        }
                    }

                    @Override
                    public void onRequestError(RequestError error) {
                        CommonUtils.showError(FamilyModifyActivity.this,
                                error.getException());
                        mHandler.sendEmptyMessageDelayed(8193, 1000);
                    }
                });
    }

    /**
     * Dispatches clicks by view id. The card row opens HosCardOperationActivity for this member.
     * The submit button saves only when something has changed and validate() passes.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.family_modify_card) {
            Bundle bundle = new Bundle();
            // Same key name that HosCardBindingActivity reads its member from.
            bundle.putSerializable("key_card_binder", mFamilyMember);
            openActivity(HosCardOperationActivity.class, bundle);
        } else if (id == R.id.family_add) {
            if (!mIsChanged) {
                showToast("数据没有改变");
            } else {
                if (validate()) {
                    modifyFamilyInfoNewAsync();
                }
            }
        }
    }

    /**
     * 修改家庭账户
     */
    private void modifyFamilyInfoNewAsync() {
        // Not a copy: the form values are written straight into mFamilyMember, so the in-memory
        // member is changed before the request is sent.
        final T_Phr_BaseInfo baseinfo = mFamilyMember;
        baseinfo.setSelfPhone(mEtAddPhone.getText().toString());
        baseinfo.setName(mEtName.getText().toString());
        baseinfo.setSex(mSex);
        String idCard = (String) mTvIDCard.getTag();
        baseinfo.setIDCard(idCard);

        //有身份证则从身份证取生日，没有身份证则使用选择的生日
        if (!TextUtils.isEmpty(idCard)) {
            // With an ID number, the birthday is recomputed from it. A parse failure logs, shows
            // its message and returns before any request is made.
            try {
                baseinfo.setBirthDay(CommonUtils.stringPhaseDate(CommonUtils
                        .getBirthFromIDCard(idCard), "yyyy年MM月dd日"));
            } catch (ParseException e) {
                Logger.e(TAG, "modifyFamilyInfoNewAsync", e);
                showToast(e.getLocalizedMessage());
                return;
            }
        } else {
            // Without an ID number, the birth label's tag is saved; initViews sets it from the
            // stored birthday.
            baseinfo.setBirthDay((Date) mTvBirth.getTag());
        }

        ApiCodeTemplate.modifyFamilyInfoAsync(this, TAG, baseinfo,
                new RequestCallback<List<T_Phr_BaseInfo>>() {

                    @Override
                    public void onRequestSuccess(List<T_Phr_BaseInfo> result) {
                        showToast(R.string.msg_success_modifying);

                        // If the edited member is the currently selected family account, the
                        // global entry is replaced so other screens read the new data.
                        if (GlobalSettings.INSTANCE
                                .getCurrentFamilyAccountId().equals(
                                        baseinfo.getEhrID())) {
                            GlobalSettings.INSTANCE
                                    .setCurrentFamilyAccount(baseinfo);
                        }

                        // Broadcasts the saved member to every registered subscriber, which
                        // includes this activity's own onEvent.
                        EventBus.getDefault().post(baseinfo);

                        FamilyModifyActivity.this.finish(R.anim.push_left_in,
                                R.anim.push_left_out);
                    }

                    @Override
                    public void onRequestError(RequestError error) {
                        CommonUtils.showError(FamilyModifyActivity.this,
                                error.getException());
                    }
                });
    }

    /**
     * 显示用户选择生日的对话框
     */
    private void showBirthDialog() {
        // Date-only picker. Confirm shows the formatted date and puts getCurrentDate().getTime()
        // into the birth label's tag.
        final DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(
                this, DateTimePicker.Mode.date);
        dateTimePickerDialog.setTitle("请选择出生日期");
        dateTimePickerDialog.setLeftButton(getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        dateTimePickerDialog.setRightButton(getString(R.string.dialog_cofirm),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTvBirth.setText(dateTimePickerDialog
                                .getCurrentDateTimeString());
                        mTvBirth.setTag(dateTimePickerDialog.getCurrentDate()
                                .getTime());

                        dialog.dismiss();
                    }
                });

        dateTimePickerDialog.show();
    }

    /**
     * 检验用户输入的字段
     */
    public boolean validate() {
        // Checks run in order: phone empty, phone format, name, birth, then ID card. The first
        // failure sets an error on its field (or a toast for the ID) and the method returns false.
        // An empty ID number is accepted; only a non-empty one must validate to 0.
        boolean valid = false;

        CardValidator validator = new CardValidator();
        String idCard = (String) mTvIDCard.getTag();

        if (TextUtils.isEmpty(mEtAddPhone.getText())) {
            mEtAddPhone.setError(getText(R.string.msg_empty_phone));
        } else if (!TextUtil.matchPhone(mEtAddPhone.getText().toString())) {
            mEtAddPhone.setError(getText(R.string.msg_error_phone));
        } else if (TextUtils.isEmpty(mEtName.getText())) {
            mEtName.setError(getText(R.string.msg_empty_name));
        } else if (TextUtils.isEmpty(mTvBirth.getText())) {
            mTvBirth.setError(getText(R.string.msg_empty_birth));
        } else if (!TextUtils.isEmpty(idCard)
                && validator.validate(idCard, CardValidator.TYPE_ID_CARD) != 0) {
            showToast(R.string.msg_error_id_card);
        } else {
            valid = true;
        }

        return valid;
    }
}
