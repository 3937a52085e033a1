/*
 * Stand-in for TimePickerBuilder of com.xuexiang.xui, which no registry serves: only the members that the
 * app calls. build() gives the platform's date picker, titled; the chosen date goes to the listener.
 */
package com.xuexiang.xui.widget.picker.widget.builder;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

public class TimePickerBuilder {
    private final Context context;
    private final OnTimeSelectListener listener;
    private String title;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public TimePickerBuilder setTitleText(String title) {
        this.title = title;
        return this;
    }

    /**
     * This gives a platform DatePickerDialog, not the library's TimePickerView, and the chosen
     * date always carries midnight local time.
     */
    public DatePickerDialog build() {
        Calendar today = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(context, (view, year, month, day) -> {
            Calendar chosen = Calendar.getInstance();
            chosen.clear();
            chosen.set(year, month, day);
            listener.onTimeSelect(chosen.getTime(), view);
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(title);
        return dialog;
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }
}
