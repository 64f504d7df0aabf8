package com.meldenix.rentcar.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.meldenix.rentcar.R;

import java.util.Calendar;

/**
 * A simple dialog containing {@link android.widget.NumberPicker}s for date and time.
 */
public class DateTimePickerDialog1 extends AlertDialog implements DialogInterface.OnClickListener {

    private NumberPicker mYear;
    private NumberPicker mMouth;
    private NumberPicker mDayOfMouth;
    private NumberPicker mHourOfDay;
    private NumberPicker mMinute;

    private OnDateTimeSetListener mDateTimeListener;

    /**
     * The callback used to indicate the user is done filling in the date.
     */
    public interface OnDateTimeSetListener {

        /**
         * @param year        The year that was set.
         * @param monthOfYear The month that was set (1-12).
         * @param dayOfMonth  The day of the month that was set.
         */
        void onDateTimeSet(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute);
    }

    /**
     * @param context         The context the dialog is to run in.
     * @param initialYear     The initial year of the dialog.
     * @param initialMonth    The initial month of the dialog.
     * @param initialDay      The initial day of the dialog.
     */
    public DateTimePickerDialog1(Context context, int initialYear, int initialMonth,
                                 int initialDay, int initialHour, int initialMinute, OnDateTimeSetListener callBack) {

        super(context);

        mDateTimeListener = callBack;

        Context themeContext = getContext();
        View view = LayoutInflater.from(themeContext).inflate(R.layout.datepicker_dialog, null);
        setView(view);
        setButton(BUTTON_POSITIVE, "确定", this);
        setButton(BUTTON_NEGATIVE, "取消", this);

        mYear = (NumberPicker) view.findViewById(R.id.year);
        mYear.clearFocus();
        mYear.setMinValue(0);
        mYear.setMaxValue(Integer.MAX_VALUE);
        mYear.setValue(initialYear);

        mMouth = (NumberPicker) view.findViewById(R.id.mouth);
        mMouth.clearFocus();
        mMouth.setMinValue(1);
        mMouth.setMaxValue(12);
        // initialMonth is taken as 0-based, as Calendar.MONTH is, while the picker and the
        // listener use 1-12; e.g. 0 shows and returns 1.
        mMouth.setValue(initialMonth+1);

        mDayOfMouth = (NumberPicker) view.findViewById(R.id.dayOfMouth);
        mDayOfMouth.clearFocus();
        mDayOfMouth.setMinValue(1);
        // 获取所选年月的最大天数，年或月改变时随之改变。
        NumberPicker.OnValueChangeListener monthDays = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Calendar month = Calendar.getInstance();
                month.set(mYear.getValue(), mMouth.getValue() - 1, 1);
                mDayOfMouth.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
        };
        monthDays.onValueChange(mMouth, 0, 0);
        mYear.setOnValueChangedListener(monthDays);
        mMouth.setOnValueChangedListener(monthDays);
        mDayOfMouth.setValue(initialDay);

        mHourOfDay = (NumberPicker) view.findViewById(R.id.hour);
        mHourOfDay.clearFocus();
        mHourOfDay.setMinValue(0);
        mHourOfDay.setMaxValue(23);
        mHourOfDay.setValue(initialHour);

        final String [] minutes_code=new String[]{"00","10","20","30","40","50"};
        mMinute = (NumberPicker) view.findViewById(R.id.minute);
        mMinute.clearFocus();
        mMinute.setDisplayedValues(minutes_code);
        mMinute.setMinValue(0);
        mMinute.setMaxValue(minutes_code.length-1);
        // Integer division picks the 10-minute slot, e.g. 37 -> 3 -> "30".
        int tempMinute = initialMinute / 10;
        // Since 59 / 10 = 5, index 6 only occurs for minute values 60-69, which wrap to "00".
        mMinute.setValue(tempMinute==6?0:tempMinute);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_POSITIVE:
                if (mDateTimeListener != null) {
                    // The minute passed on is the slot index 0-5, not minutes; "40" arrives as 4.
                    mDateTimeListener.onDateTimeSet(mYear.getValue(), mMouth.getValue(), mDayOfMouth.getValue(), mHourOfDay.getValue(), mMinute.getValue());
                }
                break;
            case BUTTON_NEGATIVE:
                // Cancelling here means any OnCancelListener set on the dialog also fires.
                cancel();
                break;
        }
    }

    @Override
    protected void onStop() {
    }

}
