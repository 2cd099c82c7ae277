/*
 * Turns one raw body-composition reading, given as a string with a numeric type code, into a
 * FatscaleResult. The result holds a localized title, a unit, a display maximum, normal-range
 * text, a numeric result code and a localized verdict. computeResult is the public entry point; it
 * routes the type code to one private calculator per measure. Each calculator parses the value,
 * fills the shared fields and returns early with an empty-data verdict when the reading is zero or
 * negative. Fat, water, calorie, muscle and bone thresholds depend on the user's age, sex code (1
 * versus anything else) or weight, while BMI and visceral fat use fixed cut-offs, and result codes
 * run 0 low, 1 normal, 2 high, with 3 and 4 for stronger high levels where a method has them.
 */
package com.peldalin.selfplatform.module.net.bluetooth.fatscale;

import android.content.Context;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.db.T_WristBandUser;

import java.math.BigDecimal;

/**
 * 计算各指标范围
 * 
 *
 */
public class FatscaleRangeManager {
	
	/**
	 * 计算各指标范围
	 * @param context
	 * @param type
	 * @param value
	 * @param userInfo
	 */
	public static FatscaleResult computeResult(Context context,int type, String value,T_WristBandUser userInfo) {
		FatscaleResult result = null;
		// Each recognised type code goes to exactly one calculator, for example 13 to computBMI,
		// and any other code falls to default, so callers must handle a null return.
		switch (type) {
		case 5:
			result = computeFat(context, type, value, userInfo);//脂肪
			break;
		case 10:
			result = computeCalories(context, type, value, userInfo);//卡路里
			break;
		case 13:
			result = computBMI(context, type, value, userInfo);//BMI
			break;
		case 15:
			result = computeWater(context,type,value,userInfo);//水
			break;
		case 16:
			result = computeMuscle(context, type, value, userInfo);//肌肉
			break;
		case 17:
			result = computeFatInternal(context,type,value,userInfo);//内脏脂肪
			break;
		case 18:
			result = computeBones(context,type,value,userInfo);//骨量
			break;
		default:
			result = null;
			break;
		}
		
		return result;
	}

	/**
	 * 计算BMI
	 * @param context
	 * @param type
	 * @param value
	 * @param userInfo
	 */
	private static FatscaleResult computBMI(Context context, int type, String value,
			T_WristBandUser userInfo) {
		FatscaleResult rt = new FatscaleResult();
		// Float.valueOf throws on a null or non-numeric string, so this and every other calculator
		// below require a parsable number.
		float val = Float.valueOf(value);
		rt.setTitle(context.getString(R.string.fat_scale_title_bmi));
		// A fixed label, replaced with "-" on the empty path below.
		rt.setNormalRange("18.5~24.9");
		rt.setUnit("BMI");
		rt.setType(type);
		rt.setValue(val);
		// The display maximum is fixed at 40 whatever the reading, so a BMI above 40 lies beyond
		// it.
		rt.setValueMax(40);
		int resultId = 1;
		// Zero or negative readings count as missing data: code 1 is reported with the empty-data
		// text and range "-", so the code alone cannot tell a normal reading from an empty one.
		if (val <= 0) {
			rt.setNormalRange("-");
			rt.setResultCode(resultId);//1代表正常
			rt.setResult(context.getString(R.string.fat_scale_empty_data));
		}else{
			//设置结果
			if (val < 18.5f) {
				// Upper bounds are exclusive, so a BMI of 24.95 still counts as normal although
				// the range text ends at 24.9; a BMI of 27.3 fails the first two checks and lands
				// on over-weight with code 2.
				resultId = R.string.fat_scale_under_weight;
				rt.setResultCode(0);//0 代表偏低
				
			}else if (val < 25.0f) {
				resultId = R.string.fat_scale_normal;
				rt.setResultCode(1);//1代表正常
				
			}else if (val < 30.0f) {
				resultId = R.string.fat_scale_over_weight;
				rt.setResultCode(2);//2代表偏高
				
			}else if (val < 35.0f) {
				resultId = R.string.fat_scale_obese;
				rt.setResultCode(3);//3代表严重偏高
				
			}else {
				resultId = R.string.fat_scale_severely_obese;
				rt.setResultCode(4);//4代表极度偏高
				
			}
			// Here resultId holds a string resource id, not a result code; every branch above
			// replaces the initial 1 before it is looked up.
			rt.setResult(context.getString(resultId));
		}
		return rt;
	}
	
