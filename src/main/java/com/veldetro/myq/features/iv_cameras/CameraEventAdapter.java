package com.veldetro.myq.features.iv_cameras;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.features.iv_cameras.a.ImageLoaders;
import com.veldetro.myq.features.iv_cameras.b.AuthUrl;
import com.veldetro.myq.features.iv_cameras.c.VideoEvent;
import com.veldetro.myq.logging.AppLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Used for event list, it is a ListView adapter
 * Using static private class for view holder
 * Setting up icons according to the status
 */

class CameraEventAdapter extends ArrayAdapter<VideoEvent> {
    /**
     * This is the same list handed to ArrayAdapter. getView reads rows and the last index from it.
     */
    private final ArrayList<VideoEvent> items;
    private final Activity activity;

	public CameraEventAdapter(Activity activity, ArrayList<VideoEvent> items) {
		// The superclass gets the application context, but rows are inflated with the activity's
		// inflater.
		super(AppServices.getApplication().getApplicationContext(), R.layout.camera_list_item, items);
		this.items = items;
        this.activity = activity;
	}


    /**
     * The views are looked up once per inflated row and stored as that row's tag, so recycled rows
     * skip findViewById.
     */
    static class ViewHolder {
        private TextView titleText;
        private ImageView topEdge;
        private ImageView bottomEdge;
        private ImageView circleIcon;

        private TextView timeText;
        private ImageView thumbnailView;
    }

    /**
     * Method that sets the icon & text color on an event cell (based on type)
     *
     * @param iconRes icon drawable res id
     * @param colorId color to set the text to.
     */
    private void applyIcon(final ViewHolder holder, final int iconRes, final int colorId) {
        holder.circleIcon.setImageResource(iconRes);
        holder.titleText.setTextColor(colorId);
    }

    /**
     * Method that determines the correct text & icon to display based on event type
     * @param event Current event
     * @param holder ViewHolder for saving text & image views.
     */
    private void bindEventType(final VideoEvent event, final ViewHolder holder) {
        // getEventType() must not be null, because a switch on a null String throws. Matches are
        // exact and case-sensitive. Any type not listed here, including an empty string, is shown
        // as motion.
        switch (event.getEventType()) {
            case "Tampered":
                holder.titleText.setText(R.string.obstruction_detected);
                applyIcon(holder, R.drawable.drop_event_circle, ContextCompat.getColor(getContext(), R.color.overlay_banner));
                break;
            case "Noise detected":
                //fall through
            case "AudioAlert":
                holder.titleText.setText(R.string.noise_detected);
                applyIcon(holder, R.drawable.motion_event_circle, ContextCompat.getColor(getContext(), R.color.faded_blue));
                break;
            case "Intrusion":
                //fall through
            case "Motion":
                //fall through
            default:
                holder.titleText.setText(R.string.motion_detected);
                applyIcon(holder, R.drawable.motion_event_circle, ContextCompat.getColor(getContext(), R.color.faded_blue));
                break;
        }
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView;
        final ViewHolder holder;

        if(view == null) {//if there is no old view being reused
            LayoutInflater inflater = activity.getLayoutInflater();

            //follow the holder pattern for caching views
            view = inflater.inflate(R.layout.camera_list_item, parent, false);

            holder = new ViewHolder();
            holder.titleText = (TextView) view.findViewById(R.id.text_camera_event_item_garage_event_title);
            holder.timeText = (TextView) view.findViewById(R.id.drop_time);
            holder.bottomEdge = (ImageView) view.findViewById(R.id.image_camera_event_item_edge_close);
            holder.circleIcon = (ImageView) view.findViewById(R.id.image_camera_event_item_blue_circle);
            holder.thumbnailView = (ImageView) view.findViewById(R.id.image_camera_event_item_thumbnail);
            holder.topEdge = (ImageView) view.findViewById(R.id.image_camera_event_item_vertical_edge);

            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }

        //reset the views
        holder.topEdge.setVisibility(View.GONE);
        holder.bottomEdge.setVisibility(View.GONE);
        // Rows are recycled, so the style, colour and thumbnail visibility an earlier event may
        // have set are reset before this event is bound.
        holder.timeText.setTypeface(holder.timeText.getTypeface(), Typeface.NORMAL);
        holder.timeText.setTextColor(ContextCompat.getColor(getContext(), R.color.text_dark_gray));
        holder.thumbnailView.setVisibility(View.INVISIBLE);

        final VideoEvent event = items.get(position);


        // If the id, type or thumbnail URL is empty, a fixed placeholder image is shown and no
        // load is started.
        if(event.getId().isEmpty() || event.getEventType().isEmpty() || event.getThumbUrl().isEmpty()) {
            //still set the view to visible, otherwise a reused view could have invisible thumbnail view
            holder.thumbnailView.setVisibility(View.VISIBLE);
            holder.thumbnailView.setImageResource(R.drawable.video_not_available);
        }else{
            // Catching Throwable means a failing thumbnail load is only logged. The row is still
            // returned and shown.
            try {
                holder.thumbnailView.setVisibility(View.VISIBLE);
                if(holder.thumbnailView.getDrawable() != null){
                    Glide.with(activity).clear(holder.thumbnailView);
                }
                ImageLoaders.getRequestManager(activity)
                        .load(new AuthUrl(event.getThumbUrl(), event.getId()))
                        .placeholder(R.drawable.cameraicon_intellivision)
                        .into(holder.thumbnailView);

            } catch (Throwable e) {
                AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
            }
        }

        //format the time in the time zone of the event
        final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss a", Locale.US);

        if(event.getDate() != null && !event.getDate().isEmpty()){
            // The time is formatted in the event's own zone, so an event at 14:05:09 in that zone
            // shows "02:05:09 PM" whatever the phone's zone is. Locale.US keeps the AM/PM marker
            // in English.
            sdf.setTimeZone(event.getDateTime().getTimeZone());
            final String time = sdf.format(event.getDateTime().getTime());
            holder.timeText.setText(time);
        }else{
            holder.timeText.setText("");
        }

        //set the title and icon by event type
       bindEventType(event, holder);


        //show the top line on the first item and the bottom line on the last item
        if(position == 0)
            holder.topEdge.setVisibility(View.VISIBLE);
        // In a one-item list position 0 is also the last, so both edge lines show.
        if(position == items.size() - 1)
            holder.bottomEdge.setVisibility(View.VISIBLE);


        return view;
    }

}
