/*
 * Shows the account's event history as a list loaded in pages of 100 through EventHistoryApi, with
 * pull-to-refresh for newer events and scroll-triggered loading of older ones. Every load goes
 * through loadPage, whose callback feeds appendEvents, and the shared events list together with
 * the loading and reachedEnd flags decides which loads may start. resetAndReload clears everything
 * and fetches page 1 on view creation, on account change and after history is deleted. On resume,
 * a handled push notification for a camera opens that event.
 */
package com.veldetro.myq.features.history;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veldetro.account.EventHistoryApi;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.api.ApiRequest;
import com.veldetro.myq.adapter.EventAdapter;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.alerts.HistoryEvent;
import com.veldetro.myq.alerts.NotificationState;
import com.veldetro.myq.devices.NestCamera;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.features.analytics.TimingAnalytics;
import com.veldetro.myq.features.multiuser.AccountHeaderFragment;
import com.veldetro.myq.logging.AppLog;

import java.util.ArrayList;
import java.util.List;

public class EventHistoryFragment extends AccountHeaderFragment
	implements AccountHeaderFragment.AccountChangeListener
{
	private EventHistoryApi  historyService;
	private HomeTabsActivity homeActivity2;
	private SwipeRefreshLayout swipeRefresh;
	private ListView  listView;

	/**
	 * Set once a successful load returns an empty page while events are held; it stops
	 * scroll-triggered loads until a refresh or reset clears it.
	 */
	private boolean           reachedEnd   = false;
	private ArrayList<HistoryEvent> events;
	/**
	 * True while handling a page above 1, telling appendEvents to add at the end instead of
	 * merging newer events at the front.
	 */
	private boolean           appendOlderPage = false;

	/*/ User interface components.*/
	private ProgressBar loadingProgress;
	private MenuItem    deleteMenuItem;
	private boolean     reportAnalytics    = false;
	private View        emptyView;
	private int         scrollState;

	private EventAdapter adapter         = null;
	/**
	 * Recomputed from the list size on every scroll event, so it reflects pages held rather than
	 * pages requested.
	 */
	private int          currentPage     = 1;

	/**
	 * Set by loadPage and cleared in its callback; it blocks overlapping refresh and next-page
	 * loads.
	 */
	private boolean      loading         = false;

	/**
	 * Counts every page request and is reported once in onDestroy.
	 */
	private int requestCount    = 0;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		historyService = AppServices.getApiClient().getEventHistoryApi();
		homeActivity2 = ((HomeTabsActivity) getActivity());
		events = new ArrayList<>();
		currentPage = 1;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		homeActivity2.setTitle(R.string.EventsTabBarLabel);
		setHasOptionsMenu(true);
		setMenuVisibility(true);

		this.inflateCustomLayout(R.layout.fragment_event_history);
		// Registers this fragment for the account-change callbacks that trigger resetAndReload.
		this.setListener(this);

		emptyView = view.findViewById(R.id.include_eventhistory_none);
		((TextView) view.findViewById(R.id.text_emptymsg_text)).setText(R.string.Account_No_History);
		//Remove and hide Add New button
		view.findViewById(R.id.add_new).setVisibility(View.GONE);

		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
		swipeRefresh.measure(16777215, 16);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// While a load is in flight the gesture is cancelled at once rather than starting
				// a second request.
				if(!loading){
					swipeRefresh.setRefreshing(true);
					currentPage = 1;
					reachedEnd = false;
					// Reloads page 1 without clearing, so appendEvents merges only newer events at
					// the front; no load analytics are tracked.
					loadPage(1, false);
				}
				else {
					swipeRefresh.setRefreshing(false);
				}
			}
		});

		loadingProgress = (ProgressBar) view.findViewById(R.id.EventsTab_ProgressBar);
		adapter = new EventAdapter(getActivity(), events);
		listView = (ListView) view.findViewById(R.id.events_list);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView absListView, int first, int visibleCount, int totalCount) {
				currentPage = calculatePageCount();
				if (!reachedEnd) {
					// Near the bottom means within 20 rows of the end; e.g. with 200 events
					// currentPage is 2, and the check passes once the last visible row reaches
					// 180.
					if (!loading && totalCount >= currentPage * 100
							&& first + visibleCount >= totalCount - 20) {
						swipeRefresh.setEnabled(false);
						// Asks for more only when the held events fill whole pages exactly, e.g.
						// 200; pull-to-refresh stays disabled away from the top.
						if(events.size() == (currentPage * 100)) {
							loadNextPage();
						}
					}
					else if (first > 0) {
						swipeRefresh.setEnabled(false);
					}
					else {
						swipeRefresh.setEnabled(true);
					}
				}
				else {
					//If the list is scrolled all the way to the top and reachEnd is true then re-enable the swipeRefresh
					if(first == 0){
						swipeRefresh.setEnabled(true);
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				EventHistoryFragment.this.scrollState = scrollState;
			}
		});

		resetAndReload();

		return view;
	}

	@Override
	public void onAccountChanged(boolean accountChanged) {
		if(accountChanged){
			resetAndReload();
		}
	}

	@Override
	public void onDestroy() {
		// Reported before super so the count covers every load made during the fragment's life.
		AnalyticsTracker.getInstance().trackHistoryLoad(requestCount);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		if(menuId == R.id.delete){
			homeActivity2.getHelper().showConfirmDialog(R.string.delete_history_title, R.string.delete_history_message,
					R.string.dont_delete, R.string.Delete, null, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Hidden before the request so it cannot be chosen again while the delete is
					// pending.
					deleteMenuItem.setVisible(false);
					deleteAllHistory();
				}
			});
			return true;
		}
		return false;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Clearing first keeps the delete item from being added again each time the menu is
		// prepared.
		menu.clear();
		new MenuInflater(getActivity()).inflate(R.menu.menu_delete, menu);
		deleteMenuItem = menu.findItem(R.id.delete);
		// Sets the new item's visibility from the current events right after it is found.
		onDevicesChanged();
	}

	private void deleteAllHistory() {
		historyService.clearEventHistory(new EventHistoryApi.EventHistoryListener() {
			@Override
			public void onEventHistory(ApiRequest.ApiResponse response, ArrayList<HistoryEvent> events) {
				if (response.isSuccess()) {
					adapter.clearEvents();
					resetAndReload();
				}
				else {
					homeActivity2.getHelper().showError(response.getMessage());
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		checkPushNotification();
	}

	private void resetAndReload() {
		// Starts the timer that loadPage's callback reports through TimingAnalytics, because this
		// path passes trackLoadAnalytics as true.
		TimingAnalytics.startHistoryTimer();
		currentPage = 1;
		loading = false;
		reachedEnd = false;
		// With the list emptied, page 1 takes the append branch in appendEvents, since prepending
		// needs existing events.
		events.clear();
		adapter.setEvents(events);
		adapter.notifyDataSetChanged();
		loadingProgress.setVisibility(View.GONE);
		swipeRefresh.setEnabled(true);
		swipeRefresh.setRefreshing(true);
		loadPage(1, true);
	}

	private void loadNextPage() {
		if(!loading) {
			loadingProgress.setVisibility(View.VISIBLE);

			// The next page is one past the pages held; e.g. 300 events give 3 pages, so page 4 is
			// requested.
			loadPage(calculatePageCount() + 1, false);
		}
	}

	private int calculatePageCount() {
		// Ceiling division with a floor of 1: 0 events give 1, 100 give 1, 101 give 2.
		int pages = (int)(events.size() / 100);
		if(events.size() % 100 > 0) {
			pages++;
		}
		return pages == 0 ? 1 : pages;
	}

	private void loadPage(final int pageToLoad, final boolean trackLoadAnalytics) {
		AppLog.debug(EventHistoryFragment.this, "Loading History page " + pageToLoad);
		emptyView.setVisibility(View.GONE);

		// Raised before the request so the scroll and refresh handlers start no loads until the
		// callback runs.
		loading = true;

		// Track history calls for analytics
		requestCount++;

		// The page size of 100 matches the 100 used by onScroll and calculatePageCount.
		historyService.getEventHistoryPage(pageToLoad, 100, new EventHistoryApi.EventHistoryListener() {
			public void onEventHistory(ApiRequest.ApiResponse response, ArrayList<HistoryEvent> history) {
				// In single-account mode a response for a different account is dropped before any
				// state changes, including the loading flag and the spinners.
				if(!AppServices.getSettingsHelper().isSingleAccountMode() || response.getAccountId().contentEquals(AppServices.getAccountManager().getAccountId())){
					loading = false;
					loadingProgress.setVisibility(View.GONE);
					swipeRefresh.setRefreshing(false);
					// Page 1 counts as newer data and is merged at the front; any later page is
					// older and goes to the end.
					appendOlderPage = pageToLoad > 1;
					// Called on failure too; a null history list then only updates the delete
					// item.
					appendEvents(history, response.isSuccess());
					if(!response.isSuccess()){
						if (trackLoadAnalytics) {
							TimingAnalytics.trackFlow(true, TimingAnalytics.Outcome.FAILURE, TimingAnalytics.ActionType.HISTORY_VIEW, response.getMessage());
						}
						homeActivity2.getHelper().showError(response.getMessage());
					}
					else if(response.isSuccess() && trackLoadAnalytics){
						TimingAnalytics.trackFlowWithoutDetail(true, TimingAnalytics.Outcome.SUCCESS, TimingAnalytics.ActionType.HISTORY_VIEW);
					}
				}
			}
		});
	}

	/**
	 * If empty or an older page, append {@code historyEvents}, otherwise prepend newer events.
	 */
	private void appendEvents(List<HistoryEvent> historyEvents, boolean isSuccessful) {
		// On null only the delete item is updated and the empty view stays as it was.
		if(historyEvents != null) {
			if(events.size() > 0 && !appendOlderPage) {
				//Loop while the newEventList is iterated and newer events are prepended to the events list.
				//Eg. if events has 1,2,3 and historyEvents is 9,8,7,6,5,4 then the loop should insert 9,8,7 and then break at 6.
				HistoryEvent lastEvent = events.get(0);
				// New events are matched against the current first event by rule ID, and each
				// unmatched one is inserted at position 0; a page with no match is inserted in
				// full.
				for(HistoryEvent newEvent : historyEvents) {
					if (!newEvent.getRuleId().contentEquals(lastEvent.getRuleId())) {
						events.add(0, newEvent);
					}
					else {
						break;
					}
				}
			}
			else {
				events.addAll(historyEvents);
			}
			// An empty successful page marks the end only when events are already held; an empty
			// first load leaves reachedEnd false and shows the empty view.
			if(isSuccessful && historyEvents.isEmpty() && !events.isEmpty()) {
				reachedEnd = true;
			}
			adapter.setEvents(events);
			adapter.notifyDataSetChanged();
			if(events.isEmpty()) {
				emptyView.setVisibility(View.VISIBLE);
			}
			else {
				// The empty view is not hidden here; loadPage already hid it when the request
				// started.
				listView.setVisibility(View.VISIBLE);
			}
		}

		onDevicesChanged();
	}

	private void onDevicesChanged() {
		// Relies on onPrepareOptionsMenu having set deleteMenuItem.
		boolean hasEvents = events != null && !events.isEmpty();
		deleteMenuItem.setVisible(hasEvents);
	}

	private void openEvent(final NestCamera camera, final HistoryEvent event, final String deviceId) {
		// Events without an animated image skip the details screen and open the camera's app URL
		// directly.
		if (TextUtils.isEmpty(event.getAnimatedImageUrl())) {
			AppServices.getApplication().openUrl(camera.getAppUrl());
		}
		else {
			homeActivity2.openEventDetails(event);
		}
	}

	private void checkPushNotification() {
		AppLog.debug(this, "checkPushNotification, open: " + AppServices.getUserInfo().isHandled());

		NotificationState userInfo = AppServices.getUserInfo();
		if (userInfo.isHandled()) {
			// The notification's event ID is used as the device serial for this lookup.
			Device device = AppServices.getDeviceManager().getDeviceBySerial(userInfo.getEventId());
			if (device != null
					&& device.isCamera()
					&& userInfo.getEvent() != null) {
				openEvent((NestCamera) device, userInfo.getEvent(), userInfo.getEventId());
				// Cleared only after an event is opened, so a notification whose device is unknown
				// or not a camera is checked again on the next resume.
				userInfo.clear();
			}
		}
	}
}
