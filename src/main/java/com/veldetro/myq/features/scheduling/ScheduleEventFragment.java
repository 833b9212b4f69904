/*
 * Edits one schedule: its name, time of day with time zone, days of week, push and email alerts,
 * and the device states it drives. It works on the Automation held by ScheduleEventActivity. The
 * edited time, days and alert flags stay in fields until saveSchedule writes them back and calls
 * create or update. The saved flag ties this fragment to the activity's back handling: save,
 * delete and discard set it and then call activity.onBackPressed, which then finishes normally,
 * while an unset flag sends back presses to handleBack. onResume redraws the device rows each time
 * the fragment becomes visible again.
 */
package com.veldetro.myq.features.scheduling;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.account.RuleSceneClient;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.myq.dialog.DayPickerDialog;
import com.veldetro.myq.dialog.TimeZoneDialogFragment;
import com.veldetro.myq.alerts.Automation;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.fragment.BaseHeaderFragment;
import com.veldetro.myq.features.analytics.TimingAnalytics;
import com.veldetro.myq.format.MessageHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * This fragment displays an event and a list of devices + states for the event
 */
public class ScheduleEventFragment extends BaseHeaderFragment {
	private ScheduleEventActivity activity;
	private Automation schedule;
	private MessageHelper messageHelper;
	/**
	 * Start time in seconds after midnight; for example, 7:30 is 27000.
	 */
	private int timeOfDaySeconds;

	private boolean emailAlert;
	private boolean pushAlert;

	/**
	 * The activity reads this through isSaved; true lets the next back press leave the screen.
	 */
	private boolean saved = false;
	private boolean isNewSchedule = false;
	private boolean[] checkedDays;

	private TextView nameText;
	private TextView daysText;
	private TextView timeText;
	private SwitchCompat emailSwitch;
	private SwitchCompat pushSwitch;
	private LinearLayout deviceListContainer;
	private DialogInterface.OnClickListener dismissListener;

	/**
	 * On success, saved is set before activity.onBackPressed, so the activity skips handleBack and
	 * closes. On failure the returned message is shown and the editor stays open.
	 */
	private void deleteSchedule(final Automation schedule) {
		AppServices.getApiClient().deleteScene(schedule, new RuleSceneClient.SceneListCallback() {
			@Override
			public void onScenes(boolean success, String errorMessage, List<Automation> scenes) {
				if (success) {
					saved = true;
					activity.onBackPressed();
				} else {
					activity.getHelper().showMessage(errorMessage);
				}
			}
		});
	}

	/**
	 * is_new only labels the timing analytics event. The progress message shown by saveSchedule is
	 * dismissed in both branches, and closing the failure message restarts the schedule timer
	 * through dismissListener.
	 */
	private void onSaveResult(boolean success, boolean is_new, String errorMessage) {
		messageHelper.dismissAll();
		TimingAnalytics.trackFlow(is_new, success ? TimingAnalytics.Outcome.SUCCESS : TimingAnalytics.Outcome.FAILURE,
				TimingAnalytics.ActionType.SCHEDULE);
		if (success) {
			saved = true;
			activity.onBackPressed();
		} else {
			messageHelper.showMessage(errorMessage, getString(R.string.SaveScheduleFailed), dismissListener);
		}
	}

	/**
	 * Splits the stored seconds for the dialog. For example, 27000 gives 450 minutes, hour 7, and
	 * minute 450 - 420 = 30.
	 */
	private void showTimePicker() {
		final int minutes = timeOfDaySeconds / 60;
		final int timeOfdayHours = minutes / 60;

		TimeZoneDialogFragment timeDialog = new TimeZoneDialogFragment();
		timeDialog.setListener(new TimeZoneDialogFragment.OnTimeSelectedListener() {

			@Override
			public void onTimeSelected(int hourOfDay, int minute, String timezone) {
				// The chosen zone goes straight onto the schedule, while the time stays in the
				// field until saveSchedule. Picking 7:30 stores 7*3600 + 30*60 = 27000.
				schedule.setTimeZone(timezone);
				timeOfDaySeconds = hourOfDay * 3600 + minute * 60;
				timeText.setText(MyqUtils.getLocalizedWeekday(timeOfDaySeconds));
			}
		});

		timeDialog.set24Hour(DateFormat.is24HourFormat(activity));
		timeDialog.setInitialValues(timeOfdayHours, minutes - (timeOfdayHours * 60), schedule.getTimeZone());
		timeDialog.show(getActivity().getSupportFragmentManager(), null);
	}

	private void showDayPicker() {
		DayPickerDialog picker = new DayPickerDialog(getActivity(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				DayPickerDialog days = (DayPickerDialog) dialog;
				// The picked array stays in the field until saveSchedule copies it onto the
				// schedule.
				checkedDays = days.getCheckedDays();
				daysText.setText(Automation.formatDays(days.getCheckedDays()));
			}
		}, checkedDays);

