package com.peldalin.selfplatform.ui;

import android.os.Bundle;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.db.gen.ExT_Phr_CardBindRec;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.peldalin.selfplatform.module.net.response.G1910;
import com.peldalin.selfplatform.ui.adapter.PayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 门诊缴费：当前就诊人第一张就诊卡的消费记录
 */
public class PayActivity extends CardListActivity<G1910> {

    private List<G1910> mRecords = new ArrayList<G1910>();
    private PayAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.costTitle);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mAdapter = new PayAdapter(mRecords, this);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected List<G1910> loadData(ExT_Phr_CardBindRec card) throws Exception {
        return ApiCodeTemplate.getConsumeRecords(card);
    }

    @Override
    protected void showData(List<G1910> result) {
        mRecords.clear();
        if (result != null) {
            mRecords.addAll(result);
        }
        mAdapter.notifyDataSetChanged();
    }
}
