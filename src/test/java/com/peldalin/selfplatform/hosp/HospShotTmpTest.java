package com.peldalin.selfplatform.hosp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;

import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.stubs.server.HospitalServer;
import com.peldalin.selfplatform.ui.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HospShotTmpTest {
    static void settle() throws Exception {
        for (int i = 0; i < 60; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(30); }
    }
    static void shot(View v, String name) throws Exception {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/hosp-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
    @Test
    public void shots() throws Exception {
        HospitalServer s = HospitalServer.start(RuntimeEnvironment.getApplication());
        HospitalServer.loginApp(RuntimeEnvironment.getApplication(), "13800000001", "123456");
        GlobalSettings.INSTANCE.loadHospitalInfo();
        for (Class<? extends Activity> c : new Class[]{PayActivity.class, ECheckNavActivity.class, HospitalizationFeeActivity.class, HospitalPersonalActivity.class}) {
            Activity a = Robolectric.setupActivity(c);
            settle();
            if (c == HospitalPersonalActivity.class) {
                ExpandableListView l = a.findViewById(android.R.id.list);
                l.expandGroup(0); settle();
                l.performItemClick(l.getChildAt(1), 1, 0); settle();
                View pv = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
                shot(pv, "popup");
            }
            shot(a.getWindow().getDecorView(), c.getSimpleName());
        }
        s.stop();
    }
}
