/*
 * A DatePicker with a Mode enum whose only value is date, plus a getter that turns the picked day
 * into a Calendar.
 */
package com.peldalin.selfplatform.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * 日期选择控件，Mode 决定选择的内容
 */
public class DateTimePicker extends DatePicker {

    public enum Mode {
        /** 只选日期 */
        date
    }

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 当前选中的日期（当天零点）
     */
    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        // clear zeroes every time field, so the result is midnight. DatePicker and Calendar both
        // count months from zero, so getMonth passes through unchanged.
        calendar.clear();
        calendar.set(getYear(), getMonth(), getDayOfMonth());
        return calendar;
    }
}
