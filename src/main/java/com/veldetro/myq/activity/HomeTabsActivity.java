/*
 * Hosts the main screen: one main content fragment is swapped through replaceMainFragment under
 * tags such as "places", "account" or "help", and a side drawer lists entries built from three
 * parallel lists of titles, icons and tags. onCreate wires the drawer, its toggle and a custom
 * toolbar, handles any launch extras, then shows the device view. onStart and account changes
 * reported while registered as a listener rebuild the drawer for the current settings and member
 * role. Logins go through startLogin with request code 1. The callback or account flag stored
 * beforehand decides what runs when the result returns.
 */
package com.veldetro.myq.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AccountManager;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.api.ApiRequest;
import com.veldetro.account.AccountService;
import com.veldetro.myq.adapter.DrawerListAdapter;
import com.veldetro.myq.alerts.AccountMember;
import com.veldetro.myq.alerts.DeviceInfo;
import com.veldetro.myq.alerts.HistoryEvent;
import com.veldetro.myq.alerts.NotificationState;
import com.veldetro.myq.features.account.AccountFragment;
import com.veldetro.myq.features.account.AccountLinkingFragment;
import com.veldetro.myq.features.alerts.AlertDevicesFragment;
import com.veldetro.myq.features.alerts.AlertsListFragment;
import com.veldetro.myq.features.alerts.AlertsSplitFragment;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.features.analytics.AppRater;
import com.veldetro.myq.features.help.HelpTabFragment;
import com.veldetro.myq.features.history.EventDetailsActivity;
import com.veldetro.myq.features.history.EventDetailsFragment;
import com.veldetro.myq.features.login.LoginActivity;
import com.veldetro.myq.features.migrateusers.MigrateUsersActivity;
import com.veldetro.myq.features.multiuser.ManageUsersFragment;
import com.veldetro.myq.features.places.AddDeviceActivity;
import com.veldetro.myq.features.places.DeviceGalleryFragment;
import com.veldetro.myq.features.places.DeviceListFragment;
import com.veldetro.myq.features.places.DevicesPagerFragment;
import com.veldetro.myq.features.places.GatewayActivity;
import com.veldetro.myq.features.places.ManagePlacesFragment;
import com.veldetro.myq.features.scheduling.ScheduleListFragment;
import com.veldetro.myq.features.splashscreen.MultiuserOnboardingActivity;
import com.veldetro.myq.format.DialogHelper;
import com.veldetro.myq.logging.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * This is the home screen of the app. When user logs into the app, this is the first screen users see after the login
 * screen. Navigation between the screens is done through a drawer menu.
 * This activity also handles notifications received by the app.
 */
public class HomeTabsActivity extends NavigationActivity implements AccountManager.AccountListener
{
  /**
   * Work that checkLoginThenRun defers until a user is logged in; it runs either at once or from
   * the successful login result.
   */
  public interface PostLoginAction
  {
    void run();
  }

  /**
   * Stored by startLogin and invoked from onActivityResult only on RESULT_OK when no account-tab
   * login is pending; it is cleared after every login result.
   */
  public interface LoginCallback
  {
    void onLoggedIn();
  }

  /**
   * Exposed through getSetupPending and setSetupPending; showPlacesView resets it to false each
   * time the device view is shown.
   */
  private Boolean setupPending = false;
  /**
   * Set by the first back press so that the second press finishes; it stays true until
   * resetExitPending is called.
   */
  private Boolean exitPending = false;

  // Fields that handle the navigation drawer
  private DrawerLayout drawerLayout;
  /**
   * The view that slides in as the drawer; every open, close and isDrawerOpen call targets it
   * rather than the list inside it.
   */
  private RelativeLayout drawerContainer;
  private ListView drawerList;
  private DrawerListAdapter drawerAdapter;
  private ActionBarDrawerToggle drawerToggle;

  // Lists that contain menu items for drawer menu
  private List<String> titles;
  /**
   * Parallel to titles: index i of titles, iconIds and tags describes the same drawer entry, so
   * every removal must touch all three at that index.
   */
  private List<Integer> iconIds;
  /**
   * Tags drive both the click listener and removeDrawerItem; "Schedule" is capitalised and must
   * match the switch case exactly, while removal compares ignoring case.
   */
  private List<String> tags;

  /**
   * Header row of the drawer with the account name and site-count badge; the limited menu hides it
   * and lists account as a normal entry.
   */
  private View accountView;
  /**
   * True while a login started from the account entry is open; onActivityResult then opens
   * AccountFragment instead of running loginCallback, and resets the flag.
   */
  private boolean accountLoginPending = false;

