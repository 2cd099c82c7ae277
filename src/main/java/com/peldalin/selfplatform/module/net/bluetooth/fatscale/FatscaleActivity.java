/*
 * Builds the fat-scale home screen from two fragments and a menu: onCreate inflates the layout and
 * places a user fragment and an info fragment in their containers, and the options menu sends its
 * two items to the timer screen or to the scale-config screen.
 */
package com.peldalin.selfplatform.module.net.bluetooth.fatscale;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.ui.activity.FatScaleConfigActivity;
import com.peldalin.selfplatform.ui.base.BaseActivity;

/**
 * 体脂秤首页：上方为家庭成员测量页（摇一摇测量），下方为各指标标准说明。
 */
public class FatscaleActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fat_scale_main);
		addHomeButton();
		// Only on first creation: after a rotation the fragment manager restores both fragments
		// itself, and adding them again would stack duplicates in each container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fat_scale_user_container, new FatscaleUserFragment())
					.add(R.id.fat_scale_info_container, new FatscaleInfoFragment())
					.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_fat_scale, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_fat_scale_timer) {
			openActivity(FatscaleTimerActivity.class);
			return true;
		} else if (id == R.id.menu_fat_scale_collect) {
			// 不传成员：配置当前家庭成员后进入单次测量
			openActivity(FatScaleConfigActivity.class);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
