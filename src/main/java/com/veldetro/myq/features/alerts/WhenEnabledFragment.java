/*
 * Edits when an alert is active: either all day, or between a from time and a to time on chosen
 * weekdays. newInstance stores the AlertRule in the arguments. onCreateView reads it back, fills
 * the time and day labels, and wires the all-day toggle and the three rows to pickers. Each change
 * is written into the same AlertRule object, and returnResult sets it as the host activity's
 * RESULT_OK extra under "alert", so the caller receives the latest edit when the screen closes.
 */
package com.veldetro.myq.features.alerts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.alerts.AlertRule;
import com.veldetro.myq.dialog.DayPickerDialog;
import com.veldetro.myq.dialog.TimePickerDialogFragment;
import com.veldetro.myq.format.TimeFormatter;

import java.util.Calendar;

public class WhenEnabledFragment extends Fragment {
    /**
     * Start and end of the active window, read from the alert in onCreateView and updated by the
     * time picker.
     */
    private int fromTime;
    private int toTime;
    /**
     * Day flags read in onCreateView and given to the day picker as its initial selection; index 0
     * is the first entry in formatDays' names.
     */
    private boolean[] days;
    private AlertRule alert;
    private LinearLayout timeDaysLayout;
    private TextView fromTimeText;
    private TextView toTimeText;
    private TextView daysText;
    /**
     * One intent is reused by every returnResult call, so each call overwrites its "alert" extra.
     */
    Intent resultIntent = new Intent();

    private View.OnClickListener createFromTimeListener() {
        return new View.OnClickListener() {

            public void onClick(View view) {
                pickTime(true);
            }
        };
    }

    public static WhenEnabledFragment newInstance(AlertRule alert) {
        WhenEnabledFragment fragment = new WhenEnabledFragment();
        Bundle args = new Bundle();
        args.putSerializable("alert", alert);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Joins the short names of the checked days with ", " in the order M, T, W, Th, F, Sa, Su.
     * Flags for indexes 0 and 2 give the M and W strings joined, and no flags give an empty
     * string. The array needs at least 7 entries.
     */
    private String formatDays(boolean[] days) {
        StringBuilder result = new StringBuilder();
        String[] dayNames = new String[]{getString(R.string.M), getString(R.string.T), getString(R.string.W), getString(R.string.Th), getString(R.string.F), getString(R.string.Sa), getString(R.string.Su)};

        for (int i = 0; i < 7; i++) {
            if (days[i]) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(dayNames[i]);
            }
        }

        return result.toString();
    }

    private void setTimeText(TextView timeText, int timeInSeconds) {
        // Formats with the host activity as context, so it needs the fragment to be attached.
        timeText.setText(TimeFormatter.formatMinutesOfDay(getActivity(), timeInSeconds));
    }

    private void pickTime(final boolean isFromTime) {
        // times are stored as seconds after midnight
        int timeInSeconds = isFromTime ? fromTime : toTime;
        // Example: 30600 seconds gives 30600 / 3600 = 8 hours and 30600 / 60 − 8 × 60 = 510 − 480
        // = 30 minutes, so the picker opens at 08:30.
        int timeInHours = timeInSeconds / 60 / 60;
        int minutesUnused = timeInSeconds / 60 - timeInHours * 60;
        // The calendar starts at the current time, and only the hour and minute are replaced
        // before it goes to the picker.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, timeInHours);
        cal.set(Calendar.MINUTE, minutesUnused);

        TimePickerDialogFragment t = new TimePickerDialogFragment();
        t.setListener(new TimePickerDialogFragment.OnTimeChosenListener() {
            public void onTimeChosen(int hourOfDay, int minute) {
                // Example: picking 17:45 stores (17 × 60 + 45) × 60 = 63900 seconds.
                int newTimeInSeconds = (hourOfDay * 60 + minute) * 60;
                TextView text;
                if (isFromTime) {
                    text = fromTimeText;
                    fromTime = newTimeInSeconds;
                    alert.setStartSeconds(fromTime);
                } else {
                    text = toTimeText;
                    toTime = newTimeInSeconds;
                    alert.setEndSeconds(toTime);
                }

                setTimeText(text, newTimeInSeconds);
                // The result is refreshed after every pick, so leaving the screen at any point
                // returns the edits made so far.
                returnResult();
            }
        });

        Bundle args = new Bundle();
        // The calendar is passed to the dialog under the "TimePickerFragment" key.
        args.putSerializable("TimePickerFragment", cal);
        t.setArguments(args);

        t.show(getActivity().getSupportFragmentManager(), null);
    }

