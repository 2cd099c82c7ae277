/*
 * Lists the members of the current family account and shows which member is current. onCreate
 * builds the list with an adapter over mMemberList, registers with EventBus and loads the members
 * from the web service. Any T_Phr_BaseInfo event later refreshes the name, the menu title and the
 * list after 600 ms. The user menu item opens FamilyExchangeActivity and shows either the account
 * name or the login text as its title.
 */
package com.peldalin.selfplatform.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.module.net.AsyncCallback;
import com.peldalin.selfplatform.module.net.webservice.WebServiceController;
import com.peldalin.selfplatform.ui.adapter.FamilyManageAdapter;
import com.peldalin.selfplatform.ui.base.BaseActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示一个家庭成员的列表
 *
 */
public class FamilyActivity extends BaseActivity {
    private static final String TAG = FamilyActivity.class.getSimpleName();

    TextView mTvCurFamilyMmeber;
    ListView mLvMembers;
    View mLoadingView;
    TextView mEmptyText;

    /**
     * The adapter holds this same list, so each load changes it in place and then notifies the
     * adapter; replacing the list object would leave the adapter showing the old one.
     */
    List<T_Phr_BaseInfo> mMemberList;
    FamilyManageAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faimily_manage);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        initViews();
        initEvents();
        // Registration comes after initViews, so an event can only arrive once the views and the
        // adapter exist; onDestroy unregisters to stop delivery to a closed screen.
        EventBus.getDefault().register(this);

        loadFamilyMembersAsync();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.activity_family, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_family_add);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem userItem = menu.findItem(R.id.menu_main_user);
        MenuItemCompat.setShowAsAction(userItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_main_user) {
            openActivity(FamilyExchangeActivity.class);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;

        // Runs before each showing of the menu and again after invalidateOptionsMenu in onEvent,
        // so the title follows the current login state; returning true keeps the menu shown.
        if (GlobalSettings.INSTANCE.isIsLogined()) {
            menuItem = menu.findItem(R.id.menu_main_user);
            menuItem.setTitle(GlobalSettings.INSTANCE.getCurrentFamilyAccount().getName());
        } else {
            menuItem = menu.findItem(R.id.menu_main_user);
            menuItem.setTitle(R.string.login);
        }

        return true;
    }

    @Override
    protected void initViews() {
        mTvCurFamilyMmeber = (TextView) findViewById(R.id.family_manager_current_member);
        mLvMembers = (ListView) findViewById(android.R.id.list);
        mLoadingView = findViewById(R.id.loadingview);
        mEmptyText = (TextView) findViewById(R.id.empty_text);

        mMemberList = new ArrayList<T_Phr_BaseInfo>();
        mAdapter = new FamilyManageAdapter(this, mMemberList);

        mLvMembers.setAdapter(mAdapter);
        mLvMembers.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The empty text shows whenever the adapter has no rows, including after an empty or
        // failed load.
        mLvMembers.setEmptyView(mEmptyText);

        updatefamilyName(GlobalSettings.INSTANCE.getCurrentFamilyAccount());
    }

    private void updatefamilyName(T_Phr_BaseInfo member) {
        // Falls back to the phone number when the member has no name; the member itself must be
        // non-null.
        if (null != member.getName()) {
            mTvCurFamilyMmeber.setText(String.format(getString(R.string.text_current_family_member), member.getName()));
        } else {
            mTvCurFamilyMmeber.setText(String.format(getString(R.string.text_current_family_member),
                    member.getSelfPhone()));
        }
    }

    @Override
    protected void initEvents() {
    }

    /**
     * EventBus calls this for each posted T_Phr_BaseInfo. The event's member is not read, and the
     * current account is read from GlobalSettings again. mHandler is inherited and is created here
     * only while it is still null.
     */
    public void onEvent(final T_Phr_BaseInfo member) {
        if (mHandler == null) {
            mHandler = new Handler();
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updatefamilyName(GlobalSettings.INSTANCE.getCurrentFamilyAccount());
                ActivityCompat.invalidateOptionsMenu(FamilyActivity.this);
                loadFamilyMembersAsync();
            }
        }, 600);
    }

    private void loadFamilyMembersAsync() {
        final AsyncCallback<List<T_Phr_BaseInfo>> callback = new AsyncCallback<List<T_Phr_BaseInfo>>() {
            @Override
            public List<T_Phr_BaseInfo> callAsync() throws Exception {
                return WebServiceController.getFamilyMembers();
            }

            @Override
            public void onPostCall(List<T_Phr_BaseInfo> result) {
                mMemberList.clear();

                // A null or empty result leaves the list cleared, so the empty text appears.
                if (result != null && !result.isEmpty()) {
                    mMemberList.addAll(result);
                }

                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onCallFailed(Exception exception) {
                // On failure the previous rows stay. The toast uses the exception message, or a
                // fixed service message when there is none.
                if (exception.getLocalizedMessage() != null) {
                    showToast(exception.getLocalizedMessage());
                } else {
                    showToast(R.string.msg_service_disconnected);
                }
            }
        };

        doProgressAsyncTask(mLoadingView, callback);
    }
}
