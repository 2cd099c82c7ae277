/*
 * A single-thread executor runs each callback's callAsync. The outcome is posted to a Handler on
 * the main looper, which first runs an optional onDone step. It then drops the answer if the
 * shared cancelled flag is set, and otherwise calls onCallFailed or onPostCall. doAsyncTask adds a
 * progress dialog: its cancel listener sets the flag, and dismissing it is the onDone step.
 * doSilenceAsyncTask passes no step and a flag nothing ever sets.
 */
package com.peldalin.selfplatform.module.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.peldalin.selfplatform.common.utils.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs an {@link AsyncCallback} on a worker thread and answers on the main thread. Tasks run one
 * after another, in the order they were started, as Android's AsyncTask runs them.
 */
public class AsyncTasks {

    private static final String TAG = AsyncTasks.class.getSimpleName();

    /**
     * One thread only, so a slow task delays every task started after it, with or without a
     * dialog.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Bound to the main looper, so posted answers run on the UI thread whichever thread started
     * the task.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Runs the callback while a progress dialog with msg is shown.
     *
     * @param cancellable the user may cancel the dialog; a cancelled task answers nothing
     */
    public static <T> void doAsyncTask(Context context, CharSequence msg, final AsyncCallback<T> callback,
                                       boolean cancellable) {
        final ProgressDialog dialog = new ProgressDialog(context);
        // A one-element array lets the cancel listener and the posted runnable share a mutable
        // flag. Both touch it only on the main thread.
        final boolean[] cancelled = {false};
        dialog.setMessage(msg);
        dialog.setCancelable(cancellable);
        // Only the back key can cancel, and only when cancellable is true.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                cancelled[0] = true;
            }
        });
        dialog.show();
        execute(callback, new Runnable() {
            @Override
            public void run() {
                // The dialog may already be gone because the user cancelled it. Dismiss failures
                // are logged instead of thrown on the main thread.
                if (dialog.isShowing()) {
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                        Logger.e(TAG, "dismiss", e);
                    }
                }
            }
        }, cancelled);
    }

    /**
     * Runs the callback without any visible sign.
     */
    public static <T> void doSilenceAsyncTask(AsyncCallback<T> callback) {
        execute(callback, null, new boolean[]{false});
    }

    private static <T> void execute(final AsyncCallback<T> callback, final Runnable onDone, final boolean[] cancelled) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The exception is captured rather than rethrown, so the executor's thread keeps
                // serving later tasks and an outcome is always posted.
                T result = null;
                Exception failure = null;
                try {
                    result = callback.callAsync();
                } catch (Exception e) {
                    failure = e;
                }
                final T r = result;
                final Exception f = failure;
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        // onDone runs before the cancelled check, so the dialog is dealt with even
                        // for a cancelled task.
                        if (onDone != null) {
                            onDone.run();
                        }
                        // A cancelled task's callAsync still ran to the end; only the answer is
                        // dropped.
                        if (cancelled[0]) {
                            return;
                        }
                        if (f != null) {
                            Logger.e(TAG, "callAsync", f);
                            callback.onCallFailed(f);
                        } else {
                            callback.onPostCall(r);
                        }
                    }
                });
            }
        });
    }
}
