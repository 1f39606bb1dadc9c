/*
 * Provides the shared base for the app's screens on top of the ad library's activity. It pauses
 * and resumes the sound manager along with the activity, and calls onFirstInit once, on the first
 * window focus. It opens at most one shop dialog at a time and puts the banner that the ad library
 * reports for an action into the adView. The public flags isDialogShown and canOpenPauseDialog are
 * flipped when the shop opens and when it is dismissed, so subclasses can check them before
 * opening a pause dialog.
 */
package com.zallalin.aplication.template;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.zallalin.aplication.template.customComponents.ShopDialog;
import com.zallalin.aplication.template.helpers.SoundManager;

import java.util.ArrayList;

/**
 * Base of every screen: the ad network's callbacks, the shop dialog, the music on leaving and
 * returning, and onFirstInit once the views are laid out.
 */
public class MasterActivity extends CMSActivity {

	public ArrayList<CMSAd> mynativeAds;
	public boolean canOpenPauseDialog = true;
	public ShopDialog sp;
	public boolean isDialogShown = false;

	/**
	 * Becomes true once per activity instance, so onFirstInit runs only once even as focus comes
	 * and goes.
	 */
	boolean firstInitDone = false;

	@Override
	public void onResume() {
		super.onResume();
		SoundManager.getInstance(getApplicationContext()).onResumeActivity();
	}

	@Override
	public void onPause() {
		// The sound manager is told before super.onPause, the reverse of onResume, where the
		// superclass runs first.
		SoundManager.getInstance(getApplicationContext()).onPauseActivity();
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The first focus comes after the first layout, so the views have their sizes.
		if (hasFocus && !firstInitDone) {
			firstInitDone = true;
			onFirstInit();
		}
	}

	/**
	 * Empty hook. Subclasses override it for setup that needs measured view sizes.
	 */
	protected void onFirstInit() {
	}

	public int getRes(String name) {
		// Returns 0 when no drawable has that name.
		return getResources().getIdentifier(name, "drawable", getPackageName());
	}

	public boolean isOnline(Context context) {
		return UIApplication.isOnline(context);
	}

	public void openShopDialog() {
		// While a shop is showing, another tap plays no sound and opens nothing.
		if (!isDialogShown) {
			SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.popup_enter);
			sp = new ShopDialog(this);
			sp.show();
			isDialogShown = true;
			canOpenPauseDialog = false;

			// Dismissal resets both flags, so the shop and the pause dialog can open again.
			sp.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					isDialogShown = false;
					canOpenPauseDialog = true;
					SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.popup_exit);
				}
			});
		}
	}

	@Override
	public void nativeAvaiableForActionID(String actionID) {
		// Only the latest list reported is kept, replacing any earlier one.
		mynativeAds = CMSMain.getNativeAdsForActionID(this, actionID);
	}

	@Override
	public void bannerAvaiableForActionID(String actionID) {
		ViewGroup banner = CMSMain.bannerViewForActionID(this, actionID);
		RelativeLayout adView = (RelativeLayout) findViewById(R.id.adView);
		// A null banner, or a layout without an adView, leaves the screen unchanged.
		if (banner != null && adView != null) {
			// Clears the old banner first, so repeated reports do not stack banners.
			adView.removeAllViews();
			adView.addView(banner);
			adView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void bannerUnavaibleForActionID(String actionID) {
		View adView = findViewById(R.id.adView);
		if (adView != null) {
			adView.setVisibility(View.GONE);
		}
	}
}