	/**
	 * Compares the reading with one reference figure chosen by age band and sex code, then reports
	 * the percentage distance above or below it, rounded to one decimal.
	 */
	private static FatscaleResult computeCalories(Context context, int type ,String value,
			T_WristBandUser userInfo) {
		// Age and sex are read before the empty-value check, so userInfo must be non-null even for
		// an empty reading; the same holds in the fat, water, muscle and bone calculators.
		int age = userInfo.getAge();
		int gender = userInfo.getSex();
		float val = Float.valueOf(value);
		// Only a starting value; every age branch below overwrites it.
		float normalRange = 700;//1岁的正常值
		FatscaleResult rt = new FatscaleResult();
		rt.setTitle(context.getString(R.string.fat_scale_title_calories));
		rt.setType(type);
		rt.setValue(val);
		rt.setUnit("卡路里(%)");
		// On this empty path valueMax is never set and keeps its default of 0, because it is only
		// assigned after the reference is chosen.
		if (val <= 0) {
			rt.setNormalRange("-");
			rt.setResultCode(1);//1代表正常
			rt.setResult(context.getString(R.string.fat_scale_empty_data));
			
		}else{
			// Bands are tested in ascending order with inclusive upper ages, so age 25 reaches the
			// 18–29 band; in each band sex code 1 takes the first figure and any other code the
			// second, so age 25 with code 1 gives 1550.
			if (age <= 2) {//1岁~2岁
				normalRange = 700;
			}else if (age <= 5) {//3岁~5岁
				if (gender == 1) {
					normalRange = 900; 
				}else{
					normalRange = 860;
				}
			}else if (age <=8) {//6岁~8岁
				if (gender == 1) {
					normalRange = 1090; 
				}else{
					normalRange = 1000;
				}
			}else if (age <= 11) {//9岁~11岁
				if (gender == 1) {
					normalRange = 1290; 
				}else{
					normalRange = 1180;
				}
			}else if (age <= 14) {//12岁~14岁
				if (gender == 1) {
					normalRange = 1480; 
				}else{
					normalRange = 1340;
				}
			}else if (age <= 17) {//15岁~17岁
				if (gender == 1) {
					normalRange = 1610; 
				}else{
					normalRange = 1300;
				}
			}else if (age <= 29) {//18岁~29岁
				if (gender == 1) {
					normalRange = 1550; 
				}else{
					normalRange = 1210;
				}
			}else if (age <= 49) {//30岁~49岁
				if (gender == 1) {
					normalRange = 1500; 
				}else{
					normalRange = 1170;
				}
			}else if (age <= 69) {//50岁~69岁
				if (gender == 1) {
					normalRange = 1350; 
				}else{
					normalRange = 1110;
				}
			}else {//69岁以上
				if (gender == 1) {
					normalRange = 1220; 
				}else{
					normalRange = 1010;
				}
			}
			
			// With reference 1550, a reading of 1240 gives (1550-1240)/1550*100 = 20.0, so the
			// verdict is the under-low text followed by 20.0%; a reading of 1600 gives 50/1550*100
			// ≈ 3.23, shown as 3.2% high.
			if (val < normalRange) {
				rt.setResultCode(0);//0 代表偏低
				// The float percentage is widened to double for BigDecimal, and setScale with
				// HALF_UP rounds it to one decimal before it is turned back into a float for the
				// message.
				BigDecimal bd = new BigDecimal(((normalRange-val)/normalRange)*100);
				float temp = bd.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
				rt.setResult(context.getString(R.string.fat_scale_under_low)+ temp +"%");
			}else if (val == normalRange) {
				rt.setResultCode(1);//1代表正常
				rt.setResult(context.getString(R.string.fat_scale_normal_range));
			}else {
				rt.setResultCode(2);//2代表偏高
				BigDecimal bd = new BigDecimal(((val-normalRange)/normalRange)*100);
				float temp = bd.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
				rt.setResult(context.getString(R.string.fat_scale_high)+ temp +"%");
			}
			// The display maximum is twice the reference, such as 3100 for 1550, which places the
			// reference at the middle of the scale.
			rt.setValueMax(normalRange*2);
			// Concatenating a float gives text such as "1550.0", not "1550".
			rt.setNormalRange(""+normalRange);
		}
		 
		return rt;
	}
	
