package com.veldetro.myq.features.account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.veldetro.account.AccountService;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.android.liftmaster.myq.AppServices;
import com.veldetro.api.ApiRequest;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.alerts.DeviceInfo;
import com.veldetro.myq.format.DialogHelper;

import java.util.List;

/**
 * One entry of the guest access screen: an account the user belongs to, or an invitation to one,
 * which can be accepted or declined here. The entry uses the DeviceInfo slots as
 * AccountInvitationsFragment and AccountService.getInvitations fill them: deviceType the account
 * name, statusText the owner's name, location the owner's e-mail, deviceState the role, deviceKey
 * the invitation id; online marks an account the user already belongs to.
 */
public class GuestDetailsFragment extends Fragment
{
    private DeviceInfo guest;
    private NavigationActivity activity;

    public void setGuest(DeviceInfo guest)
    {
        this.guest = guest;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_guest_details, container, false);
        activity = (NavigationActivity) getActivity();
        activity.setTitle(guest.getDeviceType());

        ((TextView) view.findViewById(R.id.text_guest_account_name)).setText(guest.getDeviceType());
        ((TextView) view.findViewById(R.id.text_guest_owner_name)).setText(guest.getStatusText());
        ((TextView) view.findViewById(R.id.text_guest_owner_email)).setText(guest.getLocation());
        ((TextView) view.findViewById(R.id.text_guest_role)).setText(guest.getDeviceState());

        TextView expiryText = (TextView) view.findViewById(R.id.text_guest_expiry);
        View acceptButton = view.findViewById(R.id.button_guest_accept);
        View declineButton = view.findViewById(R.id.button_guest_decline);
        if (guest.isOnline())
        {
            expiryText.setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);
            declineButton.setVisibility(View.GONE);
        }
        else
        {
            expiryText.setText(guest.formatTimestamp(activity));
            acceptButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AppServices.getApiClient().getAccountService().acceptInvitation(guest, resultCallback);
                }
            });
            declineButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    AppServices.getApiClient().getAccountService().deleteInvitation(guest.getDeviceKey(), resultCallback);
                }
            });
        }
        return view;
    }

    /**
     * After an accept or a decline the list shows again; a failure shows the server's message and
     * stays here.
     */
    private final AccountService.InvitationsCallback resultCallback = new AccountService.InvitationsCallback()
    {
        @Override
        public void onResult(ApiRequest.ApiResponse response, List<DeviceInfo> invitations)
        {
            if (response.isSuccess())
            {
                // Back on the list, AccountInvitationsFragment.onResume reloads the accounts and
                // invitations.
                activity.getSupportFragmentManager().popBackStack();
            }
            else
            {
                DialogHelper.getInstance().showError(activity, response.getErrorMessage());
            }
        }
    };
}
