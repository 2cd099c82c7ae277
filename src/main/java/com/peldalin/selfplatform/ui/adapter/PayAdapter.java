/*
 * Lists payment records in item_pay rows. The constructor reads the hospital parameters once.
 * Their summary field list decides which detail rows each item shows, and HasFeeSummary decides
 * whether the detail button opens PayDetailActivity with the record. getView reuses rows through a
 * ViewHolder. A field is filled only when its name is in the configured list; otherwise its row is
 * hidden.
 */
package com.peldalin.selfplatform.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.config.HospitalParams;
import com.peldalin.selfplatform.module.net.response.G1910;
import com.peldalin.selfplatform.ui.PayDetailActivity;

import java.util.List;
import java.util.Map;

public class PayAdapter extends BaseAdapter {
	private List<G1910> list;

	private LayoutInflater inflater;

	private Context mContext;

	private List<String> mReportParams;
	private boolean mHasDetails;

	public PayAdapter(List<G1910> list, Context mContext) {
		super();
		this.list = list;
		this.mContext = mContext;
		this.inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Map<String, String> map = GlobalSettings.INSTANCE.getHospitalParams();
		// Field names later checked with HospitalParams.isShow, e.g. "BusiType" or "Date".
		mReportParams = HospitalParams.getFields(map.get("ConsumeRecordSummaryField"));
		final String hasDetail = HospitalParams.getValue(map, "HasFeeSummary");
		try
		{
			// Any number other than 2 enables details, e.g. "1" gives true and "2" gives false; a
			// null or non-numeric value makes Integer.valueOf throw, and the catch leaves it
			// false.
			mHasDetails = Integer.valueOf(hasDetail) != 2;
		}catch(Exception e)
		{
			mHasDetails = false;
		}
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getItem and getView are never reached for it.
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
		final G1910 g1910 = list.get(position);
		ViewHolder vh = null;
		if (convertView == null) {
			// With a null parent, the layout parameters declared on the item root are not applied.
			convertView = inflater.inflate(R.layout.item_pay, null);
			vh = new ViewHolder();
			vh.title_pay = (TextView) convertView.findViewById(R.id.title_pay);
			vh.busiType = (TextView) convertView.findViewById(R.id.busiType);
			vh.execDeptName = (TextView) convertView
					.findViewById(R.id.execDeptName);
			vh.itemfee = (TextView) convertView.findViewById(R.id.itemfee);
			vh.feeDate = (TextView) convertView.findViewById(R.id.feeDate);
			vh.detailBtn = (ImageView) convertView.findViewById(R.id.paydtBtn);
			vh.payItem=convertView.findViewById(R.id.payItem);
			vh.layout_busiType = convertView.findViewById(R.id.layout_busiType);
			vh.layout_execDeptName = convertView.findViewById(R.id.layout_execDeptName);
			vh.layout_itemfee = convertView.findViewById(R.id.layout_itemfee);
			vh.layout_feeDate = convertView.findViewById(R.id.layout_feeDate);
			convertView.setTag(vh);

		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		if (g1910 != null) {
			// The title is set only when an item ID exists, but its text uses the item name.
			if (g1910.getItemID() != null) {
				vh.title_pay.setText(mContext.getString(R.string.receipts)
						+ g1910.getItemName());
			}
			if(HospitalParams.isShow("BusiType", mReportParams))
			{
				// Integer.valueOf("1").intValue() is just 1. Codes 1 to 5 map to Chinese labels;
				// any other code leaves the text as it was.
				if (g1910.getBusiType() == Integer.valueOf("1").intValue()) {
					vh.busiType.setText("挂号");
				} else if (g1910.getBusiType() == Integer.valueOf("2").intValue()) {
					vh.busiType.setText("预约挂号");
				} else if (g1910.getBusiType() == Integer.valueOf("3").intValue()) {
					vh.busiType.setText("预交金充值");
				} else if (g1910.getBusiType() == Integer.valueOf("4").intValue()) {
					vh.busiType.setText("缴费");
				} else if (g1910.getBusiType() == Integer.valueOf("5").intValue()) {
					vh.busiType.setText("退款");
				}
			}
			else
			{
				vh.layout_busiType.setVisibility(View.GONE);
			}
			if (g1910.getExecDeptName() != null) {
				String temp = CommonUtils.getData(g1910.getExecDeptName());
				if(HospitalParams.isShow("ExecDeptName", mReportParams))
				{
					vh.execDeptName.setText(temp);
				}
				else
				{
					vh.layout_execDeptName.setVisibility(View.GONE);
				}
			}
			if(HospitalParams.isShow("ItemFee", mReportParams))
			{
				// The fee is joined to 元 as is, without formatCash, e.g. 12.5 shows as 12.5元.
				vh.itemfee.setText(g1910.getItemFee() + "元");
			}
			else
			{
				vh.layout_itemfee.setVisibility(View.GONE);
			}
			if(g1910.getDate() != null)
			{
				if(HospitalParams.isShow("Date", mReportParams))
				{
					vh.feeDate.setText(g1910.getDate());
				}
				else
				{
					// The date row uses INVISIBLE and keeps its space, while the other hidden rows
					// use GONE.
					vh.layout_feeDate.setVisibility(View.INVISIBLE);
				}
			}
		}
		// mHasDetails is the same for every row, so either all rows show the button or none do.
		if(!mHasDetails)
		{
			vh.detailBtn.setVisibility(View.GONE);
		}
		else
		{
			vh.detailBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					// g1910 is final, so each listener captures its own row's record and sends it
					// under the key "Pay".
					intent.putExtra("Pay", g1910);
					intent.setClass(mContext, PayDetailActivity.class);
					mContext.startActivity(intent);
				}
			});
		}
		return convertView;
	}

	class ViewHolder {
		TextView title_pay;
		View payItem;
		TextView busiType;
		View layout_busiType;
		TextView execDeptName;
		View layout_execDeptName;
		TextView itemfee;
		View layout_itemfee;
		TextView feeDate;
		View layout_feeDate;
		ImageView detailBtn;

	}

}
