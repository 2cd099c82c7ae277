package com.peldalin.selfplatform.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.utils.NetworkUtil;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.gen.ExT_Phr_CardBindRec;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.module.net.ExApiCodeTemplate;
import com.peldalin.selfplatform.module.net.beans.HealthReport;
import com.peldalin.selfplatform.module.net.connector.GWIVolleyError;
import com.peldalin.selfplatform.module.net.connector.RequestCallback;
import com.peldalin.selfplatform.module.net.connector.RequestError;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.peldalin.selfplatform.stubs.server.HospitalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The network layer against the hospital server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {

    private HospitalServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = HospitalServer.start(RuntimeEnvironment.getApplication());
        HospitalServer.loginApp(RuntimeEnvironment.getApplication(), "13800000001", "123456");
    }

    @After
    public void tearDown() {
        mServer.stop();
        GlobalSettings.INSTANCE.logout();
    }

    private static class Answer<T> implements RequestCallback<T> {
        final List<Object> got = new ArrayList<Object>();

        @Override
        public void onRequestSuccess(T result) {
            got.add(result);
        }

        @Override
        public void onRequestError(RequestError error) {
            got.add(error.getException());
        }

        Object await() throws Exception {
            HomeLoginTest.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !got.isEmpty();
                }
            });
            return got.get(0);
        }
    }

    @Test
    public void asyncCallsAnswerOnTheMainThreadAndCarryRefusals() throws Exception {
        Answer<List<ExT_Phr_CardBindRec>> cards = new Answer<List<ExT_Phr_CardBindRec>>();
        ApiCodeTemplate.loadBindedCardAsync(RuntimeEnvironment.getApplication(), "t",
                GlobalSettings.INSTANCE.getCurrentFamilyAccount(), cards);
        List<?> list = (List<?>) cards.await();
        assertEquals("6200 0000 0000 0001", ((ExT_Phr_CardBindRec) list.get(0)).getCardNoFormat());

        T_Phr_BaseInfo stranger = new T_Phr_BaseInfo();
        stranger.setEhrID("EHR9999");
        Answer<List<ExT_Phr_CardBindRec>> refused = new Answer<List<ExT_Phr_CardBindRec>>();
        ApiCodeTemplate.loadBindedCardAsync(RuntimeEnvironment.getApplication(), "t", stranger, refused);
        Object error = refused.await();
        assertTrue(error instanceof GWIVolleyError);
        assertEquals("没有该家庭成员", ((GWIVolleyError) error).getCause().getMessage());
    }

    @Test
    public void uploadedSignRecordsAreQueriedAndShapeTheHealthReport() throws Exception {
        assertTrue(NetworkUtil.isServiceAvaliable(RuntimeEnvironment.getApplication()));
        T_Phr_BaseInfo me = GlobalSettings.INSTANCE.getCurrentFamilyAccount();
        Date now = new Date();
        T_Phr_SignRec systolic = new T_Phr_SignRec(null, me.getEhrID(), "g", 2, "165", null, now, "t", false);
        T_Phr_SignRec diastolic = new T_Phr_SignRec(null, me.getEhrID(), "g", 1, "102", null, now, "t", false);
        List<T_Phr_SignRec> stored = ExApiCodeTemplate.uploadSignRec(Arrays.asList(systolic, diastolic));
        assertEquals(2, stored.size());
        assertTrue(stored.get(0).getUpdateFlag());

        List<T_Phr_SignRec> found = ExApiCodeTemplate.getSignRecsByFamilyMember(2,
                new Date(now.getTime() - 60000), new Date(now.getTime() + 60000), me);
        assertEquals(1, found.size());
        assertEquals("165", found.get(0).getSignValue());
        assertEquals(3, ExApiCodeTemplate.getSignRecsOfAll(2, new Date(0), new Date(now.getTime() + 60000)).size());

        Answer<HealthReport> report = new Answer<HealthReport>();
        ExApiCodeTemplate.loadHealthReportAsync("t", null, me, report);
        HealthReport result = (HealthReport) report.await();
        assertEquals("165", result.getRecData().getSystolicPressure());
        assertEquals("90", result.getScore());
        assertTrue(result.getMsg().contains("血压偏高"));
    }
}
