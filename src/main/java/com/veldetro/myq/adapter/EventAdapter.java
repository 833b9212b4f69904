/*
 * Lists history events newest first, split into one section per calendar day with a heading row
 * before each day. groupEvents sorts the events and builds groupedEvents, and getCount, getItem
 * and getView all walk those groups with the same position arithmetic: each group takes one
 * heading slot followed by its events. Camera events get click handlers that open event details or
 * the live camera view. Those handlers go through the hosting HomeTabsActivity and the
 * application.
 */
package com.veldetro.myq.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.alerts.HistoryEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;

public class EventAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<HistoryEvent> events;
    /**
     * Days in newest-first order. Each inner list holds consecutive sorted events sharing a
     * DAY_OF_YEAR.
     */
    private ArrayList<ArrayList<HistoryEvent>> groupedEvents;


    public EventAdapter(Activity activity, ArrayList<HistoryEvent> events) {
        this.activity = activity;
        groupEvents(events);
        this.events = events;
    }

    /**
     * Sorts the given list in place by descending event time, then cuts it into runs of equal
     * day-of-year. For example, events at 20:00 and 09:00 on day 100 and 23:00 on day 99 become
     * [[20:00, 09:00], [23:00]].
     */
    private void groupEvents(ArrayList<HistoryEvent> events) {
        Collections.sort(events, new Comparator() {
            public int compareEvents(HistoryEvent event1, HistoryEvent event2) {
                return event2.getEventTime().compareTo(event1.getEventTime());
            }

            @Override
            public int compare(Object a, Object b) {
                return compareEvents((HistoryEvent) a, (HistoryEvent) b);
            }
        });

        groupedEvents = new ArrayList<ArrayList<HistoryEvent>>();
        // Start from a day other than the current one so the first event opens a new group
        Calendar newDate = Calendar.getInstance(TimeZone.getDefault());
        newDate.set(Calendar.DAY_OF_YEAR, newDate.get(Calendar.DAY_OF_YEAR) + 180);
        ArrayList<HistoryEvent> temp = null;
        for (HistoryEvent event : events) {
            // A new group opens on the first event and whenever the day-of-year differs from the
            // previous event's.
            if (temp == null || event.getEventTime().get(Calendar.DAY_OF_YEAR) != newDate.get(Calendar.DAY_OF_YEAR)) {
                if (temp != null) {
                    groupedEvents.add(temp);
                }

                temp = new ArrayList<HistoryEvent>();
                newDate.set(Calendar.DAY_OF_YEAR, event.getEventTime().get(Calendar.DAY_OF_YEAR));
            }
            temp.add(event);
        }

        // Closes the last open group. An empty list leaves groupedEvents empty and the count at 0.
        if (temp != null) {
            groupedEvents.add(temp);
        }

        this.events = events;
    }

    /**
     * Empties the list most recently passed to the constructor or setEvents, in place.
     */
    public void clearEvents() {
        events.removeAll(events);
        notifyDataSetChanged();
    }

    /**
     * Regroups only; nothing here notifies the list.
     */
    public void setEvents(ArrayList<HistoryEvent> events) {
        groupEvents(events);
    }

    /**
     * One heading per group plus every event. Two days holding 3 and 1 events give 2 + 4 = 6 rows.
     */
    @Override
    public int getCount() {
        int totalItems = groupedEvents.size();
        for (ArrayList<HistoryEvent> groupedEvent : groupedEvents) {
            totalItems += groupedEvent.size();
        }

        return totalItems;
    }

    /**
     * Subtracts each group's size plus one (its heading) from position until the position falls
     * inside a group. With groups of 3 and 1 events, position 2 is the first group's second event.
     * Position 4 becomes 4 − 4 = 0, which is the second group's heading, given as formatTime of
     * that group's first event.
     */
    @Override
    public Object getItem(int position) {
        for (ArrayList<HistoryEvent> items : groupedEvents) {
            if (position == 0) {
                if (items.size() > 0) {
                    return items.get(0).formatTime(activity);
                }

                return null;
            }

            if (position < items.size() + 1) {
                return items.get(position - 1).formatDate(activity) + " - " + items.get(position - 1).buildDescription(activity);
            }

            position -= items.size() + 1;
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Uses the same walk as getItem, but inflates a new layout for every row it finds. A recycled
     * view of the other layout (heading or event) is therefore never reused.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(activity);

        for (ArrayList<HistoryEvent> items : groupedEvents) {
            if (position == 0) {
                if (items.size() > 0) {
                    convertView = inflater.inflate(R.layout.event_item_heading, parent, false);
                    TextView heading = (TextView) convertView.findViewById(R.id.text_event_heading_header);
                    heading.setText(items.get(0).getDayLabel(activity));

                    return convertView;
                }

                return convertView;
            }

            if (position < items.size() + 1) {
                convertView = inflater.inflate(R.layout.event_list_item, parent, false);
                TextView date = (TextView) convertView.findViewById(R.id.text_event_listitem_time);
                TextView desc = (TextView) convertView.findViewById(R.id.text_event_listitem_description);
                ImageView image = (ImageView) convertView.findViewById(R.id.event_icon);
                ImageView cameraIcon = (ImageView) convertView.findViewById(R.id.camera_icon);
                TextView vendor = (TextView) convertView.findViewById(R.id.text_event_listitem_vendor);

                final HistoryEvent event = items.get(position - 1);
                date.setText(event.formatDate(activity));
                date.setText(event.formatDate(activity));
                desc.setText(event.buildDescription(activity));
                image.setImageResource(event.getIconResId());

                // The rule id is attached to the row view as its tag.
                convertView.setTag(event.getRuleId());
                View.OnClickListener listener = null;
                // Nest camera events with an animated image open the details screen, and camera
                // state changes open the camera view; any other event gets no listener. Both
                // handlers cast the activity to HomeTabsActivity, so they need that activity to
                // host this list.
                if (event.isNestCamera() && !event.getAnimatedImageUrl().isEmpty()) {
                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HomeTabsActivity home = (HomeTabsActivity) activity;
                            home.openEventDetails(event);
                        }
                    };
                } else if (event.isCameraStateChange()) {
                    cameraIcon.setImageDrawable(activity.getApplicationContext()
                            .getResources().getDrawable(R.drawable.ic_navigate_next));
                    cameraIcon.setVisibility(View.VISIBLE);

                    // The vendor label is shown only when the event's video URL has expired.
                    if (event.isVideoUrlExpired()) {
                        vendor.setVisibility(View.VISIBLE);
                    }

                    listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // For expired video, a dialog is shown first, and its handler opens
                            // the camera view with an empty rule id. It does so only when the
                            // device id resolves through Device.getByConnectServerId.
                            if (event.isVideoUrlExpired()) {
                                final HomeTabsActivity homeTabsActivity = (HomeTabsActivity) activity;
                                homeTabsActivity.getHelper()
                                        .showTwoButtonDialog(R.string.error, R.string.expired_video_message, R.string.back, R.string.view_live, null, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Device device = Device.getByConnectServerId(event.getDeviceId());
                                                if (device != null) {
                                                    AppServices.getApplication().openCameraView(event.getDeviceId(),
                                                            AppServices.getAccountManager().getAccountId(), "");
                                                }
                                            }
                                        });
                            } else {
                                String ruleId = event.getRuleId();
                                // Online and offline events open the camera view with an empty
                                // rule id; every other state passes the event's rule id.
                                if (event.getDeviceState().equals("offline") || event.getDeviceState().equals("online")) {
                                    ruleId = "";
                                }

                                AppServices.getApplication().openCameraView(event.getDeviceId(),
                                        AppServices.getAccountManager().getAccountId(), ruleId);
                            }
                        }
                    };
                } else {
                    // Events with no click action return here without a listener.
                    return convertView;
                }

                InstrumentationCallbacks.setOnClickListenerCalled(convertView, listener);
                return convertView;
            }

            position -= items.size() + 1;
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
