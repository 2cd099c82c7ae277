/*
 * Tabbed activity that shows four monthly history charts in a ViewPager, with a TabPageIndicator
 * that draws an icon per tab. HistoryFragmentAdapter creates a CaloriesFragment for each page,
 * passing that position's chart code, and supplies blank titles and per-position icons to the
 * indicator.
 */
package com.peldalin.selfplatform.ui.wristband;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.ui.base.BaseActivity;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TabPageIndicator;

public class WristbandHistoryData extends BaseActivity {
    /**
     * The titles are blank, so the tabs show only icons. The array's length sets the page count,
     * so it must match the length of mICONS.
     */
    private static final String[] mCONTENT = new String[]{"  ","  ","  ","  "};
    /**
     * Icons in page order; index i must match the chart code getItem builds for position i.
     */
    private static final int[] mICONS = new int[]{
    	R.drawable.tend_calory_selector,
        R.drawable.tend_distance_selector,
        R.drawable.tend_timer_selector,
        R.drawable.tend_step_selector,

    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wristband_history_data_tabs);

        initViews();
        initEvents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // -----------------------------------------------------------------------------
    // Interface
    // -----------------------------------------------------------------------------
    @Override
    protected void initViews() {
				
		HistoryFragmentAdapter mFragmentAdapter = new HistoryFragmentAdapter(getSupportFragmentManager());

        ViewPager mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mFragmentAdapter);

        TabPageIndicator mIndicator = (TabPageIndicator)findViewById(R.id.indicator);
        // The indicator takes its tab count, titles and icons from the pager's adapter, which is
        // why the adapter also implements IconPagerAdapter.
        mIndicator.setViewPager(mPager);
    }

    @Override
    protected void initEvents() {

    }

    // -----------------------------------------------------------------------------
    // Inner class
    // -----------------------------------------------------------------------------
    class HistoryFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
        public HistoryFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
        	CaloriesFragment retCalories = null;
            switch (position){
            case 0:
            	retCalories = new CaloriesFragment(10);
            	break;
            case 1:
            	retCalories = new CaloriesFragment(11);
            	break;
            case 2:
            	retCalories = new CaloriesFragment(19);
            	break;
            default:
            	retCalories = new CaloriesFragment(9);
            }
            return  retCalories;
        }

        @Override
        public int getCount() {
            return mCONTENT.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside the array, for example position 5 reads index 1;
            // toUpperCase leaves the blank titles unchanged.
            return mCONTENT[position % mCONTENT.length].toUpperCase();
        }
        
        @Override
		public int getIconResId(int index) {
			return mICONS[index];
		}
    }

}
