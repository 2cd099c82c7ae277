package com.peldalin.selfplatform.ui;

import android.os.Bundle;
import android.widget.ExpandableListView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.db.gen.ExT_Phr_CardBindRec;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.peldalin.selfplatform.module.net.response.G1615;
import com.peldalin.selfplatform.ui.adapter.ECheckNavAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 检查导航：当前就诊人第一张就诊卡的处方，按执行科室、挂号流水号分组
 */
public class ECheckNavActivity extends CardListActivity<G1615> {

    private ECheckNavAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.ECheckNavActivity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_expandable_list;
    }

    @Override
    protected void initViews() {
        super.initViews();
        ((ExpandableListView) mListView).setGroupIndicator(null);
        mAdapter = new ECheckNavAdapter(this, new ArrayList<G1615>());
        ((ExpandableListView) mListView).setAdapter(mAdapter);
    }

    @Override
    protected List<G1615> loadData(ExT_Phr_CardBindRec card) throws Exception {
        return ApiCodeTemplate.getRecipes(card);
    }

    @Override
    protected void showData(List<G1615> result) {
        mAdapter.addAll(result != null ? result : new ArrayList<G1615>());
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            ((ExpandableListView) mListView).expandGroup(i);
        }
    }
}
