/*
 * Shows the current account's schedules sorted by name, and opens ScheduleEventActivity to add or
 * edit one. Each resume and each account change refreshes devices first and fetches schedules only
 * inside that callback. The fetch clears and refills the shared schedules list. updateList then
 * sorts and redraws it and swaps the progress bar for the list or the empty view. Deleting through
 * the context menu reloads the list on success.
 */
package com.veldetro.myq.features.scheduling;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.account.RuleSceneClient;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.DeviceManager.DeviceListCallback;
import com.veldetro.api.ApiRequest;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.adapter.ToggleListAdapter;
import com.veldetro.myq.alerts.Automation;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.features.multiuser.AccountHeaderFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List all schedules for the current account
 */
public class ScheduleListFragment extends AccountHeaderFragment implements AccountHeaderFragment.AccountChangeListener {
	private HomeTabsActivity activity;
	private ListView scheduleList;
	/**
	 * Created once in onCreate and reused; the adapter was given this same list object.
	 */
	private ArrayList<Automation> schedules;
	private ToggleListAdapter adapter;
	private View emptyView;
	private ProgressBar progressBar;
	private TextView addNewButton;

	/**
	 * Sorting uses String.compareTo, which is case-sensitive, so "Zeta" comes before "alpha". The
	 * adapter is created on the first call; later calls only notify it.
	 */
	private void updateList() {
		if (schedules.size() > 0) {
			Collections.sort(schedules, new Comparator() {

				public int compareByName(Automation o1, Automation o2) {
					return o1.getName().compareTo(o2.getName());
				}

				@Override
				public int compare(Object o1, Object o2) {
					return compareByName((Automation) o1, (Automation) o2);
				}
			});
		}

		if (adapter == null) {
			adapter = new ToggleListAdapter(activity, R.layout.list_item_switch, schedules);
			scheduleList.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		progressBar.setVisibility(View.GONE);

		// A failed fetch also arrives here with an empty list, so an error shows the same empty
		// view as an account with no schedules.
		if (schedules.isEmpty()) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	private void deleteSchedule(Automation schedule) {
		AppServices.getApiClient().deleteScene(schedule, new RuleSceneClient.SceneListCallback() {

			@Override
			public void onScenes(boolean deleteScheduleSuccess, String errorMessage, List<Automation> scenes) {
				// Success reloads the whole list from the server instead of removing the item
				// locally.
				if (deleteScheduleSuccess) {
					reloadSchedules();
				} else {
					activity.getHelper().showMessage(errorMessage);
				}
			}
		});
	}

	/**
	 * Schedules are fetched only inside the device refresh callback, whatever its response, so
	 * they always load after the devices.
	 */
	private void reloadDevices() {
		AppServices.getDeviceManager().refreshDevicesWithCallback(new DeviceListCallback() {
			@Override
			public void onResult(ApiRequest.ApiResponse apiResponse, List<Device> devices) {
				reloadSchedules();
			}
		});
	}

	private void reloadSchedules() {
		AppServices.getApiClient().getScenes(AppServices.getAccountManager().getAccountId(), new RuleSceneClient.SceneListCallback() {

			@Override
			public void onScenes(boolean success, String errorMessage, List<Automation> scenes) {
				// Clearing before the check means a failure or a null result leaves an empty list
				// rather than the previous one.
				schedules.clear();
				if (success && scenes != null) {
					schedules.addAll(scenes);
				}
				updateList();
			}

		});
	}

	/**
	 * A null schedule leaves the bundle without "event", which ScheduleEventActivity treats as a
	 * new schedule. When the account has no display devices no screen opens; the dialog's Add
	 * button goes to device management instead.
	 */
	public void openSchedule(Automation schedule) {
		Intent intent = new Intent(activity, ScheduleEventActivity.class);
		Bundle extras = new Bundle();
		if (schedule != null) {
			extras.putSerializable("event", schedule);
		}

		// if there are no devices, offer the add device screen instead
		if (AppServices.getDeviceManager().getDisplayDevices().isEmpty()) {
			activity.getHelper().showTwoButtonDialog(R.string.No_Devices_On_Account, R.string.No_Devices_Create_Schedule_Message, R.string.Later, R.string.Add, null, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					activity.showManageDevices();
				}
			});
		} else {
			intent.putExtra("schedule", extras);
			startActivity(intent);
			activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}

	@Override
	public void onAccountChanged(boolean b) {
		reloadDevices();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The long-pressed row's position selects the schedule. Edit opens it directly, while
		// delete first asks for confirmation.
		final Automation schedule = adapter.getItem(info.position);
		if (schedule != null) {
			switch (item.getItemId()) {
				case R.id.context_menu_edit:
					openSchedule(schedule);
					return true;
				case R.id.context_menu_delete:
					activity.getHelper().showTwoButtonDialog(R.string.AreYouSure, R.string.Confirm_Delete_Schedule_Message, R.string.Cancel, R.string.Yes, null, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							deleteSchedule(schedule);
						}
					});
					return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is made here, before any view or callback exists, so reloads and updateList
		// always have one to fill.
		activity = (HomeTabsActivity) getActivity();

		schedules = new ArrayList<>();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(R.menu.context_edit_delete, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);

		activity.setTitle(R.string.Schedules);

		inflateCustomLayout(R.layout.fragment_schedule_list);

		// Registers this fragment for account changes, each of which reloads devices and then
		// schedules.
		setListener(this);

		emptyView = v.findViewById(R.id.account_no_scedules_layout);

		TextView noschedules = (TextView) v.findViewById(R.id.text_emptymsg_text);
		noschedules.setText(R.string.Account_No_Schedules);

		addNewButton = (TextView) v.findViewById(R.id.add_new);
		addNewButton.setText(R.string.Add_Schedule);

		InstrumentationCallbacks.setOnClickListenerCalled(addNewButton, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openSchedule(null);
			}
		});

		progressBar = (ProgressBar) v.findViewById(R.id.Rules_List_Fragment_ProgressBar);

		scheduleList = (ListView) v.findViewById(R.id.scheduleList);
		InstrumentationCallbacks.setOnItemClickListenerCalled(scheduleList, new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
				// Positions past the end of schedules are ignored.
				if (pos < schedules.size()) {
					Automation schedule = schedules.get(pos);
					openSchedule(schedule);
				}
			}
		});

		setHasOptionsMenu(true);
		registerForContextMenu(scheduleList);

		// open a new schedule right away if requested by the arguments
		if (getArguments() != null && getArguments().getBoolean("new_schedule")) {
			openSchedule(null);
		}
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.create_new_schedule:
				openSchedule(null);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();
		activity.getMenuInflater().inflate(R.menu.menu_schedule_list, menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The loading state stays until the reloadDevices chain reaches updateList.
		progressBar.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);

		reloadDevices();
	}
}
