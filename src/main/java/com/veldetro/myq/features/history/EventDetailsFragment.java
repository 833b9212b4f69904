/*
 * Shows one history event: onCreate copies the event fields from the host activity's intent, and
 * onCreateView binds them to the views and asks the host EventDetailsActivity to start the
 * download through its permission check. ImageDownloadTask streams the image URL into a fixed GIF
 * file under the external Download directory on a background thread. On success the fragment hides
 * the progress bar, reveals the share button and shows that file. The share button and the
 * displayed image both read the same file path.
 */
package com.veldetro.myq.features.history;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.myq.devices.NestCamera;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.logging.AppLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

import pl.droidsonroids.gif.GifImageView;

public class EventDetailsFragment extends Fragment
{
	/**
	 * Intent extra keys read in onCreate; whoever starts EventDetailsActivity must put the event
	 * data under these same keys.
	 */
	public static String      EXTRA_MYQ_DEVICE_ID                    = "myqDeviceId";
	public static String      EXTRA_TIMESTAMP                        = "timestamp";
	public static String      EXTRA_DEVICE_NAME                      = "device_name";
	public static String      EXTRA_MESSAGE                          = "message";
	public static String      EXTRA_APP_URL                          = "app_url";
	public static String      EXTRA_IMAGE_URL                        = "image_url";
	public static String      EXTRA_EVENT_ID                         = "event_id";
	public static String      EXTRA_DEVICE_ID                        = "device_id";


	/**
	 * One folder shared by the download task, the share intent and showDownloadedImage, so each
	 * download overwrites the previous nestcam_capture.gif.
	 */
	private static final String DOWNLOAD_DIR = Environment.getExternalStorageDirectory() + "/Download";

	private EventDetailsActivity activity;
	private String               message;
	private String               appUrl;
	private String               imageUrl;
	private String               eventId;
	private String               myqDeviceId;
	private String               deviceId;
	private String               deviceName;

	private String               eventTime;

	private GifImageView         snapshotView;
	private RelativeLayout       contentLayout;
	private ProgressBar          progressBar;
	private TextView             dateTimeText;
	private TextView             cameraNameText;
	private ImageDownloadTask    downloadTask;
	private ImageView            shareButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast requires the host to be EventDetailsActivity; onCreateView later uses this
		// reference to call onAccountChanged.
		activity = (EventDetailsActivity) getActivity();

		eventTime = activity.getIntent().getStringExtra(EXTRA_TIMESTAMP);
		message = activity.getIntent().getStringExtra(EXTRA_MESSAGE);
		appUrl = activity.getIntent().getStringExtra(EXTRA_APP_URL);
		imageUrl = activity.getIntent().getStringExtra(EXTRA_IMAGE_URL);
		eventId = activity.getIntent().getStringExtra(EXTRA_EVENT_ID);
		myqDeviceId = activity.getIntent().getStringExtra(EXTRA_MYQ_DEVICE_ID);
		deviceName = activity.getIntent().getStringExtra(EXTRA_DEVICE_NAME);
		deviceId = activity.getIntent().getStringExtra(EXTRA_DEVICE_ID);

