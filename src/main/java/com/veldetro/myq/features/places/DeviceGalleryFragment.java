/*
 * Shows the account's devices as a swipeable paged gallery with a dot position indicator. It
 * switches among a progress spinner, the gallery and an empty-devices prompt depending on whether
 * the device manager has finished loading. onResume reloads the list, refreshes the view state and
 * registers as a device-manager listener, and onPause unregisters; device and account change
 * callbacks feed back into reloadDevices and updateViewState. Selecting a page stores that
 * device's ids in the session, and selectActiveDevice matches those ids, or a handled
 * notification's, to restore the selection. A migration banner can be collapsed, and that flag is
 * handed to the activity when switching to the list view and read back when the view is rebuilt.
 */
package com.veldetro.myq.features.places;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.AppSettings;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.android.liftmaster.myq.ViewUtils;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.adapter.GalleryDeviceAdapter;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.alerts.DeviceRegistry;
import com.veldetro.myq.alerts.LinkSpan;
import com.veldetro.myq.alerts.NotificationState;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.features.help.HelpLinks;
import com.veldetro.myq.features.multiuser.AccountHeaderFragment;
import com.veldetro.myq.features.notifications.NotificationsHelper;
import com.veldetro.myq.logging.AppLog;
import com.veldetro.myq.view.DotProgressBar;
import com.veldetro.myq.view.GalleryDeviceView;
import com.concentricsky.android.widget.PageGallery;

import java.util.Iterator;
import java.util.List;

/**
 * Gallery Screen displaying all current devices associated with the user.
 * Action bar actions also triggered from this fragment
 */
