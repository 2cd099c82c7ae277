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
import com.peldalin.selfplatform.module.net.response.G2210;
import com.peldalin.selfplatform.ui.adapter.HospitalFeeAdapter;
import com.peldalin.selfplatform.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 住院费用：当前就诊人第一张就诊卡的住院费用明细
 */
public class HospitalizationFeeActivity extends BaseActivity {

    private ListView mListView;
    private TextView mEmptyText;
    private View mLoadingView;
    private List<G2210.GItem> mItems = new ArrayList<G2210.GItem>();
    private HospitalFeeAdapter mAdapter;
    private ExT_Phr_CardBindRec mCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hosp_activity_list);
        setTitle(R.string.HospitalizationFeeActivity);
        addHomeButton();
        initViews();
        loadDataAsync();
    }

    @Override
    protected void initViews() {
        mListView = (ListView) findViewById(android.R.id.list);
        mEmptyText = (TextView) findViewById(android.R.id.empty);
        mLoadingView = findViewById(R.id.progressContainer);
        mAdapter = new HospitalFeeAdapter(this, mItems);
        mListView.setAdapter(mAdapter);
    }

    private void loadDataAsync() {
        doProgressAsyncTask(mLoadingView, new AsyncCallback<List<G2210.GItem>>() {
            @Override
            public List<G2210.GItem> callAsync() throws Exception {
                List<ExT_Phr_CardBindRec> cards = ApiCodeTemplate.getBindedCards(GlobalSettings.INSTANCE.getCurrentFamilyAccount());
                mCard = (cards == null || cards.isEmpty()) ? null : cards.get(0);
                return mCard == null ? null : ApiCodeTemplate.getInpatientFees(mCard);
            }

            @Override
            public void onPostCall(List<G2210.GItem> result) {
                mEmptyText.setText(mCard == null ? R.string.hosp_no_card : R.string.msg_no_record);
                mItems.clear();
                if (result != null) {
                    mItems.addAll(result);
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
