/*
 * A dialog preference that picks a birth date with a date picker and persists it as epoch
 * milliseconds. Every showDialog rebuilds state: initialize seeds mCurrentDate from the stored
 * value, or from today minus AGE_DEFAULT_YEARS, and creates a fresh picker. The picker's date
 * callback writes into mCurrentDate, and its click listener forwards to this preference's onClick,
 * which saves on the positive button only when RegistrationUtils accepts the date.
 */
package com.talnemex.baselib.prefs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.DatePicker;

import java.util.Calendar;

public class PreferencePickerBirthday extends DialogPreference implements DatePickerDialog.OnDateSetListener {

    /**
     * Years subtracted from the current date to form the starting date when nothing valid is
     * stored.
     */
    public static final int AGE_DEFAULT_YEARS = 25;

    private MyDatePickerDialog mDialog;
    private Calendar mCurrentDate;

    public PreferencePickerBirthday(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferencePickerBirthday(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initialize() {
        setPersistent(true);
        mCurrentDate = Calendar.getInstance();

        // The shifted date is the default for getPersistedLong, so with nothing stored, or a
        // stored value that isBirthDateValid rejects, the picker opens 25 years before today.
        mCurrentDate.add(Calendar.YEAR, -AGE_DEFAULT_YEARS);
        final long birthDate = getPersistedLong(mCurrentDate.getTimeInMillis());
        if (RegistrationUtils.isBirthDateValid(birthDate)) {
            mCurrentDate.setTimeInMillis(birthDate);
        }

        mDialog = new MyDatePickerDialog(getContext(), this,
                mCurrentDate.get(Calendar.YEAR), mCurrentDate.get(Calendar.MONTH),
                mCurrentDate.get(Calendar.DAY_OF_MONTH));

        mDialog.setDialogOnClickListener(this);
    }

    /**
     * Returns the live Calendar rather than a copy; it stays null until the dialog has been shown
     * once, because only initialize assigns it.
     */
    public Calendar getDate() {
        return mCurrentDate;
    }

    @Override
    protected void showDialog(Bundle state) {
        // Reinitialising on every show makes the picker start from the latest persisted value.
        initialize();
        mDialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Only the in-memory date changes here; nothing is persisted until the positive button is
        // handled in onClick.
        mCurrentDate.set(year, monthOfYear, dayOfMonth);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);

        if (which == DialogInterface.BUTTON_POSITIVE) {
            long millis = mCurrentDate.getTimeInMillis();
            saveBirthday(millis);
        }
    }

    private void saveBirthday(long millis) {
        // A date that fails validation is dropped without notice and the previously stored value
        // stays.
        if (RegistrationUtils.isBirthDateValid(millis)) {
            persistLong(millis);
        }
    }

    /**
     * Date picker dialog that also forwards its button clicks to a second listener.
     */
    private static class MyDatePickerDialog extends DatePickerDialog {

        private OnClickListener mClickListener;

        public MyDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
            super(context, callBack, year, monthOfYear, dayOfMonth);
        }

        public void setDialogOnClickListener(DialogInterface.OnClickListener listener) {
            mClickListener = listener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The superclass runs first so the date-set callback has already updated mCurrentDate
            // before the forwarded click reads it.
            super.onClick(dialog, which);
            if (mClickListener != null) {
                mClickListener.onClick(dialog, which);
            }
        }
    }
}
