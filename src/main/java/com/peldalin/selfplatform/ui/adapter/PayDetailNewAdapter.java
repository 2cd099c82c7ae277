/*
 * Lists the fee lines of one payment in item_pay_detail_new rows. A ViewHolder stored as the tag
 * lets recycled rows skip the view lookups. A null entry collapses its row. Other rows show name,
 * unit, price, quantity, total and location, with money formatted by CommonUtils.formatCash.
 */
package com.peldalin.selfplatform.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.config.HospitalParams;
import com.peldalin.selfplatform.module.net.response.G1911;

import java.util.List;
import java.util.Map;

public class PayDetailNewAdapter extends BaseAdapter {
	private List<G1911> list;

	private LayoutInflater inflater;

	private Context mContext;
	private List<String> mHospitalParam;
	public PayDetailNewAdapter(List<G1911> list,
			Context mContext) {
		super();
		this.list = list;
		this.mContext = mContext;
		this.inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		GlobalSettings gs = GlobalSettings.INSTANCE;
		Map<String,String> hospitalParam = gs.getHospitalParams();
		// The field list is read once, so settings changed later reach only adapters built after
		// the change.
		mHospitalParam = HospitalParams.getFields(hospitalParam.get("ConsumeRecordSummaryField"));
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final G1911 g1911 = list.get(position);
		ViewHolder vh = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_pay_detail_new, null);
			vh = new ViewHolder();
			vh.pay_detail_name = (TextView) convertView
							.findViewById(R.id.pay_detail_name);
			vh.pay_detail_number = (TextView) convertView
					.findViewById(R.id.pay_detail_number);
			vh.pay_detail_unit = (TextView) convertView.findViewById(R.id.pay_detail_unit);
			vh.pay_detail_total = (TextView) convertView
					.findViewById(R.id.pay_detail_total);
			vh.pay_detail_address = (TextView) convertView
					.findViewById(R.id.pay_detail_address);
			
			vh.pay_detail_price = (TextView) convertView.findViewById(R.id.pay_detail_price);
			
			vh.payDetailItem = convertView.findViewById(R.id.payDetailItem);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		if(g1911 == null)
		{
			// A null entry hides the whole row.
			vh.payDetailItem.setVisibility(View.GONE);
		}
		else
		{
			// Visibility is set back because a recycled row may have been hidden for a null entry.
			vh.payDetailItem.setVisibility(View.VISIBLE);
			vh.pay_detail_name.setText(g1911.getItemName());
			if(g1911.getItemUnit() == null){
				// A null unit is cleared, so a recycled row does not keep the previous unit.
				vh.pay_detail_unit.setText("");
			}else{
				vh.pay_detail_unit.setText(g1911.getItemUnit());
			}
			if(HospitalParams.isShow("ItemPrice", mHospitalParam))
			{
			}
			// The price string is parsed with Double.valueOf; a null or non-numeric price throws.
			vh.pay_detail_price.setText(CommonUtils.formatCash(Double.valueOf(g1911.getItemPrice())));
			// intValue truncates toward zero, e.g. "2.7" shows as 2 and "-1.5" as -1.
			vh.pay_detail_number.setText(Double.valueOf(g1911.getItemQuantity()).intValue()+"");
			if(HospitalParams.isShow("ItemQuantity", mHospitalParam))
			{
			}
			// getTotalFee goes straight to formatCash, while the price above is parsed from a
			// string first.
			vh.pay_detail_total.setText(CommonUtils.formatCash(g1911.getTotalFee()));
			if(HospitalParams.isShow("TotalFee", mHospitalParam))
			{
			}
			vh.pay_detail_address.setText(g1911.getItemLocation());
			if(HospitalParams.isShow("ItemLocation", mHospitalParam))
			{
			}
		}
		return convertView;
	}

	class ViewHolder {
		TextView pay_detail_name;
		TextView pay_detail_unit;
		TextView pay_detail_price;
		TextView pay_detail_number;
		TextView pay_detail_total;
		TextView pay_detail_address;
		View payDetailItem;
	}
}
