/*
 * Lists every family member's bound cards, one row per card, or a placeholder row for a member
 * with no card, and hands the rows to FamilyExchangeAdapter. Loading runs on every onResume. The
 * background step builds card and member pairs, and the UI step splits them into two parallel
 * lists that the adapter already holds. Failures show the exception message, or a generic
 * disconnection message when there is none.
 */
package com.peldalin.selfplatform.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.db.gen.ExT_Phr_CardBindRec;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.module.net.AsyncCallback;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.peldalin.selfplatform.ui.adapter.FamilyExchangeAdapter;
import com.peldalin.selfplatform.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 切换当前家庭成员：列出家庭成员绑定的诊疗卡，选中一行即切换到该成员。
 * 没有绑卡的成员显示一行"去绑定"（状态100），点击进入绑卡页面。
 */
public class FamilyExchangeActivity extends BaseActivity {

    /** 未绑卡成员的行状态：可点击去绑卡 */
    public static final int STATUS_NO_CARD = 100;

    ListView mLvCards;
    View mLoadingView;

    /**
     * Row i of mCardList belongs to member i of mMemberList. Both lists are given to the adapter
     * once in initViews, so they are only cleared and refilled, never reassigned.
     */
    List<ExT_Phr_CardBindRec> mCardList;
    List<T_Phr_BaseInfo> mMemberList;
    FamilyExchangeAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family_exchange);

        addHomeButton();
        initViews();
        initEvents();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading on each resume, not in onCreate, means returning from another screen, such as
        // binding a card, shows the current cards.
        loadCardsAsync();
    }

    @Override
    protected void initViews() {
        mLvCards = (ListView) findViewById(android.R.id.list);
        mLoadingView = findViewById(R.id.loadingview);
        mLvCards.setEmptyView(findViewById(R.id.empty_text));

        mCardList = new ArrayList<ExT_Phr_CardBindRec>();
        mMemberList = new ArrayList<T_Phr_BaseInfo>();
        mAdapter = new FamilyExchangeAdapter(this, mCardList);
        mAdapter.setMemberList(mMemberList);
        mLvCards.setAdapter(mAdapter);
    }

    private void loadCardsAsync() {
        doProgressAsyncTask(mLoadingView, new AsyncCallback<List<Object[]>>() {
            @Override
            public List<Object[]> callAsync() throws Exception {
                // 每行一张卡及其成员，顺序一致
                List<Object[]> rows = new ArrayList<Object[]>();
                // Issues one card request per member on the background thread, so a family of
                // three costs one member request plus three card requests.
                for (T_Phr_BaseInfo member : ApiCodeTemplate.getFamilyMembers()) {
                    List<ExT_Phr_CardBindRec> cards = ApiCodeTemplate.getBindedCards(member);
                    if (cards == null || cards.isEmpty()) {
                        // A member with a null or empty card list still gets a row: a placeholder
                        // carrying the member's name, the bind-now text in place of a card number,
                        // and STATUS_NO_CARD.
                        ExT_Phr_CardBindRec noCard = new ExT_Phr_CardBindRec();
                        noCard.setBindMan(member.getName());
                        noCard.setCardNo(getString(R.string.text_bind_card_now));
                        noCard.setCardStatus(STATUS_NO_CARD);
                        rows.add(new Object[]{noCard, member});
                    } else {
                        for (ExT_Phr_CardBindRec card : cards) {
                            rows.add(new Object[]{card, member});
                        }
                    }
                }
                return rows;
            }

            @Override
            public void onPostCall(List<Object[]> rows) {
                // Both lists are cleared and refilled from the same rows before notifying, so
                // their indexes stay paired.
                mCardList.clear();
                mMemberList.clear();
                for (Object[] row : rows) {
                    mCardList.add((ExT_Phr_CardBindRec) row[0]);
                    mMemberList.add((T_Phr_BaseInfo) row[1]);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCallFailed(Exception exception) {
                // A null localized message falls back to the service-disconnected string.
                if (exception.getLocalizedMessage() != null) {
                    showToast(exception.getLocalizedMessage());
                } else {
                    showToast(R.string.msg_service_disconnected);
                }
            }
        });
    }
}
