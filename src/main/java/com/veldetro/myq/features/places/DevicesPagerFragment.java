/*
 * Shows the signed-in account's gateways and doors as swipeable pages, one DeviceGridFragment per
 * entry, with page dots below and an optional migration banner. onResume registers with the device
 * manager and calls refreshPlaces, and each onDevicesChanged callback calls it again.
 * refreshPlaces rebuilds the shared gateways list, which PlacesPagerAdapter reads for its page
 * count and page arguments. onPause unregisters, so device callbacks arrive only while the
 * fragment is resumed. The banner's expanded or minimized state lives in bannerMinimized, which is
 * seeded from and handed back to HomeTabsActivity.
 */
package com.veldetro.myq.features.places;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.android.liftmaster.myq.ViewUtils;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.alerts.Device;
import com.veldetro.myq.alerts.DeviceRegistry;
import com.veldetro.myq.alerts.LinkSpan;
import com.veldetro.myq.features.help.HelpLinks;
import com.veldetro.myq.features.multiuser.AccountHeaderFragment;
import com.veldetro.myq.features.notifications.NotificationsHelper;
import com.veldetro.myq.view.PageDotsIndicator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This fragment serves as the container for the different places.  It will be a
 * ViewPager with a Device Grid View fragment in each page.
 */

public class DevicesPagerFragment extends AccountHeaderFragment
    implements AccountHeaderFragment.AccountChangeListener, DeviceRegistry.RegistryListener {

    /**
     * Set by casting the host in onCreate, so the host activity must be a HomeTabsActivity or
     * onCreate throws a ClassCastException.
     */
    private HomeTabsActivity hubActivity;
    private ViewPager pager;
    private TextView addDeviceText;
    private PagerAdapter pagerAdapter;
    /**
     * Pages created by PlacesPagerAdapter.getItem, indexed by page position; onDestroy walks this
     * list.
     */
    private List<DeviceGridFragment> pageFragments;
    private LinearLayout dotsContainer;
    private PageDotsIndicator dotsIndicator;
    private Menu optionsMenu;
    /**
     * Shared with PlacesPagerAdapter: its size is the page count, and each entry supplies one
     * page's "GatewayId" argument.
     */
    private List<Device> gateways;
    private NotificationsHelper notificationsHelper;
    private ImageView brandLogo;
    private View migrationBanner;
    private View migrationBannerMinimized;
    private ImageView expandButton;
    private ImageView collapseButton;
    private Button initializeTransferButton;
    private TextView bannerMessage;
    /**
     * True means the banner shows in its minimized form; seeded from the activity in onCreateView
     * and reset to false in onPause.
     */
    private Boolean bannerMinimized = false;

    /**
     * Opens the help article when the FAQ link in the migration banner is tapped.
     */
    private LinkSpan.ClickCallback faqListener =
        new LinkSpan.ClickCallback() {
            @Override public void onLinkClick() {
                HelpLinks.openMyQNewAppArticle(hubActivity);
            }
        };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hubActivity = (HomeTabsActivity) getActivity();
        notificationsHelper = new NotificationsHelper();
        notificationsHelper.initialize(getActivity());
        pageFragments = new ArrayList<>();
        gateways = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        inflateCustomLayout(R.layout.places_pageview);
        setListener(this);
        hubActivity.setTitle(MyqUtils.remapLegacyLabel(R.string.Devices));

        // Pager View
        pager = (ViewPager)rootView.findViewById(R.id.pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

            @Override
            public void onPageSelected(int position) {
                // Only moves the dot when the position is within the adapter's current count,
                // which can shrink when gateways changes.
                if (position < pagerAdapter.getCount())
                {
                    dotsIndicator.setCurrentDot(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) { }
        });

        // Brand logo
        brandLogo = (ImageView) rootView.findViewById(R.id.image_devices_brand_logo);
        brandLogo.setImageResource(R.drawable.logo_craftsman_footer);

        // Add New Device text box
        addDeviceText = (TextView) rootView.findViewById(R.id.add_new_device);
        InstrumentationCallbacks.setOnClickListenerCalled(addDeviceText,
            new View.OnClickListener() {
                @Override public void onClick(View v) {
                    hubActivity.showManageDevices();
                }
            }
        );

        // Pager Dots
        dotsContainer = (LinearLayout)rootView.findViewById(R.id.viewPagerDots);

        // Migration Banner
        migrationBanner = rootView.findViewById(R.id.migration_banner);
        migrationBannerMinimized = rootView.findViewById(R.id.migration_banner_minimized);
        expandButton = (ImageView) rootView.findViewById(R.id.button_expand);
        InstrumentationCallbacks.setOnClickListenerCalled(expandButton,bannerToggleListener);
        collapseButton = (ImageView) rootView.findViewById(R.id.button_collapse);
        InstrumentationCallbacks.setOnClickListenerCalled(collapseButton,bannerToggleListener);
        initializeTransferButton = (Button) rootView.findViewById(R.id.button_initialize_transfer);
        InstrumentationCallbacks.setOnClickListenerCalled(initializeTransferButton,bannerToggleListener);
        bannerMessage = (TextView) rootView.findViewById(R.id.text_banner_message);
        LinkSpan.applyLinkWithUnderline(
                bannerMessage,
                getString(R.string.FAQ),
                R.color.white,
                true,
                faqListener);
        // Restores the minimized state that onOptionsItemSelected handed to the activity before
        // switching views; updateMigrationBanner applies it in onResume.
        bannerMinimized = hubActivity.getSetupPending();

        setHasOptionsMenu(true);
        setMenuVisibility(true);
        // Rebuilds the menu so onPrepareOptionsMenu inflates this fragment's items.
        getActivity().invalidateOptionsMenu();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Passes every page fragment this pager created to the activity before the fragment itself
        // is destroyed.
        for (DeviceGridFragment fragment : pageFragments) {
            hubActivity.openEventDetails(fragment);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.device_view:
                // Hands the current banner state to the activity first, because onPause resets
                // bannerMinimized once this fragment leaves the screen.
                hubActivity.setSetupPending(bannerMinimized);
                // The list view is shown only when the grid is not preferred and the device
                // supports a list view; in every other case the gallery view is shown.
                boolean gridView = (AppServices.getSettingsHelper().isGridViewPreferred() || !BuildEnvironment.DeviceInfo.supportsListView());
                if (!gridView) {
                    hubActivity.showListView();
                } else {
                    hubActivity.showGalleryView();
                }
                return true;
            case R.id.manage_places:
                hubActivity.showManageDevices();
                return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppServices.getDeviceManager().removeListener(this);
        AppServices.getDeviceManager().stopUpdates();
        bannerMinimized = false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Cleared first so items from an earlier inflation or another fragment do not stay in the
        // menu.
        menu.clear();

        MenuInflater menuInflater = new MenuInflater(hubActivity);
        menuInflater.inflate(R.menu.menu_gridview, menu);
        optionsMenu = menu;

        MenuItem manageDevice = optionsMenu.findItem(R.id.manage_places);
        MyqUtils.updateMenuItemVisibility(manageDevice);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables the transfer button that the banner listener disables on tap, so it can be
        // tapped again after returning.
        initializeTransferButton.setEnabled(true);
        AppServices.getDeviceManager().addListener(this);
        AppServices.getDeviceManager().startUpdates();
        refreshPlaces();
        updateMigrationBanner();
    }

    @Override
    public void onAccountChanged(boolean accountChanged) {
        if (accountChanged) {
            // Rebuilds the view only on a real account switch; a false flag leaves the pages
            // unchanged.
            hubActivity.showGridView();
        }
    }

    @Override
    public void onDevicesChanged() {
        refreshPlaces();
    }

    /**
     * Rebuilds the page list from the device manager and updates the pager, the dots and the empty
     * or progress views to match. Gateways that have linked devices come first, followed by the
     * doors.
     */
    private void refreshPlaces() {
        boolean signedIn = AppServices.getDeviceManager().isSignedIn();
        if (signedIn) {
            List<Device> doors;
            List<Device> controlPanels = getPopulatedGateways();
            doors = AppServices.getDeviceManager().getDoors();
            if (!doors.isEmpty()) {
                controlPanels.addAll(doors);
            }

            // With nothing to show, the empty container replaces the progress bar, and the add
            // link appears only if the account may add devices.
            if (controlPanels.isEmpty()) {
                //No Gateways
                ViewUtils.hideView(getView(), R.id.place_progressBar);
                ViewUtils.showView(getView(), R.id.empty_devices_container);
                if (AppServices.getAccountManager().canAddDevices()) {
                    addDeviceText.setVisibility(View.VISIBLE);
                } else {
                    addDeviceText.setVisibility(View.GONE);
                }
                gateways.clear();

                if (pagerAdapter != null) {
                    // dotsIndicator is created together with pagerAdapter, so it is never null
                    // when the adapter exists.
                    pagerAdapter.notifyDataSetChanged();
                    dotsIndicator.setDotCount(pagerAdapter.getCount());
                }
            } else if (!controlPanels.isEmpty()) {
                //Some Gateways
                ViewUtils.hideView(getView(), R.id.place_progressBar);
                ViewUtils.hideView(getView(), R.id.empty_devices_container);
                // On the first non-empty result, the adapter and the dots are created once with
                // the current count.
                if (pagerAdapter == null) {
                    gateways = controlPanels;
                    pagerAdapter = new PlacesPagerAdapter(hubActivity.getSupportFragmentManager());
                    pager.setAdapter(pagerAdapter);
                    dotsIndicator = new PageDotsIndicator(hubActivity, dotsContainer, pagerAdapter.getCount());
                } else if (gateways.size() != controlPanels.size()) {
                    gateways = controlPanels;
                    dotsIndicator.setDotCount(pagerAdapter.getCount());
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        } else {
            // When signed out, the pages are emptied and the progress bar is shown in place of the
            // dots.
            gateways.clear();
            if (pagerAdapter != null) {
                pagerAdapter.notifyDataSetChanged();
            }
            ViewUtils.showView(getView(), R.id.place_progressBar);
            dotsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the combined list of primary and secondary gateways, then uses the iterator to
     * remove, during the loop, every gateway whose linked-device list is null or empty. Example:
     * three gateways, one with no devices, yields two entries.
     */
    private List<Device> getPopulatedGateways() {
        List<Device> gateways;
        List<Device> linkedDevices;
        gateways = AppServices.getDeviceManager().getGateways();
        gateways.addAll(AppServices.getDeviceManager().getSecondaryGateways());
        Iterator<Device> iterator = gateways.iterator();
        while (iterator.hasNext()) {
            Device gateway = iterator.next();
            linkedDevices = AppServices.getDeviceManager().getDevicesForGateway(gateway.getConnectServerDeviceId());
            if (linkedDevices == null || linkedDevices.size() == 0) {
                iterator.remove();
            }
        }
        return gateways;
    }

    private class PlacesPagerAdapter extends FragmentStatePagerAdapter {
        public PlacesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return gateways.size();
        }

        // Forces the pager to recreate its pages whenever the data changes
        @Override
        public int getItemPosition(Object object) {
            // Makes every notifyDataSetChanged rebuild all pages through getItem, so each page
            // gets a fresh DeviceGridFragment.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a new grid fragment for the gateway at that position; when gateways is
            // empty, the fragment has no arguments and is not recorded.
            DeviceGridFragment fragment = new DeviceGridFragment();
            Bundle args = new Bundle();
            if (!gateways.isEmpty()) {
                args.putString("GatewayId", gateways.get(position).getConnectServerDeviceId());
                fragment.setArguments(args);
                // Appends when the position is past the end of the list and replaces otherwise, so
                // pageFragments keeps one entry per page index that has been created.
                if (position >= pageFragments.size()) {
                    pageFragments.add(fragment);
                } else {
                    pageFragments.set(position, fragment);
                }
            }
            return fragment;
        }
    }

    /**
     * Migration functionality
     */

    private View.OnClickListener bannerToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_initialize_transfer:
                    initializeTransferButton.setEnabled(false);
                    // Disabled until onResume to stop repeat taps; the argument is true when at
                    // least one page entry exists.
                    hubActivity.openMigrateUsers(gateways.isEmpty() ? false : true);
                    break;
                case R.id.button_collapse:
                    migrationBanner.setVisibility(View.INVISIBLE);
                    migrationBannerMinimized.setVisibility(View.VISIBLE);
                    bannerMinimized = true;
                    break;
                case R.id.button_expand:
                    migrationBannerMinimized.setVisibility(View.INVISIBLE);
                    migrationBanner.setVisibility(View.VISIBLE);
                    bannerMinimized = false;
                    break;
            }
        }
    };

    /**
     * Does nothing when the banner setting is off. Otherwise it hides the brand logo, keeping its
     * layout space, and shows whichever banner form bannerMinimized selects.
     */
    private void updateMigrationBanner() {
        if (AppServices.getSettingsHelper().isMigrationBannerEnabled()) {
            brandLogo.setVisibility(View.INVISIBLE);
            if (bannerMinimized) {
                migrationBanner.setVisibility(View.INVISIBLE);
                migrationBannerMinimized.setVisibility(View.VISIBLE);
            } else {
                migrationBanner.setVisibility(View.VISIBLE);
                migrationBannerMinimized.setVisibility(View.INVISIBLE);
            }
        }
    }
}
