/*
 * Shows the partner apps the account can be linked with in a swipeable gallery and handles
 * linking, unlinking, launching, installing and subscription actions for each. Every resume starts
 * a background thread that asks a DeviceListLoader for all partners, and its onSuccessWithDevices
 * callback feeds showPartners, which fills the gallery adapter and sizes the dot indicator. Link
 * and unlink requests go through the same loader, and a successful unlink clears selectedPartner
 * and reloads the full list. The loader's listener is cleared in onPause.
 */
package com.veldetro.myq.features.account;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.device.DeviceListLoader;
import com.veldetro.myq.activity.NavigationActivity;
import com.veldetro.myq.activity.WebViewFragmentActivity;
import com.veldetro.myq.adapter.PartnerAdapter;
import com.veldetro.myq.alerts.PartnerInfo;
import com.veldetro.myq.features.analytics.AnalyticsTracker;
import com.veldetro.myq.features.help.HelpLinks;
import com.veldetro.myq.fragment.BaseHeaderFragment;
import com.veldetro.myq.view.DotProgressBar;
import com.veldetro.myq.view.PartnerView;
import com.concentricsky.android.widget.PageGallery;

import java.util.ArrayList;

/**
 * Fragment used to link and unlink partner apps.
 */
public class AccountLinkingFragment extends BaseHeaderFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,
    DeviceListLoader.DeviceListCallback, PartnerView.PartnerDelegate
{
	/**
	 * Created in onCreateView and shared by all loads; each request passes this fragment as its
	 * callback.
	 */
	private DeviceListLoader linkManager;
    private NavigationActivity activity;
    private TextView learnMoreText;
    private TextView selectAppText;
    
    private PageGallery partnerGallery;
    private PartnerAdapter partnerAdapter;
    private DotProgressBar dotProgressBar;
    private Context context;

    /**
     * One-based position of the gallery selection, used as the dot indicator's progress.
     */
    private int selectedIndex = 0;
    /**
     * The partner awaiting unlink confirmation; it is set in onUnlink and cleared on cancel or on
     * success.
     */
    private PartnerInfo selectedPartner = null;

    /**
     * The wait before the background load in onResume: zero the first time and 500 ms on every
     * later resume.
     */
    private int startDelay = 0;



    /**
     * Replaces the adapter's contents with data, keeping its order.
     */
    public void fillAdapter(PartnerAdapter adapter, ArrayList<PartnerInfo> data)
    {
        adapter.clear();

        for (PartnerInfo info : data)
        {
            adapter.add(info);
        }
    }


    @Override
    public void onLaunch(PartnerInfo p)
    {
        Intent intent = null;

        // Web-link partners open their target as a URI in a viewer; for the others the target is a
        // package name and that app is launched.
        if(p.isWebLink())
        {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(p.getTarget()));
        }
        else
        {
            intent = context.getPackageManager().getLaunchIntentForPackage(p.getTarget());
        }

        startActivity(intent);
    }


    public void showPartners(ArrayList<PartnerInfo> allPartners)
    {
        // The adapter is created on the first result and reused afterwards, so later results only
        // replace its contents.
        if (partnerAdapter == null)
        {
            partnerAdapter = new PartnerAdapter(activity, allPartners, this);
            partnerGallery.setAdapter(partnerAdapter);
        }
        else
        {
            fillAdapter(partnerAdapter, allPartners);
        }

        partnerAdapter.notifyDataSetChanged();

        // One dot per partner; the dots show only when there is more than one partner, and with no
        // partners the select-app prompt is hidden.
        dotProgressBar.setMax(allPartners.size());

        if (allPartners.size() > 1)
        {
            dotProgressBar.setVisibility(View.VISIBLE);
        }
        else if (allPartners.size() == 0 && selectAppText != null)
        {
            selectAppText.setVisibility(View.INVISIBLE);
        }
    }


	@Override
	public void onSuccess(boolean formatUnlinkedPartners) 
	{
		// Runs after an unlink confirmed in onUnlink; the analytics event is sent only when the
		// unlinked partner is an agent.
		if(selectedPartner != null && selectedPartner.isAgent())
		{
			//An agent has been unlinked
	    	AnalyticsTracker.getInstance().trackEvent("Nest_Account_unlink", null);
		}
		
		selectedPartner = null;
        activity.getDialogHelper().hideProgress();
        // Reloads all partners so the gallery reflects the changed link state.
        linkManager.loadAllDevices(this);
	}


    @Override
    public void onSuccessWithText(boolean deviceCount, String subscribeUrl)
    {
        // Opens the returned subscription URL in the activity's web view.
        activity.openWebView(subscribeUrl);
    }


    @Override
    public void onSuccessWithDevices(boolean deviceCount, ArrayList<PartnerInfo> allDevices)
    {
        showPartners(allDevices);
    }


    @Override
    public void onLink(PartnerInfo partner)
    {
    	// The partner id is sent to the loader as a string.
    	linkManager.loadDeviceList("" + partner.getId(), this);
    }
    

    @Override
    public void onGetApp(PartnerInfo p)
    {
        try
        {
            // Tries the Play Store app first through a market URI; if no activity handles it, the
            // same details page opens on the web.
            startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + p.getTarget())));
        }
        catch (ActivityNotFoundException anfe)
        {
            startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + p.getTarget())));
        }
    }

    /**
     * Show a dialog to unlink the partner.
     */
    @Override
	public void onUnlink(final PartnerInfo partner)
	{
		// Stored so the OK listener and the later onSuccess can see which partner is being
		// unlinked.
		selectedPartner = partner;

		DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedPartner = null;
			}
		};
		
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads selectedPartner at click time rather than the partner argument.
				linkManager.loadDevice("" + selectedPartner.getId(), AccountLinkingFragment.this);
			}
		};
		
		activity.getDialogHelper().showConfirmation(R.string.PartnerUnlinkTitle, R.string.PartnerUnlinkConfirmation, R.string.Cancel, R.string.Unlink, cancelListener, okListener, new Object[0]);
	}
    
    
	@Override
	public void onEditSubscription(PartnerInfo partner) 
	{
        // Opens the partner's subscription URL in the in-app web view activity with its own title;
        // onSubscribe does the same with a different title.
        Intent intent = new Intent(getActivity(), WebViewFragmentActivity.class);
        intent.putExtra("web_view_title", getString(R.string.EditSubscription));
   		intent.putExtra("web_view_url", partner.getSubscriptionUrl());
        startActivity(intent);
	}
	
    
	@Override
	public void onSubscribe(PartnerInfo partner) 
	{
        Intent intent = new Intent(getActivity(), WebViewFragmentActivity.class);
        intent.putExtra("web_view_title", getString(R.string.ActivateSubscription));
        intent.putExtra("web_view_url", partner.getSubscriptionUrl());
        startActivity(intent);
	}
	

    @Override
    public void onClick(View v)
    {
        // Only the learn-more text is routed here, and onCreateView hides it, so this runs only if
        // that text is shown again.
        if (v == learnMoreText)
        {
            HelpLinks.openAccountLinkingInfo(activity);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The base fragment supplies the header and takes this layout as its content, and views
        // are then looked up in the returned view.
        setContentLayout(R.layout.fragment_account_linking);
        learnMoreText = (TextView) view.findViewById(R.id.text_acctlinking_learn_more);
        InstrumentationCallbacks.setOnClickListenerCalled(learnMoreText, this);
        learnMoreText.setVisibility(View.GONE);
        selectAppText = (TextView) view.findViewById(R.id.text_acctlinking_select_app);
        context = getActivity();
        getActivity().setTitle(R.string.AccountLinking);
        updateButtons(false, false);
        activity = (NavigationActivity) getActivity();
        partnerGallery = (PageGallery) view.findViewById(R.id.gallery_acctlinking_partners);
        partnerGallery.setOnItemSelectedListener(this);
        // Spacing in pixels between gallery pages.
        partnerGallery.setSpacing(40);
        dotProgressBar = (DotProgressBar) view.findViewById(R.id.progress_acctlinking_dot_bar);
        // Hidden until showPartners finds more than one partner.
        dotProgressBar.setVisibility(View.GONE);
        linkManager = new DeviceListLoader();
        return view;
    }


    @Override
    public void onItemSelected(AdapterView<?> arg0, View view, int index, long arg3)
    {
        // Gallery indices start at 0 and the dot progress at 1, so selecting the first partner
        // sets progress 1 out of the partner count.
        selectedIndex = index + 1;
        dotProgressBar.setProgress(selectedIndex);
        partnerGallery.setSelection(index);
    }


    @Override
    public void onNothingSelected(AdapterView<?> arg0) 
    {
    }

    
    @Override
    public void onPause()
    {
        super.onPause();
        linkManager.clearListener();
    }

    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// The load runs on a new thread so the sleep does not block the UI thread, and startDelay
    	// is raised after the first run so later resumes wait half a second before reloading.
    	new Thread(new Runnable() {
			@Override
			public void run() 
			{
				// No delay on the first load, half a second afterwards
				SystemClock.sleep(startDelay);
				startDelay = 500;
		    	linkManager.loadAllDevices(AccountLinkingFragment.this);
			}
    		
    	}).start();
    }

    
}
