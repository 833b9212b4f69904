/*
 * Shows one partner integration. bindPartner stores a PartnerInfo, and refresh fills in the logo,
 * description, premium-service text, subscription status and at most one of the link, unlink,
 * launch and get-app buttons from that partner's flags. onFinishInflate builds the child-view
 * holder, attaches the click listeners and keeps the holder in the view's tag, so bindPartner must
 * run after inflation. Each click hands the currently bound partner to the PartnerDelegate given
 * through setDelegate. The logo is downloaded off the main thread by ImageLoadTask.
 */
package com.veldetro.myq.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.veldetro.android.craftsman.assurelink.R;
import com.veldetro.myq.alerts.PartnerInfo;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

public class PartnerView extends RelativeLayout
{

    private PartnerInfo partner;
    private PartnerDelegate delegate;

    public PartnerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private void updateSubscriptionButton(PartnerViewHolder holder)
    {
        // Disabled so that the status button serves only as a label.
        holder.subscriptionStatus.setEnabled(false);

        // Linked partners show green active text when subscribed and red not-activated text
        // otherwise; unlinked partners hide the status entirely.
        if (isLinked()) {
            holder.subscriptionStatus.setVisibility(VISIBLE);
            if (partner.isSubscribed()) {
                holder.subscriptionStatus.setText(R.string.subscription_active);
                holder.subscriptionStatus.setTextColor(getResources().getColor(R.color.valid_green));
            } else {
                holder.subscriptionStatus.setText(R.string.subscription_not_activated);
                holder.subscriptionStatus.setTextColor(getResources().getColor(R.color.red));
            }
        } else {
            holder.subscriptionStatus.setVisibility(GONE);
        }
    }

    private void updateActionButtons(PartnerViewHolder holder, boolean autoLaunch)
    {
        // All four buttons are hidden first so that a re-bound view never keeps a button left over
        // from a previous partner.
        holder.linkButton.setVisibility(GONE);
        holder.unlinkButton.setVisibility(GONE);
        holder.launchButton.setVisibility(GONE);
        holder.getAppButton.setVisibility(GONE);

        // The conditions are checked in this order and the first match wins: a web URI shows
        // launch, a paired provider shows unlink, an unpaired provider shows link, autoLaunch
        // shows launch, and then a store URI shows get-app. Example: a paired connect provider
        // without a web URI gets only the unlink button, even when autoLaunch is true.
        if (partner.hasWebUri()) {
            holder.launchButton.setText(R.string.LaunchButton);
            holder.launchButton.setVisibility(VISIBLE);
        } else if (isLaunchable()) {
            holder.unlinkButton.setVisibility(VISIBLE);
        } else if (isCompatibleUnlinked()) {
            holder.linkButton.setVisibility(VISIBLE);
        } else if (autoLaunch) {
            // Automotive partners get the Link text on this button instead of the default launch
            // text.
            int id = partner.isAutomotive() ? R.string.Link : R.string.LaunchButton;
            holder.launchButton.setText(id);
            holder.launchButton.setVisibility(VISIBLE);
        } else if (hasAppUrl()) {
            int id = partner.isAutomotive() ? R.string.Link : R.string.GetAppButton;
            holder.getAppButton.setText(id);
            holder.getAppButton.setVisibility(VISIBLE);
        }
        // else don't show any button
    }

    private void refresh(boolean autoLaunch)
    {
        PartnerViewHolder holder = (PartnerViewHolder) getTag();

        holder.logo.setClickable(false);
        // The image loads asynchronously, so the previous logo stays until the download ends; a
        // failed download passes a null bitmap to the view.
        new ImageLoadTask(holder.logo).execute(new String[]{partner.getMedImagePath()});

        // The premium-service text follows the same linked test as the subscription status.
        int visibility = isLinked() ? VISIBLE : GONE;

        holder.premiumServiceText.setVisibility(visibility);
        holder.description.setText(partner.getPartnerDescription());

        updateSubscriptionButton(holder);
        updateActionButtons(holder, autoLaunch);
        hideExtraButtons(holder);
    }

    private boolean isLinked()
    {
        // Together the two checks reduce to a non-empty edit URL; the subscription flag only
        // decides which of the two matches.
        return hasInactiveLink() || hasActiveLink();
    }

    private void hideExtraButtons(PartnerViewHolder holder) {
        holder.subscribeButton.setVisibility(GONE);
        holder.editSubscriptionButton.setVisibility(GONE);
    }

    private boolean isLaunchable()
    {
        return partner.isPairedWithCurrentUser()
                && (partner.isConnectProvider() || partner.isAutomotive());
    }

    private boolean isCompatibleUnlinked()
    {
        return partner.isConnectProvider() && !partner.isPairedWithCurrentUser();
    }

