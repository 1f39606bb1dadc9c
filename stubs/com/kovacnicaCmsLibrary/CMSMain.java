/*
 * Stand-in for the ad network library's CMSMain, an ad service that is not rebuilt here. Nothing is
 * ready and no native or banner is handed out unless a test's own call (setAdReady, setNativeAds,
 * setBanner) says so. Showing a ready ad calls the activity back as the network would: displayed,
 * then the reward for a video, then closed.
 */
package com.kovacnicaCmsLibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.kovacnicaCmsLibrary.models.CMSAd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class CMSMain {

    private static final HashSet<String> readyAds = new HashSet<>();
    private static final HashMap<String, ArrayList<CMSAd>> nativeAds = new HashMap<>();
    private static final HashMap<String, ViewGroup> banners = new HashMap<>();
    private static CMSActivity resumedActivity;

    /** Starting the network forgets every ad it had. */
    public static void startCMS(boolean fromServer, String fbStartInterEmbed, String appLovinStartInterEmbed, boolean crossPromotion) {
        readyAds.clear();
        nativeAds.clear();
        banners.clear();
        resumedActivity = null;
    }

    public static boolean isADreadyForActionID(Context context, String actionID) {
        return readyAds.contains(actionID);
    }

    public static void showVideoRewardlForActionID(Context context, String actionID) {
        show(context, actionID, true);
    }

    public static boolean showInterstitialForActionID(Context context, String actionID) {
        return show(context, actionID, false);
    }

    /** The network shows nothing of its own that back could close. */
    public static boolean onBackPressed() {
        return false;
    }

    public static ArrayList<CMSAd> getNativeAdsForActionID(Context context, String actionID) {
        ArrayList<CMSAd> ads = nativeAds.get(actionID);
        return ads == null ? null : new ArrayList<>(ads);
    }

    /** The one banner moves to the screen that asks for it. */
    public static ViewGroup bannerViewForActionID(Context context, String actionID) {
        ViewGroup banner = banners.get(actionID);
        if (banner != null && banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        return banner;
    }

    public static void setAdReady(String actionID) {
        readyAds.add(actionID);
    }

    public static void setNativeAds(String actionID, ArrayList<CMSAd> ads) {
        nativeAds.put(actionID, ads);
        if (resumedActivity != null) {
            resumedActivity.nativeAvaiableForActionID(actionID);
        }
    }

    /** A null banner tells the resumed screen that none is available. */
    public static void setBanner(String actionID, ViewGroup banner) {
        banners.put(actionID, banner);
        if (resumedActivity != null) {
            announceBanner(resumedActivity, actionID);
        }
    }

    static void activityResumed(CMSActivity activity) {
        resumedActivity = activity;
        for (String actionID : nativeAds.keySet()) {
            activity.nativeAvaiableForActionID(actionID);
        }
        for (String actionID : banners.keySet()) {
            announceBanner(activity, actionID);
        }
    }

    private static void announceBanner(CMSActivity activity, String actionID) {
        if (banners.get(actionID) != null) {
            activity.bannerAvaiableForActionID(actionID);
        } else {
            activity.bannerUnavaibleForActionID(actionID);
        }
    }

    private static boolean show(Context context, final String actionID, final boolean reward) {
        if (!(context instanceof CMSActivity) || !readyAds.remove(actionID)) {
            return false;
        }
        final CMSActivity activity = (CMSActivity) context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                activity.fullScreenADdisplayedForActionID(actionID);
                if (reward) {
                    activity.onRewardForVideo();
                }
                activity.fullScreenADclosedForActionID(actionID);
            }
        });
        return true;
    }
}