public class DeviceGalleryFragment extends AccountHeaderFragment
  implements AdapterView.OnItemSelectedListener, AccountHeaderFragment.AccountChangeListener, DeviceRegistry.RegistryListener
{
	/**
	 * The view returned by the superclass onCreateView; the custom layout is inflated into it and
	 * every child view is looked up from it.
	 */
	private View rootView;
	private PageGallery gallery;
	private Menu menu;
	private GalleryDeviceAdapter deviceAdapter;
	/**
	 * Last list read from the device manager; null before the first reload and after
	 * onDestroyView, and read by updateViewState and the transfer button handler.
	 */
	private List<Device> devices;
	/**
	 * Gallery position of the selected page; the dot bar shows it one-based, so the third page
	 * (index 2) lights dot 3.
	 */
	private int selectedIndex = 0;
	private DotProgressBar dotProgressBar;
	private AppSettings session;
	private RelativeLayout newProductBanner;
	/**
	 * Host activity cast in onCreate; used for navigation, the title and menu inflation, so this
	 * fragment must be hosted by that activity type.
	 */
	private HomeTabsActivity homeActivity3;
	private ImageView brandLogo;
	private NotificationsHelper notificationHelper;
	private TextView addNewDeviceText;
	private View migrationBanner;
	private View migrationBannerMinimized;

	private ImageView expandButton;
	private ImageView collapseButton;
	private Button transferButton;
	private TextView bannerMessage;

	/**
	 * True while the migration banner is shown collapsed; set by the expand and collapse buttons,
	 * restored in onCreateView from the activity's setup-pending flag, and reset to false in
	 * onPause.
	 */
	private Boolean bannerMinimized = false;

	/**
	 * Invoked when the FAQ link span inside the banner message is tapped.
	 */
	private LinkSpan.ClickCallback faqCallback = new LinkSpan.ClickCallback()
	{
		@Override
		public void onLinkClick()
		{
			HelpLinks.openMyQNewAppArticle(homeActivity3);
		}
	};

	/**
	 * One listener shared by the expand, collapse and transfer buttons, dispatching on the clicked
	 * view's id.
	 */
	private View.OnClickListener bannerClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.button_expand:
					migrationBannerMinimized.setVisibility(View.INVISIBLE);
					migrationBanner.setVisibility(View.VISIBLE);
					bannerMinimized = false;
					break;

				case R.id.button_collapse:
					migrationBanner.setVisibility(View.INVISIBLE);
					migrationBannerMinimized.setVisibility(View.VISIBLE);
					bannerMinimized = true;
					break;

				case R.id.button_initialize_transfer:
					// The button stays disabled until onResume re-enables it, so the migration
					// flow is started once per visit.
					transferButton.setEnabled(false);

					// Remember if there are no devices and set the proper flag to allow navigation back here.
					boolean firstDevice = devices.isEmpty();
					// Passes true when at least one device exists; with an empty list firstDevice
					// is true and false is passed.
					homeActivity3.openMigrateUsers(!firstDevice);
					break;
			}
		}
	};

	/**
	 * Selects the active device in the gallery, preferring the device from a handled notification.
	 */
	private void selectActiveDevice()
	{
		// The session's stored ids are the default selection; a handled notification with a
		// positive event index replaces both ids.
		NotificationState ns = AppServices.getUserInfo();
		int id = AppServices.getSessionInfo().getSelectedMyQDeviceId();
		String cs_id = AppServices.getSessionInfo().getSelectedConnectServerId();
		if ((ns.isHandled() == true) && (ns.getEventIndex() > 0))
		{
			id = ns.getEventIndex();
			cs_id = ns.getEventId();
			// Only the numeric id is written back to the session; the notification's
			// connect-server id is used for matching alone.
			AppServices.getSessionInfo().setSelectedDeviceId(id);
		}

		// Selects the first device matching either by numeric id (skipped when it is 0) or by
		// connect-server id (skipped when null); with id 0 and a non-null cs_id only the
		// connect-server id can match. If nothing matches, the gallery selection is left
		// unchanged.
		for (int i = 0; i < devices.size(); i++)
		{
			Device d = devices.get(i);
			if (((id != 0) && (id == d.getMyQDeviceId())) || ((cs_id != null) && (cs_id.contentEquals(d.getConnectServerDeviceId()))))
			{
				if (gallery != null)
				{
					gallery.setSelection(i, true);
				}
				break;
			}
		}
	}

	/**
	 * Shared by the dismiss and shop buttons: hides the new-product banner, saves the popup flags
	 * through the settings helper, tells the gallery the banner is gone and sends a promotion
	 * event.
	 */
	private void dismissBanner()
	{
		newProductBanner.setVisibility(View.GONE);
		AppServices.getSettingsHelper().addMultiuserPopupFlags();
		AppServices.getSettingsHelper().save();
		gallery.setProductBanner(false);

		// Track the event.
		AppServices.getApplication().sendEvent("Light_Promotion", "display", null);
	}

	@Override
	public void onAccountChanged(boolean newAccount)
	{
		// The list is reloaded before updateViewState so the visible state reflects the new
		// account's devices; structures and the manage-places item are refreshed afterwards.
		reloadDevices();
		updateViewState();
		AppServices.getDeviceManager().getStructures();
		MyqUtils.updateMenuItemVisibility(menu.findItem(R.id.manage_places));
	}

	@Override
	public void onDevicesChanged()
	{
		// Avoids rebuilding the adapter unless the list really changed. A full reload happens when
		// there is no cached list, the sizes differ, a cached device is no longer found by its
		// connect-server id, or the id at the same position does not compare equal with ==. For
		// example, cached [A, B] and new [A, B, C] differ in size and reload.
		List<Device> devs = AppServices.getDeviceManager().getDevices();

		// Only do a full reload if the device list changed
		boolean fullRefresh = true;
		if ((devices != null) && (devs.size() == devices.size()))
		{
			fullRefresh = false;
			int index = 0;
			Iterator<Device> devit = devices.iterator();
			while (devit.hasNext())
			{
				Device dev = devit.next();
				// A null lookup means the cached device has left the registry.
				if (Device.getByConnectServerId(dev.getConnectServerDeviceId()) == null)
				{
					// Device was deleted
					fullRefresh = true;
					break;
				}
				else if (index < devs.size())
				{
					String cs_id = dev.getConnectServerDeviceId();
					if (!(cs_id == devs.get(index++).getConnectServerDeviceId()))
					{
						// Device order changed or device was added
						fullRefresh = true;
						break;
					}
				}
			}
		}
		if (fullRefresh)
		{
			reloadDevices();
		}
		// Runs even without a reload, so a change in the manager's loaded state still switches the
		// visible container.
		updateViewState();
	}

	/**
	 * Refresh the current list of devices
	 */
	public synchronized void reloadDevices()
	{
		if (gallery == null)
		{
			return;
		}

		// Retrieve the list of devices from the device manager
		devices = AppServices.getDeviceManager().getDevices();

		AppLog.debug(this, "Loading devices from list: ");
		if ((devices != null) && !devices.isEmpty())
		{
			if (deviceAdapter == null)
			{
				deviceAdapter = new GalleryDeviceAdapter(homeActivity3, devices, R.layout.device_row);
				gallery.setAdapter(deviceAdapter);
			}
			else
			{
				deviceAdapter.replaceDevices(devices);
				deviceAdapter.notifyDataSetChanged();
			}

			// Focus on last device selected
			selectActiveDevice();
		}
		else
		{
			AppLog.debug(this, "Devices is null or empty");
		}
	}

	// Shows the progress, gallery or empty view depending on the sync state
	protected void updateViewState()
	{
		// Null before onCreateView and after onDestroyView, so the method does nothing then.
		View v = getView();

		// Handle case where fragment not visible
		if (v == null) return;

		// Not loaded shows only the spinner; loaded shows either the empty prompt or the gallery.
		if (!AppServices.getDeviceManager().isLoaded())
		{
			AppLog.debug(this, "Showing the syncing message...");

			ViewUtils.showView(v, R.id.place_progressBar);
			ViewUtils.hideView(v, R.id.layout_gallery_container);
			ViewUtils.hideView(v, R.id.empty_devices_container);
		}
		else if (AppServices.getDeviceManager().isLoaded())
		{
			// If stopped and there are no devices
			if ((devices == null) || devices.isEmpty())
			{
				AppLog.debug(this, "No devices in the list, showing the empty message.");

				ViewUtils.hideView(v, R.id.place_progressBar);
				ViewUtils.hideView(v, R.id.layout_gallery_container);
				ViewUtils.showView(v, R.id.empty_devices_container);

				// Prompt user to add devices
				addNewDeviceText.setVisibility(AppServices.getAccountManager().hasAccounts() ? View.VISIBLE : View.GONE);
			}
			else
			{
				// The dot bar is sized to the device count; with 4 devices and index 1 it shows
				// dot 2 of 4.
				dotProgressBar.setDotMax(devices.size());
				dotProgressBar.setProgress(selectedIndex + 1);
				dotProgressBar.invalidate();

				ViewUtils.hideView(v, R.id.place_progressBar);
				ViewUtils.hideView(v, R.id.empty_devices_container);
				ViewUtils.showView(v, R.id.layout_gallery_container);
			}
		}

		// Refresh the options menu
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Initialize required components
		devices = null;
		session = AppServices.getSettingsHelper();
		notificationHelper = new NotificationsHelper();
		homeActivity3 = (HomeTabsActivity)getActivity();

		// Register for device notifications
		notificationHelper.register(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The superclass builds the header view; inflateCustomLayout adds the gallery layout to
		// it, and setListener hands this fragment to the superclass as its listener.
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		homeActivity3.setTitle(MyqUtils.remapLegacyLabel(R.string.Devices));

		inflateCustomLayout(R.layout.device_gallery_view);
		setListener(this);

		// Home view gallery
		gallery = (PageGallery)rootView.findViewById(R.id.pagegallery_gallery_device_container);
		// Page changes come back through onItemSelected, which keeps selectedIndex and the session
		// ids current.
		gallery.setOnItemSelectedListener(this);
		gallery.setSpacing(40);

		// Dot progress bar for gallery position
		dotProgressBar = (DotProgressBar)rootView.findViewById(R.id.progress_gallery_scroll_position);

		// Craftsman Logo
		brandLogo = (ImageView)rootView.findViewById(R.id.image_devices_brand_logo);
		brandLogo.setImageResource(R.drawable.logo_craftsman_footer);

		// Text click for adding new device field
		addNewDeviceText = (TextView)rootView.findViewById(R.id.add_new_device);
		InstrumentationCallbacks.setOnClickListenerCalled(addNewDeviceText, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				homeActivity3.showManageDevices();
			}
		});

		// New product content
		newProductBanner = (RelativeLayout)rootView.findViewById(R.id.include_gallery_new_product_banner);
		ImageView dismiss = (ImageView)rootView.findViewById(R.id.dismiss);
		// Dismissing hides the banner before tracking; the shop button opens the product page
		// first, then dismisses.
		InstrumentationCallbacks.setOnClickListenerCalled(dismiss, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dismissBanner();
				AnalyticsTracker.getInstance().trackEvent("Craftsman_Banner_1", "Dismissed");
			}
		});

		// New product shop button
		ImageView shopButton = (ImageView)rootView.findViewById(R.id.shop_button);
		InstrumentationCallbacks.setOnClickListenerCalled(shopButton, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				HelpLinks.openLampControlProduct(homeActivity3);
				dismissBanner();
				AnalyticsTracker.getInstance().trackEvent("Craftsman_Banner_1", "Button_Shop_Clicked");
			}
		});

		// MyQ to Assure Link migration views
		migrationBanner = rootView.findViewById(R.id.migration_banner);
		migrationBannerMinimized = rootView.findViewById(R.id.migration_banner_minimized);

		// Migration banner expansion/collapse buttons
		expandButton = (ImageView)rootView.findViewById(R.id.button_expand);
		InstrumentationCallbacks.setOnClickListenerCalled(expandButton, bannerClickListener);
		collapseButton = (ImageView)rootView.findViewById(R.id.button_collapse);
		InstrumentationCallbacks.setOnClickListenerCalled(collapseButton, bannerClickListener);

		// Transfer button
		transferButton = (Button)rootView.findViewById(R.id.button_initialize_transfer);
		InstrumentationCallbacks.setOnClickListenerCalled(transferButton, bannerClickListener);

		// Migration description text
		bannerMessage = (TextView)rootView.findViewById(R.id.text_banner_message);
		// Turns the FAQ text inside the message into an underlined white link that calls
		// faqCallback.
		LinkSpan.applyLinkWithUnderline(bannerMessage, getString(R.string.FAQ), R.color.white, true, faqCallback);

		// Restore the banner's minimized state
		bannerMinimized = homeActivity3.getSetupPending();

		// Enable the options menu
		setHasOptionsMenu(true);
		setMenuVisibility(true);
		getActivity().supportInvalidateOptionsMenu();

		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		// Drops the gallery, adapter and cached list so the next onCreateView starts with a new
		// adapter from reloadDevices.
		super.onDestroyView();

		if (gallery != null)
		{
			gallery = null;
		}

		if (deviceAdapter != null)
		{
			deviceAdapter.clear();
			deviceAdapter = null;
		}

		if (devices != null)
		{
			devices.clear();
			devices = null;
		}

		// Release the gallery reference
		gallery = null;

		AppServices.getDeviceManager().getSensorDevices();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Refresh the selected device view
		if (view instanceof GalleryDeviceView)
		{
			((GalleryDeviceView)view).refresh();
		}

		// Set the selected item to clear any dimming
		View galleryView = gallery.getSelectedView();
		// The selected page is set to full opacity to clear any dimming.
		galleryView.setAlpha(1.0f);

		selectedIndex = position;
		dotProgressBar.setProgress(selectedIndex + 1);

		try
		{
			// These ids are what selectActiveDevice matches after the next reload; a failed cast
			// or missing item is logged instead of thrown.
			AppServices.getSessionInfo().setSelectedConnectServerId(((Device)gallery.getSelectedItem()).getConnectServerDeviceId());
			AppServices.getSessionInfo().setSelectedDeviceId(((Device)gallery.getSelectedItem()).getMyQDeviceId());
			getActivity().supportInvalidateOptionsMenu();
		}
		catch (Exception e)
		{
			AppLog.log(AppLog.LogLevel.ERROR, this, Log.getStackTraceString(e));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent)
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection.
		AppLog.debug(this, "hit the menu button.");
		switch (item.getItemId())
		{
			case R.id.manage_places:
				homeActivity3.showManageDevices();
				return true;

			case R.id.grid_view:
				// The collapsed state is handed to the activity before switching, so the next view
				// can restore it.
				homeActivity3.setSetupPending(bannerMinimized);
				homeActivity3.showListView();
				return true;

			default:
				return false;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Remove the device manager observer
		AppServices.getDeviceManager().removeListener(this);
		AppServices.getDeviceManager().getSensorDevices();

		// Unless the activity flag restores it in onCreateView, the banner shows expanded on the
		// next resume.
		bannerMinimized = false;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// The menu is cleared and re-inflated on each preparation; the saved reference lets
		// onAccountChanged update the manage-places item.
		menu.clear();

		// Place options bar
		MenuInflater inflater = new MenuInflater(homeActivity3);
		inflater.inflate(R.menu.menu_places, menu);
		this.menu = menu;

		if (this.menu != null)
		{
			MyqUtils.updateMenuItemVisibility(this.menu.findItem(R.id.manage_places));
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Re-enables the transfer button disabled by the banner listener.
		transferButton.setEnabled(true);

		// Reload devices
		reloadDevices();

		// Update the displayed views
		updateViewState();

		// Listen for device changes
		AppServices.getDeviceManager().addListener(this);
		// The listener is added after the first reload, so changes after this point arrive through
		// onDevicesChanged.
		AppServices.getDeviceManager().getStructures();

		updateBannerState();
	}

	/**
	 * Only acts when the final-release migration setting is on: the logo is hidden and exactly one
	 * banner variant is shown according to bannerMinimized; otherwise all visibilities are left as
	 * they are.
	 */
	private void updateBannerState()
	{
		// Handle minimzed state upon returning to devices list
		if (AppServices.getSettingsHelper().isFinalReleaseAssurelinkMigration())
		{
			brandLogo.setVisibility(View.INVISIBLE);
			if (bannerMinimized)
			{
				migrationBanner.setVisibility(View.INVISIBLE);
				migrationBannerMinimized.setVisibility(View.VISIBLE);
			}
			else
			{
				migrationBanner.setVisibility(View.VISIBLE);
				migrationBannerMinimized.setVisibility(View.INVISIBLE);
			}
		}
	}
}
