/*
 * Groups a flat list of G1615 records into a two-level expandable list. Top-level rows are
 * execution departments, and each department has a single child row that hosts a nested expandable
 * list of its records, grouped by registration number. groupBy rebuilds three index-aligned lists
 * from mDataSet, and it runs only through notifyDataSetChanged, so the groups stay empty until
 * that method or addAll is called. Each nested list gets its own ECheckNestedAdapter, and tapping
 * a record there opens PayDetailActivity with that record.
 */
package com.peldalin.selfplatform.ui.adapter;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.module.net.response.G1615;
import com.peldalin.selfplatform.ui.PayDetailActivity;
import com.peldalin.selfplatform.ui.view.NestedExpandableListView;

import java.util.ArrayList;
import java.util.List;

public class ECheckNavAdapter extends BaseExpandableListAdapter {

    Context mContext;
    /**
     * This is the caller's list itself, not a copy, so addAll clears and refills the list the
     * caller passed in.
     */
    List<G1615> mDataSet;
    /**
     * Holds one representative record per department, the first one met in mDataSet; index i here
     * matches index i in mChildDataSet and mChildGroupData.
     */
    List<G1615> mGroupData;
    /**
     * Holds all records of each department, in mDataSet order.
     */
    List<List<G1615>> mChildDataSet;

    /**
     * Holds, per department, one record per distinct registration number; these become the group
     * rows of the nested adapter.
     */
    List<List<G1615>> mChildGroupData;

    public ECheckNavAdapter(Context context, List<G1615> checkList) {
        mContext = context;
        mDataSet = checkList;

        mGroupData = new ArrayList<G1615>();
        mChildDataSet = new ArrayList<List<G1615>>();

        mChildGroupData = new ArrayList<List<G1615>>();
    }