    private boolean hasActiveLink()
    {
        return !partner.getEditUrl().isEmpty() && partner.isSubscribed();
    }

    private boolean hasInactiveLink()
    {
        return !partner.getEditUrl().isEmpty() && !partner.isSubscribed();
    }

    private boolean hasAppUrl()
    {
        // TextUtils.isEmpty treats a null URI as empty as well.
        return !TextUtils.isEmpty(partner.getGooglePlayAppUri());
    }

    private void setOnClickListeners(PartnerViewHolder holder)
    {
        // Each listener reads the partner field when clicked, not when attached, so it acts on
        // whichever partner was bound last.
        InstrumentationCallbacks.setOnClickListenerCalled(holder.linkButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                delegate.onLink(partner);
            }
        });

        InstrumentationCallbacks.setOnClickListenerCalled(holder.unlinkButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                delegate.onUnlink(partner);
            }
        });

        InstrumentationCallbacks.setOnClickListenerCalled(holder.getAppButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                delegate.onGetApp(partner);
            }
        });

        InstrumentationCallbacks.setOnClickListenerCalled(holder.launchButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                delegate.onLaunch(partner);
            }
        });

        InstrumentationCallbacks.setOnClickListenerCalled(holder.subscribeButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                delegate.onSubscribe(partner);
            }
        });

        InstrumentationCallbacks.setOnClickListenerCalled(holder.editSubscriptionButton, new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                delegate.onEditSubscription(partner);
            }
        });
    }

    public void bindPartner(PartnerInfo inPartner, boolean autoLaunch)
    {
        partner = inPartner;
        refresh(autoLaunch);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Built once per inflation; refresh later reads it back from the tag instead of looking
        // the views up again.
        PartnerViewHolder holder = new PartnerViewHolder(this);
        setOnClickListeners(holder);
        setTag(holder);
    }

    public void setDelegate(PartnerDelegate delegate)
    {
        this.delegate = delegate;
    }

    public interface PartnerDelegate
    {
        void onLaunch(PartnerInfo partner);

        void onLink(PartnerInfo partner);

        void onGetApp(PartnerInfo partner);

        void onUnlink(PartnerInfo partner);

        void onEditSubscription(PartnerInfo partner);

        void onSubscribe(PartnerInfo partner);
    }

    private static class PartnerViewHolder
    {
        TextView description;
        ImageView logo;
        Button linkButton;
        Button unlinkButton;
        Button launchButton;
        Button getAppButton;
        Button subscribeButton;
        Button editSubscriptionButton;
        TextView premiumServiceText;
        Button subscriptionStatus;

        PartnerViewHolder(View layout)
        {
            description = (TextView) layout.findViewById(R.id.text_acctpartners_description);
            logo = (ImageView) layout.findViewById(R.id.image_acctpartners_logo);
            linkButton = (Button) layout.findViewById(R.id.button_acctpartners_link);
            unlinkButton = (Button) layout.findViewById(R.id.button_acctpartners_unlink);
            launchButton = (Button) layout.findViewById(R.id.button_acctpartners_launch);
            getAppButton = (Button) layout.findViewById(R.id.button_acctpartners_getapp);
            subscribeButton = (Button) layout.findViewById(R.id.button_acctpartners_subscribe);
            editSubscriptionButton = (Button) layout.findViewById(R.id.button_acctpartners_edit_subscription);
            premiumServiceText = (TextView) layout.findViewById(R.id.text_acctpartners_premiumservice);
            subscriptionStatus = (Button) layout.findViewById(R.id.button_acctpartners_subscription_status);
        }
    }

    /**
     * A raw AsyncTask whose input is the image URL and whose result is the decoded Bitmap or null.
     */
    private static class ImageLoadTask extends AsyncTask
    {

        /**
         * A weak reference so that a pending download does not keep the view alive; if the view
         * has been collected, the result is dropped.
         */
        private WeakReference<ImageView> imageRef;

        ImageLoadTask(ImageView view)
        {
            imageRef = new WeakReference<>(view);
        }

        protected Bitmap loadBitmap(String... params)
        {
            String url = params[0];
            Bitmap bitmap = null;
            // Any failure, such as a bad URL or a network error, is logged and yields null, and so
            // does data that BitmapFactory cannot decode; try-with-resources closes the stream in
            // every case.
            try
            {
                try (InputStream in = new URL(url).openStream())
                {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e)
            {
                Log.e("Error", String.valueOf(e.getMessage()));
            }
            return bitmap;
        }

        protected void showBitmap(Bitmap result)
        {
            ImageView view = imageRef.get();
            if (view != null)
            {
                view.setImageBitmap(result);
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // The String[] passed to execute arrives here as the params array itself, so this cast
            // holds.
            return loadBitmap((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            showBitmap((Bitmap) result);
        }
    }
}
