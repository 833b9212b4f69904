/*
 * Runs the camera screen: a video fragment and an event list fragment placed in two placeholders,
 * a VideoPlayer, and the surrounding views such as the days text, live button and bottom bar.
 * onCreateView wires these together, reads serial number, account and event id from the arguments,
 * starts loading events and session detail, and commits the child fragments. The list reports
 * scrolling through onEventSelected: index -1 returns to live view, any other new index plays that
 * event. When playback starts a timer scrolls the list by 85% of a row over one video length; a
 * new index reached while that runs only stops the timer. liveMode, selectedIndex, autoScrolling
 * and scrollTimer are shared by these paths, while fullscreen and transitioning track layout.
 */
package com.veldetro.myq.features.iv_cameras;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.api.ApiRequest;
import com.veldetro.account.DeviceService;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.alerts.NotificationState;
import com.veldetro.myq.features.iv_cameras.c.EmptyModel;
import com.veldetro.myq.features.iv_cameras.c.SessionInfo;
import com.veldetro.myq.features.iv_cameras.c.VideoEvent;
import com.veldetro.myq.features.iv_cameras.player.VideoPlayer;
import com.veldetro.myq.features.iv_cameras.playback.NoOpPlaybackCallback;
import com.veldetro.myq.features.iv_cameras.playback.PlaybackCallback;
import com.veldetro.myq.logging.AppLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Main camera fragment: hosts the video fragment & the event list fragment
 * and sets up the return to live button
 */

public class CameraMainFragment extends Fragment {
    private ImageView historyImage;
    private ImageView fullViewImage;
    private ImageView scrubberImage;
    private TextView daysText;
    private TextView stateText;
    private RelativeLayout eventsLayout;
    private RelativeLayout listLayout;
    private RelativeLayout liveViewLayout;
    private RelativeLayout loadingLayout;
    private RelativeLayout bottomLayout;

    /**
     * Last non-null session info from the device status callback.
     */
    private SessionInfo eventDetail;

    private String serialNumber;
    private String accountId;
    /**
     * When non-empty after loading, onEventsLoaded jumps the list to this event.
     */
    private String eventId;

    private EmptyModel pendingEvent;
    private boolean started;
    /**
     * Set by the first timer tick; cleared by the task that stopAutoScrollAtTop posts.
     */
    private boolean autoScrolling;
    /**
     * A new Timer per playback start; stopScrollTimer cancels it but keeps the reference.
     */
    private Timer scrollTimer;
    // true while the live view is shown
    private boolean liveMode = true;

    private VideoPlayer videoPlayer;

    private CameraEventListFragment listFragment;
    private VideoDropFragment videoFragment;
    private PlaybackCallback eventController;

    /**
     * for device view screen status for detecting in fullscreen or not
     */
    private boolean fullscreen;
    private FrameLayout videoPlaceholder;
    private FrameLayout listPlaceholder;

    /**
     * The same params object the placeholder returns, so margins set through either reference
     * change one object.
     */
    private RelativeLayout.LayoutParams videoLayoutParams;

    // height of the video placeholder before the video was expanded
    private int savedVideoHeight;

    // set while the video is expanded
    private boolean transitioning;

    /**
     * -1 stands for live view; onEventSelected acts only on a change.
     */
    private int selectedIndex = -1;

    /**
     * Implemented in onCreateView and handed to the VideoPlayer: a start launches the scroll
     * timer, completion cancels it.
     */
    public interface CameraActionListener {
        void onPlaybackStarted();

        void onPlaybackCompleted();
    }

