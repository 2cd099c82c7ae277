package com.peldalin.selfplatform.module.net.connector;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.peldalin.selfplatform.GlobalSettings;

import java.lang.reflect.Type;
import java.nio.charset.Charset;

/**
 * One call of the hospital server: POST {server}/api/{api} with the parameters as JSON; the server
 * answers {"Code":0,"Msg":"...","Data":...}. A Code other than 0 is the server's refusal and becomes
 * a {@link GWIVolleyError} carrying Msg. Asynchronous calls go through Volley's queue and answer on
 * the main thread; synchronous ones run Volley's network on the calling thread.
 */
public class GWIRequest<T> extends Request<T> {

    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static RequestQueue sQueue;

    private static Network sNetwork;

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final String mBody;
    private final Type mType;
    private final RequestCallback<T> mCallback;
    private final View mProgress;

    private GWIRequest(String api, Object params, Type type, RequestCallback<T> callback, View progress) {
        super(Method.POST, GlobalSettings.INSTANCE.getServerUrl() + "/api/" + api, null);
        mBody = GSON.toJson(params);
        mType = type;
        mCallback = callback;
        mProgress = progress;
        setShouldCache(false);
        setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
    }

    /**
     * Calls the server on this thread (never the main one).
     *
     * @throws VolleyError a network error, or a GWIVolleyError when the server refused
     */
    public static <T> T call(String api, Object params, Type type) throws VolleyError {
        GWIRequest<T> request = new GWIRequest<T>(api, params, type, null, null);
        Response<T> response = request.parseNetworkResponse(network().performRequest(request));
        if (!response.isSuccess()) {
            throw response.error;
        }
        return response.result;
    }

    /**
     * Calls the server through Volley's queue; the callback answers on the main thread. A progress
     * view, if given, shows while the call runs.
     */
    public static <T> void callAsync(Context context, Object tag, View progress, String api, Object params,
                                     Type type, RequestCallback<T> callback) {
        GWIRequest<T> request = new GWIRequest<T>(api, params, type, callback, progress);
        request.setTag(tag);
        showProgress(progress, View.VISIBLE);
        queue(context).add(request);
    }

    private static synchronized RequestQueue queue(Context context) {
        if (sQueue == null) {
            sQueue = Volley.newRequestQueue(context != null ? context.getApplicationContext()
                    : GlobalSettings.INSTANCE.getContext());
        }
        return sQueue;
    }

    private static synchronized Network network() {
        if (sNetwork == null) {
            sNetwork = new BasicNetwork(new HurlStack());
        }
        return sNetwork;
    }

    private static void showProgress(final View progress, final int visibility) {
        if (progress != null) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(visibility);
                }
            });
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return mBody.getBytes(UTF8);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            JsonObject answer = JsonParser.parseString(new String(response.data, UTF8)).getAsJsonObject();
            if (answer.get("Code").getAsInt() != 0) {
                return Response.error(new GWIVolleyError(answer.get("Msg").getAsString()));
            }
            T result = GSON.fromJson(answer.get("Data"), mType);
            return Response.success(result, null);
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        showProgress(mProgress, View.GONE);
        mCallback.onRequestSuccess(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        showProgress(mProgress, View.GONE);
        mCallback.onRequestError(new RequestError(error));
    }
}
