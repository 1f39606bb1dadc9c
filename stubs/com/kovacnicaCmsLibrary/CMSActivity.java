/*
 * Stand-in for the ad network library's base activity, an ad service that is not rebuilt here. Its
 * callbacks are how the network tells a screen about its ads; they do nothing here and the screens
 * override them. A resumed activity is the one CMSMain tells of natives and banners.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;

public class CMSActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        CMSMain.activityResumed(this);
    }

    public void nativeAvaiableForActionID(String actionID) {
    }

    public void bannerAvaiableForActionID(String actionID) {
    }

    public void bannerUnavaibleForActionID(String actionID) {
    }

    public void fullScreenADdisplayedForActionID(String actionID) {
    }

    public void fullScreenADclosedForActionID(String actionID) {
    }

    public void onRewardForVideo() {
    }
}
