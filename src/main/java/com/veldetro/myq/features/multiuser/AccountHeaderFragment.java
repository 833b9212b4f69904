/*
 * Shows a header at the top of the home tabs screen that names the selected account and shows a
 * role icon, along with a profile banner the user can close. The header appears only when
 * multi-user is enabled and the account manager holds more than one account. Tapping it opens
 * SwitchAccountDialog, whose result refreshes the header and is passed on to any
 * AccountChangeListener a subclass has set. The fragment registers with the account manager in
 * onResume and unregisters in onStop, so account changes redraw the header only while it is
 * running. Subclasses can place their own layout in the header frame through inflateCustomLayout.
 */
package com.veldetro.myq.features.multiuser;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AccountManager;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.android.liftmaster.myq.BuildEnvironment;
import com.veldetro.android.liftmaster.myq.MyqUtils;
import com.veldetro.account.AccountService;
import com.veldetro.myq.activity.HomeTabsActivity;
import com.veldetro.myq.alerts.UserAccount;

import java.util.List;

/**
 * A Fragment for information about account selection.
 */
public class AccountHeaderFragment extends Fragment implements AccountManager.AccountListener
{
    private AccountService sessionManager;
    /**
     * Cast in onCreate, so the fragment must be hosted by HomeTabsActivity; onCreateView and
     * onResume call it directly.
     */
    private HomeTabsActivity homeActivity;
    private RelativeLayout headerLayout;
    private TextView descriptionView;
    private ImageView iconView;
    private View bannerLayout;
    private ImageView closeButton;
    private FrameLayout headerFrame;
    private View customContent;

    // members
    private AccountChangeListener listener;

    // METHODS ===========================================================================

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sessionManager = AppServices.getApiClient().getAccountService();
        homeActivity = (HomeTabsActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_account_header, container, false);

        // find views
        headerFrame = (FrameLayout)rootView.findViewById(R.id.fragment_base_header_frame);
        headerLayout = (RelativeLayout)rootView.findViewById(R.id.layout_acctheader);
        descriptionView = (TextView)rootView.findViewById(R.id.text_acctheader_account_description);
        iconView = (ImageView) rootView.findViewById(R.id.image_acctheader_account_icon);
        bannerLayout = rootView.findViewById(R.id.layout_account_banner);

