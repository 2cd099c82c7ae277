package com.peldalin.selfplatform.ui;

import android.os.Bundle;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.db.gen.ExT_Phr_CardBindRec;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.peldalin.selfplatform.module.net.response.G2210;
import com.peldalin.selfplatform.ui.adapter.HospitalFeeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 住院费用：当前就诊人第一张就诊卡的住院费用明细
 */
public class HospitalizationFeeActivity extends CardListActivity<G2210.GItem> {

    private List<G2210.GItem> mItems = new ArrayList<G2210.GItem>();
    private HospitalFeeAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.HospitalizationFeeActivity);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mAdapter = new HospitalFeeAdapter(this, mItems);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected List<G2210.GItem> loadData(ExT_Phr_CardBindRec card) throws Exception {
        return ApiCodeTemplate.getInpatientFees(card);
    }

    @Override
    protected void showData(List<G2210.GItem> result) {
        mItems.clear();
        if (result != null) {
            mItems.addAll(result);
        }
        mAdapter.notifyDataSetChanged();
    }
}
