package com.peldalin.selfplatform.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.ui.base.BaseActivity;

import de.greenrobot.event.EventBus;

/**
 * 诊疗卡绑定：输入卡号后进入验证绑定页面（HosCardBindingActivity）。
 * 未传入"key_card_binder"时为当前家庭成员绑定。
 */
public class HosCardOperationActivity extends BaseActivity {
    private static final int REQUEST_BINDING = 1;

    private TextView mTvMember;
    private EditText mEtCardNo;

    T_Phr_BaseInfo mMember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hos_card_operation);

        addHomeButton();

        initViews();
        initEvents();
    }

    @Override
    protected void initViews() {
        mTvMember = (TextView) findViewById(R.id.hos_card_operation_member);
        mEtCardNo = (EditText) findViewById(R.id.hos_card_operation_card_no);

        mMember = (T_Phr_BaseInfo) getIntent().getSerializableExtra("key_card_binder");
        if (mMember == null) {
            mMember = GlobalSettings.INSTANCE.getCurrentFamilyAccount();
        }
        mTvMember.setText(mMember.getName());
    }

    public void onClick(View v) {
        if (v.getId() == R.id.hos_card_operation_next) {
            if (TextUtils.isEmpty(mEtCardNo.getText())) {
                mEtCardNo.setError(getText(R.string.msg_empty_card_no));
                mEtCardNo.requestFocus();
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("key_binding_card", mEtCardNo.getText().toString().trim());
            bundle.putSerializable("key_card_binder", mMember);
            openActivityForResult(HosCardBindingActivity.class, REQUEST_BINDING, bundle);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_BINDING && resultCode == RESULT_OK) {
            // 通知成员页面刷新绑定的诊疗卡
            EventBus.getDefault().post(mMember);
            setResult(RESULT_OK);
            finish(R.anim.push_right_in, R.anim.push_right_out);
        }
    }
}
