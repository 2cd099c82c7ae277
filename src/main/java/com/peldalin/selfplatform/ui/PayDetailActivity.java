package com.peldalin.selfplatform.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.db.gen.ExT_Phr_CardBindRec;
import com.peldalin.selfplatform.module.net.AsyncCallback;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.peldalin.selfplatform.module.net.response.G1615;
import com.peldalin.selfplatform.module.net.response.G1910;
import com.peldalin.selfplatform.module.net.response.G1911;
import com.peldalin.selfplatform.ui.adapter.PayDetailNewAdapter;
import com.peldalin.selfplatform.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 费用明细：消费记录（"Pay"，G1910）或处方（"Reciepe"，G1615）的明细行
 */
public class PayDetailActivity extends BaseActivity {

    private ListView mListView;
    private TextView mEmptyText;
    private View mLoadingView;
    private List<G1911> mDetails = new ArrayList<G1911>();
    private PayDetailNewAdapter mAdapter;
    private ExT_Phr_CardBindRec mCard;
    private G1910 mPay;
    private G1615 mRecipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hosp_activity_list);
        setTitle(R.string.hosp_pay_detail_title);
        addHomeButton();
        mPay = (G1910) getIntent().getSerializableExtra("Pay");
        mRecipe = (G1615) getIntent().getSerializableExtra("Reciepe");
        initViews();
        loadDataAsync();
    }

    @Override
    protected void initViews() {
        mListView = (ListView) findViewById(android.R.id.list);
        mEmptyText = (TextView) findViewById(android.R.id.empty);
        mLoadingView = findViewById(R.id.progressContainer);
        mAdapter = new PayDetailNewAdapter(mDetails, this);
        mListView.setAdapter(mAdapter);
    }

    private void loadDataAsync() {
        doProgressAsyncTask(mLoadingView, new AsyncCallback<List<G1911>>() {
            @Override
            public List<G1911> callAsync() throws Exception {
                List<ExT_Phr_CardBindRec> cards = ApiCodeTemplate.getBindedCards(GlobalSettings.INSTANCE.getCurrentFamilyAccount());
                mCard = (cards == null || cards.isEmpty()) ? null : cards.get(0);
                if (mCard == null) {
                    return null;
                }
                if (mPay != null) {
                    return ApiCodeTemplate.getConsumeDetails(mCard, mPay);
                }
                return mRecipe == null ? null : ApiCodeTemplate.getRecipeDetails(mCard, mRecipe);
            }

            @Override
            public void onPostCall(List<G1911> result) {
                mEmptyText.setText(mCard == null ? R.string.hosp_no_card : R.string.msg_no_record);
                mDetails.clear();
                if (result != null) {
                    mDetails.addAll(result);
                }
                mAdapter.notifyDataSetChanged();
                mListView.setEmptyView(mEmptyText);
            }

            @Override
            public void onCallFailed(Exception exception) {
                mEmptyText.setText(R.string.msg_service_disconnected);
                mListView.setEmptyView(mEmptyText);
                if (exception.getLocalizedMessage() != null)
                    showToast(exception.getLocalizedMessage());
                else
                    showToast(R.string.msg_service_disconnected);
            }
        });
    }
}
