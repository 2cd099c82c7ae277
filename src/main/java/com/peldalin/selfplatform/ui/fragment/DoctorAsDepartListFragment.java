/*
 * Shows doctors grouped by department in an expandable list and pops up a details window for a
 * tapped doctor. onCreateView finds the list, loading and empty views; onActivityCreated wires the
 * listeners, gives the adapter a DoctorsData wrapper with empty lists and starts loadDataAsync,
 * which fills that same wrapper with doctor and department lists and then hands it to the adapter.
 * Tapping a child either closes an open popup or fetches that doctor's record by id in
 * getDoctDetailsAsync, which builds the popup on first use and fills it in. Collapsing a group
 * also closes the popup.
 */
package com.peldalin.selfplatform.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.module.net.AsyncCallback;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.peldalin.selfplatform.module.net.response.G1033;
import com.peldalin.selfplatform.ui.adapter.DoctorAsDepartExpandableAdapter;
import com.peldalin.selfplatform.ui.base.BaseActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 医生列表
 */
public class DoctorAsDepartListFragment extends Fragment{
    private final static String TAG = DoctorAsDepartListFragment.class.getSimpleName();

    private DoctorAsDepartExpandableAdapter mAdapter;
    /**
     * One wrapper object is shared: it is created in onActivityCreated, given to the adapter, and
     * its lists are replaced in loadDataAsync before the adapter is told to update.
     */
    private DoctorAsDepartExpandableAdapter.DoctorsData mWrapperData;
    /**
     * Handed to doProgressAsyncTask as the progress view for the list load.
     */
    private View mLoadingView;
    private TextView mEmptyText;

    /**
     * Its empty view is mEmptyText, so the text shows only while the adapter has nothing to list.
     */
    private ExpandableListView mExDoctList;

    // 弹出的窗口
    private PopupWindow mPopWindow;
    // 上下文视图、头像、名字、科室、职称、医学专长
    private View mPopContent;
    /**
     * These popup views stay null until createDetailPopWIndow runs on the first successful detail
     * load.
     */
    private ImageView mPopImage;
    private TextView mPopName, mPopDept, mPopDuty, mPopSpecify;

