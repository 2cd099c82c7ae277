/*
 * Shows the home screen as a grid of feature tiles, where each tile's view tag holds the Activity
 * class it opens. onActivityCreated sets the adapter and, on Jelly Bean and later, a scroll
 * listener that shows one of three blinking indicator buttons, based on where the grid rests when
 * scrolling stops. onItemClick opens five listed activities directly and asks for login for the
 * rest. For the wristband and fat scale it also checks for Bluetooth LE support and a complete
 * profile before opening, sending the user to the right setup screen otherwise.
 */
package com.peldalin.selfplatform.ui.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.common.utils.Version;
import com.peldalin.selfplatform.db.T_WristBandUser;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleActivity;
import com.peldalin.selfplatform.ui.HealthEduActivity;
import com.peldalin.selfplatform.ui.HosPersonalInfoActivity;
import com.peldalin.selfplatform.ui.HospitalIntroductionActivity;
import com.peldalin.selfplatform.ui.LoginActivity;
import com.peldalin.selfplatform.ui.MapNavActivity;
import com.peldalin.selfplatform.ui.SmartTreatActivity;
import com.peldalin.selfplatform.ui.activity.FamilyInfoActivity;
import com.peldalin.selfplatform.ui.adapter.ExHomeLayoutAdapter;
import com.peldalin.selfplatform.ui.baike.HealthBaikeActivity;
import com.peldalin.selfplatform.ui.base.BaseFragment;
import com.peldalin.selfplatform.ui.wristband.WristbandMainActivity;
import com.peldalin.selfplatform.ui.wristband.WristbandPersonSet;

public class ExHomeFragment extends BaseFragment implements AdapterView.OnItemClickListener {
	private static final String TAG = ExHomeFragment.class.getSimpleName();
	protected GridView mHomeLayout;
	protected ExHomeLayoutAdapter mHomeLayoutAdapter;

	/**
	 * The down indicator shows at the top of the grid, the up indicator at the bottom, and the
	 * center one in between.
	 */
	private ImageButton mIbIndicatorUp, mIbIndicatorcenter, mIbIndicatorDown;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = View.inflate(getActivity(), R.layout.fragment_home, null);
		mHomeLayout = (GridView) content.findViewById(R.id.home_layout);
		mIbIndicatorUp = (ImageButton) content.findViewById(R.id.home_grd_indicator_up);
		mIbIndicatorcenter = (ImageButton) content.findViewById(R.id.home_grd_indicator_center);
		mIbIndicatorDown = (ImageButton) content.findViewById(R.id.home_grd_indicator_down);
		// Up and center start hidden; the down indicator keeps the visibility its layout gives it
		// until the first idle scroll.
		mIbIndicatorUp.setVisibility(View.GONE);
		mIbIndicatorcenter.setVisibility(View.GONE);
		return content;
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mHomeLayoutAdapter = new ExHomeLayoutAdapter(getActivity());
		mHomeLayout.setAdapter(mHomeLayoutAdapter);
		mHomeLayout.setOnItemClickListener(this);

