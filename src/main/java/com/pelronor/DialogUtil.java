/*
 * Static helpers for a light-themed progress dialog and for date and time pickers.
 * showDateTimePicker parses the initial value with a pattern chosen by type, then shows one picker
 * or chains a date picker into a time picker. The result goes to whichever listener fits the mode.
 */
package com.pelronor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.pelronor.hybird.md.engine.entity.UIDatePickerParam;
import com.pelronor.hybird.md.engine.util.MDTextUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 对话框工具：进度框、日期时间选择器
 */
public class DialogUtil {

    /**
     * 对话框按钮点击，index 为按钮在参数 buttons 中的位置
     */
    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    /**
     * confirm / prompt 的按钮点击，buttonIndex 为按钮在参数 buttons 中的位置
     */
    public interface OnButtonClickListener {
        void onClick(int buttonIndex);
    }

    /**
     * 先选日期再选时间后的回调，month 从 0 开始
     */
    public interface OnDateTimeSetListener {
        void onDateTimeSet(int year, int month, int day, int hour, int minute);
    }

    public static ProgressDialog createProgressDialog(Context context) {
        return new ProgressDialog(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }

    /**
     * 按 param.type 显示日期选择器（date）、时间选择器（time）或先日期后时间（其余），初始值为 param.date
     */
    public static void showDateTimePicker(UIDatePickerParam param, final Context context,
                                          final DatePickerDialog.OnDateSetListener dateSetListener,
                                          TimePickerDialog.OnTimeSetListener timeSetListener,
                                          final OnDateTimeSetListener dateTimeSetListener) {
        // A null param behaves like an unknown type: combined date and time, starting from now.
        String type = param == null ? null : param.type;
        final Calendar calendar = Calendar.getInstance();
        if (param != null && !MDTextUtil.isEmpty(param.date)) {
            // "date" uses yyyy-MM-dd, "time" uses HH:mm, and anything else uses yyyy-MM-dd HH:mm.
            // If the text does not match, the exception is printed and the calendar keeps the
            // current time.
            String pattern = "date".equals(type) ? "yyyy-MM-dd" : "time".equals(type) ? "HH:mm" : "yyyy-MM-dd HH:mm";
            try {
                calendar.setTime(new SimpleDateFormat(pattern, Locale.getDefault()).parse(param.date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Read before the branch so the combined mode's time picker also starts at the parsed hour
        // and minute; "09:05" with type "time" gives 9 and 5.
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);
        if ("time".equals(type)) {
            // true selects 24-hour display; only timeSetListener is used in this mode.
            new TimePickerDialog(context, timeSetListener, hour, minute, true).show();
            return;
        }
        DatePickerDialog.OnDateSetListener listener = dateSetListener;
        // For "date", the caller's dateSetListener receives the result directly. In every other
        // mode it is replaced and not called, so dateTimeSetListener must be non-null.
        if (!"date".equals(type)) {
            listener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, final int year, final int month, final int dayOfMonth) {
                    new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            dateTimeSetListener.onDateTimeSet(year, month, dayOfMonth, hourOfDay, minute);
                        }
                    }, hour, minute, true).show();
                }
            };
        }
        // Calendar.MONTH is 0-based like the picker's month, so no adjustment is needed and the
        // callbacks also receive 0-based months.
        new DatePickerDialog(context, listener, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }
}
