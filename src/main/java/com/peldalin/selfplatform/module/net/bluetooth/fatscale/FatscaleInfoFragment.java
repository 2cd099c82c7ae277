/*
 * Shows reference tables for body fat, daily calories and body water by age band, for either sex.
 * Each standard is a static table whose first column is the age band. generateRow turns one table
 * row into a TableRow of equally weighted, colour-coded cells and inserts it below the layout's
 * first child. The three TableLayouts are found in onCreateView and first filled with the male
 * tables in onActivityCreated. They are rebuilt from the female or male tables whenever the sex
 * checkbox toggles.
 */
package com.peldalin.selfplatform.module.net.bluetooth.fatscale;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;

/**
 * 体脂称测量参数标准说明页
 *
 */
public class FatscaleInfoFragment extends Fragment {
	
	/**
	 * Cell backgrounds by column: entry 0 (gray) colours the age column and each later entry
	 * colours the matching value column, so each colour array must be at least as long as the rows
	 * it paints (5, 2 and 4 cells).
	 */
	private static final int[] COLOR_FAT = {R.color.gray, R.color.fat_scale_thin, R.color.fat_scale_normal, R.color.fat_scale_over_weight,
			R.color.fat_scale_obese };
	
	private static final int[] COLOR_CALORIES = {R.color.gray, R.color.fat_scale_normal};
	
	private static final int[] COLOR_WATER = {R.color.gray, R.color.fat_scale_thin, R.color.fat_scale_normal, R.color.fat_scale_over_weight};
	
	/**
	 * Fat rows hold an age band followed by four ranges, coloured in order by the COLOR_FAT
	 * entries after gray.
	 */
	private static final String[][] STANDARD_FAT_FEMALE = { { "10~17", "3.0~15.0", "15.1~22.0", "22.1~26.4", "26.5~50.0" },
			{ "18~30", "3.0~15.4", "15.5~23.0", "23.1~27.0", "27.1~50.0" }, { "31~40", "3.0~16.0", "16.1~23.4", "23.5~27.4", "27.5~50.0" },
			{ "41~60", "3.0~16.4", "16.5~24.0", "24.1~28.0", "28.1~50.0" }, { "61~99", "3.0~17.0", "17.1~24.4", "24.5~28.4", "28.5~50.0" } };

	private static final String[][] STANDARD_FAT_MALE = { { "10~17", "3.0~12.0", "12.1~17.0", "17.1~22.0", "22.1~50.0" },
			{ "18~30", "3.0~12.4", "12.5~18.0", "18.1~23.0", "23.1~50.0" }, { "31~40", "3.0~13.0", "13.1~18.4", "18.5~23.0", "23.1~50.0" },
			{ "41~60", "3.0~13.4", "13.5~19.0", "19.1~23.4", "23.5~50.0" }, { "61~99", "3.0~14.0", "14.1~19.4", "19.5~24.0", "24.1~50.0" } };

	/**
	 * Calorie rows pair an age band with one value; there are ten bands per sex, and the last is
	 * open-ended.
	 */
	private static final String[][] STANDARD_CALORIES_FEMALE = { { "1~2", "700" }, { "3~5", "860" }, { "6~8", "1000" }, { "9~11", "1180" },
			{ "12~14", "1340" }, { "15~17", "1300" }, { "18~29", "1210" }, { "30~49", "1170" }, { "50~69", "1110" }, { ">=70", "1010" } };

	private static final String[][] STANDARD_CALORIES_MALE = { { "1~2", "700" }, { "3~5", "900" }, { "6~8", "1090" }, { "9~11", "1290" },{ "12~14", "1480" }, { "15~17", "1610" }, { "18~29", "1550" }, { "30~49","1500" }, { "50~69", "1350" }, { ">=70", "1220" } };

	/**
	 * Water rows hold an age band, a single value, a range that starts at that value, and an open
	 * upper bound.
	 */
	private static final String[][] STANDARD_WATER_FEMALE = { { "10~17", "54.0", "54.0~60.0", ">60.0" },
			{ "18~30", "53.5", "53.5~59.5", ">59.5" }, { "31~40", "53.0", "53.0~59.0", ">59.0" }, { "41~60", "52.5", "52.5~58.5", ">58.5" }, { "61~99", "52.0", "52.0~58.0", ">58.0" } };

	private static final String[][] STANDARD_WATER_MALE = { { "10~17", "57.0", "57.0~62.0", ">62.0" },
			{ "18~30", "56.5", "56.5~61.5", ">61.5" }, { "31~40", "56.0", "56.0~61.0", ">61.0" }, { "41~60", "55.5", "55.5~60.5", ">60.5" }, { "61~99", "55.0", "55.0~60.0", ">60.0" } };

