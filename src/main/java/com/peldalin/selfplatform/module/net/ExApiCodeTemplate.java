package com.peldalin.selfplatform.module.net;

import android.content.Context;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.common.utils.NetworkUtil;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.module.net.beans.HealthReport;
import com.peldalin.selfplatform.module.net.connector.GWIRequest;
import com.peldalin.selfplatform.module.net.connector.RequestCallback;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The hospital server's calls for sign records and health reports. All but the two ending in Async
 * run on the calling thread and throw on a network error or the server's refusal.
 */
public class ExApiCodeTemplate {

    private static final String TAG = ExApiCodeTemplate.class.getSimpleName();

    private static final Type SIGN_RECS = new TypeToken<List<T_Phr_SignRec>>() {
    }.getType();

    /**
     * @return the records as the server stored them (marked uploaded)
     */
    public static List<T_Phr_SignRec> uploadSignRec(List<T_Phr_SignRec> signRecs) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("SignRecs", signRecs);
        return GWIRequest.call("sign/upload", params, SIGN_RECS);
    }

    /**
     * Uploads, after the tasks started before it, the member's records not yet uploaded, and marks
     * them uploaded; without a server nothing is done and they wait for the next call.
     */
    public static void uploadNotUpdatedSignRecsAsync(final Context context, final String ehrId) {
        AsyncTasks.doSilenceAsyncTask(new AsyncCallback<List<T_Phr_SignRec>>() {
            @Override
            public List<T_Phr_SignRec> callAsync() throws Exception {
                List<T_Phr_SignRec> recs = ExDBController.INSTANCE.getNotUpdatedSignDataList(ehrId);
                if (recs.isEmpty() || !NetworkUtil.isServiceAvaliable(context)) {
                    return null;
                }
                uploadSignRec(recs);
                ExDBController.updateFlag(recs, true);
                ExDBController.INSTANCE.savingSignDatas(recs, false);
                return recs;
            }

            @Override
            public void onPostCall(List<T_Phr_SignRec> result) {
                Logger.d(TAG, "uploadNotUpdatedSignRecsAsync " + (result == null ? 0 : result.size()));
            }

            @Override
            public void onCallFailed(Exception exception) {
                Logger.e(TAG, "uploadNotUpdatedSignRecsAsync", exception);
            }
        });
    }

    /**
     * @return a member's stored records of a sign code recorded from..to
     */
    public static List<T_Phr_SignRec> getSignRecsByFamilyMember(int signCode, Date from, Date to,
                                                                T_Phr_BaseInfo member) throws Exception {
        return querySignRecs(member.getEhrID(), signCode, from, to);
    }

    /**
     * @return the logged-in user's own stored records of a sign code recorded from..to
     */
    public static List<T_Phr_SignRec> getSignRecsOfAll(int signCode, Date from, Date to) throws Exception {
        return querySignRecs(GlobalSettings.INSTANCE.getCurrentUser().getEhrId(), signCode, from, to);
    }

    private static List<T_Phr_SignRec> querySignRecs(String ehrId, int signCode, Date from, Date to)
            throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("EhrID", ehrId);
        params.put("SignCode", signCode);
        params.put("From", from);
        params.put("To", to);
        return GWIRequest.call("sign/query", params, SIGN_RECS);
    }

    /**
     * The server computes the member's report from the member's stored records.
     */
    public static void loadHealthReportAsync(String tag, View progress, T_Phr_BaseInfo member,
                                             RequestCallback<HealthReport> callback) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("EhrID", member.getEhrID());
        GWIRequest.callAsync(null, tag, progress, "health/report", params, HealthReport.class, callback);
    }
}