		// Without the listener on older versions, all three indicators are hidden for good.
		if (Version.isGeJELLY_BEAN()) {
			mHomeLayout.setOnScrollListener(new AbsListView.OnScrollListener() {
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					Logger.d(TAG, "onScrollStateChanged," + mHomeLayout.getMeasuredHeight());

					// Indicators are only recomputed once scrolling stops, not on every scroll
					// frame.
					if (scrollState == SCROLL_STATE_IDLE) {
						float firstChildY = mHomeLayout.getChildAt(0).getY();
						float lastChildY = mHomeLayout.getChildAt(mHomeLayout.getChildCount() - 1).getY();
						// Column width stands in for row height, so tiles are taken as square.
						int columnHeight = mHomeLayout.getColumnWidth();
						// Six or fewer visible children means no indicators at all.
						if (mHomeLayout.getChildCount() <= 6) {
							mIbIndicatorUp.setVisibility(View.GONE);
							mIbIndicatorcenter.setVisibility(View.GONE);
							mIbIndicatorDown.setVisibility(View.GONE);
						} else if (mHomeLayout.getFirstVisiblePosition() == 0 && firstChildY == 0) {
							mIbIndicatorUp.setVisibility(View.GONE);
							mIbIndicatorcenter.setVisibility(View.GONE);
							mIbIndicatorDown.setVisibility(View.VISIBLE);
							mIbIndicatorDown.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.glitter));
						} else if (lastChildY + columnHeight - mHomeLayout.getMeasuredHeight() < 1) {
							mIbIndicatorUp.setVisibility(View.VISIBLE);
							mIbIndicatorcenter.setVisibility(View.GONE);
							mIbIndicatorDown.setVisibility(View.GONE);
							mIbIndicatorUp.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.glitter));
						} else {
							mIbIndicatorUp.setVisibility(View.GONE);
							mIbIndicatorcenter.setVisibility(View.VISIBLE);
							mIbIndicatorDown.setVisibility(View.GONE);
							mIbIndicatorcenter.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.glitter));
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				}
			});
		} else {
			mIbIndicatorUp.setVisibility(View.GONE);
			mIbIndicatorcenter.setVisibility(View.GONE);
			mIbIndicatorDown.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true when logged in; otherwise it opens LoginActivity for a result and returns
	 * false, so the tapped feature is not opened.
	 */
	private boolean CheckAutentication() {
		boolean result = true;
		if (!GlobalSettings.INSTANCE.isIsLogined()) {
			// request code for the manual login
			getBaseActivity().openActivityForResult(LoginActivity.class, 38177);
			result = false;
		}
		return result;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tags are compared by identity with Class objects, so each tag must be the class itself.
		Object activityClz = view.getTag();
		if (activityClz != null) {
			// These five features open without a login check.
			if (activityClz == HealthEduActivity.class || activityClz == HealthBaikeActivity.class
					|| activityClz == MapNavActivity.class || activityClz == SmartTreatActivity.class
					|| activityClz == HospitalIntroductionActivity.class) {
				getBaseActivity().openActivity((Class) view.getTag());
				return;
			}
			if (CheckAutentication()) {
				if (view.getTag() != null) {
					Class clazz = (Class) view.getTag();
					if (clazz == WristbandMainActivity.class || clazz == FatscaleActivity.class) {
						// Both device features need Bluetooth LE; without it a toast is shown and
						// nothing opens.
						if (!getBaseActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
							getBaseActivity().showToast(R.string.ble_not_supported);
							return;
						}
						T_Phr_BaseInfo familyAccound = GlobalSettings.INSTANCE.getCurrentFamilyAccount();
						// A family account without a birthday must complete its identity info
						// first; the toast asks for that.
						if (familyAccound.getBirthDay() == null) {
							getBaseActivity().showToast("请先完善身份信息");
							// If the current family account is the user's own record (same EHR
							// id), the personal info screen opens; otherwise the family info
							// screen opens with that account as an extra.
							if(GlobalSettings.INSTANCE.getCurrentUser().getEhrId().equals(familyAccound.getEhrID())){
								getBaseActivity().openActivity(HosPersonalInfoActivity.class);
							}else{
								Intent i = new Intent(getBaseActivity(), FamilyInfoActivity.class);
								i.putExtra("key_family_info", familyAccound);
								startActivity(i);
							}
							return;
						} else if (clazz == WristbandMainActivity.class) {
							// The wristband record is looked up by the logged-in user's EHR id,
							// not by the selected family account.
							T_WristBandUser user = ExDBController.INSTANCE.getWristBandUser(GlobalSettings.INSTANCE
									.getCurrentUser().getEhrId());
							// No wristband record, or a goal of 0, sends the user to
							// WristbandPersonSet with request source 2 instead of the wristband
							// screen.
							if (user == null || user.getGoal() == 0) {
								Bundle b = new Bundle();
								b.putInt("key_request_source", 2);
								getBaseActivity().openActivity(WristbandPersonSet.class, b);
								return;
							}
						}
					}
				}
				// Reached by every other logged-in tile, and by device tiles that passed all the
				// checks above.
				getBaseActivity().openActivity((Class) view.getTag());
			}
		}
	}

}
