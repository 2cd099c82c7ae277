package com.peldalin.selfplatform;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.peldalin.selfplatform.db.wrapper.ExDBManager;

/**
 * the app: sets up the settings, the local database and the image loader
 */
public class ExApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ExGlobalSettings.INSTANCE.init(this);
        GlobalSettings.INSTANCE.init(this);
        ExDBManager.INSTANCE.initialize(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
