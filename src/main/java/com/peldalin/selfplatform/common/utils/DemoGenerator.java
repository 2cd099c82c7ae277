/*
 * Small UI and session helpers: one clears the stored session through the global settings logout,
 * the other shows a dialog with header and footer, a fixed title and notice, and a single confirm
 * button that only dismisses it.
 */
package com.peldalin.selfplatform.common.utils;

import android.content.Context;
import android.content.DialogInterface;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.ui.base.BaseDialog;

public class DemoGenerator {

    public static final String TAG = DemoGenerator.class.getSimpleName();

    public static void logout() {

        // 清除全部记录
        GlobalSettings.INSTANCE.logout();
    }

    public static void showUnderConstruction(Context context) {
        BaseDialog bd = new BaseDialog(context);

        bd.setTitle("提示");
        bd.setContent("正在建设中...");
        bd.showHeader(true);
        bd.showFooter(true);

        // The confirm label comes from string resources, while the title and content above are
        // fixed literals.
        bd.setLeftButton(context.getString(R.string.dialog_cofirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        bd.show();
        return;
    }
}
