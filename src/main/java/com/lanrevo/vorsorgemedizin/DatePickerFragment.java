/*
 * Shows a date picker that starts on a given or current date and reports the chosen date directly
 * to the hosting context. That host must implement DatePickerDialog.OnDateSetListener.
 */
package com.lanrevo.vorsorgemedizin;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;
import java.util.TimeZone;

@SuppressWarnings({"unused", "WeakerAccess"})
public class DatePickerFragment extends DialogFragment {
    private Context context;
    // By default this is the current moment, read in UTC once the constructor has run.
    private Calendar calendar = Calendar.getInstance();

    public DatePickerFragment() {
        // Set calendar to UTC
        TimeZone utc = TimeZone.getTimeZone("UTC");
        calendar.setTimeZone(utc);
    }

    public DialogFragment setCalendar(Calendar calendar) {
        // Stores the caller's calendar in place of the default, so its own time zone is used when
        // reading the fields. Returning this allows calls to be chained.
        this.calendar = calendar;
        return this;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, which is the form DatePickerDialog expects, so no adjustment
        // is needed.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Throws ClassCastException if the attached context does not implement OnDateSetListener.
        return new DatePickerDialog(this.context, (DatePickerDialog.OnDateSetListener) this.context, year, month, day);
    }
}
