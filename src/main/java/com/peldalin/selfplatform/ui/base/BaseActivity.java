/*
 * Base of the app's screens. It provides empty initViews and initEvents hooks that subclasses call
 * themselves, finishes on the action bar up arrow, and offers toast and activity-start shortcuts
 * that copy extras into the Intent. Its async helpers pass work to AsyncTasks. doProgressAsyncTask
 * wraps the callback so a given loading view shows before the work starts and is hidden again
 * before the caller's onPostCall or onCallFailed runs.
 */
package com.peldalin.selfplatform.ui.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.peldalin.selfplatform.module.net.AsyncCallback;
import com.peldalin.selfplatform.module.net.AsyncTasks;

/**
 * base of the app's screens: navigation, toasts and background work
 */
public class BaseActivity extends AppCompatActivity {

    protected Handler mHandler;

    /**
     * An empty hook; BaseActivity never calls it, so each subclass calls it from its own onCreate.
     */
    protected void initViews() {
    }

    protected void initEvents() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without animation; subclasses override this to add
        // transitions.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void addHomeButton() {
        // getSupportActionBar returns null for themes without an action bar, so the call is
        // skipped there.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void finish(int enterAnim, int exitAnim) {
        // overridePendingTransition is called right after finish so the given animations replace
        // the default exit transition.
        finish();
        overridePendingTransition(enterAnim, exitAnim);
    }

    public void openActivity(Class<?> clazz) {
        openActivity(clazz, null);
    }

    public void openActivity(Class<?> clazz, Bundle extras) {
        Intent intent = new Intent(this, clazz);
        // A null Bundle starts the activity with no extras.
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    public void openActivityForResult(Class<?> clazz, int requestCode) {
        openActivityForResult(clazz, requestCode, null);
    }

    public void openActivityForResult(Class<?> clazz, int requestCode, Bundle extras) {
        Intent intent = new Intent(this, clazz);
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * runs the callback in the background while the loading view shows
     */
    public <T> void doProgressAsyncTask(final View loading, final AsyncCallback<T> callback) {
        // A null loading view is allowed; the task then runs with no visible progress.
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
        }
        AsyncTasks.doSilenceAsyncTask(new AsyncCallback<T>() {
            @Override
            public T callAsync() throws Exception {
                return callback.callAsync();
            }

            @Override
            public void onPostCall(T result) {
                // The view is hidden before the caller's callback runs, so that callback may show
                // it again, for example by starting another load.
                if (loading != null) {
                    loading.setVisibility(View.GONE);
                }
                callback.onPostCall(result);
            }

            @Override
            public void onCallFailed(Exception e) {
                if (loading != null) {
                    loading.setVisibility(View.GONE);
                }
                callback.onCallFailed(e);
            }
        });
    }

    /**
     * runs the callback in the background behind a progress dialog that the user may cancel
     */
    public <T> void doCancellableAsyncTask(Context context, CharSequence msg, AsyncCallback<T> callback) {
        AsyncTasks.doAsyncTask(context, msg, callback, true);
    }

    /**
     * runs the callback in the background behind a progress dialog that the user can not cancel
     */
    public <T> void doForcableAsyncTask(Context context, String msg, AsyncCallback<T> callback) {
        AsyncTasks.doAsyncTask(context, msg, callback, false);
    }

    /**
     * Runs with no progress view or dialog, calling AsyncTasks directly.
     */
    public <T> void doSilenceAsyncTask(AsyncCallback<T> callback) {
        AsyncTasks.doSilenceAsyncTask(callback);
    }
}
