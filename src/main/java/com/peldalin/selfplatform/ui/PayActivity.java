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
import com.peldalin.selfplatform.module.net.response.G1910;
import com.peldalin.selfplatform.ui.adapter.PayAdapter;
import com.peldalin.selfplatform.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 门诊缴费：当前就诊人第一张就诊卡的消费记录
 */
public class PayActivity extends BaseActivity {

    private ListView mListView;
    private TextView mEmptyText;
    private View mLoadingView;
    private List<G1910> mRecords = new ArrayList<G1910>();
    private PayAdapter mAdapter;
    private ExT_Phr_CardBindRec mCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hosp_activity_list);
        setTitle(R.string.costTitle);
        addHomeButton();
        initViews();
        loadDataAsync();
    }

    @Override
    protected void initViews() {
        mListView = (ListView) findViewById(android.R.id.list);
        mEmptyText = (TextView) findViewById(android.R.id.empty);
        mLoadingView = findViewById(R.id.progressContainer);
        mAdapter = new PayAdapter(mRecords, this);
        mListView.setAdapter(mAdapter);
    }

    private void loadDataAsync() {
        doProgressAsyncTask(mLoadingView, new AsyncCallback<List<G1910>>() {
            @Override
            public List<G1910> callAsync() throws Exception {
                List<ExT_Phr_CardBindRec> cards = ApiCodeTemplate.getBindedCards(GlobalSettings.INSTANCE.getCurrentFamilyAccount());
                mCard = (cards == null || cards.isEmpty()) ? null : cards.get(0);
                return mCard == null ? null : ApiCodeTemplate.getConsumeRecords(mCard);
            }

            @Override
            public void onPostCall(List<G1910> result) {
                mEmptyText.setText(mCard == null ? R.string.hosp_no_card : R.string.msg_no_record);
                mRecords.clear();
                if (result != null) {
                    mRecords.addAll(result);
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
