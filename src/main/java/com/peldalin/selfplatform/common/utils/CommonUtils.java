/*
 * Static helpers used across the screens. They format and parse dates, compute day, week, month
 * and year ranges, format money and time slots, read the birthday and sex from resident ID
 * numbers, clean strings and lists, and show error toasts and the no-card dialog. None of the
 * helpers keeps state: each call builds its own SimpleDateFormat, so the methods can be called
 * from any thread except the two that show UI. The date range helper takes DBController.DataRange,
 * and the dialog reports its answer through INoCardCallback.
 */
package com.peldalin.selfplatform.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.common.interfaces.INoCardCallback;
import com.peldalin.selfplatform.db.DBController;
import com.peldalin.selfplatform.ui.base.BaseDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * common helpers: dates, money, ID cards and messages
 */
public class CommonUtils {

    public static String phareDateFormat(String format, Date date) {
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    public static Date stringPhaseDate(String dateStr, String format) throws ParseException {
        return new SimpleDateFormat(format, Locale.getDefault()).parse(dateStr);
    }

    /**
     * the first and the last moment of the day, week (Monday to Sunday), month or year that holds
     * the given day
     */
    public static Date[] getDateRange(Calendar day, DBController.DataRange range) {
        // The clone leaves the caller's Calendar untouched; every bound below is computed from
        // midnight of that day.
        Calendar from = (Calendar) day.clone();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        Calendar to = (Calendar) from.clone();
        switch (range) {
            case week:
                // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so (d+5)%7 is the number of days
                // back to Monday: Wednesday (4) gives 2, Monday (2) gives 0 and Sunday (1) gives
                // 6.
                from.add(Calendar.DAY_OF_MONTH, -((from.get(Calendar.DAY_OF_WEEK) + 5) % 7));
                to.setTime(from.getTime());
                to.add(Calendar.DAY_OF_MONTH, 7);
                break;
            case month:
                from.set(Calendar.DAY_OF_MONTH, 1);
                to.setTime(from.getTime());
                to.add(Calendar.MONTH, 1);
                break;
            case year:
                from.set(Calendar.DAY_OF_YEAR, 1);
                to.setTime(from.getTime());
                to.add(Calendar.YEAR, 1);
                break;
            default:
                to.add(Calendar.DAY_OF_MONTH, 1);
                break;
        }
        // Taking one millisecond off makes the end inclusive, so for 5 March the day range ends at
        // 23:59:59.999 rather than at midnight of 6 March.
        to.add(Calendar.MILLISECOND, -1);
        return new Date[]{from.getTime(), to.getTime()};
    }

    /**
     * days from startDate to endDate, both "yyyy-MM-dd"
     */
    public static long getDistanceDays(String startDate, String endDate) throws ParseException {
        Date start = stringPhaseDate(startDate, "yyyy-MM-dd");
        Date end = stringPhaseDate(endDate, "yyyy-MM-dd");
        // The millisecond difference is divided by 86,400,000 and rounded, so a 23 or 25 hour day
        // across a daylight-saving change still counts as 1; an end before the start gives a
        // negative count.
        return Math.round((end.getTime() - start.getTime()) / (24 * 60 * 60 * 1000d));
    }

    /**
     * shows the error's message; a server refusal carries it in its cause
     */
    public static void showError(Context context, Exception e) {
        String msg = null;
        if (e != null) {
            // The cause's message wins whenever it is present; if the exception is null or neither
            // message exists, the request-failed string is shown instead.
            msg = e.getCause() != null && e.getCause().getMessage() != null ? e.getCause().getMessage()
                    : e.getMessage();
        }
        Toast.makeText(context, msg == null ? context.getString(R.string.msg_request_failed) : msg,
                Toast.LENGTH_SHORT).show();
    }

    public static String formatCash(double cash) {
        return String.format(Locale.getDefault(), "%.2f", cash);
    }

    public static CharSequence cashText(String cash) {
        return cash;
    }

    public static String formatNumber(double number, String format) {
        return String.format(Locale.getDefault(), format, number);
    }

    /**
     * "0800", "1130" -> "08:00-11:30"
     */
    public static String formatTimePoint(String start, String end) {
        return toTimePoint(start) + "-" + toTimePoint(end);
    }

    private static String toTimePoint(String time) {
        // Only exactly four digits are split as HHmm, so "800" comes back unchanged and null
        // becomes an empty string.
        if (time != null && time.matches("\\d{4}")) {
            return time.substring(0, 2) + ":" + time.substring(2);
        }
        return time == null ? "" : time;
    }

    /**
     * birthday of a resident ID card, as "yyyy年MM月dd日"
     */
    public static String getBirthFromIDCard(String idCard) {
        // A 15-digit card holds a two-digit year at positions 6 to 11, so "19" is put in front; an
        // 18-digit card holds yyyyMMdd at positions 6 to 13. For example, 19900101 becomes
        // 1990年01月01日. Shorter input makes substring throw.
        String birth = idCard.length() == 15 ? "19" + idCard.substring(6, 12) : idCard.substring(6, 14);
        return birth.substring(0, 4) + "年" + birth.substring(4, 6) + "月" + birth.substring(6, 8) + "日";
    }

    /**
     * sex of a resident ID card: 1 male, 2 female
     */
    public static int getSexFromIdCard(String idCard) {
        // The sex digit is the last one on a 15-digit card and index 16 on an 18-digit card; an
        // odd digit gives 1 and an even digit gives 2.
        char c = idCard.length() == 15 ? idCard.charAt(14) : idCard.charAt(16);
        return (c - '0') % 2 == 1 ? 1 : 2;
    }

    public static String getData(String data) {
        return data == null ? "" : data.trim();
    }

    public static double getDoubleData(String data) {
        try {
            return Double.parseDouble(data);
        } catch (Exception e) {
            // Any parse failure, including null or blank input, yields 0, so callers cannot tell a
            // bad value from a real zero.
            return 0;
        }
    }

    public static void removeNull(List<?> list) {
        if (list == null) {
            return;
        }
        // Removing through the iterator avoids the ConcurrentModificationException that removing
        // inside a for-each loop would cause; the list must support remove.
        for (Iterator<?> it = list.iterator(); it.hasNext(); ) {
            if (it.next() == null) {
                it.remove();
            }
        }
    }

    /**
     * asks whether to bind a hospital card now
     */
    public static void showNoCardDialog(Activity activity, final INoCardCallback callback) {
        BaseDialog dlg = new BaseDialog(activity);
        // A touch outside the dialog does not close it, so the user has to choose one of the two
        // buttons.
        dlg.setCanceledOnTouchOutside(false);
        dlg.showHeader(true);
        dlg.showFooter(true);
        dlg.setTitle(activity.getText(R.string.dialog_title_prompt));
        dlg.setContent(activity.getText(R.string.msg_no_card));
        dlg.setTwoButton(activity.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The dialog is dismissed before the callback runs, so the callback can start
                // another screen or dialog without this one still showing.
                callback.isBindNow(false);
            }
        }, activity.getString(R.string.dialog_bind_card), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                callback.isBindNow(true);
            }
        });
        dlg.show();
    }
}
