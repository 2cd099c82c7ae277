package com.peldalin.selfplatform.ui;

import android.os.Bundle;

import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.ui.activity.FamilyInfoActivity;

/**
 * 完善本人的身份信息：与家庭成员信息页面相同，成员为登录用户本人（当前账户）
 */
public class HosPersonalInfoActivity extends FamilyInfoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("key_family_info", GlobalSettings.INSTANCE.getCurrentFamilyAccount());
        super.onCreate(savedInstanceState);
    }
}
