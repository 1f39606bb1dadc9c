/*
 * Stand-in for the ad network library's native ad model, an ad service that is not rebuilt here: a
 * name, a call to action and one picture link, which every link kind returns.
 */
package com.kovacnicaCmsLibrary.models;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class CMSAd {

    private final String name;
    private final String callToAction;
    private final String pictureLink;

    public CMSAd(String name, String callToAction, String pictureLink) {
        this.name = name;
        this.callToAction = callToAction;
        this.pictureLink = pictureLink;
    }

    public String getName() {
        return name;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String iconLink() {
        return pictureLink;
    }

    public String splashVericalLink() {
        return pictureLink;
    }

    public String splashHorizontalLink() {
        return pictureLink;
    }

    public String gifLink() {
        return pictureLink;
    }

    public String customCreative1link() {
        return pictureLink;
    }

    public String customCreative2link() {
        return pictureLink;
    }

    /** No network view (such as an ad-choices mark) has to be shown with these ads. */
    public View mustIncludeView(Context context) {
        return null;
    }

    /** Clicks on an ad would open the advertiser; there is none here. */
    public void registerViewForInteraction(Activity activity, View view) {
    }
}
