/*
 * Dialog that puts a DateTimePicker into BaseDialog's content frame, shows the header and footer,
 * and reads the chosen value back from the picker's Calendar, either raw or as a date string. The
 * mode argument is accepted by the constructor.
 */
package com.peldalin.selfplatform.ui.dialog;

import android.content.Context;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.ui.base.BaseDialog;
import com.peldalin.selfplatform.ui.view.DateTimePicker;

import java.util.Calendar;

/**
 * 选择日期的对话框（DateTimePicker.Mode.date：年月日）
 */
public class DateTimePickerDialog extends BaseDialog {

    private DateTimePicker mPicker;

    public DateTimePickerDialog(Context context, DateTimePicker.Mode mode) {
        super(context);
        mPicker = (DateTimePicker) setDialogContentView(R.layout.dialog_date_time_picker)
                .findViewById(R.id.date_time_picker);
        showHeader(true);
        showFooter(true);
    }

    public Calendar getCurrentDate() {
        return mPicker.getCalendar();
    }

    public String getCurrentDateTimeString() {
        // Formats only year, month and day in a Chinese-style pattern, dropping any time part the
        // Calendar holds.
        return CommonUtils.phareDateFormat("yyyy年MM月dd日", getCurrentDate().getTime());
    }
}
