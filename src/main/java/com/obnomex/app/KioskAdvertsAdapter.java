/*
 * Builds a list of up to ten adverts from an Advertisements collection and shows them in a
 * RecyclerView, one holder per advert. loadAdverts fills the list, and getItem, getItemId,
 * getItemViewType and onBindViewHolder all read that shared list. Each holder shows the advert's
 * title and image. If the advert links to an issue it can find, the holder is set up as that issue
 * so the base holder handles clicks. Otherwise onClick sends the link to an archive group, the
 * plus app, the deep link policy, the search web view or a plain web view, and in most cases then
 * tracks the ad action.
 */
package com.obnomex.app;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.app.gui.BaseIssueItemViewHolder;
import com.obnomex.app.model.FAZExternalAbo;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.app.tracking.FAZTrackingManager;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.Advertisement;
import com.obnomex.p4p.model.Advertisements;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.ui.P4PBaseMyIssuesFragment;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class KioskAdvertsAdapter extends RecyclerView.Adapter<KioskAdvertsAdapter.AdvertViewHolder>
{
    private List<Advertisement> mAdverts;
    private LayoutInflater mInflater;
    private P4PBaseMyIssuesFragment mFragment;

    /**
     * Returns landscape unless the app parameter "portraitAds" is positive, and the advert itself
     * is not consulted. For example, portraitAds=1 gives false and the portrait layout, while a
     * missing parameter defaults to 0 and gives true.
     */
    public static boolean isAdvertisementLandscape(@NonNull Advertisement advertisement) {
        final int parameter = App.get().getState().getP4PAppData().getParameters().optInt("portraitAds", 0);
        return !(parameter > 0);
    }

    public KioskAdvertsAdapter(P4PBaseMyIssuesFragment f)
    {
        super();
        mFragment = f;
        mInflater = LayoutInflater.from(mFragment.getContext());

        // Stable ids come from getItemId, which uses each advert's position id.
        setHasStableIds(true);
    }


    /**
     * Slots 1 to 10 are tried in order, so the result keeps slot order, holds at most ten adverts
     * and skips empty slots.
     */
    void loadAdverts(Advertisements allAdverts)
    {
        List<Advertisement> adverts = new ArrayList<>();

        try {
            ExternalAbo activeAbo = App.get().getAccessPolicy().getFirstValidExternalAbo();
            // Only a non-null abo that reports itself valid counts as a subscriber. A null abo
            // takes the non-subscriber branch.
            boolean isUserAboValid = activeAbo != null && activeAbo.isValid();

            // For slot 3, a subscriber gets advert 203 if present, else advert 3. A non-subscriber
            // gets 103, else 3.
            for (int i = 1; i <= 10; i++)
            {

                if (isUserAboValid) {
                    // Subscribers: look for the advert at id +200
                    Advertisement ad = allAdverts.getAdvertisementForId(i + 200);

                    // Fall back to the base id
                    if (ad == null) {
                        ad = allAdverts.getAdvertisementForId(i);
                    }

                    if (ad != null) {
                        adverts.add(ad);
                    }
                } else {
                    // Non-subscribers: look for the advert at id +100
                    Advertisement ad = allAdverts.getAdvertisementForId(i + 100);

                    // Fall back to the base id
                    if (ad == null) {
                        ad = allAdverts.getAdvertisementForId(i);
                    }

                    if (ad != null) {
                        adverts.add(ad);
                    }
                }
            }

        } catch (Throwable e) {
            /* no-op */
        }

        // Any Throwable ends the loop early, and the adverts gathered until then are still
        // installed. For example, a null allAdverts yields an empty list.
        mAdverts = adverts;
        notifyDataSetChanged();
    }

    public Advertisement getItem(int position) {
        // Returns null for out-of-range positions and before loadAdverts has run.
        if(mAdverts!=null && position>=0 && position < mAdverts.size())
        {
            return mAdverts.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return (mAdverts==null)?0:mAdverts.size();
    }

    @Override
    public long getItemId(int position) {
        Advertisement item = getItem(position);
        if(item!=null)
        {
            // The advert's position id doubles as the stable id. -1 is used when there is no item.
            return item.getPositionId();
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the layout resource id itself, which onCreateViewHolder inflates
        // directly.
        Advertisement item = getItem(position);
        if(item!=null)
        {
            if (isAdvertisementLandscape(item)) {
                return R.layout.item_kiosk_advert_landscape;
            } else {
                return R.layout.item_kiosk_advert_portrait;
            }
        }
        return R.layout.item_kiosk_advert_portrait;
    }

    @Override
    public void onBindViewHolder(@NonNull AdvertViewHolder holder, int position)
    {
        if (mAdverts != null) {
            holder.setup(getItem(position));
        }
    }

    @NonNull
    @Override
    public AdvertViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the layout id chosen in getItemViewType.
        View v = mInflater.inflate(viewType, parent, false);
        return new AdvertViewHolder(v, mFragment);
    }

    public static class AdvertViewHolder extends BaseIssueItemViewHolder
    {
        /**
         * Set in setup and read by onClick to route the tap and track it.
         */
        private Advertisement mAdvertisement;

        private ImageView       mAdvertImage;

        private TextView mAdvertTitle;

        AdvertViewHolder(@NonNull View v, P4PBaseMyIssuesFragment fragment) {
            super(v, fragment);

            mAdvertTitle = (TextView) v.findViewById(R.id.advert_name);

            mAdvertImage = (ImageView) v.findViewById(R.id.advert_image);
            // Only image taps come through this holder's onClick routing.
            mAdvertImage.setOnClickListener(this);
        }

        /**
         * Returns the hosting MainActivity, or null if the fragment is attached to another activity.
         */
        private MainActivity getMainActivity() {
            if (mFragment.getP4PBaseActivity() instanceof MainActivity) {
                return (MainActivity)mFragment.getP4PBaseActivity();

            } else {
                return null;
            }

        }

        @Override
        public void onClick(View v) {
            if (v == mAdvertImage) {
                // mIssue is non-null only when setup resolved an issue link, so the tap is handled
                // as an issue tap by the base class.
                if (mIssue != null) {
                    super.onClick(v);
                } else {

                    // Checks run in this order: extras link, advert group, plus-app link,
                    // unresolved issue link, no link, and then the deep link policy. The showIssue
                    // branch and the null-link branch return before the ad-action tracking at the
                    // end.
                    if (mAdvertisement.getLinkUrl() != null && mAdvertisement.getLinkUrl().equals("obnomex://extras")) {
                        getMainActivity().showArchive(FAZUserIssuesPolicy.GroupType.BeilageGroup);
                    } else if (mAdvertisement.getGroup() != null) {
                        getMainActivity().showArchive(FAZUserIssuesPolicy.GroupType.fromGroup(mAdvertisement.getGroup()));
                    } else if (mAdvertisement.getLinkUrl() != null && mAdvertisement.getLinkUrl().equals("obnomex://plusApp")) {
                        getMainActivity().launchPlusAppOrStore();
                    } else if (mAdvertisement.getLinkUrl() != null && mAdvertisement.getLinkUrl().startsWith("obnomex://showIssue")) {
                        /* The ad with an issue is handled by the base class */
                        return;
                    } else if (mAdvertisement.getLinkUrl() == null) {
                        return;
                    } else {

                        // The deep link policy gets the first try. Only a Boolean true stops here;
                        // null or false falls through to the web view handling.
                        Boolean handled = FAZApp.get().getDeeplinkPolicy().handleDeeplink(getMainActivity(), Uri.parse(mAdvertisement.getLinkUrl()));
                        if (handled != null && handled) {
                            return;
                        }
                        // try our search url first
                        String url = mAdvertisement.getLinkUrl();
                        try {
                            // When the advert URL's host matches the configured search URL's host,
                            // ignoring case, the search URL is opened instead. The abo token is
                            // appended with no separator, so the parameter must already end where
                            // the token belongs.
                            String rechercheUrl = App.get().getState().getP4PAppData().getParameters().optString("rechercheUrl");
                            if (rechercheUrl != null && rechercheUrl.length() > 0) {
                                URL rechercheURL = new URL(rechercheUrl);
                                URL adUrl = new URL(url);
                                if(rechercheURL.getHost() != null && rechercheURL.getHost().equalsIgnoreCase(adUrl.getHost()))
                                {
                                    final ExternalAbo abo = App.get().getAccessPolicy().getFirstValidExternalAbo();
                                    String token = abo != null && abo instanceof FAZExternalAbo ? (((FAZExternalAbo)abo).getCurrentToken()) : null;

                                    url = rechercheUrl;

                                    // Append external abo token
                                    if (token != null && token.length() > 0) {
                                        url += token;
                                    }

                                    getMainActivity().showInappWebView(url, null, "Profil/Recherche", false);
                                    FAZTrackingManager.get().trackRecherche();
                                    // This return skips trackAdAction, because the search path
                                    // records its own tracking event.
                                    return;
                                }
                            }

                        } catch (Throwable e) { /* IGNORED */}

                        getMainActivity().showInappWebView(mAdvertisement.getLinkUrl(), null, "Webview", false);
                    }
                }
            } else {
                super.onClick(v);
            }

            // Reached for issue taps, non-image taps and the archive, plus-app and plain web view
            // routes.
            FAZTrackingManager.get().trackAdAction(mAdvertisement);
        }

        void setup(Advertisement advertisement) {
            mAdvertisement = advertisement;
            // Holders are recycled, so the issue from an earlier binding is cleared. Without this,
            // a reused holder would keep handling taps as the old issue.
            mIssue = null;
            mAdvertTitle.setText(advertisement.getLinkText());
            App.get().getImagesPolicy().loadImage(App.get().getCurrentActivity(), advertisement.getImage(), advertisement, mAdvertImage);


            // Adverts linking to an issue show that issue
            if (mAdvertisement.getLinkUrl() != null && mAdvertisement.getLinkUrl().startsWith("obnomex://showIssue")) {
                FAZUserIssuesPolicy policy = FAZApp.get().getFAZUserIssuesPolicy();
                Issue issue = policy.findIssueFromUrl(mAdvertisement.getLinkUrl());
                // If no issue matches the link, mIssue stays null and a tap on this advert does
                // nothing except the ad-action tracking.
                if (issue != null) {
                    super.setup(issue);
                }
            }
        }
    }
}
