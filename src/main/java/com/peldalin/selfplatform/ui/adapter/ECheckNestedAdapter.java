/*
 * Shows one department's records as an expandable list whose group rows are registration numbers
 * and whose child rows are single records with number, name, fee, status and payment time. The
 * constructor runs groupBy once. groupBy matches each group record in mGroupData to every record
 * in mDataSet with the same registration number and stores the matches in mChildData at the same
 * index. Nothing regroups after construction, so new data needs a new adapter instance.
 */
package com.peldalin.selfplatform.ui.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.TextUtil;
import com.peldalin.selfplatform.module.net.response.G1615;

import java.util.ArrayList;
import java.util.List;

public class ECheckNestedAdapter extends BaseExpandableListAdapter {

    Context mContext;
    List<G1615> mDataSet;
    List<G1615> mGroupData;
    /**
     * mChildData.get(i) holds the records whose registration number matches mGroupData.get(i).
     */
    List<List<G1615>> mChildData;

    /**
     * Caches a row's views in its tag so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView recipeNo;
        TextView recipeName;
        TextView totalFee;
        TextView status;
        TextView paymentTime;
        View layoutBottom;
    }

    /**
     * Both lists are kept as passed; groupBy may remove entries from grpData, and the caller sees
     * that change.
     */
    public ECheckNestedAdapter(Context context, List<G1615> dataSet, List<G1615> grpData) {
        mContext = context;
        mDataSet = dataSet;
        mGroupData = grpData;

        mChildData = new ArrayList<List<G1615>>();
        groupBy();
    }

    /**
     * Example: data [A(reg x), C(reg z), D(reg x)] with groups [A, C] gives mChildData [[A, D],
     * [C]]. A group with no matching record is never added to mChildData and is removed from
     * mGroupData afterwards, which keeps both lists index-aligned.
     */
    private void groupBy() {
        mChildData.clear();
        List<G1615> noChildList;
        List<G1615> childData;
        List<G1615> tempList;
        G1615 grpData;

        int grpIdx, datIdx;
        tempList = new ArrayList<G1615>();
        noChildList = new ArrayList<G1615>();

        tempList.addAll(mDataSet);
        for (grpIdx = 0; grpIdx < mGroupData.size(); grpIdx++) {
            grpData = mGroupData.get(grpIdx);
            childData = new ArrayList<G1615>();
            for (datIdx = 0; datIdx < tempList.size(); datIdx++) {
                if (tempList.get(datIdx).getRegNo().equals(grpData.getRegNo())) {
                    childData.add(tempList.get(datIdx));
                }
            }
            if (!childData.isEmpty()) {
                // Matched records leave tempList, so later groups do not see them again.
                tempList.removeAll(childData);
                mChildData.add(childData);
            } else {
                noChildList.add(grpData);
            }
        }
        mGroupData.removeAll(noChildList);
    }

    @Override
    public int getGroupCount() {
        return mGroupData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildData.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mGroupData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mChildData.get(groupPosition).get(childPosition);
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
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
            // Padding and background are applied only when the view is first inflated, so recycled
            // views don't gain another 8dp of left padding on each bind.
            float offsetLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources()
                    .getDisplayMetrics());
            convertView.setPadding(convertView.getPaddingLeft() + (int) offsetLeft, convertView.getPaddingTop(),
                    convertView.getPaddingRight(), convertView.getPaddingBottom());
            convertView.setBackgroundResource(R.drawable.bg_form_header_white);
        }

        TextView tvRegNo = (TextView) convertView.findViewById(android.R.id.text1);
        tvRegNo.setTextColor(mContext.getResources().getColor(R.color.text_gray_depart_item));

        G1615 regInfo = (G1615) getGroup(groupPosition);

        // An empty registration number clears the text, so a recycled row shows no stale value.
        if (!TextUtil.isEmpty(regInfo.getRegNo()))
            tvRegNo.setText("挂号流水号：" + regInfo.getRegNo());
        else
            tvRegNo.setText("");

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_e_check_nav_detail, parent, false);
            holder = new ViewHolder();
            holder.recipeNo = (TextView) convertView.findViewById(R.id.e_check_nav_recipe_no);
            holder.recipeName = (TextView) convertView.findViewById(R.id.e_check_nav_recipe_name);
            holder.totalFee = (TextView) convertView.findViewById(R.id.e_check_nav_total_fee);
            holder.status = (TextView) convertView.findViewById(R.id.e_check_nav_status);
            holder.paymentTime = (TextView) convertView.findViewById(R.id.e_check_nav_payment_time);
            holder.layoutBottom = convertView.findViewById(R.id.e_check_nav_bottom);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        G1615 recpeInfo = (G1615) getChild(groupPosition, childPosition);

        // Each field is cleared when empty, because the holder's views may still hold a previous
        // record's text.
        if (!TextUtil.isEmpty(recpeInfo.getRecipeNo()))
            holder.recipeNo.setText(recpeInfo.getRecipeNo());
        else
            holder.recipeNo.setText("");
        if (!TextUtil.isEmpty(recpeInfo.getRecipeName()))
            holder.recipeName.setText(recpeInfo.getRecipeName());
        else
            holder.recipeName.setText("");
        // The fee is parsed with Double.valueOf, so it must be numeric text or a
        // NumberFormatException is thrown; it is then formatted through CommonUtils with the 元
        // suffix.
        if (!TextUtil.isEmpty(recpeInfo.getTotalFee()))
            holder.totalFee.setText(CommonUtils.cashText(CommonUtils.formatCash(Double.valueOf(recpeInfo.getTotalFee()).doubleValue()) + "元"));
        else
            holder.totalFee.setText("");

        // Status is 1-based: status 1 maps to index 0 of the recipe_status array and is shown
        // gray, and any other value is shown green. Status must lie between 1 and the array
        // length, or the lookup throws.
        int status = recpeInfo.getStatus() - 1;
        String statusMsg = mContext.getResources().getTextArray(R.array.recipe_status)[status].toString();
        holder.status.setText("(" + statusMsg + ")");
        if (status == 0) {
            holder.status.setTextColor(mContext.getResources().getColor(R.color.darker_gray));
        } else {
            holder.status.setTextColor(mContext.getResources().getColor(R.color.text_green));
        }

        // Payment time is set as it is, with no empty check.
        holder.paymentTime.setText(recpeInfo.getPaymentTime());

        // The bottom section appears only under the last record of a group; with three records,
        // positions 0 and 1 hide it and position 2 shows it.
        if (childPosition < getChildrenCount(groupPosition) - 1) {
            holder.layoutBottom.setVisibility(View.GONE);
        } else {
            holder.layoutBottom.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the outer adapter's child click listener fire for these rows.
        return true;
    }
}
