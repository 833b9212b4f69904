/*
 * Supplies account-linking rows for a list of partners, one PartnerView per partner. When a row is
 * first inflated, it gets the linking fragment as its delegate. Each bind passes the partner and a
 * flag from hasLaunchActivity. The flag asks the package manager whether the partner's Android app
 * package has a launchable activity on this device.
 */
package com.veldetro.myq.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.alerts.PartnerInfo;
import com.veldetro.myq.features.account.AccountLinkingFragment;
import com.veldetro.myq.view.PartnerView;

import java.util.ArrayList;
import java.util.List;

public class PartnerAdapter extends ArrayAdapter
{
    ///////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////
    private ArrayList<PartnerInfo> partners;
    private AccountLinkingFragment delegate;
    private Activity activity;

    ///////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////
    public PartnerAdapter(final Activity activity, final ArrayList<PartnerInfo> partners, AccountLinkingFragment delegate)
    {
        super(activity, 0, 0, partners);
        this.partners = partners;
        this.delegate = delegate;
        this.activity = activity;
    }

    ///////////////////////////////////////////////////
    // Methods
    ///////////////////////////////////////////////////
    private boolean hasLaunchActivity(PartnerInfo partnerInfo)
    {
        boolean retVal = false;
        // The partner's Android app URI is used as a package name; the result is null when no such
        // package is installed or it has no launcher entry.
        final Intent launchIntent =  activity.getApplicationContext().getPackageManager().getLaunchIntentForPackage(partnerInfo.getAndroidAppUri());
        if(launchIntent != null)
        {
            // Even with an intent in hand, the flag is true only if at least one activity resolves
            // for it.
            final List<ResolveInfo> appList = activity.getApplicationContext().getPackageManager().queryIntentActivities(launchIntent, 0);
            retVal = appList.size() > 0;
        }

        return retVal;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
        final PartnerView partnerView = (PartnerView) convertView;
        PartnerView retVal = partnerView;

        // The delegate is set only on fresh inflation, since a recycled row already has it.
        if(partnerView == null)
        {
            retVal = (PartnerView)LayoutInflater.from(getContext())
                                                .inflate(R.layout.fragment_account_linking_partners_view, parent, false);
            retVal.setDelegate(delegate);
        }

        final PartnerInfo partnerInfo = partners.get(position);
        // The package manager is queried again on every bind, so the flag follows installs or
        // removals as rows redraw.
        retVal.bindPartner(partnerInfo, hasLaunchActivity(partnerInfo));
        return retVal;
    }
}
