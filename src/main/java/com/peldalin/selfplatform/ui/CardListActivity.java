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
import com.peldalin.selfplatform.ui.base.BaseActivity;

import java.util.List;

/**
 * 就诊卡列表页：先取当前就诊人第一张就诊卡，再取该卡的数据（loadData）交给列表（showData）
 */
public abstract class CardListActivity<T> extends BaseActivity {

    protected ListView mListView;
    private TextView mEmptyText;
    private View mLoadingView;
    private ExT_Phr_CardBindRec mCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        addHomeButton();
        initViews();
        loadDataAsync();
    }

    protected int getLayoutId() {
        return R.layout.hosp_activity_list;
    }

    @Override
    protected void initViews() {
        mListView = (ListView) findViewById(android.R.id.list);
        mEmptyText = (TextView) findViewById(android.R.id.empty);
        mLoadingView = findViewById(R.id.progressContainer);
    }

    /** 在后台线程取该卡的数据 */
    protected abstract List<T> loadData(ExT_Phr_CardBindRec card) throws Exception;

    /** 把取到的数据（可能为 null）交给列表 */
    protected abstract void showData(List<T> result);

    private void loadDataAsync() {
        doProgressAsyncTask(mLoadingView, new AsyncCallback<List<T>>() {
            @Override
            public List<T> callAsync() throws Exception {
                List<ExT_Phr_CardBindRec> cards = ApiCodeTemplate.getBindedCards(GlobalSettings.INSTANCE.getCurrentFamilyAccount());
                mCard = (cards == null || cards.isEmpty()) ? null : cards.get(0);
                return mCard == null ? null : loadData(mCard);
            }

            @Override
            public void onPostCall(List<T> result) {
                mEmptyText.setText(mCard == null ? R.string.hosp_no_card : R.string.msg_no_record);
                showData(result);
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
