package com.peldalin.selfplatform.ui;

import android.os.Bundle;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.db.gen.ExT_Phr_CardBindRec;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.peldalin.selfplatform.module.net.response.G1615;
import com.peldalin.selfplatform.module.net.response.G1910;
import com.peldalin.selfplatform.module.net.response.G1911;
import com.peldalin.selfplatform.ui.adapter.PayDetailNewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 费用明细：消费记录（"Pay"，G1910）或处方（"Reciepe"，G1615）的明细行
 */
public class PayDetailActivity extends CardListActivity<G1911> {

    private List<G1911> mDetails = new ArrayList<G1911>();
    private PayDetailNewAdapter mAdapter;
    private G1910 mPay;
    private G1615 mRecipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 先取参数：super.onCreate 即开始加载
        mPay = (G1910) getIntent().getSerializableExtra("Pay");
        mRecipe = (G1615) getIntent().getSerializableExtra("Reciepe");
        super.onCreate(savedInstanceState);
        setTitle(R.string.hosp_pay_detail_title);
    }

    @Override
    protected void initViews() {
        super.initViews();
        mAdapter = new PayDetailNewAdapter(mDetails, this);
        mListView.setAdapter(mAdapter);
    }

    @Override
    protected List<G1911> loadData(ExT_Phr_CardBindRec card) throws Exception {
        if (mPay != null) {
            return ApiCodeTemplate.getConsumeDetails(card, mPay);
        }
        return mRecipe == null ? null : ApiCodeTemplate.getRecipeDetails(card, mRecipe);
    }

    @Override
    protected void showData(List<G1911> result) {
        mDetails.clear();
        if (result != null) {
            mDetails.addAll(result);
        }
        mAdapter.notifyDataSetChanged();
    }
}
