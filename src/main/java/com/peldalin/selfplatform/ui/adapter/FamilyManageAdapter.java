/*
 * Lists family members with an edit and a delete action on each row. Both actions are disabled for
 * the member whose EHR id equals the logged-in user's. Edit starts FamilyModifyActivity with the
 * member as an extra; delete first asks for confirmation in a BaseDialog, then calls
 * deleteFamilyInfoAsync. On success, if the deleted member was the current family account, that
 * account is reset to the user's own member, and the current member is posted on the EventBus
 * either way. The user's own member is recorded only while its row is bound, so the reset relies
 * on that row having been drawn.
 */
package com.peldalin.selfplatform.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.db.gen.T_UserInfo;
import com.peldalin.selfplatform.module.net.connector.RequestCallback;
import com.peldalin.selfplatform.module.net.connector.RequestError;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.peldalin.selfplatform.ui.FamilyModifyActivity;
import com.peldalin.selfplatform.ui.base.BaseActivity;
import com.peldalin.selfplatform.ui.base.BaseDialog;

import de.greenrobot.event.EventBus;

import java.util.List;

public class FamilyManageAdapter extends ArrayAdapter<T_Phr_BaseInfo> {

    /**
     * Captured once at construction from the global settings.
     */
    T_UserInfo mUser = GlobalSettings.INSTANCE.getCurrentUser();
    /**
     * Assigned in getView when the logged-in user's own row is bound; it stays null until that row
     * has been bound.
     */
    T_Phr_BaseInfo mMainMember;

    public FamilyManageAdapter(Context context, List<T_Phr_BaseInfo> members) {
        super(context, 0, members);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are found once per inflated row and cached in its tag; recycled rows reuse that
        // holder.
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_family_manage, parent, false);

            holder = new ViewHolder();
            holder.name = (TextView) convertView
                    .findViewById(R.id.item_family_manager_name);
            holder.edit = (TextView) convertView
                    .findViewById(R.id.item_family_manage_edit);
            holder.delete = (TextView) convertView
                    .findViewById(R.id.item_family_manage_delete);
            holder.editLayout = convertView
                    .findViewById(R.id.item_family_manage_edit_layout);
            holder.deleteLayout = convertView
                    .findViewById(R.id.item_family_manage_delete_layout);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final T_Phr_BaseInfo member = getItem(position);
        holder.name.setText("家庭成员：" + member.getName());

        // 按ehrid判断是否为当前用户本人
        if (member.getEhrID().equalsIgnoreCase(mUser.getEhrId())) {
            mMainMember = member;
            holder.editLayout.setBackground(null);
            holder.editLayout.setClickable(false);// 修改不可编辑
            holder.edit.setTextColor(getContext().getResources().getColor(
                    R.color.gray));

            holder.deleteLayout.setBackground(null);
            holder.deleteLayout.setClickable(false);// 删除不可编辑
            holder.delete.setTextColor(getContext().getResources().getColor(
                    R.color.gray));
        } else {
            holder.editLayout
                    .setBackgroundResource(R.drawable.selector_btn_white_no_border);
            // Each bind attaches a new listener for this position, replacing the one left by an
            // earlier row in a recycled view; setClickable(true) restores a layout that an
            // own-user row had made unclickable.
            holder.editLayout.setOnClickListener(new OperationOnclickListener(
                    position));
            holder.editLayout.setClickable(true);// 修改可编辑
            holder.edit.setTextColor(getContext().getResources().getColor(
                    R.color.text_gray_depart_item));

            holder.deleteLayout
                    .setBackgroundResource(R.drawable.selector_btn_white_no_border);
            holder.deleteLayout.setOnClickListener(new OperationOnclickListener(
                    position));

            holder.deleteLayout.setClickable(true);// 删除可编辑
            holder.delete.setTextColor(getContext().getResources().getColor(
                    R.color.text_gray_depart_item));

        }
        return convertView;
    }

    private void showDeleteDialog(final T_Phr_BaseInfo member) {

        BaseDialog dlg = new BaseDialog(getContext());
        // Touching outside the dialog does not close it, so the user has to pick one of its two
        // buttons.
        dlg.setCanceledOnTouchOutside(false);
        dlg.showHeader(true);
        dlg.showFooter(true);
        dlg.setTitle(getContext().getText(R.string.dialog_title_prompt));
        dlg.setContent("是否删除家庭成员：" + member.getName() + "？");
        dlg.setTwoButton(getContext().getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, getContext().getString(R.string.dialog_cofirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The member object from the row is sent as-is; the success and error
                        // callbacks below run when the request finishes.
                        ApiCodeTemplate.deleteFamilyInfoAsync(
                                getContext(), "deleteFamilyInfoAsync", member,
                                new RequestCallback<List<T_Phr_BaseInfo>>() {
                                    @Override
                                    public void onRequestSuccess(
                                            List<T_Phr_BaseInfo> members) {
                                        // If the deleted member was the active account, the
                                        // account falls back to mMainMember, the user's own entry,
                                        // and that is posted. Otherwise the unchanged current
                                        // account is posted, so an event goes out in both
                                        // branches.
                                        T_Phr_BaseInfo curMember = GlobalSettings.INSTANCE
                                                .getCurrentFamilyAccount();
                                        if (curMember.getEhrID()
                                                .equalsIgnoreCase(member.getEhrID())) {
                                            GlobalSettings.INSTANCE
                                                    .setCurrentFamilyAccount(mMainMember);// 重置家庭成员
                                            // 通知
                                            EventBus.getDefault().post(mMainMember);
                                        } else {
                                            EventBus.getDefault().post(
                                                    GlobalSettings.INSTANCE
                                                            .getCurrentFamilyAccount());
                                        }
                                        Toast.makeText(
                                                getContext(),
                                                getContext().getText(
                                                        R.string.sucess_action_delete),
                                                Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onRequestError(
                                            RequestError errorInfo) {
                                        // Casts the context to BaseActivity to show the request's
                                        // exception.
                                        CommonUtils
                                                .showError((BaseActivity) getContext(),
                                                errorInfo.getException());
                                    }
                                });
                    }
                });
        dlg.show();
    }

    /**
     * One instance is made for each bound row. It stores the position and picks the action from
     * the id of the clicked layout, so the same class handles both edit and delete.
     */
    class OperationOnclickListener implements View.OnClickListener {

        int pos = 0;

        public OperationOnclickListener(int position) {
            pos = position;
        }

        @Override
        public void onClick(View v) {
            // The member is fetched from the adapter at click time, using the stored position.
            T_Phr_BaseInfo member = getItem(pos);
            int id = v.getId();
            if (id == R.id.item_family_manage_edit_layout) {
                Intent intent = new Intent(getContext(), FamilyModifyActivity.class);
                // The member is passed to FamilyModifyActivity as an intent extra under
                // key_family_memer.
                intent.putExtra("key_family_memer", member);
                getContext().startActivity(intent);

            } else if (id == R.id.item_family_manage_delete_layout) {
                showDeleteDialog(member);

            }
        }
    }

    static class ViewHolder {
        TextView name;
        TextView edit;
        TextView delete;
        View editLayout;
        View deleteLayout;
    }
}