    private View.OnClickListener createToTimeListener() {
        return new View.OnClickListener() {

            public void onClick(View view) {
                pickTime(false);
            }
        };
    }

    private View.OnClickListener createDaysListener() {
        return new View.OnClickListener() {

            public void onClick(View view) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The dialogInterface is the DayPickerDialog itself, so the cast gives
                        // access to its checked days.
                        DayPickerDialog dialog = (DayPickerDialog) dialogInterface;
                        boolean[] days = dialog.getCheckedDays();
                        daysText.setText(formatDays(days));
                        // Both day setters on the alert receive the same array.
                        alert.setDaysOfWeek(days);
                        alert.setDays(days);
                        returnResult();
                    }

                };

                // The dialog opens with the days array read in onCreateView.
                DayPickerDialog dialog = new DayPickerDialog(getActivity(), listener, days);
                dialog.show();
            }
        };
    }

    private void returnResult() {
        resultIntent.putExtra("alert", alert);
        // Calls getActivity(), so it only works while the fragment is attached.
        getActivity().setResult(Activity.RESULT_OK, resultIntent);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.when_enabled, container, false);
        getActivity().setTitle(R.string.WhenEnabledAlert);

        // Requires the arguments set by newInstance, with a non-null alert under "alert".
        alert = (AlertRule) getArguments().getSerializable("alert");

        fromTime = alert.getStartSeconds();
        toTime = alert.getEndSeconds();

        fromTimeText = (TextView) view.findViewById(R.id.EditRule_TextView_FromTime);
        toTimeText = (TextView) view.findViewById(R.id.EditRule_TextView_ToTime);
        daysText = (TextView) view.findViewById(R.id.EditRule_TextView_Days);

        CompoundButton allDayToggle = (CompoundButton) view.findViewById(R.id.EditRule_Toggle_AlertAlways);

        days = alert.getDays();

        daysText.setText(formatDays(days));
        setTimeText(fromTimeText, alert.getStartSeconds());
        setTimeText(toTimeText, alert.getEndSeconds());
        timeDaysLayout = (LinearLayout) view.findViewById(R.id.EditRule_TimeDaysSection);

        // The listener is attached before setChecked is called. setChecked therefore fires it when
        // the stored all-day value differs from the toggle's current state, which also sets the
        // result.
        allDayToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton button, boolean checked) {
                timeDaysLayout.setVisibility(checked ? View.GONE : View.VISIBLE);
                alert.setAllDay(checked);
                returnResult();
            }
        });

        allDayToggle.setChecked(alert.isAllDay());
        // When all day is off, the time and day section is shown even if the listener did not
        // fire.
        if (!alert.isAllDay()) {
            timeDaysLayout.setVisibility(View.VISIBLE);
        }

        InstrumentationCallbacks.setOnClickListenerCalled(view.findViewById(R.id.EditRule_FromTimeRow), createFromTimeListener());
        InstrumentationCallbacks.setOnClickListenerCalled(view.findViewById(R.id.EditRule_ToTimeRow), createToTimeListener());
        InstrumentationCallbacks.setOnClickListenerCalled(view.findViewById(R.id.on_these_days_row), createDaysListener());

        return view;
    }

    public void onPause() {
        super.onPause();
    }
}
