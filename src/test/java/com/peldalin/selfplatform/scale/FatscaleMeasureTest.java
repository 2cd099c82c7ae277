package com.peldalin.selfplatform.scale;

import static com.peldalin.selfplatform.scale.ScaleTests.LI;
import static com.peldalin.selfplatform.scale.ScaleTests.ZHANG;
import static com.peldalin.selfplatform.scale.ScaleTests.follow;
import static com.peldalin.selfplatform.scale.ScaleTests.later;
import static com.peldalin.selfplatform.scale.ScaleTests.openTile;
import static com.peldalin.selfplatform.scale.ScaleTests.saveProfile;
import static com.peldalin.selfplatform.scale.ScaleTests.shake;
import static com.peldalin.selfplatform.scale.ScaleTests.text;
import static com.peldalin.selfplatform.scale.ScaleTests.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleActivity;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleUserDetailActivity;
import com.peldalin.selfplatform.stubs.devices.scale.ScaleStandIn;
import com.peldalin.selfplatform.stubs.server.HospitalServer;
import com.peldalin.selfplatform.ui.adapter.FatscaleUserAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FatscaleMeasureTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HospitalServer server;

    @Before
    public void setUp() throws Exception {
        server = HospitalServer.start(app);
        HospitalServer.loginApp(app, "13800000001", "123456");
        ScaleTests.phone();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Map<Integer, String> today(String ehrId) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 58);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Map<Integer, String> values = new HashMap<Integer, String>();
        List<T_Phr_SignRec> recs = ExDBController.INSTANCE.getWeightScaleSignData(ehrId, c.getTime());
        for (T_Phr_SignRec r : recs) {
            values.put(r.getSignCode(), r.getSignValue());
        }
        assertEquals(8, recs.size());
        return values;
    }

    private static View page(ViewPager pager, String name) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            if (text(p, R.id.fat_scale_user_name).equals(name)) {
                return p;
            }
        }
        throw new AssertionError("no page of " + name);
    }

    @Test
    public void shakeMeasuresTwoMembersSavesUploadsAndOpensDetails() throws Exception {
        saveProfile(ZHANG, 1, 46, 175);
        saveProfile(LI, 2, 44, 162);
        ScaleStandIn scale = new ScaleStandIn();
        FatscaleActivity a = openTile(FatscaleActivity.class).get();
        ViewPager pager = a.findViewById(R.id.fat_scale_user_content);
        waitFor("members", () -> pager.getAdapter().getCount() == 3);
        assertEquals("张三", ((FatscaleUserAdapter) pager.getAdapter()).getFamilyInfo(0).getName());

        // 张三: 72.5 kg, 21 % fat
        scale.stepOn(72.5, 21.0);
        shake();
        assertTrue(scale.advertise());
        waitFor("measured", () -> text(page(pager, "张三"), R.id.fat_scale_user_bmi).equals("BMI:23.7"));
        assertArrayEquals(new int[] { 1, 46, 175 }, scale.profile());
        assertEquals("72.5", text(page(pager, "张三"), R.id.fat_scale_user_weight));
        assertEquals("健康", text(page(pager, "张三"), R.id.fat_scale_user_result));
        Map<Integer, String> zhang = today(ZHANG);
        assertEquals("72.5", zhang.get(6));
        assertEquals("21.0", zhang.get(5));
        assertEquals("1594.0", zhang.get(10));
        waitFor("uploaded", () -> server.signRecs(ZHANG, 6).toString().contains("72.5"));
        follow(a, FatscaleUserDetailActivity.class);

        // next page, 李四: 55 kg, 26.5 % fat
        a.findViewById(R.id.fat_scale_arrow_right).performClick();
        later(2500);
        scale.stepOn(55.0, 26.5);
        shake();
        assertTrue(scale.advertise());
        waitFor("measured", () -> text(page(pager, "李四"), R.id.fat_scale_user_bmi).equals("BMI:21.0"));
        assertArrayEquals(new int[] { 2, 44, 162 }, scale.profile());
        assertEquals("55.0", today(LI).get(6));
        waitFor("uploaded", () -> server.signRecs(LI, 6).toString().contains("55.0"));
        follow(a, FatscaleUserDetailActivity.class);
    }
}