		// Created once per fragment, and an AsyncTask instance can execute only once, so
		// downloadImageIfAvailable must run at most once for this fragment.
		downloadTask = new ImageDownloadTask(this);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.fragment_event_details, container, false);

	    setHasOptionsMenu(true);

	    getActivity().setTitle(R.string.EventDetails);
	    getActivity().supportInvalidateOptionsMenu();

	    dateTimeText = (TextView) view.findViewById(R.id.text_eventdetails_date_time);
	    dateTimeText.setText(eventTime);

	    cameraNameText = (TextView) view.findViewById(R.id.text_eventdetails_camera_name);
	    cameraNameText.setText(deviceName);

	    progressBar = (ProgressBar) view.findViewById(R.id.progress_eventdetails);
	    snapshotView = (GifImageView) view.findViewById(R.id.gif_eventdetails_snapshot);
	    contentLayout = (RelativeLayout) view.findViewById(R.id.layout_eventdetails);

		ImageView liveFeedButton = (ImageView) view.findViewById(R.id.image_eventdetails_icon);
		InstrumentationCallbacks.setOnClickListenerCalled(liveFeedButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored app URL is replaced: it becomes the camera's own app URL when the
				// device serial matches a known camera, otherwise the default cameras URL.
				appUrl = resolveLiveFeedUrl(appUrl, deviceId);
				AppLog.debug(this, "Live Feed app url: " + appUrl);
				AppServices.getApplication().openUrl(appUrl);

				//Analytics
				AnalyticsTracker.getInstance().trackDeviceControl("Nest_Camera_livefeed");
			}
	    });

		shareButton = (ImageView) view.findViewById(R.id.image_eventdetails_share);
		InstrumentationCallbacks.setOnClickListenerCalled(shareButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_SUBJECT, message);
				intent.setType("image/*");

				// Shares the file written by ImageDownloadTask; the share button is made visible
				// only after a successful download.
				File file = new File(DOWNLOAD_DIR, "nestcam_capture.gif");

				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				startActivity(Intent.createChooser(intent, null));

				//Analytics
				AnalyticsTracker.getInstance().trackDeviceControl("Nest_image_share");
			}
		});

		// Ask for storage access, then download the event image
		activity.onAccountChanged();

	    return view;
    }

	private String resolveLiveFeedUrl(String app_url, String device_id) {
		String result = "nestmobile://cameras";
		// The device found by serial is cast to NestCamera, so device_id must name a camera or no
		// device; the app_url argument does not affect the result.
		NestCamera cam = (NestCamera) AppServices.getDeviceManager().getDeviceBySerial(device_id);
		if(cam != null){
			result = cam.getAppUrl();
		}
		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLog.debug(this, "cancel image download");
		if (downloadTask != null) {
			// Passing true interrupts a running download; after cancel, AsyncTask calls
			// onCancelled instead of onPostExecute, so no image is shown.
			downloadTask.cancel(true);
		}
	}

	private void startDownload() {
		AppLog.debug(this, "Downloading image from url: " + imageUrl);
		// The content layout becomes visible as soon as the download begins, before any image is
		// available.
		contentLayout.setVisibility(View.VISIBLE);
		downloadTask.execute(imageUrl);
	}

	public void downloadImageIfAvailable() {
		// A null or empty image URL starts no download and changes no views.
		if (!TextUtils.isEmpty(imageUrl)) {
			startDownload();
		}
	}

	private void showDownloadedImage() {
		AppLog.debug(this, "Display downloaded image");
		progressBar.setVisibility(View.GONE);
		shareButton.setVisibility(View.VISIBLE);
		// Same location as DOWNLOAD_DIR plus the fixed file name, given as a file URI for the GIF
		// view.
		String imagePath = "file://" + DOWNLOAD_DIR + "/nestcam_capture.gif";
		snapshotView.setImageURI(Uri.parse(imagePath));
	}

	private static class ImageDownloadTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * Weak so an unfinished download does not keep a destroyed fragment alive; a collected
		 * fragment turns the result into a no-op.
		 */
		private WeakReference<EventDetailsFragment> fragmentRef;

		public ImageDownloadTask(EventDetailsFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

		protected Boolean doInBackground(String... urls) {
			// Only the first URL is used.
			String linkToDownload = urls[0];

			try {
				InputStream input = new URL(linkToDownload).openStream();
				File file = new File(DOWNLOAD_DIR, "nestcam_capture.gif");
				FileOutputStream f = null;
				try {
					// Creates the file if absent; FileOutputStream truncates an existing file, so
					// no bytes from an earlier capture remain.
					file.createNewFile();
					f = new FileOutputStream(file);
					BufferedOutputStream out = new BufferedOutputStream(f, 1024);

					byte[] byteStr = new byte[1024];
					int bi;

					// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
					while ((bi = input.read(byteStr, 0, 1024)) >= 0) {
						out.write(byteStr, 0, bi);
					}

					f.flush();
					out.flush();
					f.close();
					out.close();
					input.close();

					return true;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				finally {
					// Runs on both success and failure, so the file and network streams are closed
					// even when the copy throws; errors from a repeated close are ignored.
					if (f != null) {
						try { f.close(); } catch (IOException ignored) { }
					}
					try { input.close(); } catch (IOException ignored) { }
				}
			}
			catch (Exception e) {
				// Covers failures opening the URL, such as a malformed address or a network error;
				// every failure path ends by returning false.
				AppLog.log(AppLog.LogLevel.ERROR, this, e.getMessage());
			}

			return false;
		}

		protected void onPostExecute(Boolean result) {
			onDownloadFinished(result);
		}

		protected void onDownloadFinished(Boolean result) {
			// Null check guards against a collected fragment; a false result changes no views.
			if (result && fragmentRef.get() != null) {
				fragmentRef.get().showDownloadedImage();
			}
		}
	}
}