	/**
	 * 计算脂肪
	 * @param context
	 * @param type
	 * @param value
	 * @param userInfo
	 */
	private static FatscaleResult computeFat(Context context, int type, String value,
			T_WristBandUser userInfo) {
		int age = userInfo.getAge();
		int gender = userInfo.getSex();
		float val = Float.valueOf(value);
		String range = "-";
		// In this method resultId is a result code from 0 to 3, not a string id as in computBMI;
		// the initial 1 is what the empty path reports.
		int resultId = 1;
		FatscaleResult rt = new FatscaleResult();
		rt.setTitle(context.getString(R.string.fat_scale_title_fat));
		rt.setType(type);
		rt.setValue(val);
		rt.setUnit("%");
		rt.setValueMax(60);//最大点60
		if (val <= 0) {
			rt.setNormalRange("-");
			rt.setResultCode(resultId);//1代表正常
			rt.setResult(context.getString(R.string.fat_scale_empty_data));
			return rt;
		}
		// Bands are tested in order with inclusive upper ages of 17, 30, 40, 60 and 99; an age
		// above 99 matches none, so the range stays "-" and the code stays 1, which the switch
		// below reports as normal.
		if (age <= 17) {//青春期
			//设置正常范围
			if (gender == 1) {
				// In each band, sex code 1 uses the first table and any other code the second,
				// each with four levels and inclusive upper bounds; for example age 35, sex code
				// other than 1 and reading 25.0 give range "16.1~23.4" and, since 25.0 exceeds
				// 23.4 but not 27.4, code 2, shown as over-weight.
				range ="12.1~17.0";
				//设置结果
				if (val <= 12) {
					resultId = 0;
				}else if(val <= 17){
					resultId = 1;
				}else if(val <= 22){
					resultId = 2;
				}else {
					resultId = 3;
				}
			}else{
				range = "15.1~22.0";
				if (val <= 15) {
					resultId = 0;
				}else if(val <= 22){
					resultId = 1;
				}else if(val <= 26.4f){
					resultId = 2;
				}else {
					resultId = 3;
				}
			}
		}else if (age <= 30) {//30岁及以下
			//设置正常范围
			if (gender == 1) {
				range ="12.5~18.0";
				//设置结果
				if (val <= 12.4f) {
					resultId = 0;
				}else if(val <= 18){
					resultId = 1;
				}else if(val <= 23){
					resultId = 2;
				}else {
					resultId = 3;
				}
			}else{
				range = "15.5~23.0";
				if (val <= 15.4f) {
					resultId = 0;
				}else if(val <= 23){
					resultId = 1;
				}else if(val <= 27){
					resultId = 2;
				}else {
					resultId = 3;
				}
			}
		}else if (age <= 40) {//40岁及以下
			//设置正常范围
			if (gender == 1) {
				range ="13.1~18.4";
				//设置结果
				if (val <= 13) {
					resultId = 0;
				}else if(val <= 18.4f){
					resultId = 1;
				}else if(val <= 23){
					resultId = 2;
				}else {
					resultId = 3;
				}
			}else{
				range = "16.1~23.4";
				if (val <= 16) {
					resultId = 0;
				}else if(val <= 23.4f){
					resultId = 1;
				}else if(val <= 27.4f){
					resultId = 2;
				}else {
					resultId = 3;
				}
			}
		}else if (age <= 60) {//60岁及以下
			//设置正常范围
			if (gender == 1) {
				range ="13.5~19.0";
				//设置结果
				if (val <= 13.4f) {
					resultId = 0;
				}else if(val <= 19){
					resultId = 1;
				}else if(val <= 23.4f){
					resultId = 2;
				}else {
					resultId = 3;
				}
			}else{
				range = "16.5~24.0";
				if (val <= 16.4f) {
					resultId = 0;
				}else if(val <= 24){
					resultId = 1;
				}else if(val <= 28){
					resultId = 2;
				}else {
					resultId = 3;
				}
			}
		}else if (age <= 99) {//99岁及以下
			if (gender == 1) {
				range ="14.1~19.4";
				//设置结果
				if (val <= 14) {
					resultId = 0;
				}else if(val <= 19.4f){
					resultId = 1;
				}else if(val <= 24){
					resultId = 2;
				}else {
					resultId = 3;
				}
			}else{
				range = "17.0~24.4";
				if (val <= 17) {
					resultId = 0;
				}else if(val <= 24.4f){
					resultId = 1;
				}else if(val <= 28.4f){
					resultId = 2;
				}else {
					resultId = 3;
				}
			}
		}
		
		// The same code also selects the verdict text below, so the code and the text always
		// correspond.
		rt.setResultCode(resultId);
		rt.setNormalRange(range);
		
		// Codes 0 to 3 map to under-weight, normal, over-weight and obese; every branch above
		// yields one of these, so a verdict is always set.
		switch (resultId) {
		case 0:
			rt.setResult(context.getString(R.string.fat_scale_under_weight));
			break;
		case 1:
			rt.setResult(context.getString(R.string.fat_scale_normal));
			break;
		case 2:
			rt.setResult(context.getString(R.string.fat_scale_over_weight));
			break;
		case 3:
			rt.setResult(context.getString(R.string.fat_scale_obese));
			break;
		}
		return rt;
	}
	
