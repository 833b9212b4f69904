/*
 * Wraps a platform TimePickerDialog in a support DialogFragment and reports the chosen hour and
 * minute through OnTimeChosenListener. The caller puts the starting time in the arguments bundle
 * as a Calendar, can force 24-hour display and set a title through the setters, and then shows the
 * fragment. onCreate reads the Calendar, onCreateDialog builds the dialog from it, and onTimeSet
 * passes the result on unless Cancel was pressed.
 */
package com.veldetro.myq.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.veldetro.android.craftsman.assurelink.R;

import java.util.Calendar;

public class TimePickerDialogFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    private OnTimeChosenListener listener;
    /**
     * Set by the Cancel button and never cleared, so after a cancel this instance stops passing on
     * any further onTimeSet calls.
     */
    private boolean cancelled;
    private boolean is24Hour;
    private Calendar calendar;
    private String title;

    public void setListener(OnTimeChosenListener listener) {
        this.listener = listener;
    }

    public void setTitle2(String title) {
        this.title = title;
    }

    public void set24Hour(boolean is24Hour) {
        this.is24Hour = is24Hour;
    }

    public interface OnTimeChosenListener {
        public void onTimeChosen(int hour, int minute);
    }

    public TimePickerDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments bundle must be present; a missing "TimePickerFragment" entry leaves
        // calendar null, and the current time is used instead.
        calendar = (Calendar) args.getSerializable("TimePickerFragment");
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // Forcing works in one direction only: is24Hour true always gives 24-hour mode, while
        // false leaves the choice to the device setting, so a device set to 24-hour still shows
        // 24-hour.
        boolean use24Hours = DateFormat.is24HourFormat(getActivity());
        if (is24Hour) {
            use24Hours = true;
        }

        TimePickerDialog dialog = new TitledTimePickerDialog(getActivity(), this, hourOfDay, minute, use24Hours);

        if (title != null) {
            dialog.setTitle(title);
        }
        // Replaces the negative button so that Cancel only records the flag; onTimeSet checks that
        // flag before calling the listener.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelled = true;
            }
        });

        return dialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (!cancelled) {
            if (listener != null) {
                listener.onTimeChosen(hourOfDay, minute);
            }
        }
    }

    // Keeps the custom title instead of the picked time as the time changes
    private class TitledTimePickerDialog extends TimePickerDialog {
        public TitledTimePickerDialog(Activity context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
            super(context, callBack, hourOfDay, minute, is24HourView);
        }

        @Override
        public void onTimeChanged(TimePicker view, int hour, int minuteOfHour) {
            // The title is set again after the superclass handles the change, so the custom title
            // is the one left showing.
            super.onTimeChanged(view, hour, minuteOfHour);
            if (title != null) {
                setTitle(title);
            }
        }
    }
}