    /**
     * Clears and rebuilds the three derived lists. Example: records A(dept 1, reg x), B(dept 2,
     * reg y), C(dept 1, reg z) and D(dept 1, reg x) give groups [A, B], children [[A, C, D], [B]]
     * and child groups [[A, C], [B]]. Every record needs a non-null department ID and registration
     * number, since equals is called on them.
     */
    private void groupBy() {
        mGroupData.clear();
        mChildDataSet.clear();
        mChildGroupData.clear();

        List<G1615> noChildList;
        List<G1615> childList;
        List<G1615> tempList;
        G1615 curDat;
        G1615 grpItem;

        int n, gN, datIdx, grpIdx;

        // Keeps only the first record of each new department ID; later records of that department
        // are skipped.
        for (datIdx = 0, n = mDataSet.size(); datIdx < n; datIdx++) {
            curDat = mDataSet.get(datIdx);
            boolean isContained = false;
            for (G1615 grpDat : mGroupData) {
                if (grpDat.getExecDeptID().equals(curDat.getExecDeptID())) {
                    isContained = true;
                }
            }
            if (!isContained) {
                mGroupData.add(curDat);
            }
        }

        tempList = new ArrayList<G1615>();
        noChildList = new ArrayList<G1615>();

        tempList.addAll(mDataSet);

        // Collects each group's records from tempList and then removes them, so later groups scan
        // a shrinking list.
        for (grpIdx = 0, gN = mGroupData.size(); grpIdx < gN; grpIdx++) {
            childList = new ArrayList<G1615>();
            grpItem = mGroupData.get(grpIdx);
            for (datIdx = 0, n = tempList.size(); datIdx < n; datIdx++) {
                curDat = tempList.get(datIdx);
                if (curDat.getExecDeptID().equals(grpItem.getExecDeptID())) {
                    childList.add(curDat);
                }
            }
            if (!childList.isEmpty()) {
                tempList.removeAll(childList);
                mChildDataSet.add(childList);
            } else {
                noChildList.add(grpItem);
            }
        }
        mGroupData.removeAll(noChildList);

        int i = 0;
        // Seeds one empty list per department so that mChildGroupData stays index-aligned with
        // mChildDataSet.
        for (i = 0; i < mChildDataSet.size(); i++) {
            mChildGroupData.add(new ArrayList<G1615>());
        }

        // Within each department, keeps the first record for each registration number, in order.
        for (int deptIdx = 0; deptIdx < mChildDataSet.size(); deptIdx++) {
            List<G1615> dataSet = mChildDataSet.get(deptIdx);
            for (datIdx = 0; datIdx < dataSet.size(); datIdx++) {
                boolean isContained = false;
                for (G1615 grpData : mChildGroupData.get(deptIdx)) {
                    if (grpData.getRegNo().equals(dataSet.get(datIdx).getRegNo())) {
                        isContained = true;
                        break;
                    }
                }
                if (!isContained) {
                    mChildGroupData.get(deptIdx).add(dataSet.get(datIdx));
                }
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Regrouping must finish before super notifies observers, so the list view reads the new
        // groups.
        groupBy();
        super.notifyDataSetChanged();
    }

    /**
     * Replaces the contents of the caller's list, then regroups and refreshes.
     */
    public void addAll(List<G1615> dataSet) {
        mDataSet.clear();
        mDataSet.addAll(dataSet);
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return mGroupData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each department has exactly one child row, which is the nested list built in
        // getChildView.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroupData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // With one child per group, childPosition is 0, so this returns the department's first
        // registration-number record, not the nested list itself.
        return mChildGroupData.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, which shift whenever groupBy regroups the data, so they are
        // reported as unstable.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_depart_expandable, parent, false);
        }

        CheckedTextView tvMsg = (CheckedTextView) convertView.findViewById(R.id.expand_group_title);
        G1615 deptHintInfo = (G1615) getGroup(groupPosition);
        //如果检查地点为空则第一个参数不显示；
        if (deptHintInfo.getExecLocation() != null) {
            // The department name is wrapped in bold tags and rendered through Html.fromHtml; the
            // location follows in normal weight.
            tvMsg.setText(Html.fromHtml("前往<b>" + deptHintInfo.getExecDeptName() + "</b>" + deptHintInfo.getExecLocation()));
        } else {
            tvMsg.setText(Html.fromHtml("前往<b>" + deptHintInfo.getExecDeptName() + "</b>"));
        }

        // The checked state is the inverse of expansion, so a collapsed group shows as checked.
        tvMsg.setChecked(!isExpanded);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        //处理另一个ExpandableListView；
        if (convertView == null) {
            // A recycled NestedExpandableListView is reused, but a fresh ECheckNestedAdapter is
            // built on every bind, because the row may now show a different department.
            convertView = new NestedExpandableListView(mContext);
        }

        final NestedExpandableListView childListView = (NestedExpandableListView) convertView;

        List<G1615> childDataSet = mChildDataSet.get(groupPosition);

        List<G1615> childGroupData = mChildGroupData.get(groupPosition);

        childListView.setGroupIndicator(null);
        childListView.setDivider(null);

        final ECheckNestedAdapter adapter = new ECheckNestedAdapter(mContext, childDataSet, childGroupData);
        childListView.setAdapter(adapter);

        childListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groPos, int childPos, long id) {
                // Looks up the clicked record through the nested adapter and sends it as the
                // Reciepe extra, with a push-left animation.
                G1615 reciepe = (G1615) adapter.getChild(groPos, childPos);
                Intent i = new Intent(mContext, PayDetailActivity.class);
                i.putExtra("Reciepe", reciepe);
                mContext.startActivity(i, ActivityOptions.makeCustomAnimation(mContext, R.anim.push_left_in,
                        R.anim.push_left_out).toBundle());
                // Returning false reports the click as not handled by this listener.
                return false;
            }
        });

        // Expands every nested group so that all records show without the user opening each
        // registration number.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            childListView.expandGroup(i, true);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