	/**
	 * 计算身体水份值
	 * @param context
	 * @param type
	 * @param value
	 * @param userInfo
	 */
	private static FatscaleResult computeWater(Context context, int type, String value,
			T_WristBandUser userInfo) {
		// Uses the same age bands and sex split as computeFat, but each table has only three
		// levels: low, normal and high.
		int age = userInfo.getAge();
		int gender = userInfo.getSex();
		float val = Float.valueOf(value);
		String range = "-";
		int resultId = 1;
		FatscaleResult rt = new FatscaleResult();
		rt.setTitle(context.getString(R.string.fat_scale_title_water));
		rt.setType(type);
		rt.setValue(val);
		rt.setUnit("%");
		rt.setValueMax(80);//最大点80
		if (val <= 0) {
			rt.setNormalRange("-");
			rt.setResultCode(resultId);//1代表正常
			rt.setResult(context.getString(R.string.fat_scale_empty_data));
			return rt;
		}
		// For example age 45 with sex code 1 uses "55.5~60.5": a reading of 59.0 exceeds 55.5 but
		// not 60.5 and gives code 1, while 62.0 gives code 2; ages above 99 again leave range "-"
		// and code 1.
		if (age <= 17) {//青春期
			//设置正常范围
			if (gender == 1) {
				range ="57.0~62.0";
				//设置结果
				if (val <= 57) {
					resultId = 0;
				}else if(val <= 62){
					resultId = 1;
				}else {
					resultId = 2;
				}
			}else{
				range = "54.0~60.0";
				if (val <= 54) {
					resultId = 0;
				}else if(val <= 60){
					resultId = 1;
				}else {
					resultId = 2;
				}
			}
		}else if (age <= 30) {//30岁及以下
			//设置正常范围
			if (gender == 1) {
				range ="56.5~61.5";
				//设置结果
				if (val <= 56.5) {
					resultId = 0;
				}else if(val <= 61.5){
					resultId = 1;
				}else {
					resultId = 2;
				}
			}else{
				range = "53.5~59.5";
				if (val <= 53.5) {
					resultId = 0;
				}else if(val <= 59.5){
					resultId = 1;
				}else {
					resultId = 2;
				}
			}
		}else if (age <= 40) {//40岁及以下
			//设置正常范围
			if (gender == 1) {
				range ="56.0~61.0";
				//设置结果
				if (val <= 56) {
					resultId = 0;
				}else if(val <= 61){
					resultId = 1;
				}else {
					resultId = 2;
				}
			}else{
				range = "53.0~59.0";
				if (val <= 53) {
					resultId = 0;
				}else if(val <= 59){
					resultId = 1;
				}else {
					resultId = 2;
				}
			}
		}else if (age <= 60) {//60岁及以下
			//设置正常范围
			if (gender == 1) {
				range ="55.5~60.5";
				//设置结果
				if (val <= 55.5) {
					resultId = 0;
				}else if(val <= 60.5){
					resultId = 1;
				}else {
					resultId = 2;
				}
			}else{
				range = "52.5~58.5";
				if (val <= 52.5) {
					resultId = 0;
				}else if(val <= 58.5){
					resultId = 1;
				}else {
					resultId = 2;
				}
			}
		}else if (age <= 99) {//99岁及以下
			if (gender == 1) {
				range ="55.0~60.0";
				//设置结果
				if (val <= 55) {
					resultId = 0;
				}else if(val <= 60){
					resultId = 1;
				}else {
					resultId = 2;
				}
			}else{
				range = "52.0~58.0";
				if (val <= 52) {
					resultId = 0;
				}else if(val <= 58){
					resultId = 1;
				}else {
					resultId = 2;
				}
			}
		}
		rt.setResultCode(resultId);
		rt.setNormalRange(range);
		// Unlike computeFat, the verdicts here are the plain low and high texts rather than the
		// weight-class texts.
		switch (resultId) {
		case 0:
			rt.setResult(context.getString(R.string.fat_scale_low));
			break;
		case 1:
			rt.setResult(context.getString(R.string.fat_scale_normal));
			break;
		case 2:
			rt.setResult(context.getString(R.string.fat_scale_high));
			break;
		}
		return rt;
	}
	