    /**
     * loads the events & the device detail of the camera
     * @param serialNumber
     * @param accountId
     */
    private void fetchEventDetail(final String serialNumber, final String accountId){

        // With an empty serial or account nothing loads and onEventsLoaded is never called, so the
        // loading layout stays shown.
        if (serialNumber.isEmpty() || accountId.isEmpty())
            return;

        // The event list and status requests are independent; either callback may come first.
        listFragment.loadEvents(accountId, serialNumber);
        AppServices.getDeviceManager().listenForDeviceStatus(accountId, serialNumber,
                new DeviceService.DetailCallback() {
                    @Override
                    public void onDetailResult(ApiRequest.ApiResponse apiResponse, SessionInfo sessionInfo) {
                        // A null session info is ignored whether or not the response succeeded.
                        if(sessionInfo != null){
                            eventDetail = sessionInfo;

                            eventController.onVideoStart();
                        }

                    }
                });
    }

    private void createEventController() {
        eventController = new NoOpPlaybackCallback(this);
    }

    /**
     * stops auto scrolling when it is running
     * @return true if auto scrolling was running
     */
    private boolean stopAutoScrollAtTop() {
        // The activity is needed to post to the UI thread; true is returned at once while the
        // reset runs later.
        if (autoScrolling && getActivity() != null){
            AppLog.log(AppLog.LogLevel.VERBOSE, "IV_logs","checkIfReachedToTopOfTheEvent - scrolling");

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopScrollTimer();
                    AppLog.log(AppLog.LogLevel.VERBOSE, "IV_logs", "checkIfReachedToTopOfTheEvent - timer stopped");
                    autoScrolling = false;
                }
            });
            return true;

        }
        return false;
    }

    /**
     * set the view to show live video
     */
    private void showLiveView() {
        // The timer stop and scroll unlock always happen; the view swap, player stop and liveMode
        // reset only when both texture views exist. Live view shows the drop video view, while
        // playback uses the one from getLiveVideoView.
        daysText.setText(R.string.Today);
        stopScrollTimer();
        videoFragment.setLoadPanelVisibility(View.INVISIBLE);
        listFragment.unlockScroll();
        if (videoFragment.getDropVideoView() != null &&
                videoFragment.getLiveVideoView() != null) {
            videoFragment.getLiveVideoView().setVisibility(View.INVISIBLE);
            videoFragment.getDropVideoView().setVisibility(View.VISIBLE);
            liveViewLayout.setVisibility(View.GONE);

            stateText.setVisibility(View.VISIBLE);
            videoPlayer.stop();
            liveMode = true;
        }
    }

    /**
     * Reverses the swap in showLiveView and hides the camera state text.
     */
    private void showPlaybackVideo() {
        videoFragment.getLiveVideoView().setVisibility(View.VISIBLE);
        videoFragment.getDropVideoView().setVisibility(View.INVISIBLE);
        stateText.setVisibility(View.INVISIBLE);
    }

    private void showLiveButton() {
        // Do not show the live button in landscape mode
        if (!fullscreen) {
            liveViewLayout.setVisibility(View.VISIBLE);
        }
    }



    /**
     * set to full screen view
     */
    private void enterFullscreen() {
        // stop changing from list
        stopScrollTimer();
        // show button
        videoFragment.bindImageButton(fullViewImage);
        // hide toolbar and surface view
        daysText.setVisibility(View.INVISIBLE);
        liveViewLayout.setVisibility(View.INVISIBLE);
        (listPlaceholder).setVisibility(View.INVISIBLE);
        listPlaceholder.setVisibility(View.INVISIBLE);

        scrubberImage.setVisibility(View.INVISIBLE);
        // bottom seekbar
        bottomLayout.setVisibility(View.VISIBLE);
        eventsLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.black));
        videoFragment.hideImageButton();
        // Top margin is the action bar height plus 350 px, read before the bar is hidden; a 168 px
        // bar gives 518. The host must be a DSActivity.
        videoLayoutParams.setMargins(0, ((DSActivity)getActivity()).getSupportActionBar().getHeight()  + 350, 0, 0);
        videoPlaceholder.setLayoutParams(videoLayoutParams);

        fullscreen = true;

        // Lets the device rotate; DSActivity.onConfigurationChanged answers rotations by calling
        // expandVideo or restoreVideo.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        ((DSActivity)getActivity()).getSupportActionBar().hide();

    }

    private void exitFullscreen() {
        daysText.setVisibility(View.VISIBLE);
        listPlaceholder.setVisibility(View.VISIBLE);
        scrubberImage.setVisibility(View.VISIBLE);
        showLiveButton();
        bottomLayout.setVisibility(View.INVISIBLE);

        eventsLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ds_video_screen_background));
        fullscreen = false;
        // Back to the 10 px top margin used outside fullscreen.
        videoLayoutParams.setMargins(0, 10, 0, 0);

        videoPlaceholder.setLayoutParams(videoLayoutParams);
        videoFragment.showImageButton();
        ((DSActivity)getActivity()).getSupportActionBar().show();

        // Matches the portrait lock DSActivity sets in onCreate.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Called from DSActivity.onRestart while this is the current fragment; builds a new
     * controller, then refetches events and status.
     */
    public void reload() {
        createEventController();
        fetchEventDetail(serialNumber, accountId);
    }

    public void onEventSelected(int index, VideoEvent event) {
        // After the live button locks the list, indexes above 0 are dropped; 0 and -1 still pass.
        if (listFragment.isScrollLocked() && index > 0)
            return;

        // Reached top of the event list, show live view
        if (index == -1) {
            showLiveView();
            selectedIndex = index;
            return;
        }
        else if (index != selectedIndex) {
            // Don't play if the auto scroll was still running
            if(stopAutoScrollAtTop()) {
                // selectedIndex is left unchanged, so a later callback for the same index, after
                // the posted reset clears autoScrolling, does play it.
                return;
            }

            stopScrollTimer();
            liveMode = false;
            selectedIndex = index;
            showLiveButton();
            videoFragment.setLoadPanelVisibility(View.VISIBLE);
            // Once the player reports a start, the listener launches the scroll timer.
            videoPlayer.play(videoFragment.getLiveVideoView(), event.getVideoUrl());
            showPlaybackVideo();
        }
    }

    /**
     * Used for taps in the list; unlike onEventSelected it skips the lock check and leaves
     * selectedIndex as it is.
     */
    public void playEvent(VideoEvent event) {
        liveMode = false;
        videoPlayer.play(videoFragment.getLiveVideoView(), event.getVideoUrl());
        showPlaybackVideo();
    }

    public void onEventsLoaded(boolean zeroCount) {
        loadingLayout.setVisibility(View.INVISIBLE);

        if (zeroCount) {
            String text = getString(R.string.no_motion_event);
            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
        }
        else {
            listLayout.setVisibility(View.VISIBLE);
            daysText.setVisibility(View.VISIBLE);
            scrubberImage.setVisibility(View.VISIBLE);

            // A non-empty id comes from the arguments; scrollToEvent either positions the list or
            // shows the expired toast.
            if (!eventId.isEmpty()) {
                showPlaybackVideo();
                listFragment.scrollToEvent(eventId);
            }
        }

    }

    public void toggleFullscreen() {
        if(!fullscreen)
            enterFullscreen();
        else
            exitFullscreen();
    }

    /**
     * Shows the date of the given event in the days text
     *
     * @param currentEvent
     */
    public void setEventTitle(VideoEvent currentEvent) {
        if(currentEvent != null && currentEvent.getFormattedDate() != null) {
            daysText.setText(currentEvent.getFormattedDate());
        }
    }

    public void stopScrollTimer() {
        if(scrollTimer != null)
            scrollTimer.cancel();
    }

    public void startScrollTimer() {
        // Cleared again in onStop.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        videoFragment.setLoadPanelVisibility(View.INVISIBLE);
        historyImage.setVisibility(View.INVISIBLE);
        started = true;

        int duration = 0;

        try{
            // Only recorded playback that is playing and not already auto-scrolling gets a timer;
            // a player state error is caught below.
            if(!liveMode && videoPlayer.getMediaPlayer().isPlaying() && !autoScrolling) {
                duration = videoPlayer.getMediaPlayer().getDuration();
                // scroll one item per video length, in steps of 200 ms
                final double scrollDistance = listFragment.getListView().getChildAt(0).getHeight() * .85 / (duration / 200);

                // Distance per tick is the row height times 0.85 over the number of 200 ms steps
                // in the video, with integer division of the duration; a 200 px row and a 10000 ms
                // video give 50 steps and 3.4 px per tick.
                scrollTimer = new Timer();
                // Ticks every 200 ms from now on a Timer thread, so each posts its work to the UI
                // thread, and ticks after the fragment leaves its activity do nothing.
                scrollTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {

                        Activity act = getActivity();

                        if (act != null) {
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(listFragment == null)
                                        return;


                                    AppLog.log(AppLog.LogLevel.VERBOSE, "list_test", "timer called");
                                    // The int cast truncates, e.g. 3.4 px becomes 3 px.
                                    listFragment.getListView().scrollListBy((int)-scrollDistance);
                                    // From the first tick on, a new index in onEventSelected stops
                                    // the timer instead of playing.
                                    autoScrolling = true;
                                }
                            });
                        }
                    }
                }, 0, 200);
            }

        }
        catch(IllegalStateException e) {
            AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
        }
    }

    public void expandVideo(){
        // check if a video is already expanded
        if(transitioning)
            return;
        // Stays set until restoreVideo, so repeated landscape changes expand only once.
        transitioning = true;
        // Hide the bottom bar, live button & days text
        bottomLayout.setVisibility(View.GONE);
        liveViewLayout.setVisibility(View.GONE);
        daysText.setVisibility(View.GONE);

        videoFragment.hideImageButton();

        //Grab correct video surface view, live or dropvideo
        TextureView videoView;
        // Picks the view showing now: the drop video view in live mode, the other during playback.
        if(liveMode){
            videoView = videoFragment.getDropVideoView();

        }else
            videoView = videoFragment.getLiveVideoView();

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;


        // apply video view changes
        videoView.setLayoutParams(layoutParams);


        // Force video placeholder to re-draw with full screen width.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoPlaceholder.getLayoutParams();

        // Kept so restoreVideo can bring back the height that MATCH_PARENT overwrites below.
        savedVideoHeight = params.height;

        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;

        // apply video place holder changes
        videoPlaceholder.setLayoutParams(params);

        // params and videoLayoutParams are the same object, so the margins end at zero either way.
        params.setMargins(0, 0, 0, 0);
        videoLayoutParams.setMargins(0, 0, 0, 0);

        videoPlaceholder.setLayoutParams(videoLayoutParams);
    }

    public void restoreVideo(){
        // Clears the guard so the next landscape change can expand again.
        transitioning = false;
        ((DSActivity)getActivity()).getSupportActionBar().hide();
        bottomLayout.setVisibility(View.VISIBLE);

        videoFragment.hideImageButton();

        // Force video placeholder to re-draw with its saved height.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoPlaceholder.getLayoutParams();

        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        // Restores the height saved by expandVideo, with the same bar height plus 350 px top
        // margin as fullscreen.
        params.height = savedVideoHeight;
        params.setMargins(0, ((DSActivity)getActivity()).getSupportActionBar().getHeight()  + 350, 0, 0);
        videoPlaceholder.setLayoutParams(params);

    }

    public VideoDropFragment getVideoFragment() {
        return videoFragment;
    }

    /**
     * Create the fragment view
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState  ) {
        AppLog.log(AppLog.LogLevel.VERBOSE, "IV_logs", "launching CameraMainFragment");

        // onPrepareOptionsMenu then fills the menu with the camera settings item.
        setHasOptionsMenu(true);

        createEventController();

        final View view = inflater.inflate(R.layout.drop_event_desc, container, false);

        historyImage = (ImageView) view.findViewById(R.id.image_layout_camera_events_history);
        fullViewImage = (ImageView) view.findViewById(R.id.full_view_landscape);
        scrubberImage = (ImageView) view.findViewById(R.id.image_layout_event_list_scrubber);
        daysText = (TextView) view.findViewById(R.id.text_layout_camera_events_days);
        stateText = (TextView) view.findViewById(R.id.text_layout_camera_events_camera_state);


        listPlaceholder = (FrameLayout) view.findViewById(R.id.layout_list_place_holder);
        videoPlaceholder = (FrameLayout) view.findViewById(R.id.layout_video_place_holder);
        videoLayoutParams = (RelativeLayout.LayoutParams) videoPlaceholder.getLayoutParams();
        bottomLayout = (RelativeLayout) view.findViewById(R.id.drop_relativeLayout_bottom);

        eventsLayout = (RelativeLayout) view.findViewById(R.id.layout_camera_events);
        listLayout = (RelativeLayout) view.findViewById(R.id.layout_event_list);

        liveViewLayout = (RelativeLayout) view.findViewById(R.id.layout_to_live_view);

        loadingLayout = (RelativeLayout) view.findViewById(R.id.layout_list_loading);

        videoFragment = VideoDropFragment.newInstance();
        // Both child fragments get this fragment before the commit below, so their callbacks can
        // reach it.
        videoFragment.setPresenter(this);

        listFragment = CameraEventListFragment.newInstance();
        listFragment.setMainFragment(this);

        videoPlayer = new VideoPlayer();
        videoPlayer.setListener(new CameraActionListener() {
            @Override
            public void onPlaybackStarted() {
                startScrollTimer();
            }

            @Override
            public void onPlaybackCompleted() {
                AppLog.log(AppLog.LogLevel.VERBOSE, "list_test", "stopping timer, play is completed");
                stopScrollTimer();
            }
        });



        pendingEvent = null;


        // Parse incoming bundle
        Bundle bundle = getArguments();
        // Missing keys give empty strings; with no arguments at all the three fields stay null.
        if (bundle != null) {
            try {
                serialNumber = bundle.getString(NotificationState.deviceIdExtra, "");
                accountId = bundle.getString(NotificationState.accountIdExtra, "");
                eventId = bundle.getString(NotificationState.eventIdExtra, "");
            }
            catch (NullPointerException e) {
                e.printStackTrace();
            }
        }



        AppLog.log(AppLog.LogLevel.VERBOSE, this, "CameraMainFragment : Serial number : " + serialNumber
                + " ,Account ID : " + accountId + " ,EventID: " + eventId);


        fetchEventDetail(serialNumber, accountId);



        try {
            // commitAllowingStateLoss commits even after the state is saved, at the cost of losing
            // the change if the state is restored.
            getFragmentManager().beginTransaction()
                    .replace(R.id.layout_video_place_holder, videoFragment, VideoDropFragment.class.toString())
                    .replace(R.id.layout_list_place_holder, listFragment, CameraEventListFragment.class.toString())
                            .commitAllowingStateLoss();
        }
        catch (NullPointerException npe) {
            AppLog.log(AppLog.LogLevel.ERROR, this, "Failed adding fragments");
        }
        // The live button stops playback and auto-scroll, then scrolls to the top with the list
        // locked; reaching the top reports -1, which shows the live view.
        InstrumentationCallbacks.setOnClickListenerCalled(liveViewLayout, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoPlayer.stop();
                stopScrollTimer();

                listFragment.scrollToTop();
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item opens DSActivity's serial number screen; other items return false
        // without reaching super.
        if (item.getItemId() == R.id.camera_settings) {
            if(getActivity()!=null)
                ((DSActivity)getActivity()).onAccountChanged();
            return true;
        }

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Cleared first so the camera settings menu replaces what the host had inflated.
        menu.clear();
        final MenuInflater inflater = new MenuInflater(getActivity());
        inflater.inflate(R.menu.menu_camera_settings, menu);
    }

    @Override
    public void onStop() {
        // Drops the keep-screen-on flag set by startScrollTimer before stopping the video
        // fragment, controller and player.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getVideoFragment().onStop();
        eventController.onVideoEnd();
        videoPlayer.stop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // The player built with this view muted the music stream.
        videoPlayer.unmute();
        super.onDestroyView();
    }
}
