package com.peldalin.selfplatform.ui;

import android.os.Bundle;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.ui.base.BaseActivity;
import com.peldalin.selfplatform.ui.fragment.DoctorAsDepartListFragment;

/**
 * 科室医生：按科室列出医生
 */
public class HospitalPersonalActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.dptTitle);
        addHomeButton();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new DoctorAsDepartListFragment()).commit();
        }
    }
}