    /**
     * A tap while the popup is showing only closes it, so opening another doctor takes a second
     * tap. Returning false leaves the click unconsumed.
     */
    private ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            if(mPopWindow != null && mPopWindow.isShowing()){
                mPopWindow.dismiss();
            }else{
                // The cast assumes every child the adapter returns is a G1033.
                G1033 doct = (G1033)mAdapter.getChild(groupPosition, childPosition);
                // Children without a record id are ignored, since the details lookup needs it.
                if(doct.getRecordId() != null){
                    getDoctDetailsAsync(v, doct.getRecordId());
                }
            }
            return false;
        }
    };

    /**
     * Builds the popup once and keeps it in fields for reuse. Height is 300 dp turned into pixels
     * with the display density, e.g. density 2.0 gives 600 px; the last argument false makes the
     * popup not focusable.
     */
    private void createDetailPopWIndow(){
        mPopContent = View.inflate(getActivity(), R.layout.layout_doctor_details, null);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        mPopWindow = new PopupWindow(mPopContent, ViewGroup.LayoutParams.MATCH_PARENT, (int)(300* dm.density), false);

        mPopImage = (ImageView)mPopContent.findViewById(R.id.doct_details_image);
        mPopName = (TextView)mPopContent.findViewById(R.id.doct_details_name);
        mPopDept = (TextView)mPopContent.findViewById(R.id.doct_details_dept);
        mPopDuty = (TextView)mPopContent.findViewById(R.id.doct_detals_duty);
        mPopSpecify = (TextView)mPopContent.findViewById(R.id.doct_details_special);
        Button close = (Button)mPopContent.findViewById(R.id.doct_detals_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopWindow.dismiss();
            }
        });

        // Outside touches reach the interceptor as ACTION_OUTSIDE and close the popup; returning
        // false lets the window handle every event as usual.
        mPopWindow.setOutsideTouchable(true);
        mPopWindow.setTouchable(true);
        mPopWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mPopWindow.dismiss();
                }
                return false;
            }
        });
    }

    /**
     * v is the tapped row, used later as the popup's anchor.
     */
    private void getDoctDetailsAsync(final View v, final String recordId){

        getBaseActivity().doCancellableAsyncTask(getActivity(), getText(R.string.dialog_content_loading),
            new AsyncCallback<G1033>() {
                @Override
                public G1033 callAsync() throws Exception {
                    List<G1033> resultSet = ApiCodeTemplate.getDoctListOrDetails(recordId);
                    // Only the first record is shown; a null or empty result becomes null, which
                    // onPostCall turns into the no-introduction toast.
                    return (resultSet != null && !resultSet.isEmpty()) ? resultSet.get(0) : null;
                }

                @Override
                public void onPostCall(G1033 result) {
                    if(result != null) {
                        // Created lazily, so the popup views exist before they are filled below.
                        if (mPopWindow == null) {
                            createDetailPopWIndow();
                        }
                        // Without an image URL the default doctor icon is set, so an earlier
                        // doctor's photo is not left in the reused view.
                        if (result.getImageUrl() != null) {
                            ImageLoader.getInstance().displayImage(result.getImageUrl(), mPopImage);
                        } else {
                            mPopImage.setImageResource(R.drawable.icon_doctor);
                        }
                        // Null fields become empty strings, clearing text left by the previous
                        // doctor.
                        mPopName.setText(result.getName() != null ? result.getName() : "");
                        mPopDept.setText(result.getDoctorClass() != null ? result.getDoctorClass() : "");
                        mPopDuty.setText(result.getProfession() != null ? result.getProfession() : "");
                        // The specialty text is only shown when the remind text exists: remind "A"
                        // with specify "B" gives "AB", remind "A" with no specify gives "A", and
                        // no remind gives "" whatever specify holds.
                        String detail = "";
                        if (result.getRemind() != null) {
                            detail = result.getRemind() + (result.getSpecify() == null ? "" : result.getSpecify());
                        }
                        mPopSpecify.setText(detail);

                        mPopWindow.showAsDropDown(v);
                        // isAboveAnchor is only meaningful after showing; it reports whether the
                        // popup was placed above the row, and the background is picked to match
                        // that side.
                        if(mPopWindow.isAboveAnchor()){
                            mPopContent.setBackgroundResource(R.drawable.login_input_up);
                        }else{
                            mPopContent.setBackgroundResource(R.drawable.login_input);
                        }
                    }else
                        getBaseActivity().showToast(R.string.msg_no_introduction);
                }

                @Override
                public void onCallFailed(Exception exception) {
                    // A failure shows the exception's own message, or a generic disconnected
                    // message when it has none.
                    if(exception.getLocalizedMessage() != null)
                        getBaseActivity().showToast(exception.getLocalizedMessage());
                    else
                        getBaseActivity().showToast(R.string.msg_service_disconnected);
                }
            });
    }

    /**
     * Relies on onCreateView having already set the list and empty-text fields.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mEmptyText.setText(R.string.msg_no_record);
        // Starts hidden; once set as the empty view, the list controls its visibility.
        mEmptyText.setVisibility(View.GONE);
        mExDoctList.setEmptyView(mEmptyText);
        mExDoctList.setOnChildClickListener(mOnChildClickListener);
        mExDoctList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                if (mPopWindow != null && mPopWindow.isShowing()) {
                    mPopWindow.dismiss();
                }
            }
        });
        // The adapter is built on non-null, empty lists so it has data before loading finishes.
        mWrapperData = new DoctorAsDepartExpandableAdapter.DoctorsData();
        mWrapperData.setDepts(new ArrayList<>());
        mWrapperData.setDoctors(new ArrayList<>());
        mAdapter = new DoctorAsDepartExpandableAdapter(getActivity(), mWrapperData);
        mExDoctList.setAdapter(mAdapter);
        loadDataAsync();
        Logger.d(TAG, "onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout parameters from XML are not
        // applied.
        View v = inflater.inflate(R.layout.fragment_expandable_list, null);
        mLoadingView = v.findViewById(R.id.progressContainer);
        mExDoctList = (ExpandableListView)v.findViewById(android.R.id.list);
        // A null indicator removes the default expand arrow from each group.
        mExDoctList.setGroupIndicator(null);
        mEmptyText = (TextView)v.findViewById(android.R.id.empty);

        return v;
    }

    /**
     * The cast assumes the host activity is a BaseActivity; any other host throws
     * ClassCastException.
     */
    private BaseActivity getBaseActivity(){
        return (BaseActivity)super.getActivity();
    }

    private  void loadDataAsync(){
        getBaseActivity().doProgressAsyncTask(mLoadingView, new AsyncCallback<DoctorAsDepartExpandableAdapter.DoctorsData>() {

            @Override
            public DoctorAsDepartExpandableAdapter.DoctorsData callAsync() throws Exception {
                // getDoctListOrDetails is called with null here, and with a record id in
                // getDoctDetailsAsync.
                mWrapperData.setDoctors(ApiCodeTemplate.getDoctListOrDetails(null));
                mWrapperData.setDepts(ApiCodeTemplate.getDeptListOfDoct(null));
                // Both lists go through CommonUtils.removeNull before they reach the adapter.
                CommonUtils.removeNull(mWrapperData.getDepts());
                CommonUtils.removeNull(mWrapperData.getDoctors());
                return mWrapperData;
            }

            @Override
            public void onPostCall(DoctorAsDepartExpandableAdapter.DoctorsData result) {
                // The adapter is only updated when both lists came back non-null; otherwise it
                // keeps what it had.
                if(result != null && result.getDepts() != null && result.getDoctors() != null)
                    mAdapter.updateWithNotify(result);
            }

            @Override
            public void onCallFailed(Exception exception) {
                if(exception.getLocalizedMessage() != null)
                    getBaseActivity().showToast(exception.getLocalizedMessage());
                else
                    getBaseActivity().showToast(R.string.msg_service_disconnected);
            }
        });
    }
}
