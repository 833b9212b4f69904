/*
 * Shows the full event history list, fetched in one call and refetched every 15 seconds while the
 * fragment is resumed. onResume fetches at once, first loading devices if none are known, and
 * posts refreshRunnable, which fetches and reposts itself until onPause removes it. Each fetch
 * replaces the shared events list through showEvents and checks for a pending push notification to
 * open. The clear menu item is shown only while events exist, and clearing history on the server
 * empties the list and refetches.
 */
package com.veldetro.myq.features.history;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldetro.account.EventHistoryApi;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.DeviceManager;
import com.veldetro.api.ApiRequest;
import com.veldetro.myq.adapter.EventHistoryAdapter;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.alerts.HistoryEvent;
import com.veldetro.myq.alerts.NotificationState;
import com.veldetro.myq.devices.NestCamera;
import com.veldetro.myq.logging.AppLog;

import java.util.ArrayList;
import java.util.List;

public class EventsListFragment extends Fragment
{
    private EventHistoryApi historyService;
    private HomeTabsActivity homeActivity;

	private ArrayList<HistoryEvent> events;

	/* User interface components.*/
    private EventHistoryAdapter adapter = null;
    private ProgressBar progressBar;
    private TextView    emptyText;
    private ListView    listView;
    private MenuItem    clearMenuItem;

	/* Refresh handler declarations.*/
	protected Handler refreshHandler = new Handler();
	/**
	 * Reposts itself after each run, so the single post from onResume keeps refreshes going at
	 * 15000 ms intervals until onPause removes it.
	 */
	protected Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			AppLog.debug(this, "Fetch event history.");
			fetchEvents();

			/*/ Schedule refresh.*/
			refreshHandler.postDelayed(this, 15000);
		}
	};

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        historyService = AppServices.getApiClient().getEventHistoryApi();
        homeActivity = (HomeTabsActivity) getActivity();
		events = new ArrayList<>();

		// The adapter wraps the same events list that showEvents and clearHistory change, so
		// changes appear after notifyDataSetChanged.
		adapter = new EventHistoryAdapter(getActivity(), events);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_events_list, container, false);

		emptyText = (TextView) view.findViewById(R.id.EventsTab_TextView_EmptyList);
		progressBar = (ProgressBar) view.findViewById(R.id.EventsTab_ProgressBar);
		listView = (ListView) view.findViewById(R.id.events_list);
		listView.setAdapter(adapter);

		setHasOptionsMenu(true);
        setMenuVisibility(true);
		// Asks the activity to rebuild the menu so onPrepareOptionsMenu installs this fragment's
		// items.
		homeActivity.supportInvalidateOptionsMenu();

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		if (menuId == R.id.clear_event_history) {
			homeActivity.getHelper().showConfirmDialog(
				R.string.delete_history_title,
				R.string.ClearHistoryWarning,
				R.string.Cancel, R.string.Continue,
				null,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearMenuItem.setVisible(false);
						clearHistory();
					}
				});
			return true;
		}

        return false;
    }

	@Override
	public void onPause() {
		super.onPause();

		// Stops the self-reposting refresh so no fetches run while the fragment is paused.
		refreshHandler.removeCallbacks(refreshRunnable);
	}

	@Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

		// Cleared first so this fragment's items replace any present rather than adding to them.
		menu.clear();
        new MenuInflater(getActivity()).inflate(R.menu.events_list, menu);
        clearMenuItem = menu.findItem(R.id.clear_event_history);
		if (clearMenuItem != null) {
			updateClearMenuVisibility();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		getActivity().setTitle(R.string.EventsTabBarLabel);

		emptyText.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		// With no devices known, history is fetched only after a successful device refresh; on
		// failure nothing is fetched and the progress bar stays until a periodic refresh succeeds.
		if (AppServices.getDeviceManager().getCombinedDevices().isEmpty()) {
			AppServices.getDeviceManager().refreshDevicesWithCallback(new DeviceManager.DeviceListCallback() {
				@Override
				public void onResult(ApiRequest.ApiResponse response, List<Device> devices) {
					if (response.isSuccess()) {
						fetchEvents();
					}
				}
			});
		}
		else {
			fetchEvents();
		}

		// The first periodic refresh runs 15000 ms after the immediate fetch above.
		refreshHandler.postDelayed(refreshRunnable, 15000);
	}

	private void fetchEvents() {
		historyService.getEventHistory(new EventHistoryApi.EventHistoryListener() {
			public void onEventHistory(ApiRequest.ApiResponse response, ArrayList<HistoryEvent> history) {
				showEvents(history);
			}
		});

		// Runs on every fetch, periodic ones included, without waiting for the history response.
		checkPushNotification();
	}

	private void showEvents(ArrayList<HistoryEvent> historyEvents) {
		// Results arriving while the fragment is not visible are discarded, leaving the list and
		// progress bar unchanged.
		if (isVisible()) {
			// Each fetch replaces the whole list rather than merging with it.
			events.clear();
			events.addAll(historyEvents);
			adapter.setEvents(events);
			adapter.notifyDataSetChanged();
			updateClearMenuVisibility();
			if (events.isEmpty()) {
				emptyText.setVisibility(View.VISIBLE);
			}
			else {
				emptyText.setVisibility(View.GONE);
			}
			progressBar.setVisibility(View.GONE);
		}
	}

	private void openEvent(final HistoryEvent event, final int deviceIndex) {
		// The device at this index is cast to NestCamera, so the index must point at a camera;
		// checkPushNotification checks isCamera before calling.
		final NestCamera camera = (NestCamera) AppServices.getDeviceManager().getDeviceByIndex(deviceIndex);
		if (TextUtils.isEmpty(event.getAnimatedImageUrl())) {
			AppServices.getApplication().openUrl(camera.getAppUrl());
		}
		else {
			homeActivity.openEventDetails(event);
		}
	}

	private void checkPushNotification() {
		AppLog.debug(this, "checkPushNotification, open: " + AppServices.getUserInfo().isHandled());

		NotificationState userInfo = AppServices.getUserInfo();
		if (userInfo.isHandled()) {
			// Here the device is found by the notification's event index, and the same index is
			// passed on to openEvent.
			Device device = AppServices.getDeviceManager().getDeviceByIndex(userInfo.getEventIndex());
			if (device != null
					&& device.isCamera()
					&& userInfo.getEvent() != null) {
				openEvent(userInfo.getEvent(), userInfo.getEventIndex());
				// Cleared only once the event is opened, so an unmatched notification is checked
				// again on the next fetch.
				userInfo.clear();
			}
		}
	}

	private void updateClearMenuVisibility() {
		boolean hasEvents = events != null && events.size() > 0;
		// Null until onPrepareOptionsMenu runs, so fetches completing earlier skip the menu
		// update.
		if (clearMenuItem != null) {
			clearMenuItem.setVisible(hasEvents);
		}
	}

	private void clearHistory() {
		historyService.clearEventHistory(new EventHistoryApi.EventHistoryListener() {
			@Override
			public void onEventHistory(ApiRequest.ApiResponse response, ArrayList<HistoryEvent> events) {
				if (response.isSuccess()) {
					progressBar.setVisibility(View.VISIBLE);
					// Qualified because the callback's own events parameter hides the field.
					EventsListFragment.this.events.clear();
					adapter.setEvents(EventsListFragment.this.events);
					adapter.notifyDataSetChanged();
					// Refetching reloads whatever the server still holds, and showEvents hides the
					// progress bar shown above.
					fetchEvents();
				}
				else {
					homeActivity.getHelper().showError(response.getMessage());
				}
			}
		});
	}
}
