/*
 * Fills a ListView with the wristband_nav_items strings. On a tap it closes the drawer and passes
 * the row position to the host. setUp must be called with the fragment's view id and the
 * DrawerLayout once the activity's layout holds the fragment. Until then, taps do not close the
 * drawer, isDrawerOpen returns false, and the Home item falls through to default handling. The
 * host must implement NavigationDrawerCallbacks and be an AppCompatActivity with a support action
 * bar.
 */
package com.peldalin.selfplatform.ui.wristband;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peldalin.phr.fssdwrmyy.R;

/**
 * 手环主界面的侧边菜单：设备管理、睡眠设置、历史数据、个人设置。
 */
public class WristbandNavDrawerFragment extends Fragment {

    /**
     * 宿主Activity实现，接收菜单项的点击位置
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a tap arriving after detach does not reach the old activity.
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onOptionsItemSelected would not receive the Home button.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of the layout must be a ListView, or this cast fails.
        ListView listView = (ListView) inflater.inflate(R.layout.wristband_nav_drawer, container, false);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.wristband_nav_items)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mDrawerLayout != null) {
                    // The drawer is closed through the view that setUp found.
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                if (mCallbacks != null) {
                    mCallbacks.onNavigationDrawerItemSelected(position);
                }
            }
        });
        return listView;
    }

    /**
     * @param fragmentId   本Fragment在布局中的id
     * @param drawerLayout 包含本Fragment的DrawerLayout
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // setUp also turns on the Home-as-up button, which onOptionsItemSelected uses to toggle
        // the drawer.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    /**
     * 点击ActionBar的Home键开关菜单
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home opens the drawer when it is closed and closes it when it is open; before setUp it
        // falls through to default handling.
        if (item.getItemId() == android.R.id.home && mDrawerLayout != null) {
            if (isDrawerOpen()) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
