/*
 * Lets the user create or edit one alert rule for a device. onCreateView reads the rule from the
 * fragment arguments, finds the form views, fills them from the rule in populateFields, and only
 * then attaches listeners in bindListeners. While the user edits, the values live in the fields
 * startTime, endTime, duration and activeDays and in the checkable buttons; validateInput and
 * copyFormToRule write them back into the rule. save validates, checks the network, then calls
 * createRule for a draft or saveRule otherwise, and a success may send a follow-up setRuleEnabled
 * request before leaving the screen. Cancel and delete ask for confirmation, and editing records
 * whether the form is still open.
 */
package com.veldetro.myq.features.alerts;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.account.RuleSceneClient;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.ViewUtils;
import com.veldetro.api.ApiRequest;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.alerts.AlertRule;
import com.veldetro.myq.base.BaseActivity;
import com.veldetro.myq.dialog.DayPickerDialog;
import com.veldetro.myq.dialog.TimePickerDialogFragment;
import com.veldetro.myq.features.analytics.TimingAnalytics;
import com.veldetro.myq.format.MessageHelper;
import com.veldetro.myq.format.NetworkHelper;
import com.veldetro.myq.format.TimeFormatter;

import java.util.Arrays;
import java.util.Calendar;

/**
 * A fragment for creating or editing an alert rule of a device.
 */
public class RuleEditFragment extends Fragment {

	/**
	 * Reuses a 24-hour time picker as a duration picker. duration, in minutes, is split into hours
	 * and minutes to seed the picker, so 90 shows as 01:30. A pick of 2 hours 15 minutes stores
	 * 135 and refreshes the delay label at once. The rule itself only changes on save or test.
	 */
	private View.OnClickListener createDurationListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int hrs = duration / 60;
				// Subtracting whole hours leaves duration modulo 60, so 90 gives hrs 1 and mins
				// 30.
				int mins = duration - hrs * 60;
				Calendar mcurrentTime = Calendar.getInstance();
				mcurrentTime.set(Calendar.HOUR_OF_DAY, hrs);
				mcurrentTime.set(Calendar.MINUTE, mins);
				TimePickerDialogFragment mTimePicker = new TimePickerDialogFragment();
				mTimePicker.setListener(new TimePickerDialogFragment.OnTimeChosenListener() {

					@Override
					public void onTimeChosen(int hours, int minutes) {
						duration = hours * 60 + minutes;
						showDelayText(hours, minutes);
					}
				});
				mTimePicker.set24Hour(true);
				mTimePicker.setTitle2(getString(R.string.SetDuration));

				Bundle b = new Bundle();
				b.putSerializable("TimePickerFragment", mcurrentTime);
				mTimePicker.setArguments(b);

