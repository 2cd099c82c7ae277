/*
 * Lists bound cards, one row per card, and lets the user switch the active family member with each
 * row's radio button. Rows index the list given to setMemberList by the same position as the
 * cards, so that list must be set, in matching order, before rows are bound. A card with no-card
 * status gets a clickable button that opens the card operation screen for that row's member.
 * Clicking a radio button saves that member as the current family account, posts it on the
 * EventBus and finishes the hosting activity with RESULT_OK.
 */
package com.peldalin.selfplatform.ui.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.db.DBController;
import com.peldalin.selfplatform.db.gen.ExT_Phr_CardBindRec;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.ui.HosCardOperationActivity;
import com.peldalin.selfplatform.ui.activity.FamilyExchangeActivity;
import com.peldalin.selfplatform.ui.base.BaseActivity;

import de.greenrobot.event.EventBus;

import java.util.List;

public class FamilyExchangeAdapter extends ArrayAdapter<ExT_Phr_CardBindRec> {
    /**
     * Read once when the adapter is constructed; this class never reassigns it afterwards.
     */
    T_Phr_BaseInfo mCurMember = GlobalSettings.INSTANCE.getCurrentFamilyAccount();
    List<T_Phr_BaseInfo> mMemberList;
    /**
     * Position the user last checked. It is null until the first check, and while null the checked
     * row is chosen by matching mCurMember.
     */
    Integer mCheckedPos;

    public FamilyExchangeAdapter(Context context, List<ExT_Phr_CardBindRec> cards) {
        super(context, 0, cards);
    }

    /**
     * Stores the reference as given; getView reads it by row position, in parallel with the cards.
     */
    public void setMemberList(List<T_Phr_BaseInfo> members) {
        mMemberList = members;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.item_family_exchange, parent, false);
        }

        // A new holder is made on each bind and never stored as a tag, so the three views are
        // looked up every time.
        final ViewHolder holder = new ViewHolder();
        holder.tvName = (TextView) convertView
                .findViewById(R.id.item_family_exchange_name);
        holder.tvCardNo = (Button) convertView
                .findViewById(R.id.item_family_exchange_card);
        holder.rbSelect = (RadioButton) convertView
                .findViewById(android.R.id.button1);

        final ExT_Phr_CardBindRec cardInfo = getItem(position);
        holder.tvName.setText(cardInfo.getBindMan());

        // Only rows with STATUS_NO_CARD show the raw number and open the card operation screen for
        // that row's member. Any other status shows the formatted number and cannot be clicked.
        if (cardInfo.getCardStatus() == FamilyExchangeActivity.STATUS_NO_CARD) {
            holder.tvCardNo.setText(cardInfo.getCardNo());
            holder.tvCardNo.setEnabled(true);

            holder.tvCardNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle b = new Bundle();
                    // Passes the member at this row's position, not the card, under
                    // key_card_binder; the cast needs the adapter's context to be a BaseActivity.
                    b.putSerializable("key_card_binder", mMemberList.get(position));
                    ((BaseActivity) getContext()).openActivity(HosCardOperationActivity.class, b);
                }
            });

        } else {
            holder.tvCardNo.setText(cardInfo.getCardNoFormat());
            holder.tvCardNo.setEnabled(false);
        }
        // 成员切换
        holder.rbSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(View v) {
                // The member is posted on the EventBus before it is saved to the database and the
                // global settings, and before the activity finishes.
                final T_Phr_BaseInfo curMember = mMemberList.get(position);
                Toast.makeText(getContext(), "已切换成员：" + curMember.getName(), Toast.LENGTH_SHORT).show();

                EventBus.getDefault().post(curMember);

                DBController.INSTANCE.saveFamilyAccount(curMember);
                GlobalSettings.INSTANCE.setCurrentFamilyAccount(curMember);

                ((BaseActivity) getContext()).setResult(Activity.RESULT_OK);
                ((BaseActivity) getContext()).finish(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        // 列表选中状态: set while no listener is attached, so binding does not fire one
        holder.rbSelect.setOnCheckedChangeListener(null);
        // A user's check takes precedence over the initial account match; if both are null,
        // nothing is set and a recycled view keeps its earlier checked state.
        if (mCheckedPos != null) {
            holder.rbSelect.setChecked((mCheckedPos == position));
        } else if (mCurMember != null) {
            // EHR ids are compared ignoring case.
            boolean isCurrent = mCurMember.getEhrID().equalsIgnoreCase(mMemberList.get(position).getEhrID());
            holder.rbSelect.setChecked(isCurrent);
        }
        holder.rbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checks are recorded; the redraw then recomputes every row from mCheckedPos,
                // which clears the other rows.
                if (isChecked) {
                    mCheckedPos = position;
                    notifyDataSetChanged();
                }
            }
        });
        return convertView;
    }

    static class ViewHolder {
        TextView tvName;
        Button tvCardNo;
        RadioButton rbSelect;
    }
}