        closeButton = (ImageView) rootView.findViewById(R.id.image_account_banner_close);
        InstrumentationCallbacks.setOnClickListenerCalled(closeButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closing hides the banner at once and records the hidden state through the
                // settings helper, then saves the settings.
                onAccountChanged(false);
                AppServices.getSettingsHelper().hideAccountBanner();
                AppServices.getSettingsHelper().save();
            }
        });
        // decide whether to show the account banner
        if (AppServices.getSettingsHelper().isMultiUserEnabled() && !BuildEnvironment.defaultEnvironment.isDemo())
        {
            // The banner is shown only when multi-user is on, the build is not the demo
            // environment, the banner has not been closed, a user profile exists and is
            // incomplete, and the current tab tag is places. It is hidden when the last two checks
            // fail, and left as the layout defines it when an outer check fails.
            if (AppServices.getSettingsHelper().isAccountBannerEnabled())
            {
                String currentTabs = homeActivity.getCurrentFragmentTag();
                if (AppServices.getAccountManager().getUserProfile() != null
                        && !AppServices.getAccountManager().getUserProfile().isComplete()
                        && currentTabs.equals("places"))
                {
                    onAccountChanged(true);
                } else
                {
                    onAccountChanged(false);
                }
            }
        }
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        homeActivity.resetExitPending();

        if (AppServices.getSettingsHelper().isMultiUserEnabled())
        {
            // Paired with removeListener in onStop; the header and the account data are refreshed
            // on every resume, not only the first time the header is shown.
            AppServices.getAccountManager().addListener(this);
            refreshAccountHeader();
            refreshAccountData();
        } else
        {
            // Without multi-user the header is hidden and no listener is registered.
            headerLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (AppServices.getSettingsHelper().isMultiUserEnabled())
        {
            AppServices.getAccountManager().removeListener(this);
        }
    }

    /**
     * Called by the account manager while this fragment is registered; only the header is redrawn,
     * and the banner is left as it is.
     */
    @Override
    public void onAccountChanged()
    {
        // refresh the header to indicate the change
        refreshAccountHeader();
    }

    protected void inflateCustomLayout(int layoutId)
    {
        // Inflating against headerFrame without attaching gives the view FrameLayout layout
        // params, and addView then attaches it, so a second call adds another view alongside the
        // first.
        customContent = getActivity().getLayoutInflater().inflate(layoutId, headerFrame, false);
        headerFrame.addView(customContent);
    }

    protected void setListener(AccountChangeListener l)
    {
        listener = l;
    }

    /**
     * Refreshes the header to reflect the current account. The header is only shown when there
     * are several accounts.
     */
    public synchronized void refreshAccountHeader()
    {
        // Worked case: with a null list, no accounts or one account, the account manager is asked
        // to refresh its account id and the header is hidden; with two or more accounts the header
        // shows the selected account.
        if (AppServices.getSettingsHelper().isMultiUserEnabled())
        {
            if (getActivity() instanceof HomeTabsActivity)
            {
                ((HomeTabsActivity) getActivity()).updateDrawerMenu();
            }
            // make sure there are multiple accounts, enabling what is shown for the account header
            List<UserAccount> accts = AppServices.getAccountManager().getAccounts();
            if (accts != null && accts.size() > 1)
            {
                headerLayout.setVisibility(View.VISIBLE);
                final UserAccount currentAccount = AppServices.getAccountManager().getSelectedAccount();
                if (currentAccount != null)
                {
                    // Each refresh replaces the header's click listener. When no account is
                    // selected, the header stays visible but keeps its earlier text, icon and
                    // listener.
                    descriptionView.setText(currentAccount.getDescription());

                    // update the icon
                    updateAccountIcon(currentAccount);

                    // listen for a change
                    InstrumentationCallbacks.setOnClickListenerCalled(headerLayout, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            onDevicesChanged();
                        }
                    });

                    // go back to places if the current view is not allowed for this account
                    if (getActivity() instanceof HomeTabsActivity)
                    {
                        HomeTabsActivity hta = (HomeTabsActivity) getActivity();

                        // If the current member of the selected account may not use the screen
                        // being shown, the activity goes back to the places view.
                        if (!MyqUtils.isNavigationAllowed(homeActivity, currentAccount.findCurrentMember()))
                        {
                            hta.showPlacesView();
                        }
                    }
                }
            } else
            {
                AppServices.getAccountManager().refreshAccountId();
                headerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reloads the data of the current account.
     */
    protected void refreshAccountData()
    {
        AppServices.getAccountManager().reloadAccount();
    }

    private void updateAccountIcon(UserAccount account)
    {
        if (account != null)
        {
            int resourceId;
            // Admin is checked first, so an account that reports both admin and family gets the
            // admin icon; an account that is neither gets the guest icon.
            if (account.isAdmin())
            {
                resourceId = R.drawable.admin_icon;
            } else if (account.isFamily())
            {
                resourceId = R.drawable.family_icon;
            } else
            {
                resourceId = R.drawable.guest_icon;
            }
            iconView.setImageResource(resourceId);
        }
    }

    // Used to show/hide profile banner
    private void onAccountChanged(boolean show)
    {
        // Despite its name, this overload only shows or hides the profile banner and is separate
        // from the account manager callback.
        if (show)
        {
            bannerLayout.setVisibility(View.VISIBLE);
        } else
        {
            bannerLayout.setVisibility(View.GONE);
        }
    }

    private void onDevicesChanged()
    {
        // Header taps land here. The dialog's result first redraws the header and then passes the
        // changed flag to the subclass listener, which is skipped when none was set.
        SwitchAccountDialog switchAccountDialog = new SwitchAccountDialog();
        switchAccountDialog.show(getActivity().getSupportFragmentManager(), "switch_account");
        switchAccountDialog.setListener(new SwitchAccountDialog.AccountChangeListener()
        {
            @Override
            public void onAccountChanged(boolean changed)
            {
                refreshAccountHeader();
                if (listener != null)
                {
                    listener.onAccountChanged(changed);
                }
            }
        });
    }

    /**
     * A callback interface for responding to a change in the selected account for this Home Activity.
     */
    public interface AccountChangeListener
    {
        /**
         * Receives the changed flag passed through from SwitchAccountDialog.
         */
        void onAccountChanged(boolean connected);
    }
}
