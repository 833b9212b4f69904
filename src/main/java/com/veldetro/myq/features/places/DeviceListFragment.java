/*
 * Lists the account's devices in a ListView backed by a swipe adapter, showing a progress spinner
 * until the device manager has loaded and an empty prompt when there are no devices. onResume
 * registers as a device-manager listener, requests structures, reloads the list and refreshes
 * visibility, and onPause unregisters. Device changes reload the list and refresh visibility,
 * while account changes reload the list and refresh the menu and prompt. A migration banner can be
 * collapsed, and that flag is handed to the activity when switching to the grid view and read back
 * in onCreateView.
 */
package com.veldetro.myq.features.places;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.android.liftmaster.myq.ViewUtils;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.adapter.SwipeDeviceAdapter;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.alerts.DeviceRegistry;
import com.veldetro.myq.alerts.LinkSpan;
import com.veldetro.myq.features.help.HelpLinks;
import com.veldetro.myq.features.multiuser.AccountHeaderFragment;
import com.veldetro.myq.features.notifications.NotificationsHelper;

import java.util.List;

public class DeviceListFragment extends AccountHeaderFragment
  implements AccountHeaderFragment.AccountChangeListener, DeviceRegistry.RegistryListener
{
	/**
	 * Last list read from the device manager; null until the first reload.
	 */
	private List<Device> devices;
	private ListView deviceList;
	/**
	 * Created on the first non-empty reload and reused afterwards.
	 */
	private SwipeDeviceAdapter deviceAdapter;
	private HomeTabsActivity activity;
	private ImageView brandLogo;
	private TextView addNewDeviceText;
	private Menu menu;

	private View migrationBanner;
	private View migrationBannerMinimized;
	private ImageView expandButton;
	private ImageView collapseButton;
	private Button transferButton;
	private TextView bannerMessage;
	private NotificationsHelper notificationHelper;
	/**
	 * True while the migration banner is shown collapsed; restored in onCreateView from the
	 * activity's setup-pending flag and reset to false in onPause.
	 */
	private Boolean bannerMinimized = false;

	private LinkSpan.ClickCallback faqCallback = new LinkSpan.ClickCallback()
	{
		@Override
		public void onLinkClick()
		{
			HelpLinks.openMyQNewAppArticle(activity);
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
					// Stays disabled until onResume re-enables it.
					transferButton.setEnabled(false);

					// Remember if there are no devices and set the proper flag to allow navigation back here.
					boolean firstDevice = devices.isEmpty();
					// Passes true when at least one device exists, false for an empty list.
					activity.openMigrateUsers(!firstDevice);
					break;
			}
		}
	};

	// Shows the progress, list or empty view depending on the sync state
	private void updateViewState()
	{
		// Skips all work while the fragment is not visible, including before its view exists.
		if (!isVisible())
		{
			return;
		}

		// Loaded shows the empty prompt or the list; not loaded shows only the spinner.
		if (AppServices.getDeviceManager().isLoaded())
		{
			if ((devices == null) || (devices.size() == 0))
			{
				ViewUtils.showView(getView(), R.id.empty_devices_container);
				ViewUtils.hideView(getView(), R.id.place_progressBar);
				ViewUtils.hideView(getView(), R.id.devices_view);

				// The add-device prompt is shown only when the account manager has accounts.
				addNewDeviceText.setVisibility(AppServices.getAccountManager().hasAccounts() ? View.VISIBLE : View.GONE);
			}
			else
			{
				ViewUtils.hideView(getView(), R.id.empty_devices_container);
				ViewUtils.hideView(getView(), R.id.place_progressBar);
				ViewUtils.showView(getView(), R.id.devices_view);
			}
		}
		else
		{
			ViewUtils.hideView(getView(), R.id.empty_devices_container);
			ViewUtils.showView(getView(), R.id.place_progressBar);
			ViewUtils.hideView(getView(), R.id.devices_view);
		}
	}

	/**
	 * Uses the menu saved by onPrepareOptionsMenu to refresh the manage-places item, along with
	 * the add-device prompt.
	 */
	private void updateMenuState()
	{
		addNewDeviceText.setVisibility(AppServices.getAccountManager().hasAccounts() ? View.VISIBLE : View.GONE);

		MyqUtils.updateMenuItemVisibility(menu.findItem(R.id.manage_places));
	}

	@Override
	public void onAccountChanged(boolean newAccount)
	{
		// Structures are requested before the reload, and this path refreshes the menu rather than
		// the container visibility.
		AppServices.getDeviceManager().getStructures();
		reloadDevices();
		updateMenuState();
	}

	@Override
	public void onDevicesChanged()
	{
		reloadDevices();
		updateViewState();
	}

	/**
	 * An empty or null result clears an existing adapter and shows the spinner while visible; with
	 * no adapter yet nothing is touched. A non-empty result creates the adapter once, then only
	 * replaces its devices.
	 */
	public void reloadDevices()
	{
		// Gets the list of devices
		devices = AppServices.getDeviceManager().getDevices();

		if ((devices == null) || (devices.size() == 0))
		{
			if (deviceAdapter != null)
			{
				deviceAdapter.clearDevices();
				deviceAdapter.notifyDataSetChanged();
				// Don't touch the progress bar if this view is not visible.
				if (isVisible())
				{
                    // Only the spinner is shown here; updateViewState sets the other containers.
                    ViewUtils.showView(getView(), R.id.place_progressBar);
                }
            }
        }
        else
        {
            if (deviceAdapter == null)
            {
                deviceAdapter = new SwipeDeviceAdapter(activity, devices);
                deviceList.setAdapter(deviceAdapter);
            }
            else
            {
                deviceAdapter.replaceDevices(devices);
                deviceAdapter.notifyDataSetChanged();
            }
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get current activity (HomeTabsActivity)
		activity = (HomeTabsActivity)getActivity();

		// Register for notifications
		notificationHelper = new NotificationsHelper();
		notificationHelper.register(getActivity());

		devices = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The superclass builds the header view and inflateCustomLayout adds the list layout to
		// it; all child lookups use this view.
		View v = super.onCreateView(inflater, container, savedInstanceState);

		activity.setTitle(MyqUtils.remapLegacyLabel(R.string.Devices));

		inflateCustomLayout(R.layout.devices_list_view);
		setListener(this);

		deviceList = (ListView)v.findViewById(R.id.devices_view);

		// Craftsman Logo
		brandLogo = (ImageView)v.findViewById(R.id.image_devices_brand_logo);
		brandLogo.setImageResource(R.drawable.logo_craftsman_footer);

		// Text click for adding new device field
		addNewDeviceText = (TextView)v.findViewById(R.id.add_new_device);
		InstrumentationCallbacks.setOnClickListenerCalled(addNewDeviceText, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				activity.showManageDevices();
			}
		});

		// MyQ to Assure Link migration views
		migrationBanner = v.findViewById(R.id.migration_banner);
		migrationBannerMinimized = v.findViewById(R.id.migration_banner_minimized);

		// Migration banner expansion/collapse buttons
		expandButton = (ImageView)v.findViewById(R.id.button_expand);
		InstrumentationCallbacks.setOnClickListenerCalled(expandButton, bannerClickListener);
		collapseButton = (ImageView)v.findViewById(R.id.button_collapse);
		InstrumentationCallbacks.setOnClickListenerCalled(collapseButton, bannerClickListener);

		// Transfer button
		transferButton = (Button)v.findViewById(R.id.button_initialize_transfer);
		InstrumentationCallbacks.setOnClickListenerCalled(transferButton, bannerClickListener);

		// Migration description text
		bannerMessage = (TextView)v.findViewById(R.id.text_banner_message);
		LinkSpan.applyLinkWithUnderline(bannerMessage, getString(R.string.FAQ), R.color.white, true, faqCallback);

		// The activity holds this flag across view switches; updateBannerState applies it in
		// onResume.
		bannerMinimized = activity.getSetupPending();

		// Enable the options menu
		setHasOptionsMenu(true);
		setMenuVisibility(true);
		getActivity().supportInvalidateOptionsMenu();

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.manage_places:
                activity.showManageDevices();
                return true;

            case R.id.device_view:
	            // The collapsed state is handed to the activity before switching to the grid view.
	            activity.setSetupPending(bannerMinimized);
	            activity.showGridView();
                return true;

            default:
                return false;
        }
    }

	@Override
	public void onPause()
	{
		super.onPause();
        // Besides unregistering, it requests sensor devices and resets the banner flag so it shows
        // expanded unless restored.
        AppServices.getDeviceManager().removeListener(this); // Stop listening for device changes
        AppServices.getDeviceManager().getSensorDevices();
        bannerMinimized = false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // The menu is cleared and re-inflated on each preparation, and the reference is kept for
        // updateMenuState.
        menu.clear();

        // Device list view action button
        MenuInflater inflater = new MenuInflater(activity);
        inflater.inflate(R.menu.menu_listview, menu);

        this.menu = menu;
        MyqUtils.updateMenuItemVisibility(this.menu.findItem(R.id.manage_places));
    }

	@Override
	public void onResume()
	{
		super.onResume();

		// Re-enables the transfer button disabled by the banner listener.
		transferButton.setEnabled(true);

		// The listener is registered before the reload, so any change during it also reaches
		// onDevicesChanged.
		AppServices.getDeviceManager().addListener(this);
        AppServices.getDeviceManager().getStructures();

        // Reload any devices
        reloadDevices();

        // Update the displayed views
        updateViewState();

        // Check migration state.
        updateBannerState();
    }

    /**
     * Only acts when the final-release migration setting is on: the logo is hidden and exactly one
     * banner variant is shown according to bannerMinimized.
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
