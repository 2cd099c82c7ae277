package com.peldalin.selfplatform.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.db.gen.ExT_Phr_CardBindRec;
import com.peldalin.selfplatform.module.net.AsyncCallback;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.peldalin.selfplatform.module.net.response.G1615;
import com.peldalin.selfplatform.ui.adapter.ECheckNavAdapter;
import com.peldalin.selfplatform.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 检查导航：当前就诊人第一张就诊卡的处方，按执行科室、挂号流水号分组
 */
public class ECheckNavActivity extends BaseActivity {

    private ExpandableListView mListView;
    private TextView mEmptyText;
    private View mLoadingView;
    private ECheckNavAdapter mAdapter;
    private ExT_Phr_CardBindRec mCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_expandable_list);
        setTitle(R.string.ECheckNavActivity);
        addHomeButton();
        initViews();
        loadDataAsync();
    }

    @Override
    protected void initViews() {
        mListView = (ExpandableListView) findViewById(android.R.id.list);
        mEmptyText = (TextView) findViewById(android.R.id.empty);
        mLoadingView = findViewById(R.id.progressContainer);
        mListView.setGroupIndicator(null);
        mAdapter = new ECheckNavAdapter(this, new ArrayList<G1615>());
        mListView.setAdapter(mAdapter);
    }

    private void loadDataAsync() {
        doProgressAsyncTask(mLoadingView, new AsyncCallback<List<G1615>>() {
            @Override
            public List<G1615> callAsync() throws Exception {
                List<ExT_Phr_CardBindRec> cards = ApiCodeTemplate.getBindedCards(GlobalSettings.INSTANCE.getCurrentFamilyAccount());
                mCard = (cards == null || cards.isEmpty()) ? null : cards.get(0);
                return mCard == null ? null : ApiCodeTemplate.getRecipes(mCard);
            }

            @Override
            public void onPostCall(List<G1615> result) {
                mEmptyText.setText(mCard == null ? R.string.hosp_no_card : R.string.msg_no_record);
                mAdapter.addAll(result != null ? result : new ArrayList<G1615>());
                for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                    mListView.expandGroup(i);
                }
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