  private TextView accountText;
  private TextView toolbarTitle;
  private TextView accountBadge;
  /**
   * Looked up only from the custom toolbar view, so it stays null when there is no support action
   * bar; the same holds for toolbarTitle.
   */
  private TextView toolbarBadge;

  /**
   * The last "device_event" extra read by handleNotification; the empty-string default keeps the
   * later equals check off null.
   */
  private String deviceEvent;
  private LoginCallback loginCallback;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_home_tabs);

    // Settings are loaded before anything below reads them, since the toolbar, onboarding and
    // device view choices all query SettingsHelper.
    AppServices.getSettingsHelper().loadSettings();

    AppServices.getDeviceManager().refreshDevices();

    drawerLayout = (DrawerLayout) findViewById(R.id.layout_hometabs_drawer);
    drawerContainer = (RelativeLayout) findViewById(R.id.layout_hometabs_drawer_container);
    drawerList = (ListView) findViewById(R.id.list_hometabs_drawer);

    // The shadow is placed on the START edge, the same edge the drawer opens from.
    drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

    drawerList.setOnItemClickListener(new DrawerItemClickListener());

    accountView = findViewById(R.id.account_view);

    accountText = (TextView) accountView.findViewById(R.id.text_drawer_item);
    accountBadge = (TextView) accountView.findViewById(R.id.badge_count);

    accountView.setBackgroundResource(R.color.nav_drawer_account);
    // Tapping the account header opens the account screen, or a login if logged out, then closes
    // the drawer.
    accountView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        openAccountTab();
        drawerLayout.closeDrawer(drawerContainer);
      }
    });

    // Toggle callbacks keep the options menu and badges in step with the drawer: closing reruns
    // updateBadges so the toolbar badge can reappear, and opening reloads the account when
    // multiuser is on.
    drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
    {
      @Override
      public void onDrawerClosed(View view)
      {
        supportInvalidateOptionsMenu();
        updateBadges();
      }

      @Override
      public void onDrawerOpened(View drawerView)
      {
        supportInvalidateOptionsMenu();

        // Refresh the account when the drawer is open
        if (AppServices.getSettingsHelper().isMultiuserEnabled())
        {
          AppServices.getAccountManager().reloadAccount();
          AppServices.getAccountManager().refreshAccountWithStatus();
          // With no current account the header text and badges are left as they were.
          if (AppServices.getAccountManager().getCurrentAccount() != null)
          {
            accountText.setText(AppServices.getAccountManager().getCurrentAccount().getName());
            updateBadges();
          }
        }
      }
    };

    drawerLayout.setDrawerListener(drawerToggle);

    // The toggle's own indicator is off; the drawer opens from the custom toolbar icon below and
    // from the home item, so the toggle mainly supplies the open and close callbacks.
    drawerToggle.setDrawerIndicatorEnabled(false);

    drawerToggle.syncState();

    // This will allow access to the drawer from the toolbar.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setCustomView(R.layout.app_toolbar);

      RelativeLayout navIcon = (RelativeLayout) actionBar.getCustomView().findViewById(R.id.layout_toolbar_navigation);

      navIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (drawerLayout.isDrawerOpen(drawerContainer))
          {
            drawerLayout.closeDrawer(drawerContainer);
          }
          else
          {
            // Runs before opening, and since it marks "multiuser_menu" as seen, the menu tutorial
            // starts at most once per saved settings.
            showMultiuserMenuOnboarding();
            drawerLayout.openDrawer(drawerContainer);
          }
        }
      });

      toolbarBadge = (TextView) actionBar.getCustomView().findViewById(R.id.text_toolbar_nav_icon_badge);

      toolbarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.text_toolbar_title);
    }

    // Only track the number of times app is started if it is not in demo mode.
    if (!BuildEnvironment.isDemoEnvironment())
    {
      AppRater.appLaunched(HomeTabsActivity.this);
    }

    // A plain launch has no extras and skips this; any extras present are treated as a
    // notification payload.
    Bundle bundle = getIntent().getExtras();

    if (bundle != null)
    {
      handleNotification(bundle);
    }

    // Picks the gallery, grid or list fragment from the saved view setting; see showPlacesView.
    showPlacesView();

    showMultiuserOnboarding();
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // setIntent makes later getIntent calls see these extras rather than the launch intent.
    setIntent(intent);

    Bundle bundle = intent.getExtras();

    if (bundle != null)
    {
      // A requested_fragment extra routes to a screen; without it the extras are handled as a
      // notification. Names other than the two cases fall through and change nothing.
      String fragment = bundle.getString("requested_fragment");
      if (fragment != null)
      {
        switch (fragment)
        {
          case "invite_user":
            ManageUsersFragment manageUsersFragment = new ManageUsersFragment();
            Bundle args = new Bundle();

            // The new_user flag defaults to false when absent and is passed on to
            // ManageUsersFragment as its argument.
            args.putBoolean("new_user", bundle.getBoolean("new_user", false));

            manageUsersFragment.setArguments(args);

            replaceMainFragment(manageUsersFragment, "manage_users");
            break;
          case "places":
            showPlacesView();
            break;
        }
      }
      else
      {
        handleNotification(bundle);
      }
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState)
  {
    super.onPostCreate(savedInstanceState);
    // Sync the toggle state after onRestoreInstanceState has occurred.
    if (drawerToggle != null) drawerToggle.syncState();
  }


  @Override
  protected void onStart()
  {
    super.onStart();
    // Rebuilt on every start, so settings or role changes made while the activity was stopped show
    // on return.
    updateDrawerMenu();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // Pass any configuration change to the drawer toggles
    drawerToggle.onConfigurationChanged(newConfig);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Activate the navigation drawer toggle
    boolean drawerOpen = drawerLayout.isDrawerOpen(drawerContainer);
    // The home item toggles the drawer and consumes the click; every other item closes an open
    // drawer first and is then passed to the superclass.
    switch (item.getItemId())
    {
      case android.R.id.home:
        if (drawerOpen)
        {
          drawerLayout.closeDrawer(drawerContainer);
        }
        else
        {
          drawerLayout.openDrawer(drawerContainer);
        }
        return true;
    }

    // Clicks from action items in the toolbar come here
    if (drawerOpen)
    {
      drawerLayout.closeDrawer(drawerContainer);
    }

    return super.onOptionsItemSelected(item);
  }

  private void openAccountTab()
  {
    // Logged-out users get a cancelable login of type 2 with no callback; the pending flag makes
    // onActivityResult open AccountFragment once that login succeeds.
    if (AppServices.getSettingsHelper().isLoggedOut())
    {
      startLogin(true, null, getString(R.string.AccountLogin), 2);
      accountLoginPending = true;
    }
    else
    {
      replaceMainFragment(new AccountFragment(), "account");
    }
  }

  /**
   * Both badges start hidden and show only when multiuser is on, the account screen is not current
   * and the account has at least one site; the toolbar copy shows only while the drawer is closed.
   * Example: three sites with the drawer closed puts "3" on both badges, and with it open only on
   * the header.
   */
  private void updateBadges()
  {
    accountBadge.setVisibility(View.GONE);
    toolbarBadge.setVisibility(View.INVISIBLE);
    if (AppServices.getSettingsHelper().isMultiuserEnabled() && !getCurrentFragmentTag().contentEquals("account"))
    {
      List<DeviceInfo> sites = AppServices.getAccountManager().getAccountSites();

      if (sites != null && !sites.isEmpty())
      {
        accountBadge.setText(String.valueOf(sites.size()));
        accountBadge.setVisibility(View.VISIBLE);
        if (!drawerLayout.isDrawerOpen(drawerContainer))
        {
          toolbarBadge.setVisibility(View.VISIBLE);
          toolbarBadge.setText(String.valueOf(sites.size()));
        }
        else
          toolbarBadge.setVisibility(View.INVISIBLE);
      }

    }
  }

  private void showMultiuserOnboarding()
  {

    // Owners never see this onboarding; for them it is only marked shown and saved. Other members
    // get the main onboarding screen each time this runs until isOnboardingDismissed reports true,
    // since this branch marks nothing.
    if (!BuildEnvironment.isDemoEnvironment() && AppServices.getSettingsHelper().isMultiuserEnabled() && AppServices.getSettingsHelper().isMultiuserReady() && !AppServices.getUserSettings().isOnboardingDismissed())
    {
      if (AppServices.getAccountManager().findSelectedDevice().isOwnerAccount())
      {
        AppServices.getSettingsHelper().markMultiuserOnboardingShown();
        AppServices.getSettingsHelper().save();
      }
      else
      {
        Intent startIntent = new Intent(this, MultiuserOnboardingActivity.class);

        startIntent.putExtra("requested_fragment", "mu_onboarding_main_screen");

        startActivity(startIntent);
      }
    }
  }

  private void showMultiuserMenuOnboarding()
  {
    // Unlike the main onboarding, the "multiuser_menu" key is marked seen and saved before the
    // launch, so it appears once; owners and demo builds skip it.
    if (AppServices.getSettingsHelper().isMultiuserEnabled() && !BuildEnvironment.isDemoEnvironment() &&
        !AppServices.getSettingsHelper().getOnboardingSeen().contains("multiuser_menu") &&
        !AppServices.getAccountManager().findSelectedDevice().isOwnerAccount())
    {
      AppServices.getSettingsHelper().markOnboardingSeen("multiuser_menu");

      AppServices.getSettingsHelper().save();

      Intent startIntent = new Intent(this, MultiuserOnboardingActivity.class);

      startIntent.putExtra("requested_fragment", "mu_onboarding_menu_screen");

      startActivity(startIntent);
    }
  }

  private void showMultiuserDeviceOnboarding()
  {
    // Same pattern for the device tutorial under the "multiuser_device" key; it is started from
    // the places drawer entry.
    if (AppServices.getSettingsHelper().isMultiuserEnabled() && !BuildEnvironment.isDemoEnvironment() &&
        !AppServices.getSettingsHelper().getOnboardingSeen().contains("multiuser_device") && !AppServices.getAccountManager().findSelectedDevice().isOwnerAccount())
    {
      AppServices.getSettingsHelper().markOnboardingSeen("multiuser_device");

      AppServices.getSettingsHelper().save();

      Intent startIntent = new Intent(this, MultiuserOnboardingActivity.class);

      startIntent.putExtra("requested_fragment", "mu_onboarding_device_screen");

      startActivity(startIntent);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 1 is the one startLogin uses. On RESULT_OK an account-tab login takes priority
    // over loginCallback; both are cleared after any result, so a cancelled login never runs its
    // callback later.
    if (requestCode == 1)
    {
      if (resultCode == Activity.RESULT_OK)
      {
        if (accountLoginPending)
          replaceMainFragment(new AccountFragment(), "account");
        else if (loginCallback != null)
          loginCallback.onLoggedIn();
      }
      else
      {
        AppLog.log(AppLog.LogLevel.ERROR, this, "Got invalid result from login");
      }
      accountLoginPending = false;
      loginCallback = null;
    }
    else if (requestCode == 2)
    {
      AppLog.debug(this, "Result from Gateway");
      // Only result code 2 acts: the request time is stored in milliseconds since the epoch,
      // saved, and the help tab opens; other result codes are ignored.
      if (resultCode == 2)
      {
        AppLog.debug(this, "Requesting help");
        Date date = new Date();
        AppServices.getSettingsHelper().setLastHelpRequest(date.getTime());
        AppServices.getSettingsHelper().save();
        replaceMainFragment(new HelpTabFragment(), "help");
      }
    }
    else
      super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    // The first press only shows the exit toast. Nothing here clears exitPending, so the next
    // press exits unless resetExitPending is called in between.
    if (!exitPending)
    {
      getHelper().showToast(HomeTabsActivity.this, R.string.ExitConfirmation);
      exitPending = true;
    }
    else
    {
      super.onBackPressed();
    }
  }

  @Override
  public void showHistory()
  {
    super.showHistory();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Registers this activity so onAccountChanged rebuilds the drawer; onStop removes the
    // registration.
    AppServices.getAccountManager().addListener(this);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    AppServices.getAccountManager().removeListener(this);
  }

  public void showPlacesView()
  {
    // Grid is checked before list, and gallery is the fallback when neither is selected. Each
    // branch records analytics, stores its view name and replaces the main fragment under the
    // shared "places" tag.
    this.setupPending = false;
    if (AppServices.getSettingsHelper().isGridViewSelected())
    {
      showGridView();
    }
    else if (AppServices.getSettingsHelper().isListViewSelected())
    {
      showListView();
    }
    else
    {
      showGalleryView();
    }
  }

  public void showManageDevices()
  {
    replaceMainFragment(new ManagePlacesFragment(), "manage_devices");
  }

  public void openAccountLinking()
  {
    replaceMainFragment(new AccountLinkingFragment(), "account_linking");
  }

  public void openGatewayInfo(String gatewayId)
  {
    // The device id is reset to 0 and the gateway stored in the session before launch, so
    // GatewayActivity sees this gateway with no device chosen; the id is also sent as an extra.
    AppServices.getSessionInfo().setGatewayId(gatewayId);
    AppServices.getSessionInfo().setDeviceId(0);
    Intent intent = new Intent(this, GatewayActivity.class);
    intent.putExtra("requested_fragment", "gateway_info");
    intent.putExtra("gateway_id", gatewayId);
    startActivity(intent);
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
  }

  public void openCameraInfo()
  {
    // The gateway comes from the session rather than a parameter, so the session must already hold
    // the intended gateway.
    String gatewayId = AppServices.getSessionInfo().getGatewayId();
    Intent intent = new Intent(this, GatewayActivity.class);
    intent.putExtra("requested_fragment", "camera_info");
    intent.putExtra("gateway_id", gatewayId);
    startActivity(intent);
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
  }

  public void openRegisterGateway()
  {
    Intent intent = new Intent(this, GatewayActivity.class);
    intent.putExtra("requested_fragment", "register_gateway");
    startActivity(intent);
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
  }

  public void openChangeDeviceName()
  {
    Intent addDeviceIntent = new Intent(this, AddDeviceActivity.class);
    addDeviceIntent.putExtra("target_fragment", "change_name");
    startActivity(addDeviceIntent);
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
  }

  public void openMigrateUsers(boolean hasDevices)
  {
    // With devices, eligibility for the selected account is asked of the server first and the
    // callback picks the start screen. Example: hasAccount true opens "check_for_myq_account" with
    // has_myq_account false, while false opens "verify_myq_login" with has_myq_account true.
    // Without devices it opens on "no_devices" at once.
    if (hasDevices)
    {
      // Kept in a local because inside the anonymous callback "this" refers to the callback, not
      // the activity.
      final Context context = this;
      AppServices.getApiClient().isEligibleForMigration(AppServices.getAccountManager().getSelectedAccountId(), new AccountService.BooleanCallback()
      {
        @Override
        public void onResult(ApiRequest.ApiResponse apiResponse, boolean hasAccount)
        {
          if (apiResponse.isSuccess())
          {
            Intent intent = new Intent(context, MigrateUsersActivity.class);

            intent.putExtra("target_fragment", hasAccount ? "check_for_myq_account" : "verify_myq_login");

            intent.putExtra("has_myq_account", !hasAccount);

            startActivity(intent);
          }
          else
          {
            // A failed request shows the server's error message in a dialog and starts no
            // activity.
            DialogHelper.getInstance().showError(HomeTabsActivity.this, apiResponse.getErrorMessage());
          }
        }
      });
    }
    else
    {
      Intent intent = new Intent(this, MigrateUsersActivity.class);

      intent.putExtra("target_fragment", "no_devices");

      startActivity(intent);
    }
  }

  public void openSensorQuestions()
  {
    Intent intent = new Intent(this, AddDeviceActivity.class);
    intent.putExtra("target_fragment", "sensor_questions");
    startActivity(intent);
    // The new screen slides up from the bottom while the current one stays in place.
    overridePendingTransition(R.anim.slide_in_bottom, R.anim.non_move);
  }

  public void showGalleryView()
  {
    AnalyticsTracker.getInstance().trackEvent("device_view", "device_gallery_view");
    AppServices.getSettingsHelper().setDeviceView("gallery");
    replaceMainFragment(new DeviceGalleryFragment(), "places");
  }

  public void showGridView()
  {
    AnalyticsTracker.getInstance().trackEvent("device_view", "device_grid_view");
    AppServices.getSettingsHelper().setDeviceView("grid_view");
    replaceMainFragment(new DevicesPagerFragment(), "places");
  }

  public void showListView()
  {
    AnalyticsTracker.getInstance().trackEvent("device_view", "device_list_view");
    AppServices.getSettingsHelper().setDeviceView("list_view");
    replaceMainFragment(new DeviceListFragment(), "places");
  }

  public Boolean getSetupPending()
  {
    return setupPending;
  }

  public void setSetupPending(Boolean setupPending)
  {
    this.setupPending = setupPending;
  }

  public void updateDrawerMenu()
  {
    // The full menu is filtered by settings, role and region; the limited menu is a fixed list.
    if (AppServices.getSettingsHelper().isFullMenuEnabled())
      buildPlacesMenu();
    else
      buildLimitedMenu();
  }

  /**
   * Checks the current main fragment's tag against the member's role. Limited members may stay
   * only on places, account or help; standard members anywhere but device or user management. A
   * null member or any other role is allowed everywhere. Example: a standard member on
   * "manage_users" gets false.
   */
  public boolean isFragmentAllowed(AccountMember member)
  {

    String currentFragment = getCurrentFragmentTag();

    if (member != null)
    {
      if (member.getRole().isLimitedRole())
      {
        return currentFragment.contentEquals("places") || currentFragment.contentEquals("account") || currentFragment.contentEquals("help");
      }
      else if (member.getRole().isStandardRole())
      {
        return !(currentFragment.contentEquals("manage_devices") || currentFragment.contentEquals("manage_users"));
      }
    }

    return true;
  }

  public void buildPlacesMenu()
  {
    // Fresh lists on each call, so removals from an earlier build never carry over; the icons,
    // tags and titles below must stay in the same order.
    iconIds = new ArrayList<>(Arrays.asList(
        R.drawable.menu_places,
        R.drawable.menu_history,
        R.drawable.menu_settings,
        R.drawable.menu_users,
        R.drawable.menu_partners,
        R.drawable.menu_alert,
        R.drawable.menu_schedules,
        R.drawable.menu_help
    ));

    tags = new ArrayList<>(Arrays.asList("places", "history", "manage_devices",
        "manage_users", "partners", "alerts", "Schedule", "help"));

    titles = new ArrayList<>(Arrays.asList(getString(R.string.Devices), getString(R.string.EventsTabBarLabel),
        getString(R.string.Device_Management), getString(R.string.Users), getString(R.string.Partners), getString(R.string.Alerts),
        getString(R.string.Schedules), getString(R.string.HelpTabBarLabel)));

    accountView.setVisibility(View.VISIBLE);

    // Without multiuser only user management is dropped, and neither the role filter nor the
    // fragment check runs.
    if (!AppServices.getSettingsHelper().isMultiuserEnabled())
    {
      removeDrawerItem("manage_users");
    }
    else if (AppServices.getAccountManager().getActiveDevice() != null)
    {
      AccountMember member = AppServices.getAccountManager().getActiveDevice().getAccountMember();
      if (member != null)
      {
        if (member.getRole().isStandardRole())
        {
          removeDrawerItem("manage_devices");
          removeDrawerItem("manage_users");
          removeDrawerItem("partners");
        }
        else if (member.getRole().isLimitedRole())
        {
          removeDrawerItem("manage_devices");
          removeDrawerItem("manage_users");
          removeDrawerItem("alerts");
          removeDrawerItem("Schedule");
          removeDrawerItem("alerts");
          removeDrawerItem("history");
          removeDrawerItem("partners");
        }
      }
      // If the screen now shown is forbidden for this role, the activity falls back to the device
      // view; a null member always passes.
      if (!isFragmentAllowed(member))
      {
        showPlacesView();
      }
    }

    // Partners is hidden in the Australasian region, in demo builds and when no active device is
    // selected, whatever the role.
    if (MyqUtils.isAustralasianRegion() || BuildEnvironment.isDemoEnvironment() || !AppServices.getAccountManager().isActiveDeviceSelected())
    {
      removeDrawerItem("partners");
    }

    if (AppServices.getAccountManager().getCurrentAccount() != null)
    {
      String accountName = AppServices.getAccountManager().getCurrentAccount().getName();
      // An empty or null account name falls back to the generic Account label.
      if (TextUtils.isEmpty(accountName))
        accountName = getString(R.string.Account);
      accountText.setText(accountName);
      updateBadges();
    }

    // The adapter is created on the first build and reused afterwards, with its items swapped and
    // the list notified.
    if (drawerAdapter != null)
    {
      drawerAdapter.updateItems(titles, iconIds, tags);
      drawerAdapter.notifyDataSetChanged();
    }
    else
    {
      drawerAdapter = new DrawerListAdapter(this, R.layout.drawer_list_item, titles, iconIds, tags);
      drawerList.setAdapter(drawerAdapter);
    }
  }

  public void buildLimitedMenu()
  {
    // Fixed seven entries with no role filtering; account is a regular entry here, so the header
    // row and toolbar badge are hidden.
    iconIds = new ArrayList<>(Arrays.asList(
        R.drawable.menu_places,
        R.drawable.menu_settings,
        R.drawable.menu_account,
        R.drawable.menu_alert,
        R.drawable.menu_schedules,
        R.drawable.menu_history,
        R.drawable.menu_help
    ));

    tags = new ArrayList<>(Arrays.asList("places", "manage_devices", "account",
        "alerts", "Schedule", "history", "help"));

    titles = new ArrayList<>(Arrays.asList(getString(R.string.PlacesTabBarLabel), getString(R.string.ManagePlacesNavLabel),
        getString(R.string.AccountTabBarLabel), getString(R.string.Alerts), getString(R.string.Schedules),
        getString(R.string.EventsTabBarLabel), getString(R.string.HelpTabBarLabel)));

    accountView.setVisibility(View.GONE);
    toolbarBadge.setVisibility(View.GONE);

    if (drawerAdapter != null)
    {
      drawerAdapter.updateItems(titles, iconIds, tags);
      drawerAdapter.notifyDataSetChanged();
    }
    else
    {
      drawerAdapter = new DrawerListAdapter(this, R.layout.drawer_list_item, titles, iconIds, tags);
      drawerList.setAdapter(drawerAdapter);
    }
  }

  public void resetExitPending()
  {
    exitPending = false;
  }


  public void openNestInfo()
  {
    Intent intent = new Intent(this, GatewayActivity.class);
    intent.putExtra("requested_fragment", "nest_info");
    startActivity(intent);
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
  }

  public void openGatewayFragment(String fragment)
  {
    // The generic form of the gateway helpers above: fragment is passed as the requested_fragment
    // name, with no gateway id extra.
    Intent intent = new Intent(this, GatewayActivity.class);
    intent.putExtra("requested_fragment", fragment);
    startActivity(intent);
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
  }

  public void startLogin(boolean isCancelEnabled, LoginCallback callback, String reason, int loginType)
  {
    // The callback is stored before launch, replacing any earlier one; the result returns to
    // onActivityResult under request code 1. A null reason is allowed, as checkLoginThenRun
    // passes.
    loginCallback = callback;
    Intent intent = new Intent(this, LoginActivity.class);
    intent.putExtra("requested_fragment", "fragment_login");
    intent.putExtra("login_cancelable", isCancelEnabled);
    intent.putExtra("login_reason", reason);
    intent.putExtra("login_type", loginType);
    startActivityForResult(intent, 1);
  }

  /**
   * Runs action at once when a user is logged in; otherwise only after the login started here
   * succeeds. A null action only makes sure of the login.
   */
  public void checkLoginThenRun(boolean isCancelEnabled, final PostLoginAction action)
  {
    // Login here is of type 1 with no reason text; the action is wrapped in a callback that
    // onActivityResult runs only on a successful result.
    if (AppServices.getSettingsHelper().isLoggedOut())
    {
      startLogin(isCancelEnabled, new LoginCallback()
      {
        @Override
        public void onLoggedIn()
        {
          if (action != null)
            action.run();
        }
      }, null, 1);
    }
    else if (action != null)
    {
      action.run();
    }
  }

  /**
   * Reloads the account and its devices; account listeners then rebuild the drawer.
   */
  public void syncUserProfile()
  {
    AppServices.getAccountManager().reloadAccount();
    AppServices.getAccountManager().refreshAccountWithStatus();
  }



  private boolean handleNotification(Bundle bundle)
  {
    // Returns true only when a received "MotionDetected" notification is passed to the
    // application's push handler, in which case the profile sync below is skipped. Other received
    // notifications mark the state handled, reload the account and make sure of a login; bundles
    // not flagged as received only copy their extras into the shared state.
    NotificationState userInfo = AppServices.getUserInfo();
    userInfo.setEventIndex(bundle.getInt(NotificationState.myqDeviceIdExtra, -1));
    userInfo.setAccountId(bundle.getString(NotificationState.eventIdExtra, ""));
    userInfo.setEventId(bundle.getString(NotificationState.deviceIdExtra, ""));
    userInfo.setNotificationText(bundle.getString(NotificationState.accountIdExtra, ""));
    boolean received = bundle.getBoolean(NotificationState.receivedExtra);
    deviceEvent = bundle.getString("device_event", "");
    AppLog.debug(this, "Received Notification : " + received);
    if (received)
    {
      userInfo.setHandled(true);

      if (!userInfo.getNotificationText().isEmpty())
      {
        AppServices.getAccountManager().saveAccountId(userInfo.getNotificationText());
      }

      if (deviceEvent.equals("MotionDetected"))
      {
        // In the background the handler waits for a login, or runs at once if already logged in;
        // in the foreground the bundle goes straight to the handler.
        if (!AppServices.getApiClient().isInForeground())
        {
          // A final copy lets the anonymous action reach the bundle.
          final Bundle extra = bundle;

          checkLoginThenRun(true, new PostLoginAction()
          {
            @Override
            public void run()
            {
              AppServices.getApplication().handlePushNotification(extra);
            }
          });

          return true;
        }
        else
        {
          AppServices.getApplication().handlePushNotification(bundle);
          return true;
        }
      }

      syncUserProfile();
      checkLoginThenRun(true, null);
    }
    return false;
  }

  public void openEventDetails(HistoryEvent event)
  {
    // A null event still opens the details activity, only with no extras. The timestamp is the
    // time, then a comma and space, then the date.
    Intent intent = new Intent(this, EventDetailsActivity.class);

    if (event != null)
    {
      String timeStamp = event.formatTime(this) + ", " + event.formatDate(this);

      intent.putExtra(EventDetailsFragment.EXTRA_TIMESTAMP, timeStamp);
      intent.putExtra(EventDetailsFragment.EXTRA_DEVICE_NAME, event.getDeviceName());
      intent.putExtra(EventDetailsFragment.EXTRA_MESSAGE, event.getDescription());
      intent.putExtra(EventDetailsFragment.EXTRA_APP_URL, event.getAppUrl());
      intent.putExtra(EventDetailsFragment.EXTRA_IMAGE_URL, event.getAnimatedImageUrl());
      intent.putExtra(EventDetailsFragment.EXTRA_MYQ_DEVICE_ID, event.getDeviceIdText());
      intent.putExtra(EventDetailsFragment.EXTRA_DEVICE_ID, event.getDeviceId());
      intent.putExtra(EventDetailsFragment.EXTRA_EVENT_ID, event.getRuleId());
    }

    startActivity(intent);
  }

  /**
   * Removes a page fragment that a pager added to this activity's fragment manager.
   */
  public void openEventDetails(Fragment fragment)
  {
    getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
  }

  @Override
  public void onAccountChanged()
  {
    // Account changes can alter multiuser state, role or account name, all of which the drawer
    // rebuild reads.
    updateDrawerMenu();
  }

  private void removeDrawerItem(String title)
  {
    // Matches by tag ignoring case and removes the entry from all three lists at the same index; a
    // tag not in the list changes nothing.
    for (int i = 0; i < titles.size(); i++)
    {
      if (tags.get(i).equalsIgnoreCase(title))
      {
        titles.remove(i);

        iconIds.remove(i);

        tags.remove(i);
      }
    }
  }

  // The click listener for ListView in the navigation drawer
  private class DrawerItemClickListener implements AdapterView.OnItemClickListener
  {
    /**
     * Routes by the clicked row's view tag rather than by position, so the filtered menus need no
     * index mapping; a tag with no case here only checks the row and closes the drawer.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      String tag = (String) view.getTag();

      switch (tag)
      {
        case "places":
          showPlacesView();
          showMultiuserDeviceOnboarding();
          break;
        case "alerts":
          // The split alert screen wins over the list screen when both features are on; with
          // neither the plain alerts list is used.
          if (AppServices.getSettingsHelper().isFeatureEnabled("alertscreen_split"))
          {
            replaceMainFragment(new AlertsSplitFragment(), "alerts");
          }
          else if (AppServices.getSettingsHelper().isFeatureEnabled("alertscreen_list"))
          {
            replaceMainFragment(new AlertDevicesFragment(), "alerts");
          }
          else
          {
            replaceMainFragment(new AlertsListFragment(), "alerts");
          }
          break;
        case "account":
          // Same flow as openAccountTab: logged-out users log in first and the pending flag opens
          // AccountFragment on success.
          if (AppServices.getSettingsHelper().isLoggedOut())
          {
            startLogin(true, null, HomeTabsActivity.this.getString(R.string.AccountLogin), 2);
            accountLoginPending = true;
          }
          else
          {
            replaceMainFragment(new AccountFragment(), "account");
          }
          break;
        case "manage_users":
          replaceMainFragment(new ManageUsersFragment(), "manage_users");
          break;
        case "history":
          showHistory();
          break;
        case "partners":
          // The partners entry opens the account linking screen under the "account_linking" tag,
          // not "partners".
          replaceMainFragment(new AccountLinkingFragment(), "account_linking");
          AnalyticsTracker.getInstance().trackEvent("account_linking_page", null);
          break;
        case "help":
          replaceMainFragment(new HelpTabFragment(), "help");
          AnalyticsTracker.getInstance().trackEvent("help_tab", null);
          break;
        case "manage_devices":
          showManageDevices();
          break;
        case "Schedule":
          replaceMainFragment(new ScheduleListFragment(), "Schedule");
          break;
      }
      // The row is marked checked after the new screen is chosen, then the drawer closes.
      drawerList.setItemChecked(position, true);
      drawerLayout.closeDrawer(drawerContainer);
    }
  }

  @Override
  public void setTitle(CharSequence title)
  {
    // Titles go to the custom toolbar text when it exists, otherwise to the default activity
    // title.
    if (toolbarTitle != null)
    {
      toolbarTitle.setText(title);
    }
    else
    {
      super.setTitle(title);
    }
  }
}
