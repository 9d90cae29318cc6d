/*
 * Reports screens, events and deep-link campaign data to Google Analytics. The constructor creates
 * a tracker from a resource key and turns on dry-run mode according to the `ga_debug` resource.
 * sendView records the screen name and sends a screen-view hit, and sendEvent sends an event hit.
 * checkReferrer attaches campaign details to whichever hit is sent next.
 */
package com.belvibex.coisas;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class CoisasTrackerGoogleAnalytics implements CoisasTracker {

    /**
     * Static, so it holds the last screen name sent by any instance; sendEvent only writes it to
     * the log.
     */
    public static String screenName = "";
    private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";
    /**
     * Static and replaced by every constructor call, so the newest instance's tracker is the one
     * all instances use.
     */
    private static Tracker mGaTracker;
    private GoogleAnalytics mGaInstance;

    public CoisasTrackerGoogleAnalytics(Context context) {
        Resources resources = context.getResources();
        mGaInstance = GoogleAnalytics.getInstance(context);
        mGaTracker = mGaInstance.newTracker(resources.getString(R.string.ga_api_key));
        mGaInstance.setDryRun(resources.getBoolean(R.bool.ga_debug));
        mGaInstance.getLogger().setLogLevel(1);
    }

    @Override
    public void sendView(String screeName) {
        screenName = screeName;
        mGaTracker.setScreenName(screenName);
        mGaTracker.send(new HitBuilders.ScreenViewBuilder().build());
        Utils.LogWarn("GA Tracker sendView", screenName);
    }

    @Override
    public void sendView(String[] screenNames) {
        // Joins the names with ":" and sends them as one screen view.
        sendView(Utils.implode(":", screenNames));
    }

    @Override
    public void sendEvent(String category, String action) {
        Utils.LogWarn("GA Tracker sendEvent", category + "::" + action + "::" + screenName);
        mGaTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }

    @Override
    public void checkReferrer(Uri deepLink) {
        if (deepLink != null) {
            // A `utm_source` parameter lets the library read the campaign from the URI. Otherwise
            // the link's authority is recorded as campaign source, with medium "referrer". A link
            // with neither is ignored.
            if (deepLink.getQueryParameter(CAMPAIGN_SOURCE_PARAM) != null) {
                mGaTracker.setCampaignParamsOnNextHit(deepLink);
            } else if (deepLink.getAuthority() != null) {
                mGaTracker.set("&cm", "referrer");
                mGaTracker.set("&cs", deepLink.getAuthority());
            }
        }
    }

}