				mTimePicker.show(getActivity().getSupportFragmentManager(), null);
			}
		};
	}

	/**
	 * Holds seven flags, Monday first, matching the label order in formatDays. The day picker
	 * replaces the whole array, and confirmCancel compares it with the rule's days using
	 * Arrays.equals.
	 */
	private boolean[] activeDays;

	private RelativeLayout closedRow;

	/**
	 * The day picker opens with the current activeDays. When it reports a click, its checked days
	 * replace the array and the summary text is rebuilt.
	 */
	private View.OnClickListener createDaysListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DayPickerDialog dpd = new DayPickerDialog(getActivity(), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DayPickerDialog dpd = (DayPickerDialog) dialog;
						boolean[] newDays = dpd.getCheckedDays();
						// The array is replaced, not changed in place, so the days loaded from the
						// rule stay available for comparison in confirmCancel.
						activeDays = newDays;
						daysView.setText(formatDays(newDays));
					}
				}, activeDays);

				dpd.show();
			}
		};
	}
	private View.OnClickListener createFromTimeListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickTime(true);
			}
		};
	}

	/**
	 * Asks for confirmation, then runs the same validation and network check as saving.
	 */
	private View.OnClickListener createTestListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
				adb.setTitle(R.string.Test);
				adb.setMessage(R.string.TestAlertMessage);
				adb.setNegativeButton(R.string.Cancel, null);
				adb.setPositiveButton(R.string.Test, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// send test message

						if (validateInput()) {
							if (NetworkHelper.getInstance().checkNetwork(getActivity(), true)) {
								// A fresh AlertRule carries the identifiers, rule id, alert id and
								// display name of rule. copyFormToRule then fills this copy with
								// the form values instead of rule. The callback ignores the
								// response, so no result is shown to the user.
								AlertRule testRule = new AlertRule(rule.getDeviceLabel(), rule.getDeviceName(), rule.getDeviceSerial(), rule.getDeviceId(), rule.getDeviceType());
								testRule.setRuleId(rule.getRuleId());
								testRule.setDisplayName(rule.getDisplayName());
								testRule.setAlertId(rule.getAlertId());

								copyFormToRule(testRule);

								AppServices.getApiClient().testRule(testRule, new RuleSceneClient.RuleCallback() {
									@Override
									public void onRule(ApiRequest.ApiResponse response, AlertRule rule) {
									}
								});
							}
						}
					}
				});

				adb.show();
			}
		};

	}

	private TextView fromTimeView;

	private View.OnClickListener createToTimeListener() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pickTime(false);
			}
		};
	}

	/**
	 * Set to true in onCreateView and cleared on cancel, on delete or when a save finishes; read
	 * through isEditing.
	 */
	private boolean editing;
	/**
	 * Read from the "is_new_rule" argument and used here only for analytics calls.
	 */
	private boolean isNewRule;

	/**
	 * Writes the toggles, the name and the delay into r; a null r is ignored. Start and end times
	 * and days are not copied here, because validateInput writes them into rule when the rule is
	 * not all-day.
	 */
	private void copyFormToRule(AlertRule r) {
		if (r != null) {
			r.setEnabled(enabledToggle.isChecked());
			r.setNotifyOpened(alertOnOpen.isChecked());
			r.setNotifyClosed(alertOnClose.isChecked());
			r.setNotifyStopped(alertOnStopped.isChecked());
			r.setNotifyEmail(sendEmail.isChecked());
			r.setNotifyPush(sendPush.isChecked());
			// The delay minutes are set only when instant alerting is off, so an instant rule does
			// not receive the last picked duration.
			r.clearDelay(alertInstantly.isChecked());
			r.setDisplayName(ruleNameInput.getText().toString());

			if (!alertInstantly.isChecked()) {
				r.setDelayMinutes(duration);
			}
		}
	}

	/**
	 * startTime and endTime are seconds since midnight. For example, 30600 gives 510 minutes, then
	 * hour 8 and minute 30, which seed the picker. Picking 17:45 gives 1065 minutes, or 63900
	 * seconds, which is stored into the start or end field that isFrom selects, and the matching
	 * label is refreshed.
	 */
	private void pickTime(boolean isFrom) {
		int time = isFrom ? startTime : endTime;

		int mins = time / 60;
		int hrs = mins / 60;
		mins = mins - hrs * 60;
		Calendar d = Calendar.getInstance();
		d.set(Calendar.HOUR_OF_DAY, hrs);
		d.set(Calendar.MINUTE, mins);

		TimePickerDialogFragment mTimePicker = new TimePickerDialogFragment();
		mTimePicker.setListener(new TimePickerDialogFragment.OnTimeChosenListener() {

			@Override
			public void onTimeChosen(int hours, int minutes) {
				int mins = hours * 60 + minutes;
				int secs = mins * 60;

				if (isFrom) {
					startTime = secs;
					showTime(fromTimeView, startTime);
				} else {
					endTime = secs;
					showTime(toTimeView, endTime);
				}
			}
		});

		Bundle b = new Bundle();
		b.putSerializable("TimePickerFragment", d);
		mTimePicker.setArguments(b);
		mTimePicker.show(getActivity().getSupportFragmentManager(), null);
	}

	private View.OnClickListener createSaveListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		};
	}

	/**
	 * True when the rule is null, or when its rule id is negative and its alert id is empty. It
	 * makes save call createRule instead of saveRule, hides the test row and the delete item, and
	 * makes cancel always ask before leaving.
	 */
	private boolean isDraft;

	/**
	 * Restarts the analytics timer when a validation or save-failure dialog is acknowledged. It is
	 * assigned in onCreateView, after the form is populated.
	 */
	private DialogInterface.OnClickListener neutralListener;
	private TextView toTimeView;
	private TextView delayView;
	private TextView daysView;
	private LinearLayout longerThanRows;

	private LinearLayout timeDaysSection;

	private void showTime(TextView view, int time) {
		view.setText(TimeFormatter.formatMinutesOfDay(getActivity(), time));
	}

	/**
	 * Labels the event rows by device type: types 2 and 7 get the garage door strings, 5 the gate
	 * strings, 3 the light strings, 9 the CDO strings, and 14 the camera motion string with the
	 * closed row hidden. Any other type keeps the layout's labels and only logs. This runs before
	 * bindListeners, so the setChecked calls here do not fire the listeners that toggle sections
	 * or write to rule.
	 */
	@SuppressLint("NewApi")
	private void populateFields() {

		deviceNameView.setText(rule.getDeviceLabel());
		ruleNameInput.setText(rule.getDisplayName());

		if ((rule.getDeviceType() == 2) || (rule.getDeviceType() == 7)) {
			onOpenView.setText(R.string.GarageDoorOpen);
			closedView.setText(R.string.GarageDoorClosed);
		} else if (rule.getDeviceType() == 5) {
			onOpenView.setText(R.string.GateOpen);
			closedView.setText(R.string.GateClosed);
			stoppedView.setText(R.string.GateStopped);
		} else if (rule.getDeviceType() == 3) {
			onOpenView.setText(R.string.LightOn);
			closedView.setText(R.string.LightOff);
		} else if (rule.getDeviceType() == 9) {
			onOpenView.setText(R.string.CDOOpen);
			closedView.setText(R.string.CDOClosed);
			stoppedView.setText(R.string.CDOStopped);
		} else if (rule.getDeviceType() == 14) {
			onOpenView.setText(R.string.camera_motion_event);
			closedRow.setVisibility(View.GONE);
		} else {
			Log.d("RuleEdit", "Bad device type id");
		}

		alertOnOpen.setChecked(rule.isNotifyOpened());
		alertOnClose.setChecked(rule.isNotifyClosed());
		alertOnStopped.setChecked(rule.isNotifyStopped());

		sendPush.setChecked(rule.isNotifyPush());
		sendEmail.setChecked(rule.isNotifyEmail());

		enabledToggle.setChecked(rule.isEnabled());

		// The stored delay is split the same way as in the duration picker, so 75 minutes is shown
		// as 1 hour and 15 minutes.
		duration = rule.getDelayMinutes();
		showDelayText(duration / 60, duration - (duration / 60) * 60);

		alertAlways.setChecked(rule.isAllDay());

		// This method only makes the time/days section and the delay rows visible when the rule
		// needs them; it never hides them here.
		if (!rule.isAllDay()) {
			timeDaysSection.setVisibility(View.VISIBLE);
		}

		alertInstantly.setChecked(rule.isNoDelay());

		if (!rule.isNoDelay()) {
			longerThanRows.setVisibility(View.VISIBLE);
		}

		startTime = rule.getStartSeconds();
		showTime(fromTimeView, startTime);

		endTime = rule.getEndSeconds();
		showTime(toTimeView, endTime);

		activeDays = rule.getDays();
		daysView.setText(formatDays(activeDays));

		// Camera motion rule 
		if (rule.getDeviceType() == 14) {
			sendEmail.setEnabled(false);
			sendEmail.setChecked(false);
			alertInstantly.setChecked(true);

			instantToggleRow.setVisibility(View.GONE);
			timeDaysSection.setVisibility(View.GONE);
			closedRow.setVisibility(View.GONE);
		}
	}

	/**
	 * Walks the seven day labels in order and appends the label of each day whose flag is set,
	 * with ", " between them. Flags for Monday and Wednesday only give the M and W strings joined
	 * by ", ", and no flags give an empty string. activeDays needs at least seven entries, or the
	 * loop throws ArrayIndexOutOfBoundsException.
	 */
	private String formatDays(boolean[] activeDays) {
		StringBuilder sb = new StringBuilder();
		String[] names = new String[] {
				getString(R.string.M), getString(R.string.T), getString(R.string.W),
				getString(R.string.Th), getString(R.string.F), getString(R.string.Sa), getString(R.string.Su)
		};

		for (int i = 0; i < names.length; i++) {
			if (activeDays[i]) {
				if (sb.length() > 0) {
					sb.append(", ");
				}

				sb.append(names[i]);
			}
		}

		return sb.toString();
	}

	/**
	 * Zero hours and zero minutes give "0 " followed by the Minutes string. Otherwise each part
	 * appears only when it is positive, with a singular or plural unit, and ", " goes between the
	 * parts only when both are present. So (1, 30) gives "1 ", the Hour string, ", 30 " and the
	 * Minutes string, while (0, 1) gives "1 " and the Minute string.
	 */
	private void showDelayText(int hours, int minutes) {
		StringBuilder sb = new StringBuilder();

		if ((hours == 0) && (minutes == 0)) {
			sb.append("0 ");
			sb.append(getString(R.string.Minutes));
		} else {
			if (hours > 0) {
				sb.append(hours);
				sb.append(" ");
				sb.append(getString(hours == 1 ? R.string.Hour : R.string.Hours));

				if (minutes > 0) {
					sb.append(", ");
				}
			}

			if (minutes > 0) {
				sb.append(minutes);
				sb.append(" ");
				sb.append(getString(minutes == 1 ? R.string.Minute : R.string.Minutes));
			}
		}

		delayView.setText(sb.toString());
	}

	private TextView deviceNameView;

	private CompoundButton alertOnOpen;

	private CompoundButton alertOnClose;

	private CompoundButton alertOnStopped;

	private CompoundButton sendPush;

	private CompoundButton sendEmail;

	private CompoundButton alertAlways;

	private CompoundButton alertInstantly;

	/**
	 * Start of the alert window in seconds since midnight, loaded from the rule's start seconds.
	 */
	private int startTime;

	/**
	 * End of the alert window in seconds since midnight, loaded from the rule's end seconds.
	 */
	private int endTime;
	private EditText ruleNameInput;
	private TextView onOpenView;
	private TextView closedView;
	private TextView stoppedView;
	private RelativeLayout instantToggleRow;
	/**
	 * Alert delay in minutes, edited through the duration picker.
	 */
	private int duration;

	private View.OnClickListener createCancelListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmCancel();
			}
		};
	}

	/**
	 * Checks the form in a fixed order and shows one dialog for the first problem found. The order
	 * is: a blank name, equal start and end times, a start later than the end, no event toggle on,
	 * no day chosen, then neither push nor email. The time checks apply only when "alert always"
	 * is off, so a window such as 18:00 to 08:00 is rejected. Each failure is reported to
	 * TimingAnalytics with its message text and returns false; the method returns true only when
	 * every check passes.
	 */
	@SuppressLint("NewApi")
	private boolean validateInput() {

		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setNeutralButton(R.string.OK, neutralListener);

		int title;
		int message;

		if (!ruleNameInput.getText().toString().trim().isEmpty()) {
			if ((startTime == endTime) && !alertAlways.isChecked()) {
				TimingAnalytics.trackFlow(isNewRule, TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.RULE, this.getText(R.string.EqualTimeAlertMessage).toString());
				title = R.string.WrongTimeAlert;
				message = R.string.EqualTimeAlertMessage;
			} else if ((startTime > endTime) && !alertAlways.isChecked()) {
				TimingAnalytics.trackFlow(isNewRule, TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.RULE, this.getText(R.string.WrongTimeAlertMessage).toString());
				title = R.string.WrongTimeAlert;
				message = R.string.WrongTimeAlertMessage;
			} else if (!alertOnOpen.isChecked()
					&& !alertOnClose.isChecked()
					&& !alertOnStopped.isChecked()) {
				TimingAnalytics.trackFlow(isNewRule, TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.RULE, this.getText(R.string.NoActionsChosenMessage).toString());
				title = R.string.NoRuleActionsChosen;
				message = R.string.NoActionsChosenMessage;
			} else {
				// For a time-limited rule, the times and days are written into rule before
				// hasAnyDay can check them. This changes rule even when a later check fails, and
				// even when the test button triggered validation.
				if (!alertAlways.isChecked()) {
					rule.setStartSeconds(startTime);
					rule.setEndSeconds(endTime);
					rule.setDaysOfWeek(activeDays);
					rule.setDays(activeDays);

					// This branch sets the title and message on the builder itself, shows the
					// dialog and returns early, bypassing the shared title and message variables.
					if (!rule.hasAnyDay()) {
						adb.setTitle(R.string.NoAlertDaySelectedTitle);
						adb.setMessage(R.string.NoAlertDaySelectedMessage);
						TimingAnalytics.trackFlow(isNewRule, TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.RULE, this.getText(R.string.NoAlertDaySelectedMessage).toString());
						adb.show();
						return false;
					}
				}

				if (!sendEmail.isChecked()
						&& !sendPush.isChecked()) {
					TimingAnalytics.trackFlow(isNewRule, TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.RULE, this.getText(R.string.NoNotificationsChosenMessage).toString());
					title = R.string.NoNotificationsChosen;
					message = R.string.NoNotificationsChosenMessage;
				} else {
					return true;
				}
			}
		} else {
			TimingAnalytics.trackFlow(isNewRule, TimingAnalytics.Outcome.VALIDATION_ERROR, TimingAnalytics.ActionType.RULE, this.getText(R.string.NoAlertNameMessage).toString());
			title = R.string.NoAlertName;
			message = R.string.NoAlertNameMessage;
		}

		adb.setTitle(title);
		adb.setMessage(message);

		adb.show();

		return false;
	}

	/**
	 * Compares every form value and the name with the rule. If anything differs, or the rule is a
	 * draft, it asks before leaving; otherwise it leaves at once. Both paths clear editing and
	 * report a cancel to analytics before calling onBackPressed.
	 */
	public void confirmCancel() {

		if ((enabledToggle.isChecked() != rule.isEnabled())
				|| (alertOnOpen.isChecked() != rule.isNotifyOpened())
				|| (alertOnClose.isChecked() != rule.isNotifyClosed())
				|| (alertOnStopped.isChecked() != rule.isNotifyStopped())
				|| (sendPush.isChecked() != rule.isNotifyPush())
				|| (sendEmail.isChecked() != rule.isNotifyEmail())
				|| (alertAlways.isChecked() != rule.isAllDay())
				|| (alertInstantly.isChecked() != rule.isNoDelay())
				|| (duration != rule.getDelayMinutes())
				|| (startTime != rule.getStartSeconds())
				|| (endTime != rule.getEndSeconds())
				|| !Arrays.equals(activeDays, rule.getDays())
				|| !rule.getDisplayName().equals(this.ruleNameInput.getText().toString())
				|| isDraft) {
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

			adb.setTitle(R.string.AreYouSure);
			adb.setMessage(R.string.CancelEditAlertWarning);
			adb.setNegativeButton(R.string.No, null);
			adb.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					editing = false;

					if (getActivity() != null) {
						TimingAnalytics.trackFlowWithoutDetail(isNewRule, TimingAnalytics.Outcome.CANCEL, TimingAnalytics.ActionType.RULE);
					}

					getActivity().onBackPressed();
				}
			});

			adb.show();
		} else {
			editing = false;

			if (getActivity() != null) {
				TimingAnalytics.trackFlowWithoutDetail(isNewRule, TimingAnalytics.Outcome.CANCEL, TimingAnalytics.ActionType.RULE);
				getActivity().onBackPressed();
			}
		}
	}

	/**
	 * Instant alerting hides the delay rows while checked. "Alert always" hides the time and days
	 * section and also writes the flag straight into rule, whereas the other toggles reach the
	 * rule only on save or validation.
	 */
	protected void bindListeners(View v) {
		alertInstantly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				longerThanRows.setVisibility(isChecked ? View.GONE : View.VISIBLE);
			}
		});

		View popupDelay;
		popupDelay = v.findViewById(R.id.longer_than_duration_row);
		InstrumentationCallbacks.setOnClickListenerCalled(popupDelay, createDurationListener());
		alertAlways.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					timeDaysSection.setVisibility(View.GONE);
				} else {
					timeDaysSection.setVisibility(View.VISIBLE);
				}

				rule.setAllDay(isChecked);
			}
		});

		InstrumentationCallbacks.setOnClickListenerCalled(v.findViewById(R.id.EditRule_FromTimeRow), createFromTimeListener());
		InstrumentationCallbacks.setOnClickListenerCalled(v.findViewById(R.id.EditRule_ToTimeRow), createToTimeListener());
		InstrumentationCallbacks.setOnClickListenerCalled(v.findViewById(R.id.on_these_days_row), createDaysListener());
		InstrumentationCallbacks.setOnClickListenerCalled(v.findViewById(R.id.EditRule_TestRow), createTestListener());

		// The Save and Cancel buttons route to save and confirmCancel; the save menu item calls
		// the same save.
		ViewUtils.setupButton(v, R.id.button_right, R.string.Save, createSaveListener());
		ViewUtils.setupButton(v, R.id.button_left, R.string.Cancel, createCancelListener());
	}

	/**
	 * Lets the host ask whether the form is still open. It returns false after a cancel, a delete
	 * or a completed save.
	 */
	public boolean isEditing() {
		return editing;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		registerForContextMenu(getView());
	}

	/**
	 * The order of steps matters here. The rule and the draft flag are read first, because the
	 * title, the stopped row, the test row and populateFields all depend on them. Views must be
	 * found before populateFields fills them, and listeners are bound last. The activity must be a
	 * NavigationActivity to supply the progress helper, and the arguments must hold the rule under
	 * KEY_RULE.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		editing = true;
		progress = ((NavigationActivity) getActivity()).getHelper();
		rule = (AlertRule) getArguments().getSerializable("KEY_RULE");
		isNewRule = getArguments().getBoolean("is_new_rule");
		if (rule != null) {
			// A rule counts as a draft when it has a negative id and no alert id, which decides
			// between create and update when saving.
			isDraft = rule.getRuleId() < 0 && TextUtils.isEmpty(rule.getAlertId());
		} else {
			isDraft = true;
		}

		setHasOptionsMenu(true);

		View v = inflater.inflate(R.layout.fragment_rule_edit, container, false);

		if (isDraft) {
			getActivity().setTitle(R.string.NewAlert);
		} else {
			getActivity().setTitle(R.string.EditAlertNavBarLabel);
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

		deviceNameView = (TextView) v.findViewById(R.id.EditRuleFragment_TextView_DeviceName);
		ruleNameInput = (EditText) v.findViewById(R.id.EditRuleFragment_EditText_RuleName);

		closedRow = (RelativeLayout) v.findViewById(R.id.EditRule_Layout_DeviceOffClosed);

		onOpenView = (TextView) v.findViewById(R.id.EditRule_TextView_DeviceOnOpen);
		closedView = (TextView) v.findViewById(R.id.EditRule_TextView_DeviceOffClosed);
		stoppedView = (TextView) v.findViewById(R.id.EditRule_TextView_DeviceStopped);

		alertOnOpen = (CompoundButton) v.findViewById(R.id.EditRule_Toggle_AlertOnOpen);
		alertOnClose = (CompoundButton) v.findViewById(R.id.EditRule_Toggle_AlertOffClosed);
		alertOnStopped = (CompoundButton) v.findViewById(R.id.EditRule_Toggle_AlertStopped);

		// The stopped row is shown only for types 5 and 9, which are the types that populateFields
		// gives a stopped label.
		if ((rule.getDeviceType() == 5) || (rule.getDeviceType() == 9)) {
			RelativeLayout stoppedRow = (RelativeLayout) v.findViewById(R.id.EditRule_Layout_Device_Stopped);
			stoppedRow.setVisibility(View.VISIBLE);
		}

		alertInstantly = (CompoundButton) v.findViewById(R.id.EditRule_Toggle_AlertInstantly);
		instantToggleRow = (RelativeLayout) v.findViewById(R.id.EditRule_Layout_Toggle_AlertInstantly);

		longerThanRows = (LinearLayout) v.findViewById(R.id.EditRule_LinearLayout_ForLongerThanRows);
		delayView = (TextView) v.findViewById(R.id.EditRule_TextView_AlertDelay);
		alertAlways = (CompoundButton) v.findViewById(R.id.EditRule_Toggle_AlertAlways);

		timeDaysSection = (LinearLayout) v.findViewById(R.id.EditRule_TimeDaysSection);

		fromTimeView = (TextView) v.findViewById(R.id.EditRule_TextView_FromTime);
		toTimeView = (TextView) v.findViewById(R.id.EditRule_TextView_ToTime);
		daysView = (TextView) v.findViewById(R.id.EditRule_TextView_Days);

		sendPush = (CompoundButton) v.findViewById(R.id.EditRule_Toggle_SendPush);
		sendEmail = (CompoundButton) v.findViewById(R.id.EditRule_Toggle_SendEmail);
		enabledToggle = (CompoundButton) v.findViewById(R.id.EditRule_Toggle_Enabled);

		RelativeLayout testRow = (RelativeLayout) v.findViewById(R.id.EditRule_TestRow);

		if (isDraft) {
			testRow.setVisibility(View.GONE);
		} else {
			testRow.setVisibility(View.VISIBLE);
		}

		populateFields();

		bindListeners(v);

		neutralListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				TimingAnalytics.startAppTimer();
			}
		};

		// Starts the analytics timer when the form is shown; the OK button of the neutral dialogs
		// restarts it.
		TimingAnalytics.startAppTimer();
		return v;
	}

	/**
	 * The save item behaves like the Save button. On a draft, delete only asks to discard and goes
	 * back. On a saved rule, it asks, checks the network and calls deleteRule, leaving in the
	 * callback whatever the response; the dialog is dismissed only if the network check passed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.save: {
				save();
				return true;
			}
			case R.id.delete: {
				// Delete
				// prompt to see if they really want to delete this rule
				AlertDialog.Builder adb;
				DialogInterface.OnClickListener listener;

				if (isDraft) {
					// really cancel creating the rule?
					adb = new AlertDialog.Builder(getActivity());
					adb.setTitle(R.string.AreYouSure);
					adb.setMessage(R.string.CancelEditAlertWarning);
					adb.setNegativeButton(R.string.No, null);
					listener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							editing = false;

							getActivity().onBackPressed();
						}
					};
				} else {
					// warn them they're deleting the rule
					adb = new AlertDialog.Builder(getActivity());
					adb.setTitle(R.string.RemoveGatewayConfirmTitle);
					adb.setMessage(R.string.DeleteAlertConfirmMessage);
					adb.setNegativeButton(R.string.Cancel, null);
					listener = new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (NetworkHelper.getInstance().checkNetwork(getActivity(), true)) {
								AppServices.getApiClient().deleteRule(rule, new RuleSceneClient.RuleCallback() {

									@Override
									public void onRule(ApiRequest.ApiResponse response, AlertRule rule) {
										editing = false;
										getActivity().onBackPressed();
									}
								});
								dialog.dismiss();
							}
						}
					};
				}

				adb.setPositiveButton(R.string.Yes, listener);

				adb.show();

				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Clears the menu before inflating menu_edit, so items are not added again on each
		// prepare. Delete is then hidden for drafts.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.menu_edit, menu);
		// hide delete while in draft mode
		if (isDraft) {
			menu.findItem(R.id.delete).setVisible(false);
		}
	}

	private MessageHelper progress;
	private AlertRule rule;
	private CompoundButton enabledToggle;

	/**
	 * Set once a save request is sent, and reset only in onSaveFailed. Taps are therefore ignored
	 * while a save is in flight and after a success.
	 */
	private boolean saving;

	/**
	 * Hides the keyboard first, even if the save is then ignored. After validation and the network
	 * check, the form is copied into rule, a progress message is shown, and isDraft picks create
	 * or update. If either check fails, saving stays false, so the user can try again.
	 */
	private void save() {
		//Hide the keyboard
		BaseActivity activity = (BaseActivity) getActivity();
		if (activity != null) {
			activity.hideKeyboard();
		}

		if (!saving) {

			if (validateInput()) {
				if (NetworkHelper.getInstance().checkNetwork(getActivity(), true)) {
					saving = true;
					copyFormToRule(rule);

					progress.showCancelableMessage("", getActivity().getString(R.string.Saving));
					if (isDraft) {
						addRule();
					} else {
						updateRule();
					}
				}
			}

		}
	}

	/**
	 * Replaces rule with the returned rule before checking the response. Success goes on to
	 * onSaveSucceeded and failure to onSaveFailed, and the outcome is then sent to analytics.
	 */
	private void updateRule() {
		AppServices.getApiClient().saveRule(rule, new RuleSceneClient.RuleCallback() {

			@Override
			public void onRule(ApiRequest.ApiResponse response, AlertRule returnedRule) {

				rule = returnedRule;
				TimingAnalytics.Outcome outcome;

				if (response.isSuccess()) {
					onSaveSucceeded();
					outcome = TimingAnalytics.Outcome.SUCCESS;
				} else {
					onSaveFailed();
					outcome = TimingAnalytics.Outcome.FAILURE;
				}

				TimingAnalytics.trackFlowWithoutDetail(true, outcome, TimingAnalytics.ActionType.RULE);
			}
		});
	}

	/**
	 * Unlike updateRule, this adopts the returned rule only on success, so a failed create keeps
	 * the form's values in rule for a retry.
	 */
	private void addRule() {
		AppServices.getApiClient().createRule(rule, new RuleSceneClient.RuleCallback() {

			@Override
			public void onRule(ApiRequest.ApiResponse response, AlertRule returnedRule) {
				TimingAnalytics.Outcome outcome;

				if (response.isSuccess()) {
					// the follow-up request is for the rule the server created
					rule = returnedRule;
					onSaveSucceeded();
					outcome = TimingAnalytics.Outcome.SUCCESS;
				} else {
					onSaveFailed();
					outcome = TimingAnalytics.Outcome.FAILURE;
				}

				TimingAnalytics.trackFlowWithoutDetail(false, outcome, TimingAnalytics.ActionType.RULE);
			}
		});
	}

	/**
	 * Leaves the screen either way. When the follow-up setRuleEnabled request is sent, the screen
	 * is left only once its callback runs, whatever that response is.
	 */
	private void onSaveSucceeded() {
		// Send the follow-up request for the saved rule unless the setting skips it
		if (!AppServices.getSettingsHelper().isPostSaveCallSkipped()) {
			AppServices.getApiClient().setRuleEnabled(rule, new RuleSceneClient.RuleCallback() {

				@Override
				public void onRule(ApiRequest.ApiResponse response, AlertRule returnedRule) {
					exitAfterSave();
				}
			});
		} else {
			exitAfterSave();
		}
	}

	/**
	 * Clears editing and the progress message. If the fragment is still attached, it pops the back
	 * stack when the "alertscreen_list" setting is true, and otherwise finishes the activity.
	 */
	private void exitAfterSave() {
		editing = false;
		progress.dismissAll();

		if (getActivity() != null) {
			if (AppServices.getSettingsHelper().getBoolean("alertscreen_list")) {
				getFragmentManager().popBackStack();
			} else {
				getActivity().finish();
			}
		}
	}

	/**
	 * Clears the progress message and resets saving so that Save works again, then shows a failure
	 * dialog whose OK button restarts the analytics timer.
	 */
	private void onSaveFailed() {
		progress.dismissAll();
		saving = false;
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setTitle(R.string.SaveRuleFailed);
		adb.setMessage(R.string.SaveRuleFailedDetail);
		adb.setNeutralButton(R.string.OK, neutralListener);

		adb.show();
	}
}
