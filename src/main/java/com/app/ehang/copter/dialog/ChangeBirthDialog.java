/*
 * Three wheels pick a birth date: year from FIRST_YEAR through the year current at construction, a
 * cyclic month, and a cyclic day. Any change of year or month rebuilds the day wheel for that
 * month's length and clamps the kept day into range. setDate preselects a date, and confirm
 * reports the texts the three wheels show. Either button closes the dialog, which opens at the
 * window bottom.
 */
package com.app.ehang.copter.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.NumberPicker;

import com.app.ehang.copter.R;
import com.app.ehang.copter.dialog.base.BaseDialog;
import com.app.ehang.copter.widget.wheelview.ArrayWheelAdapter;
import com.app.ehang.copter.widget.wheelview.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Bottom wheels for year, month and day, from 1900 to this year. The day wheel follows the chosen
 * month's length. Confirming hands plain numbers ("1990", "7", "29") to the listener.
 */
public class ChangeBirthDialog extends BaseDialog implements NumberPicker.OnValueChangeListener {
    /**
     * Year wheel index i stands for year FIRST_YEAR + i, so index 90 is 1990.
     */
    private static final int FIRST_YEAR = 1900;
    private WheelView wvYear, wvMonth, wvDay;
    private OnBirthListener birthListener;

    public ChangeBirthDialog(Context context) {
        super(context, R.style.myWheelDialog);
        setContentView(R.layout.dialog_change_wheel);
        wvYear = (WheelView) findViewById(R.id.wvLeft);
        wvMonth = (WheelView) findViewById(R.id.wvCenter);
        wvDay = (WheelView) findViewById(R.id.wvRight);
        wvYear.setAdapter(new ArrayWheelAdapter<>(numbers(FIRST_YEAR, Calendar.getInstance().get(Calendar.YEAR))));
        wvMonth.setAdapter(new ArrayWheelAdapter<>(numbers(1, 12)));
        // Only month and day are made cyclic; the year wheel's wrapping is left as the wheel sets
        // it.
        wvMonth.setCyclic(true);
        wvDay.setCyclic(true);
        // Builds the first day list from the wheels' current positions, with day 1 selected.
        updateDays(1);
        wvYear.setOnValueChangedListener(this);
        wvMonth.setOnValueChangedListener(this);
        findViewById(R.id.btnNegative).setOnClickListener(this);
        findViewById(R.id.btnPositive).setOnClickListener(this);
    }

    /**
     * Both ends are inclusive, so numbers(1, 12) gives twelve items; from > to gives an empty
     * list.
     */
    private static List<Integer> numbers(int from, int to) {
        List<Integer> list = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            list.add(i);
        }
        return list;
    }

    /**
     * Refills the day wheel for the chosen year and month, keeping the day where it still exists.
     */
    private void updateDays(int day) {
        Calendar calendar = Calendar.getInstance();
        // getInstance starts at the current time; clearing means only the year, month and day set
        // next count.
        calendar.clear();
        // The month wheel's 0-based index is Calendar's 0-based month. Year index 100 and month
        // index 1 give February 2000, so days is 29.
        calendar.set(FIRST_YEAR + wvYear.getCurrentItem(), wvMonth.getCurrentItem(), 1);
        int days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        wvDay.setAdapter(new ArrayWheelAdapter<>(numbers(1, days)));
        // The day is clamped to 1..days and turned into an index: a kept 31 on a 28-day February
        // gives 28, index 27.
        wvDay.setCurrentItem(Math.min(Math.max(day, 1), days) - 1);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // A year change also refills, since a leap year changes February's length; the current day
        // index + 1 is the day number kept.
        updateDays(wvDay.getCurrentItem() + 1);
    }

    public void setDate(int year, int month, int day) {
        // Year and 1-based month become wheel indexes before the day list is rebuilt for them.
        wvYear.setCurrentItem(year - FIRST_YEAR);
        wvMonth.setCurrentItem(month - 1);
        updateDays(day);
    }

    public void setBirthdayListener(OnBirthListener birthListener) {
        this.birthListener = birthListener;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btnPositive && birthListener != null) {
            birthListener.onClick(wvYear.getCurrentText(), wvMonth.getCurrentText(), wvDay.getCurrentText());
        }
        dismiss();
    }

    @Override
    public void show() {
        getWindow().setGravity(Gravity.BOTTOM);
        super.show();
    }

    public interface OnBirthListener {
        void onClick(String year, String month, String day);
    }
}