	/**
	 * 肌肉
	 * @param context
	 * @param type
	 * @param value
	 * @param userInfo
	 */
	private static FatscaleResult computeMuscle(Context context, int type, String value,
			T_WristBandUser userInfo) {
		// Thresholds depend only on the sex code; age and weight are never consulted, so one table
		// covers every age.
		int gender = userInfo.getSex();
		float val = Float.valueOf(value);
		int resultId = 1;
		FatscaleResult rt = new FatscaleResult();
		rt.setTitle(context.getString(R.string.fat_scale_title_muscle));
		rt.setType(type);
		rt.setValue(val);
		rt.setValueMax(70);//最大点70
		rt.setUnit("%");
		if (val <= 0) {
			rt.setNormalRange("-");
			rt.setResultCode(resultId);//1代表正常
			rt.setResult(context.getString(R.string.fat_scale_empty_data));
			return rt;
		}
		String range = "-";
		// Upper bounds are inclusive: for a sex code other than 1, a reading of 28 passes 27 but
		// not 29 and gives code 2, while 30 gives code 3.
		if (gender == 1) {
			range = "30~34";
			//设置结果
			if (val <= 30) {
				resultId = 0;
			}else if(val <= 34){
				resultId = 1;
			}else if(val <= 38){
				resultId = 2;
			}else {
				resultId = 3;
			}
		}else{
			range = "25~27";
			if (val <= 25) {
				resultId = 0;
			}else if(val <= 27){
				resultId = 1;
			}else if(val <= 29){
				resultId = 2;
			}else {
				resultId = 3;
			}
		}
		
		switch (resultId) {
		case 0:
			rt.setResult(context.getString(R.string.fat_scale_low));
			break;
		case 1:
			rt.setResult(context.getString(R.string.fat_scale_normal));
			break;
		case 2:
			rt.setResult(context.getString(R.string.fat_scale_high));
			break;
		case 3:
			// Code 3 is the one level that uses the over-high text, which makes muscle the only
			// calculator with a fourth level above high on this text set.
			rt.setResult(context.getString(R.string.fat_scale_over_high));
			break;
		}
		rt.setNormalRange(range);
		rt.setResultCode(resultId);
		return rt;
	}
	
	/**
	 * 内脏脂肪
	 * @param context
	 * @param type
	 * @param value
	 * @param userInfo
	 */
	private static FatscaleResult computeFatInternal(Context context, int type, String value,
			T_WristBandUser userInfo) {
		// No user data is read in this method, so the fixed range "9~14" applies to everyone and
		// userInfo is never dereferenced.
		float val = Float.valueOf(value);
		int resultId = 1;
		FatscaleResult rt = new FatscaleResult();
		rt.setTitle(context.getString(R.string.fat_scale_title_fat_internal));
		rt.setType(type);
		rt.setValue(val);
		rt.setValueMax(60);//最大点60
		// Set before the empty check, so the empty path has to overwrite it with "-".
		rt.setNormalRange("9~14");
		rt.setUnit("%");
		if (val <= 0) {
			rt.setNormalRange("-");
			rt.setResultCode(resultId);//1代表正常
			rt.setResult(context.getString(R.string.fat_scale_empty_data));
			return rt;
		}
		//设置结果
		if (val <= 9) {
			// Bounds are inclusive: a reading of exactly 9 is low and exactly 14 is normal, and 15
			// gives code 2, high.
			resultId = 0;
			rt.setResult(context.getString(R.string.fat_scale_low));
		}else if (val <= 14) {
			resultId = 1;
			rt.setResult(context.getString(R.string.fat_scale_normal));
		}else{
			resultId = 2;
			rt.setResult(context.getString(R.string.fat_scale_high));
		}
		rt.setResultCode(resultId);
		return rt;
	}
	
