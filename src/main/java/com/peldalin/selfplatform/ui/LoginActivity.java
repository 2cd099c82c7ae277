package com.peldalin.selfplatform.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.TextUtil;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.db.gen.T_UserInfo;
import com.peldalin.selfplatform.module.net.AsyncCallback;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.peldalin.selfplatform.ui.base.BaseActivity;

import java.util.List;

/**
 * Login with phone number and password. On success GlobalSettings holds the user and the family
 * and the screen returns RESULT_OK; a refused login shows the server's message and stores nothing.
 */
public class LoginActivity extends BaseActivity {

    private EditText mEtPhone;
    private EditText mEtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.login);
        addHomeButton();
        initViews();
    }

    @Override
    protected void initViews() {
        mEtPhone = (EditText) findViewById(R.id.login_phone);
        mEtPassword = (EditText) findViewById(R.id.login_password);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.login_submit) {
            final String phone = mEtPhone.getText().toString().trim();
            final String password = mEtPassword.getText().toString();
            if (TextUtil.isEmpty(phone)) {
                showToast(R.string.msg_empty_phone);
            } else if (!TextUtil.matchPhone(phone)) {
                showToast(R.string.msg_error_phone);
            } else if (TextUtil.isEmpty(password)) {
                showToast(R.string.login_hint_password);
            } else {
                login(phone, password);
            }
        }
    }

    private void login(final String phone, final String password) {
        doForcableAsyncTask(this, getString(R.string.msg_logging_in), new AsyncCallback<Object[]>() {
            @Override
            public Object[] callAsync() throws Exception {
                T_UserInfo user = ApiCodeTemplate.login(phone, password);
                return new Object[]{user, ApiCodeTemplate.getFamilyMembers(user)};
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onPostCall(Object[] result) {
                GlobalSettings.INSTANCE.login((T_UserInfo) result[0], (List<T_Phr_BaseInfo>) result[1]);
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onCallFailed(Exception exception) {
                CommonUtils.showError(LoginActivity.this, exception);
            }
        });
    }
}
