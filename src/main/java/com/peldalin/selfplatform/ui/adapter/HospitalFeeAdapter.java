/*
 * Lists hospital fee items in rows inflated from item_hospital_fee_new. A ViewHolder stored as the
 * row's tag lets recycled rows skip the view lookups. getView fills six text fields, formatting
 * money with CommonUtils.formatCash and quantity as a whole number.
 */
package com.peldalin.selfplatform.ui.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.module.net.response.G2210.GItem;

import java.util.List;

public class HospitalFeeAdapter extends ArrayAdapter<GItem> {

	public HospitalFeeAdapter(Context context, List<GItem> objects) {
		// Resource id 0 is enough because getView inflates its own layout and never uses the
		// superclass row view.
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_hospital_fee_new, parent, false);
			holder = new ViewHolder();
			holder.tvItemName = (TextView) convertView
					.findViewById(R.id.item_hos_fee_item_name);
			holder.tvStandard = (TextView) convertView
					.findViewById(R.id.item_hos_fee_standard);
			holder.tvUnits = (TextView) convertView
					.findViewById(R.id.item_hos_fee_unit);
			holder.tvPrice = (TextView) convertView
					.findViewById(R.id.item_hos_fee_price);
			holder.tvNumber = (TextView) convertView
					.findViewById(R.id.item_hos_fee_number);
			holder.tvItemFee = (TextView) convertView
					.findViewById(R.id.item_hos_fee_total);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A null field shows empty, not what the recycled row showed.
		GItem fee = getItem(position);
		if(null != fee.getItemName())
		{
			// The name goes through Html.fromHtml, so markup inside it renders as formatting.
			holder.tvItemName.setText(Html.fromHtml(fee.getItemName()));
		} else {
			holder.tvItemName.setText("");
		}
		if (null != fee.getItemFee()) {
			// Fee strings are parsed with Double.valueOf; a non-numeric string throws
			// NumberFormatException.
			holder.tvItemFee.setText(CommonUtils.formatCash(Double
					.valueOf(fee.getItemFee())));
		} else {
			holder.tvItemFee.setText("");
		}
		if (null != fee.getNumber()) {
			// The pattern %.0f asks for no decimal places, so a quantity of "3" or "3.0" is meant
			// to show as 3.
			holder.tvNumber.setText(CommonUtils.formatNumber(
					Double.valueOf(fee.getNumber()), "%.0f"));
		} else {
			holder.tvNumber.setText("");
		}
		
		if(null != fee.getStandard()){
		    holder.tvStandard.setText(fee.getStandard());
		} else {
		    holder.tvStandard.setText("");
		}
		if(null != fee.getPrice()) {
            // Only the unit price gets the 元 suffix; the total fee above does not.
            holder.tvPrice.setText(CommonUtils.formatCash(Double.valueOf(fee.getPrice()))+"元");
        } else {
            holder.tvPrice.setText("");
        }
		if(null != fee.getUnits()) {
	        holder.tvUnits.setText(fee.getUnits());
	    } else {
	        holder.tvUnits.setText("");
	    }
		return convertView;
	}

	class ViewHolder {
		TextView tvItemName; //项目名称
		TextView tvItemFee; //合计费用
		TextView tvNumber;   //数量
		TextView tvStandard; //规格
		TextView tvUnits;    //单位
		TextView tvPrice;    //单价
	}
}