	/**
	 * 骨量
	 * @param context
	 * @param type
	 * @param value
	 * @param userInfo
	 */
	private static FatscaleResult computeBones(Context context, int type, String value,
			T_WristBandUser userInfo) {
		// Bone thresholds depend on sex code and body weight; age is read but takes part in no
		// comparison.
		int gender = userInfo.getSex();
		@SuppressWarnings("unused")
		int age = userInfo.getAge();
		// Weight cut points differ by sex: for code 1 they are below 60, up to 75 and above 75;
		// for any other code below 45, up to 60 and above 60.
		int weight = userInfo.getWeight();
		float val = Float.valueOf(value);
		int resultId = 1;
		FatscaleResult rt = new FatscaleResult();
		rt.setTitle(context.getString(R.string.fat_scale_title_fat_bones));
		rt.setType(type);
		rt.setValue(val);
		// The scale tops out at 12 and uses a weight unit instead of the percentage used by the
		// other composition measures.
		rt.setValueMax(12);//最大点12
		rt.setUnit("千克");
		if (val <= 0) {
			rt.setNormalRange("-");
			rt.setResultCode(resultId);//1代表正常
			rt.setResult(context.getString(R.string.fat_scale_empty_data));
			return rt;
		}
		String range = "-";
		// Every table shares the lower bound 0.5, so any positive reading up to 0.5 is low; for
		// example sex code other than 1, weight 50 and reading 2.4 give range "0.5~4.2" and code
		// 1, while 4.5 would give code 2.
		if (gender == 1) {
			if (weight < 60) {
				range = "0.5~4.5";
				//设置结果
				if (val <= 0.5) {
					resultId = 0;
				}else if (val <= 4.5) {
					resultId = 1;
				}else{
					resultId = 2;
				}
			}else if(weight <= 75){
				range = "0.5~6.0";
				//设置结果
				if (val <= 0.5) {
					resultId = 0;
				}else if (val <= 6.0) {
					resultId = 1;
				}else{
					resultId = 2;
				}
			}else {
				range = "0.5~7.5";
				//设置结果
				if (val <= 0.5) {
					resultId = 0;
				}else if (val <= 7.5) {
					resultId = 1;
				}else{
					resultId = 2;
				}
			}
		}else{
			if (weight < 45) {
				range = "0.5~3.0";
				//设置结果
				if (val <= 0.5) {
					resultId = 0;
				}else if (val <= 3.0) {
					resultId = 1;
				}else{
					resultId = 2;
				}
			}else if(weight <= 60){
				range = "0.5~4.2";
				//设置结果
				if (val <= 0.5) {
					resultId = 0;
				}else if (val <= 4.2f) {
					resultId = 1;
				}else{
					resultId = 2;
				}
			}else {
				range = "0.5~6.5";
				//设置结果
				if (val <= 0.5) {
					resultId = 0;
				}else if (val <= 6.5) {
					resultId = 1;
				}else{
					resultId = 2;
				}
			}
		}
		// Every sex and weight combination above sets a range, so "-" only appears on the empty
		// path in this method.
		rt.setNormalRange(range);
		rt.setResultCode(resultId);//1代表正常
		switch (resultId) {
		case 0:
			rt.setResult(context.getString(R.string.fat_scale_low));
			break;
		case 1:
			rt.setResult(context.getString(R.string.fat_scale_normal));
			break;
		case 2:
			rt.setResult(context.getString(R.string.fat_scale_high));
			break;
		}
		return rt;
	}
}