	private CheckBox mCbSex;
	
	private TableLayout mTlFatContainer, mTlCaloriesContainer, mTlWaterContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_fat_scale_info, container, false);
		mTlFatContainer = (TableLayout) v.findViewById(R.id.fat_scale_fat_container);
		mTlCaloriesContainer =  (TableLayout) v.findViewById(R.id.fat_scale_calories_container);
		mTlWaterContainer =  (TableLayout) v.findViewById(R.id.fat_scale_water_container);		
		mCbSex = (CheckBox) v.findViewById(R.id.fat_scale_info_sex);
		
		// Checked selects the female tables (sex 1) and unchecked the male ones (sex 0); all three
		// tables are rebuilt each time.
		mCbSex.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){					
						generateFatStandards(1);
						generateCaloriesStandards(1);
						generateWaterStandards(1);
					}else{					
						generateFatStandards(0);
						generateCaloriesStandards(0);
						generateWaterStandards(0);
					}				
			}
		});
		return v;

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
		// The first fill uses the same tables as the unchecked state; the layouts exist here
		// because onCreateView has already run.
		generateFatStandards(0);
		generateCaloriesStandards(0);
		generateWaterStandards(0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void generateWaterStandards(int sex){
		String[][] localArray;
		// Any sex value other than 0 selects the female table.
		if(sex==0){
			localArray = STANDARD_WATER_MALE;
		}else{
			localArray = STANDARD_WATER_FEMALE;
		}
		// Old rows are cleared only when the layout has more than two children; the five rows are
		// then inserted at positions 1 to 5.
		if (mTlWaterContainer.getChildCount() > 2) {
			clearStandardLayout(mTlWaterContainer);
		}
		for (int i = 0; i < localArray.length; i++) {	
			generateRow(localArray[i], i+1 ,COLOR_WATER,mTlWaterContainer);
		}
	}
	
	private void generateCaloriesStandards(int sex){
		String[][] localArray;
		if(sex==0){
			localArray = STANDARD_CALORIES_MALE;
		}else{
			localArray = STANDARD_CALORIES_FEMALE;
		}
		if (mTlCaloriesContainer.getChildCount() > 2) {
			clearStandardLayout(mTlCaloriesContainer);
		}
		for (int i = 0; i < localArray.length; i++) {	
			generateRow(localArray[i], i+1,COLOR_CALORIES,mTlCaloriesContainer);
		}
	}
	
	private void generateRow(String []data,int indexOfChild ,int[] colorResArray,TableLayout container){
		TableRow row = new TableRow(getActivity());		
		row.setPadding(0, (int) getActivity().getResources().getDimension(R.dimen.android_padding_micro), 0, 0);		
		for (int i = 0; i < data.length; i++) {	
			// Width 0 with weight 1 gives every cell an equal share of the row, and each cell
			// takes its colour from the same column index, e.g. the third fat value uses
			// COLOR_FAT[2].
			row.addView(genereateACell(data[i],colorResArray[i]), new TableRow.LayoutParams(0,TableRow.LayoutParams.MATCH_PARENT,1));
		}
		// Inserting at indexOfChild keeps the rows in array order after the first child.
		container.addView(row,indexOfChild);		
	}
	
	private void generateFatStandards(int sex){
		String[][] localArray;
		if(sex==0){
			localArray = STANDARD_FAT_MALE;
		}else{
			localArray = STANDARD_FAT_FEMALE;
		}
		if (mTlFatContainer.getChildCount() > 2) {
			clearStandardLayout(mTlFatContainer);
		}		
		for (int i = 0; i < localArray.length; i++) {				
			generateRow(localArray[i], i+1, COLOR_FAT,mTlFatContainer);
		}
		
	}
	
	private TextView genereateACell(String data, int colorRes) {
		TextView cell = new TextView(getActivity());
		cell.setText(data);
		cell.setBackgroundResource(colorRes);
		return setStyle(cell);
	}

	private TextView setStyle(TextView textView) {
		// Cells get nano horizontal padding, normal vertical padding and white centred text.
		int paddingHorizotal = getActivity().getResources().getDimensionPixelSize(R.dimen.android_padding_nano);
		int paddingVertical = getActivity().getResources().getDimensionPixelSize(R.dimen.android_padding_normal);
		textView.setPadding(paddingHorizotal, paddingVertical, paddingHorizotal, paddingVertical);
		textView.setTextColor(Color.WHITE);
		textView.setGravity(Gravity.CENTER);
		return textView;
	}
	
	/**
	 * @Description: 清空标准布局
	 * @param layout
	 */
	private void clearStandardLayout(TableLayout layout){
		// Keeps child 0 and removes every child after it.
		layout.removeViews(1, layout.getChildCount() - 1);
	}
}
