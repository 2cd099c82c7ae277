/*
 * Builds the home screen's tiles once, at construction, from the hospital's configured mobile
 * function list, then serves them to the grid. generateData turns each configured function name
 * into an integer key through HospitalParams and keeps the distinct keys. It then adds one
 * HomeItem for each known key, in a fixed order. Six device and report tiles are always added, and
 * so is a department tile, because its key is seeded into the set. Blank tiles then pad the list.
 * getView binds each tile's image and title and stores the target activity class as the view's
 * tag, null for blanks.
 */
package com.peldalin.selfplatform.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.config.HospitalParams;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleActivity;
import com.peldalin.selfplatform.ui.CheckReportActivity;
import com.peldalin.selfplatform.ui.ECheckNavActivity;
import com.peldalin.selfplatform.ui.HealthEduActivity;
import com.peldalin.selfplatform.ui.HospitalIntroductionActivity;
import com.peldalin.selfplatform.ui.HospitalPersonalActivity;
import com.peldalin.selfplatform.ui.HospitalizationFeeActivity;
import com.peldalin.selfplatform.ui.MapNavActivity;
import com.peldalin.selfplatform.ui.MobileChargeActivity;
import com.peldalin.selfplatform.ui.PayActivity;
import com.peldalin.selfplatform.ui.PayRecordActivity;
import com.peldalin.selfplatform.ui.PriceQueryActivity;
import com.peldalin.selfplatform.ui.RecipeActivity;
import com.peldalin.selfplatform.ui.RecipeDetailActivity;
import com.peldalin.selfplatform.ui.RegisterInfoActivity;
import com.peldalin.selfplatform.ui.RegistrationSelectActivity;
import com.peldalin.selfplatform.ui.ReportActivity;
import com.peldalin.selfplatform.ui.SmartTreatActivity;
import com.peldalin.selfplatform.ui.WatingQueueActivity;
import com.peldalin.selfplatform.ui.activity.BloodPressureCollectActivity;
import com.peldalin.selfplatform.ui.activity.BloodSugarCollectActivity;
import com.peldalin.selfplatform.ui.activity.HealthAnalysisActivity;
import com.peldalin.selfplatform.ui.activity.HealthReportActivity;
import com.peldalin.selfplatform.ui.baike.HealthBaikeActivity;
import com.peldalin.selfplatform.ui.service.NewFuncService;
import com.peldalin.selfplatform.ui.wristband.WristbandMainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExHomeLayoutAdapter extends BaseAdapter {
    /**
     * Tiles in display order; only generateData adds to this list, and it runs during
     * construction.
     */
    List<HomeItem> mItems;
    Context mContext;
    private NewFuncService mFuncService;

    public ExHomeLayoutAdapter(Context context) {
        this.mContext = context;
        mItems = new ArrayList<>();
        generateData();
        // Built from the application context rather than from the context passed in.
        mFuncService = new NewFuncService(context.getApplicationContext(), 0);
    }

    private void generateData() {
        // Reads the hospital parameter map from the global settings; HospitalParams.getFields
        // splits its MobileFunctionList entry into function names.
        Map<String, String> hospitalParams = GlobalSettings.INSTANCE.getHospitalParams();
        List<String> dataModels = HospitalParams.getFields(hospitalParams.get("MobileFunctionList"));
        HospitalParams params = new HospitalParams();
        // Initializes the home mapping before isShowHomeItem is used below to translate each
        // configured name into a key.
        params.initHomeParamsMapping();
        List<Integer> visibles = new ArrayList<Integer>();
        // Key 8 is seeded here, so the department tile near the end is added whatever the
        // configuration holds.
        visibles.add(8);

        // A result of -1 means the name maps to no home tile and is skipped, and contains keeps
        // each key once. Example: names mapping to 0, 5, 5 and one unknown name leave visibles as
        // [8, 0, 5].
        for (int i = 0; i < dataModels.size(); i++) {
            int vKey = params.isShowHomeItem(dataModels.get(i), 19);
            if (vKey != -1) {
                if (!visibles.contains(vKey))
                    visibles.add(vKey);
            }
        }

        // 预约
        if (visibles.contains(0)) {
            // Tiles appear in the order of these checks, not in the order of the names in
            // MobileFunctionList.
            HomeItem registItem = new HomeItem();
            registItem.resImage = R.drawable.selector_home_register;

            // The title depends on whether HospitalParams.isShow finds "1002" among the configured
            // names; the target activity is the same either way.
            if (HospitalParams.isShow("1002", dataModels)) {
                registItem.resTitle = R.string.registerTitle;
            } else {
                registItem.resTitle = R.string.regist_select_appointment;
            }

            registItem.clz = RegistrationSelectActivity.class;
            mItems.add(registItem);

        }
        // 查询
        if (visibles.contains(5)) {
            HomeItem retrieveItem = new HomeItem();
            retrieveItem.resImage = R.drawable.home_ic_record;
            retrieveItem.resTitle = R.string.RegisterInfoTitle;
            retrieveItem.clz = RegisterInfoActivity.class;
            mItems.add(retrieveItem);
        }
        // 处方
        if (visibles.contains(4)) {
            HomeItem chargeItem = new HomeItem();
            chargeItem.resImage = R.drawable.home_ic_paying;
            chargeItem.resTitle = R.string.chargeTitle;
            chargeItem.clz = RecipeActivity.class;
            mItems.add(chargeItem);
        }
        // 充值
        if (visibles.contains(2)) {
            HomeItem rechargeItem = new HomeItem();
            rechargeItem.resImage = R.drawable.selector_home_pay;
            rechargeItem.resTitle = R.string.payTitle;
            rechargeItem.clz = MobileChargeActivity.class;
            mItems.add(rechargeItem);
        }
        // 预付订单
        if (visibles.contains(15)) {
            HomeItem orderPayItem = new HomeItem();
            orderPayItem.resImage = R.drawable.home_ic_report;
            orderPayItem.resTitle = R.string.OrderPayActivity;
            orderPayItem.clz = PayRecordActivity.class;
            mItems.add(orderPayItem);
        }
        if (visibles.contains(3)) {
            // 门诊缴费
            HomeItem payItem = new HomeItem();
            payItem.resImage = R.drawable.selector_home_cost;
            payItem.resTitle = R.string.costTitle;
            payItem.clz = PayActivity.class;
            mItems.add(payItem);
        }

        // Key 18 reuses key 3's image and title but opens RecipeDetailActivity, so with both keys
        // configured two tiles that look the same are shown.
        if (visibles.contains(18)) {
            HomeItem recipeDetailItem = new HomeItem();
            recipeDetailItem.resImage = R.drawable.selector_home_cost;
            recipeDetailItem.resTitle = R.string.costTitle;
            recipeDetailItem.clz = RecipeDetailActivity.class;
            mItems.add(recipeDetailItem);
        }

        // 住院病人费用查询
        if (visibles.contains(13)) {
            HomeItem hosFeeItem = new HomeItem();
            hosFeeItem.resImage = R.drawable.home_ic_hospitalization_fee;
            hosFeeItem.resTitle = R.string.HospitalizationFeeActivity;
            hosFeeItem.clz = HospitalizationFeeActivity.class;
            mItems.add(hosFeeItem);
        }
        // 检验单
        if (visibles.contains(1)) {
            HomeItem checkItem = new HomeItem();
            checkItem.resImage = R.drawable.selector_home_check;
            checkItem.resTitle = R.string.checkTitle;
            checkItem.clz = ReportActivity.class;
            mItems.add(checkItem);
        }
        // 检查单
        if (visibles.contains(11)) {
            HomeItem checkReportItem = new HomeItem();
            checkReportItem.resImage = R.drawable.home_ic_report;
            checkReportItem.resTitle = R.string.checkReportTitle;
            checkReportItem.clz = CheckReportActivity.class;
            mItems.add(checkReportItem);
        }
        // 宣教
        if (visibles.contains(6)) {
            HomeItem eduItem = new HomeItem();
            eduItem.resImage = R.drawable.home_ic_health_edu;
            eduItem.resTitle = R.string.main_tab_health_edu;
            eduItem.clz = HealthEduActivity.class;
            mItems.add(eduItem);
        }
        // 百科
        if (visibles.contains(10)) {
            HomeItem kbItem = new HomeItem();
            kbItem.resImage = R.drawable.home_ic_baike;
            kbItem.resTitle = R.string.KBTitle;
            kbItem.clz = HealthBaikeActivity.class;
            mItems.add(kbItem);
        }
        // 排队
        if (visibles.contains(12)) {
            HomeItem queueItem = new HomeItem();
            queueItem.resImage = R.drawable.home_ic_queue;
            queueItem.resTitle = R.string.queueTitle;
            queueItem.clz = WatingQueueActivity.class;
            mItems.add(queueItem);
        }
        // 药品查询
        if (visibles.contains(16)) {
            HomeItem queryItem = new HomeItem();
            queryItem.resImage = R.drawable.home_ic_drug_query;
            queryItem.resTitle = R.string.PriceQueryActivity;
            queryItem.clz = PriceQueryActivity.class;
            mItems.add(queryItem);
        }

        if (visibles.contains(17)) {
            HomeItem naviItem = new HomeItem();
            naviItem.resImage = R.drawable.home_ic_e_check;
            naviItem.resTitle = R.string.ECheckNavActivity;
            naviItem.clz = ECheckNavActivity.class;
            mItems.add(naviItem);
        }
        // 地图
        if (visibles.contains(9)) {
            HomeItem mapItem = new HomeItem();
            mapItem.resImage = R.drawable.home_ic_location;
            mapItem.resTitle = R.string.mapTitle;
            mapItem.clz = MapNavActivity.class;
            mItems.add(mapItem);
        }
        // 智能导诊
        if (visibles.contains(14)) {
            HomeItem smartItem = new HomeItem();
            smartItem.resImage = R.drawable.home_ic_smart_nav;
            smartItem.resTitle = R.string.SmartTreatActivity;
            smartItem.clz = SmartTreatActivity.class;
            mItems.add(smartItem);
        }
        // 介绍
        if (visibles.contains(7)) {
            HomeItem hptItem = new HomeItem();
            hptItem.resImage = R.drawable.selector_home_hospital;
            hptItem.resTitle = R.string.hptTitle;
            hptItem.clz = HospitalIntroductionActivity.class;
            mItems.add(hptItem);
        }

        // 手环
        visibles.add(100 + 2);
        HomeItem bandItem = new HomeItem();
        bandItem.resImage = R.drawable.ic_step_count;
        bandItem.resTitle = R.string.main_tab_wrist_band;
        bandItem.clz = WristbandMainActivity.class;
        mItems.add(bandItem);

        // 体脂秤
        visibles.add(100 + 3);
        HomeItem fattenItem = new HomeItem();
        fattenItem.resImage = R.drawable.ic_body_fat;
        fattenItem.resTitle = R.string.main_tab_fat_scale;
        fattenItem.clz = FatscaleActivity.class;
        mItems.add(fattenItem);

        // 血压
        visibles.add(100 + 4);
        HomeItem pressItem = new HomeItem();
        pressItem.resImage = R.drawable.ic_blood_pressure;
        pressItem.resTitle = R.string.main_tab_blood_pressure;
        pressItem.clz = BloodPressureCollectActivity.class;
        mItems.add(pressItem);

        // 血糖
        visibles.add(100 + 4);
        HomeItem sugarItem = new HomeItem();
        sugarItem.resImage = R.drawable.ic_blood_sugar;
        sugarItem.resTitle = R.string.main_tab_blood_sugar;
        sugarItem.clz = BloodSugarCollectActivity.class;
        mItems.add(sugarItem);

        // 报告
        visibles.add(100 + 0);
        HomeItem healthReportItem = new HomeItem();
        healthReportItem.resImage = R.drawable.selector_home_check;
        healthReportItem.resTitle = R.string.main_tab_report;
        healthReportItem.clz = HealthReportActivity.class;
        mItems.add(healthReportItem);

        // 健康数据管理
        visibles.add(100 + 1);
        HomeItem hdmItem = new HomeItem();
        hdmItem.resImage = R.drawable.selector_home_data_manager;
        hdmItem.resTitle = R.string.main_tab_data_manager;
        hdmItem.clz = HealthAnalysisActivity.class;
        mItems.add(hdmItem);

        // 科室
        if (visibles.contains(8)) {
            HomeItem pdItem = new HomeItem();
            pdItem.resImage = R.drawable.selector_home_dept_dct;
            pdItem.resTitle = R.string.dptTitle;
            pdItem.clz = HospitalPersonalActivity.class;
            mItems.add(pdItem);

        }
        // 补齐空白项，使数量为3的倍数
        int surplus = (visibles.size() % 3);
        int extra = ((3 - surplus) % 3);
        for (int i = 0; i < extra; i++) {
            // Blank tiles use a white colour resource as the image, an empty string as the title
            // and a null class, so getView tags their views with null.
            HomeItem pdItem = new HomeItem();
            pdItem.resImage = android.R.color.white;
            pdItem.resTitle = R.string.empty;
            pdItem.clz = null;
            mItems.add(pdItem);
        }

    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every tile reports the same id, 0, so tiles cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A layout is inflated only when no recycled view is given. No holder is cached, so the
        // views are looked up again on every bind.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_home, parent, false);
        }
        TextView newFuncTxt = (TextView) convertView
                .findViewById(R.id.homeItemNewFunc);
        ImageView homeItemImage = (ImageView) convertView
                .findViewById(R.id.homeItemImage);
        TextView homeItemText = (TextView) convertView.findViewById(R.id.homeItemText);

        HomeItem item = (HomeItem) this.getItem(position);

        homeItemImage.setImageResource(item.resImage);
        homeItemText.setText(item.resTitle);
        // The tag carries the activity class to open, or null for padding tiles; it is written on
        // every bind, so a recycled view never keeps an older tile's class.
        convertView.setTag(item.clz);

        return convertView;
    }

    /**
     * Tile data: a drawable or colour resource id, a string resource id, and the activity class to
     * launch, which is null for blank tiles.
     */
    public static class HomeItem {
        public int resImage;
        public int resTitle;
        public Class<?> clz;
    }

}
