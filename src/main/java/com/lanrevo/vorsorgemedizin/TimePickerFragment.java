/*
 * Shows a time picker that starts at a given or current time and reports the chosen time directly
 * to the hosting context. That host must implement TimePickerDialog.OnTimeSetListener.
 */
package com.lanrevo.vorsorgemedizin;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;
import java.util.TimeZone;

@SuppressWarnings({"unused", "WeakerAccess"})
public class TimePickerFragment extends DialogFragment {
    private Context context;
    // By default this is the current moment, read in UTC once the constructor has run.
    private Calendar calendar = Calendar.getInstance();

    public TimePickerFragment() {
        // Set calendar to UTC
        TimeZone utc = TimeZone.getTimeZone("UTC");
        calendar.setTimeZone(utc);
    }

    public DialogFragment setCalendar(Calendar calendar) {
        // Stores the caller's calendar in place of the default, so its time zone decides the hour
        // shown. Returning this allows calls to be chained.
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
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // The 24-hour flag comes from a string resource. Any value other than "true", ignoring
        // case, gives the 12-hour format. The cast fails if the host is not a listener.
        return new TimePickerDialog(this.context, (TimePickerDialog.OnTimeSetListener) this.context, hour,
                                    minute, Boolean.parseBoolean(getString(R.string.use_24_hour_format)));
    }
}