		picker.show();
	}

	/**
	 * Setting saved first makes the following activity.onBackPressed close the screen instead of
	 * calling handleBack again.
	 */
	private void closeWithoutSaving() {
		saved = true;
		TimingAnalytics.trackFlow(isNewSchedule, TimingAnalytics.Outcome.CANCEL, TimingAnalytics.ActionType.SCHEDULE);
		activity.onBackPressed();
	}

	/**
	 * Compares the editor's fields with the schedule. Days are checked through the shown label
	 * text and the array length, and device states through devicesUnchanged.
	 */
	private boolean isUnchanged() {
		return nameText.getText().toString().equals(schedule.getName()) &&
				timeOfDaySeconds == schedule.getStartTime() &&
				daysText.getText().toString().equals(schedule.getLabel()) &&
				pushAlert == schedule.isPushNotify() &&
				emailAlert == schedule.isEmailAlert() &&
				checkedDays.length == schedule.getDaysOfWeek().length &&
				devicesUnchanged();
	}

	private void saveSchedule() {
		// Fields are written onto the shared schedule before validation, so a failed check still
		// leaves the new time, alert flags and name on the event.
		activity.hideKeyboard();
		schedule.setStartTime(timeOfDaySeconds);
		schedule.setEmailAlert(emailAlert);
		schedule.setPushNotify(pushAlert);

		String scheduleName = nameText.getText().toString().trim();
		schedule.setName(scheduleName);

		// The name is trimmed first, so a name made only of spaces counts as empty. Each failed
		// check logs a validation error and shows a dialog whose dismissListener restarts the
		// timer.
		if (scheduleName.isEmpty()) {
			TimingAnalytics.trackFlow(isNewSchedule, TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.SCHEDULE,
					getText(R.string.ScheduleNameRequired).toString());
			activity.getHelper().showPositiveDialog(R.string.No_Schedule_Name, R.string.ScheduleNameRequired, R.string.OK, dismissListener);
			return;
		}

		if (schedule.getDeviceStates().size() == 0) {
			TimingAnalytics.trackFlow(isNewSchedule, TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.SCHEDULE,
					getText(R.string.Schedule_NoDevicesSelected).toString());
			messageHelper.showPositiveDialog(R.string.No_Device_Error, R.string.Schedule_NoDevicesSelected, R.string.OK, dismissListener);
			return;
		}

		// Days are set just before the label check, which reads the schedule's label to detect
		// that no day is selected.
		schedule.setDaysOfWeek(checkedDays);

		if (schedule.getLabel().isEmpty()) {
			TimingAnalytics.trackFlow(isNewSchedule, TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.SCHEDULE,
					getText(R.string.NoScheduleDaySelectedMessage).toString());
			messageHelper.showPositiveDialog(R.string.NoAlertDaySelectedTitle, R.string.NoScheduleDaySelectedMessage, R.string.OK, dismissListener);
			return;
		}

		messageHelper.showCancelableMessage("", getActivity().getString(R.string.Saving));

		// An empty id takes the create call and any other id takes the update call. Both report
		// through onSaveResult, with is_new set to match.
		if (schedule.getId().isEmpty()) {
			AppServices.getApiClient().createScene(schedule, new RuleSceneClient.SceneListCallback() {
				@Override
				public void onScenes(boolean success, String errorMessage, List<Automation> scenes) {
					onSaveResult(success, true, errorMessage);
				}
			});
		} else {
			AppServices.getApiClient().updateScene(schedule, new RuleSceneClient.SceneListCallback() {
				@Override
				public void onScenes(boolean success, String errorMessage, List<Automation> scenes) {
					onSaveResult(success, false, errorMessage);
				}
			});
		}
	}

	public void openDeviceStates() {
		DeviceStatesFragment deviceStatesFragment = new DeviceStatesFragment();
		activity.showFragmentWithAnimation(deviceStatesFragment, "device_states");
	}

	/**
	 * Clears saved before deciding. Unchanged data closes at once. Otherwise only the Yes button
	 * of the warning closes without saving, and No leaves the editor open.
	 */
	public void handleBack() {
		saved = false;

		if (isUnchanged()) {
			closeWithoutSaving();
		} else {
			messageHelper.showTwoButtonDialog(R.string.AreYouSure, R.string.CancelEditScheduleWarning, R.string.No, R.string.Yes, null,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							closeWithoutSaving();
						}
					});
		}
	}

	/**
	 * Compares the activity's cloned snapshot with the event's current states. Different sizes
	 * return early; after that, HashSet equality ignores order and relies on the equals and
	 * hashCode of DeviceState.
	 */
	public boolean devicesUnchanged() {
		if (activity.getDeviceStates().size() != schedule.getDeviceStates().size()) {
			return false;
		}

		final Set<Automation.DeviceState> a = new HashSet<>(activity.getDeviceStates());
		final Set<Automation.DeviceState> b = new HashSet<>(schedule.getDeviceStates());

		return a.equals(b);
	}

	public boolean isSaved() {
		return saved;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_schedule_event, container, false);

		activity = (ScheduleEventActivity) getActivity();

		isNewSchedule = getArguments().getBoolean("new_schedule");
		setHasOptionsMenu(true);
		messageHelper = activity.getHelper();

		schedule = activity.onAccountChanged();

		// A value already in the field from an earlier view of this fragment instance wins over
		// the stored start time. Zero, such as a picked midnight, falls back to the stored time.
		// The days array is kept the same way whenever it is non-null.
		timeOfDaySeconds = timeOfDaySeconds > 0 ? timeOfDaySeconds : schedule.getStartTime();
		checkedDays = checkedDays != null ? checkedDays : schedule.getDaysOfWeek();
		emailAlert = schedule.isEmailAlert();
		pushAlert = schedule.isPushNotify();

		nameText = (TextView) v.findViewById(R.id.event_name);
		nameText.setText(schedule.getName());

		RelativeLayout add = (RelativeLayout) v.findViewById(R.id.add_device_row);
		InstrumentationCallbacks.setOnClickListenerCalled(add, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDeviceStates();
			}
		});

		deviceListContainer = (LinearLayout) v.findViewById(R.id.deviceListContainer);
		InstrumentationCallbacks.setOnClickListenerCalled(deviceListContainer, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDeviceStates();
			}
		});

		timeText = (TextView) v.findViewById(R.id.timeOfDay);
		timeText.setHint(getString(R.string.Set).toUpperCase(Locale.getDefault()));
		timeText.setText(MyqUtils.getLocalizedWeekday(timeOfDaySeconds));

		// time picker
		View timeContainer = v.findViewById(R.id.at_this_time_row);
		InstrumentationCallbacks.setOnClickListenerCalled(timeContainer, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showTimePicker();
			}
		});

		// days of week picker
		daysText = (TextView) v.findViewById(R.id.daysOfWeek);
		daysText.setHint(getString(R.string.Set).toUpperCase(Locale.getDefault()));
		// checkedDays is null here only when the schedule itself returns no days array; in that
		// case the stored label is shown.
		daysText.setText(checkedDays != null ? Automation.formatDays(checkedDays) : schedule.getLabel());

		InstrumentationCallbacks.setOnClickListenerCalled(v.findViewById(R.id.on_these_days_row), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDayPicker();
			}
		});

		// push notify switch
		pushSwitch = (SwitchCompat) v.findViewById(R.id.switch_pushNotification);
		pushSwitch.setChecked(pushAlert);
		pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				pushAlert = isChecked;
			}
		});

		// email alert switch
		emailSwitch = (SwitchCompat) v.findViewById(R.id.switch_email);
		emailSwitch.setChecked(emailAlert);
		emailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				emailAlert = isChecked;
			}
		});

		// Taking focus lets this listener see the back key. It always consumes the key and hands
		// the decision to handleBack.
		v.setFocusableInTouchMode(true);
		v.requestFocus();
		v.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						handleBack();
						return true;
					}
				}
				return false;
			}
		});

		// Validation and save-failure dialogs use this listener, so closing them restarts the
		// schedule timer.
		dismissListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				TimingAnalytics.startScheduleTimer();
			}
		};

		// Timing starts again each time the view is created.
		TimingAnalytics.startScheduleTimer();

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.save:
				saveSchedule();
				return true;
			case R.id.delete:
				// Delete asks for confirmation first; only Yes calls deleteSchedule.
				activity.getHelper().showTwoButtonDialog(R.string.AreYouSure, R.string.Confirm_Delete_Schedule_Message, R.string.Cancel,
						R.string.Yes, null, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								deleteSchedule(schedule);
							}
						});
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Clearing first drops any items already in the menu before menu_edit is inflated. A new
		// schedule has nothing to delete, so that item is hidden.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.menu_edit, menu);

		if (isNewSchedule) {
			menu.findItem(R.id.delete).setVisible(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (isNewSchedule) {
			activity.setTitle(R.string.New_Schedule);
		} else {
			activity.setTitle(R.string.Schedule);
		}

		// Rows are rebuilt from scratch on every resume, which picks up states changed in the
		// device state list.
		deviceListContainer.removeAllViews();

		LayoutInflater inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		List<Automation.DeviceState> deviceStates = schedule.getDeviceStates();
		// Removing through the iterator edits the schedule's own list. States whose device
		// Device.getByConnectServerId cannot find are therefore dropped from the event, left out
		// of any later save, and counted as a change by devicesUnchanged.
		if (deviceStates != null) {
			// device states whose device is no longer known are removed
			Iterator<Automation.DeviceState> iterator = deviceStates.iterator();
			while (iterator.hasNext()) {
				Automation.DeviceState deviceState = iterator.next();
				Device device = Device.getByConnectServerId(deviceState.getSerialNumber());
				if (device != null) {
					View deviceStateRow = inflater.inflate(R.layout.event_device_item, deviceListContainer, false);
					TextView deviceName = (TextView) deviceStateRow.findViewById(R.id.list_label);
					deviceName.setText(String.format("%s %s %s", device.getDisplayName(activity), activity.getString(R.string.To_State), deviceState.getState().toUpperCase(Locale.getDefault())));

					deviceListContainer.addView(deviceStateRow);
					// The container is made visible only once a row is added; with no matching
					// states it keeps its layout visibility.
					deviceListContainer.setVisibility(View.VISIBLE);
				} else {
					iterator.remove();
				}
			}
		}
	}
}
