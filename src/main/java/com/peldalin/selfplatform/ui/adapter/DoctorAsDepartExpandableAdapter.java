/*
 * Groups doctors under departments for an ExpandableListView: each department becomes a group
 * whose children are the doctors with an equal DeptCode. groupBy rebuilds two parallel lists from
 * a DoctorsData holder, once in the constructor and again in updateWithNotify, which then
 * refreshes the view. Group and child ids are plain positions and are not marked stable. Group
 * rows show the department name with its child count; child rows show the doctor's name and a
 * title line.
 */
package com.peldalin.selfplatform.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.module.net.response.G1033;
import com.peldalin.selfplatform.module.net.response.G1211;

import java.util.ArrayList;
import java.util.List;

/**
 * 按科室分组的医生列表：一个科室一组，组内是该科室（DeptCode相同）的医生
 */
public class DoctorAsDepartExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * 科室和医生两张列表
     */
    public static class DoctorsData {
        /**
         * Either list may be left null; groupBy treats null departments as no groups and null
         * doctors as every group being empty.
         */
        private List<G1211> depts;
        private List<G1033> doctors;

        public List<G1211> getDepts() {
            return depts;
        }

        public void setDepts(List<G1211> depts) {
            this.depts = depts;
        }

        public List<G1033> getDoctors() {
            return doctors;
        }

        public void setDoctors(List<G1033> doctors) {
            this.doctors = doctors;
        }
    }

    private Context mContext;
    /**
     * mDoctors.get(i) holds the doctors of mDepts.get(i); groupBy adds to both in the same step,
     * so the sizes always match.
     */
    private List<G1211> mDepts = new ArrayList<G1211>();
    private List<List<G1033>> mDoctors = new ArrayList<List<G1033>>();

    public DoctorAsDepartExpandableAdapter(Context context, DoctorsData data) {
        mContext = context;
        groupBy(data);
    }

    /**
     * 重新分组后刷新列表
     */
    public void updateWithNotify(DoctorsData data) {
        groupBy(data);
        notifyDataSetChanged();
    }

    /**
     * Checks every doctor against every department, so 5 departments and 40 doctors take 200
     * comparisons. A doctor whose code matches no department appears nowhere, and departments
     * sharing a code each list the same doctors.
     */
    private void groupBy(DoctorsData data) {
        mDepts.clear();
        mDoctors.clear();
        // Both lists are already cleared, so null data or null departments leave the adapter with
        // zero groups rather than the old ones.
        if (data == null || data.getDepts() == null) {
            return;
        }
        for (G1211 dept : data.getDepts()) {
            List<G1033> doctors = new ArrayList<G1033>();
            if (data.getDoctors() != null) {
                for (G1033 doct : data.getDoctors()) {
                    // A department with a null code keeps an empty group instead of matching
                    // doctors whose code is null.
                    if (dept.getDeptCode() != null && dept.getDeptCode().equals(doct.getDeptCode())) {
                        doctors.add(doct);
                    }
                }
            }
            mDepts.add(dept);
            mDoctors.add(doctors);
        }
    }

    @Override
    public int getGroupCount() {
        return mDepts.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mDoctors.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mDepts.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mDoctors.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, and hasStableIds returns false, so ids do not follow a department
        // across updates.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_depart_expandable, parent, false);
        }
        CheckedTextView tvDept = (CheckedTextView) convertView.findViewById(R.id.expand_group_title);
        G1211 dept = (G1211) getGroup(groupPosition);
        // The child count is wrapped in full-width parentheses, for example a name followed by
        // （3）; the view is checked while its group is collapsed.
        tvDept.setText(dept.getDeptName() + "（" + getChildrenCount(groupPosition) + "）");
        tvDept.setChecked(!isExpanded);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        G1033 doct = (G1033) getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(doct.getName());
        // A null class or profession is skipped; trim removes the leading space left when only the
        // profession is present, for example null and "Surgery" give "Surgery".
        String title = (doct.getDoctorClass() != null ? doct.getDoctorClass() : "")
                + (doct.getProfession() != null ? " " + doct.getProfession() : "");
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(title.trim());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
