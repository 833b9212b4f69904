/*
 * Shows a time picker and a time zone spinner in one dialog and returns the chosen hour, minute
 * and time zone id through OnTimeSelectedListener. Callers set the initial values, the listener
 * and the 24-hour flag before showing it. onCreateDialog titles the dialog with the formatted time
 * and starts an asynchronous time zone request. onCreateView wires up the picker, spinner and
 * buttons, and the request's callback fills the spinner and preselects the current zone. The hour,
 * minute and timeZoneId fields are shared by all three paths and are what the OK button reports.
 */
package com.veldetro.myq.dialog;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.account.UserApi;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.adapter.MapSpinnerAdapter;
import com.veldetro.myq.alerts.AccountInfo;
import com.veldetro.myq.alerts.DeviceOption;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TimeZoneDialogFragment extends DialogFragment {
    private TextView timeZoneText;
    private Spinner timeZoneSpinner;
    private boolean is24Hour;
    private int hour;
    private int minute;
    private String timeZoneId;
    private String timeZoneName;
    private TimePicker timePicker;
    private OnTimeSelectedListener listener;
    private MapSpinnerAdapter timeZoneAdapter;
    private Map<String,String> timeZoneMap;
    /**
     * Holds the options from the last successful time zone load and stays null until the callback
     * arrives; the OK button uses it to turn the spinner's selected display name back into an id.
     */
    private ArrayList<DeviceOption> timeZones;
    private String fixedTitle;
    private Dialog dialog;

    public interface OnTimeSelectedListener {
        public void onTimeSelected(int hour, int minute, String timeZoneId);
    }

    public TimeZoneDialogFragment() {
    }

    public void setInitialValues(int hour, int minute, String timeZoneId) {
        this.hour = hour;
        this.minute = minute;
        this.timeZoneId = timeZoneId;
    }

    public void setListener(OnTimeSelectedListener listener) {
        this.listener = listener;
    }

    public void set24Hour(boolean is24Hour) {
        this.is24Hour = is24Hour;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.requestWindowFeature(STYLE_NO_TITLE);
        }
        if (fixedTitle != null) {
            dialog.setTitle(fixedTitle);
        } else {
            // Without a fixed title, the title shows the initial time in 12-hour form, and the
            // picker's change listener keeps it up to date.
            dialog.setTitle(formatTime(hour, minute));
        }

        loadTimeZones();

        return dialog;
    }

    /**
     * Turns the numbers into a 24-hour string and then into a 12-hour string with AM/PM. For
     * example, 14 and 5 become "14:05" and then "02:05 PM", and 0 and 0 become "12:00 AM". If
     * parsing fails, the 24-hour string is returned.
     */
    private String formatTime(int hour, int minute) {
        String timeString = String.format(Locale.US,"%02d:%02d", hour, minute);

        SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm", Locale.US);
        SimpleDateFormat dialogFormat = new SimpleDateFormat("hh:mm a", Locale.US);

        try {
            Date date = outputFormat.parse(timeString);
            timeString = dialogFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return timeString;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_timepicker, container, false);

        timeZoneText = (TextView) view.findViewById(R.id.text_timepicker_timezone);
        timePicker = (TimePicker) view.findViewById(R.id.time_timepicker);
        timePicker.setIs24HourView(is24Hour);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Stores each change, so the fields hold the latest time even before OK is
                // pressed.
                TimeZoneDialogFragment.this.hour = hourOfDay;
                TimeZoneDialogFragment.this.minute = minute;
                if (fixedTitle == null) {
                    dialog.setTitle(formatTime(hourOfDay, minute));
                }
            }
        });

        TextView cancelButton = (TextView) view.findViewById(R.id.cancel_button);
        InstrumentationCallbacks.setOnClickListenerCalled(cancelButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView okButton = (TextView) view.findViewById(R.id.text_timepicker_ok_button);
        InstrumentationCallbacks.setOnClickListenerCalled(okButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the picker again instead of relying on the change listener, so the
                // reported time matches what is on screen.
                TimeZoneDialogFragment.this.hour =  timePicker.getCurrentHour();
                TimeZoneDialogFragment.this.minute =  timePicker.getCurrentMinute();
                if (listener != null) {
                    // Before the load callback has run, or if it failed, timeZones is null and the
                    // id from setInitialValues is reported unchanged; a selected name that matches
                    // no option also leaves the id as it was.
                    if (timeZones != null) {
                        String selectedZone = timeZoneSpinner.getSelectedItem().toString();
                        for (DeviceOption option : timeZones) {
                            if (option.getName().equals(selectedZone)) {
                                timeZoneId = option.getValue();
                                break;
                            }
                        }
                    }
                    listener.onTimeSelected(hour, minute, timeZoneId);
                }
                // Dismisses whether or not a listener is set, so without one the choice is
                // dropped.
                dialog.dismiss();
            }
        });

        timeZoneSpinner = (Spinner) view.findViewById(R.id.spinner_timepicker_timezone);

        // The adapter starts from an empty map; loadTimeZones later supplies the names through
        // setEntries.
        timeZoneMap = new HashMap<>();

        timeZoneAdapter = new MapSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item, timeZoneMap, true);
        timeZoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeZoneSpinner.setAdapter(timeZoneAdapter);


        return view;
    }

    private void loadTimeZones() {
        // The callback uses timeZoneAdapter, timeZoneSpinner and timeZoneText, which are assigned
        // in onCreateView.
        AppServices.getApiClient().getTimezones(new UserApi.TimezonesCallback() {
            @Override
            public void onTimezones(Map<String, String> names, ArrayList<DeviceOption> zones, ArrayList<DeviceOption> timezones) {
                AccountInfo accountInfo = AppServices.getAccountManager().getAccountInfo();
                timeZoneAdapter.setEntries(names);
                timeZoneAdapter.notifyDataSetChanged();
                if (timezones != null) {
                    timeZones = timezones;
                    // If there is no initial id, the account's time zone id is used after its DST
                    // suffix is stripped, so an explicit id takes precedence.
                    String zoneId = timeZoneId;
                    if (TextUtils.isEmpty(zoneId)) {
                        zoneId = MapSpinnerAdapter.stripDstSuffix(accountInfo.getTimeZoneId());
                    }
                    for (DeviceOption option : timezones) {
                        if (option.getValue().equals(zoneId)) {
                            // The spinner position is found by looking up the option's display
                            // name in the adapter.
                            Integer timeZoneIndex = timeZoneAdapter.indexOfValue(option.getName());
                            timeZoneSpinner.setSelection(timeZoneIndex);
                            timeZoneName = option.getName().trim();
                            if (fixedTitle == null && timeZoneName != null) {
                                // Name is "(offset)city", shown as "city (GMToffset)"
                                int endBracket = timeZoneName.indexOf(')');
                                // Expects the trimmed name to begin with '(' and contain ')'. For
                                // "(-06:00)Chicago", endBracket is 7, particular is "-06:00" and
                                // city is "Chicago", which gives "Chicago (GMT-06:00)".
                                String particular = timeZoneName.substring(1, endBracket);
                                String city = timeZoneName.substring(endBracket + 1);
                                timeZoneText.setText(String.format(Locale.US, "%s (GMT%s)", city, particular));
                            }
                            break;
                        }
                    }
                }
            }

            @Override
            public void onTimezonesFailed() {

            }
        });

    }
}
