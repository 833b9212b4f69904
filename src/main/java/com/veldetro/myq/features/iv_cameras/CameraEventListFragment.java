/*
 * Shows a camera's video events in a ListView and turns list position into selection calls on the
 * owning CameraMainFragment, which does the playback. loadEvents asks the device manager for the
 * events; on a successful response populateList builds the adapter, pads the list bottom and waits
 * for the first layout before installing listeners and telling the main fragment whether any
 * events exist. setMainFragment and onCreateView must both have run before results arrive, since
 * the callbacks use mainFragment and listView. Scrolling drives selection: the first row flush
 * with the top means live view, otherwise the first visible event is selected. scrollLocked is set
 * only by scrollToTop and cleared only by unlockScroll.
 */
package com.veldetro.myq.features.iv_cameras;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.api.ApiRequest;
import com.veldetro.account.DeviceService;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.features.iv_cameras.c.VideoEvent;
import com.veldetro.myq.logging.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment with a ListView that displays the camera events.
 */

public class CameraEventListFragment extends Fragment{

    /**
     * Null until onCreateView inflates the layout.
     */
    private ListView listView = null;
    /**
     * Read by CameraMainFragment.onEventSelected, which ignores positive indexes while this is
     * true.
     */
    private boolean scrollLocked;
    /**
     * Replaced as a whole by each successful load; the adapter is built over this same list.
     */
    private List<VideoEvent> events;
    private CameraEventAdapter adapter;
    private CameraMainFragment mainFragment;

    public static CameraEventListFragment newInstance(){
        return new CameraEventListFragment();
    }

    /**
     * Retrieves the correct model from the adapter & calls selectEvent.
     *
     * @param position position
     */
    private void selectItem(int position) {
        VideoEvent item = adapter.getItem(position);
        selectEvent(position, item);
    }

    /**
     * Plays the selected event & scrolls the list to it.
     *
     * @param position position
     * @param item event object
     */
    private void selectEvent(int position, VideoEvent item) {
        mainFragment.playEvent(item);

        // Offset is minus 85% of the first child's height, so the row's top lands above the list
        // top; for a 200 px row that is -170 px, leaving 30 px of it showing. A child must already
        // be laid out.
        int scaleYpx = (int)(-listView.getChildAt(0).getHeight() * .85f);
        listView.smoothScrollToPositionFromTop(position, scaleYpx, 500);
    }

    private void populateList() {
        // The cast requires the loaded list to be an ArrayList.
        adapter = new CameraEventAdapter(getActivity(), (ArrayList<VideoEvent>) events);
        listView.setAdapter(adapter);

        // The list's parent must be a RelativeLayout or the cast throws.
        ViewGroup rlLayout = (RelativeLayout) listView.getParent();
        double scalefactor = .9;
        // Bottom padding of 90% of the parent's height lets the last rows scroll up to the top, so
        // each can become the first visible item; a 1000 px parent gives 900 px. A parent not yet
        // laid out gives 0.
        int heightspace = (int)(rlLayout.getHeight() * scalefactor);

        listView.setPadding(getListView().getListPaddingLeft(), getListView().getListPaddingTop(), getListView().getListPaddingRight(), heightspace);

        // set up the listeners once the list has been laid out
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {

                // Removing itself makes the setup run once per populateList call.
                listView.removeOnLayoutChangeListener(this);

                setupListeners();
                // An empty list makes the main fragment show its no-events toast instead of the
                // list.
                if(events.isEmpty())
                    mainFragment.onEventsLoaded(true);
                else
                    mainFragment.onEventsLoaded(false);
            }
        });
    }

    /**
     * Sets up the click & scroll listeners of the event list
     */
    private void setupListeners() {
        // Clicks and long clicks both end in selectItem.
        InstrumentationCallbacks.setOnItemClickListenerCalled(listView, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectItem(i);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectItem(i);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }

        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstItem, int visibleItemCount, int totalItemCount) {

                AppLog.log(AppLog.LogLevel.VERBOSE, "list_test", "firstItem:  " + firstItem + " visibleItemCount: " + visibleItemCount + " totalItemCount: " + totalItemCount);

                // Returning here also keeps the modulo below from dividing by zero.
                if (visibleItemCount == 0) {
                    AppLog.log(AppLog.LogLevel.VERBOSE, getClass().getName(), "returning from onScroll, visibleItemCount = 0");
                    return;
                }

                // The child index is firstItem modulo visibleItemCount, e.g. firstItem 7 with 3
                // visible gives child 1; a missing child counts as top 0.
                View firstChild = listView.getChildAt(firstItem % visibleItemCount);
                int firstChildTop = firstChild == null ? 0 : firstChild.getTop();

                // If at index 0 & also at offset 0, then show live video immediately
                if ((firstItem == 0) && (firstChildTop == 0)) {
                    // Index -1 with a null event is what onEventSelected treats as a return to
                    // live view.
                    mainFragment.onEventSelected(-1, null);
                    return;
                }

                if (firstChild != null) {
                    // Only logged; e.g. top -50, height 200 and first visible position 0 give
                    // 0.25.
                    float val = (float) (-firstChild.getTop() + listView.getFirstVisiblePosition() % visibleItemCount * firstChild.getHeight()) / firstChild.getHeight();

                    AppLog.log(AppLog.LogLevel.VERBOSE, getClass().getName(), "left scroll percentage: %" + val);
                }


                // Modify title text
                VideoEvent videoEvent = (VideoEvent)adapter.getItem(firstItem);

                // onEventSelected acts only when this index differs from the last selected one.
                mainFragment.setEventTitle(videoEvent);
                mainFragment.onEventSelected(firstItem, videoEvent);

            }
        });
    }

    /**
     * sets a fragment instance to be notified upon any events
     *
     * @param fragment a MainFragment
     */
    public void setMainFragment(CameraMainFragment fragment) {
        mainFragment = fragment;
    }

    /**
     * Linear search by id; the first match is placed with the same -85% row offset, and no match
     * shows the expired-video toast.
     */
    public void scrollToEvent(String eventId) {
        for (int idx = 0; idx < events.size(); idx++) {
            VideoEvent event = events.get(idx);
            if (event.getId().equals(eventId)) {
                int scaleYpx = (int)(-listView.getChildAt(0).getHeight()*.85f);
                listView.setSelectionFromTop(idx, scaleYpx);
                return;
            }
        }
        // No event found, so event has expired or is processing
        String text = mainFragment.getActivity().getString(R.string.video_expired_message);
        Toast.makeText(mainFragment.getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Failed responses are ignored, so the list and loading state stay as they were.
     */
    public void loadEvents(String accountId, String deviceId) {
        AppServices.getDeviceManager().listenForDeviceChanges(accountId, deviceId,
                new DeviceService.ListCallback() {
                    @Override
                    public void onListResult(ApiRequest.ApiResponse apiResponse, List<VideoEvent> items) {
                        if (apiResponse.isSuccess()) {
                            events = items;
                            populateList();
                        }
                    }
                });
    }

    /**
     * Scrolls to the top of the list & locks the scroll
     */
    public void scrollToTop() {
        // Locked before scrolling, so positive indexes reported during the glide are ignored; the
        // final -1 still reaches showLiveView, which unlocks.
        scrollLocked = true;
        listView.smoothScrollToPositionFromTop(0, 0, 300);
    }

    public ListView getListView() {
        return listView;
    }

    public boolean isScrollLocked() {
        return scrollLocked;
    }

    public void unlockScroll() {
        scrollLocked = false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.drop_events_list, container, false);
        listView = (ListView) v.findViewById(R.id.drops_view);
        return v;
    }


}
