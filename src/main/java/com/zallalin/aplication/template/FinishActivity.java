/*
 * Shows the end-of-level screen: a solved or failed status image, the played picture inside a
 * frame, a button that leaves to the menu and a button that opens the next or the same level in
 * GameActivity. onCreate reads the outcome from an intent extra and the shared Constants singleton
 * (lastPlayedIndex, names, image), then hides the animated views by scaling them to zero.
 * onFirstInit sizes the frame to the displayed picture and then either shows the finish
 * interstitial or starts the pop-in animation at once; when that interstitial closes,
 * fullScreenADclosedForActionID starts the animation. A native ads pager follows the activity's
 * resume, stop and ad callbacks, and changes in banner height re-fit the picture and frame.
 */
package com.zallalin.aplication.template;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.kovacnicaCmsLibrary.CMSMain;
import com.zallalin.aplication.template.customComponents.NativeAdsPager;
import com.zallalin.aplication.template.helpers.Constants;
import com.zallalin.aplication.template.helpers.SoundManager;

import java.util.ArrayList;

public class FinishActivity extends MasterActivity {

	private RelativeLayout root;
	private LinearLayout container;
	private RelativeLayout adView;

	private ImageView button1;
	private ImageView button2;

	private ImageView preview;
	private ImageView frame;

	private ImageView status;

	/**
	 * Level index that button2 opens in GameActivity: the next index after a win, the same index
	 * after a loss, and left at 0 when button2 is hidden.
	 */
	int indexToOpenNext;

	private RelativeLayout upper;
	private LinearLayout footer;

	
	// native ads
	private NativeAdsPager recycleViewNative;

    /**
     * Set by the first back press that the CMS library does not consume; after that, a later
     * consumed back press or the closing of the exit interstitial finishes the screen.
     */
    boolean cmsShouldExit = false;
    /**
     * Last measured adView height, so the banner layout listener re-fits the picture only when the
     * height really changes.
     */
    int lastHeight = 0;
	
	private void findViews() {
		root = (RelativeLayout) findViewById(R.id.root);
		adView = (RelativeLayout) findViewById(R.id.adView);
		container = (LinearLayout) findViewById(R.id.container);
		
		status  = (ImageView) findViewById(R.id.status);
		
		upper  = (RelativeLayout) findViewById(R.id.upper);
		
		preview = (ImageView) findViewById(R.id.preview);
		frame = (ImageView) findViewById(R.id.frame);
        recycleViewNative = (NativeAdsPager)findViewById(R.id.recycleViewNative);

		footer = (LinearLayout) findViewById(R.id.footer);
		
		button1 = (ImageView) findViewById(R.id.button1);
		button2 = (ImageView) findViewById(R.id.button2);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finish);

		findViews();
		
		// The extra defaults to true, so an intent without it is treated as a solved level.
		boolean isSuccess = getIntent().getBooleanExtra("isSuccess", true);
		
		if (isSuccess) {
			status.setImageResource(getRes("level_solved"));
			// size()/2 is taken as the level count. Next is offered only if another level exists
			// and the next index is not the boundary of the free share; e.g. 20 names and
			// freeQuestionsPercent 50 give 10 levels and a boundary of (50/100*20)/2 = 5, so after
			// index 4 the next index is 5 and button2 is hidden.
			if (Constants.lastPlayedIndex + 1 < Constants.getInstance().names
					.size() / 2
					&& Constants.lastPlayedIndex + 1 != (Float.valueOf(Constants
							.getInstance().getValue("freeQuestionsPercent"))
							/ 100f * Constants.getInstance().names.size()) / 2f) {
				button2.setImageResource(getRes("next_btn"));
				indexToOpenNext = (Constants.lastPlayedIndex + 1);
			} else {
				button2.setVisibility(View.INVISIBLE);
			}

		} else {
			status.setImageResource(getRes("level_failed"));
			button2.setImageResource(getRes("retry_btn"));
			indexToOpenNext = (Constants.lastPlayedIndex);
		}
		
		preview.setImageBitmap(Constants.image);
		// Width-to-height ratio of the played picture, used when a banner resizes the layout to
		// rebuild the preview width from its displayed height.
		imageAspect = (float)Constants.image.getWidth() / (float)Constants.image.getHeight();
		

		
		button1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.click);
				// Also closing the registered stages list lets this button go straight back past
				// it.
				finish();

				if (Constants.getInstance().stagesActivity != null) {
					Constants.getInstance().stagesActivity.finish();
				}
			}
		});
		
		button2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.click);
				Intent i = new Intent(FinishActivity.this, GameActivity.class);
				i.putExtra("index", indexToOpenNext);
				startActivity(i);
				// The new GameActivity replaces this screen, so leaving the game does not return
				// here.
				finish();
			}
		});
		
		// All four animated views start at scale 0, so they stay invisible until animateObjects
		// pops them in.
		setScaleToAll(0);
		

		int color = UIApplication.getNativeColor("nativeAdsTextColor");
        // The configured color is passed for both color arguments; it is white when the setting is
        // missing or cannot be parsed.
        recycleViewNative.setup(this, 0, NativeAdsPager.LoadingType.LOGO,0,false,color, color,-1);
	}
	
	float imageAspect;

	@Override
	protected void onFirstInit() {
		super.onFirstInit();
		
		// The displayed size is the drawable's intrinsic size times the scale the ImageView
		// applied through its image matrix; e.g. a 400x300 drawable shown at scale 0.5 is 200x150
		// on screen.
		Drawable drawable = preview.getDrawable();
		Matrix m = new Matrix();
		m.set(preview.getImageMatrix());
		float[] mValues = new float[9];
		m.getValues(mValues);

		int contentWidth = (int) (mValues[Matrix.MSCALE_X] * drawable.getIntrinsicWidth());
		int contentHeight = (int) (mValues[Matrix.MSCALE_Y] * drawable.getIntrinsicHeight());
		
		
		// The frame is 5% larger than the visible picture and centered, so it surrounds it;
		// 200x150 content gives a 210x157 frame.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(contentWidth * 1.05f), (int)(contentHeight* 1.05f));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		frame.setLayoutParams(params);
		
		frame.setBackgroundResource(getRes("picture_frame"));
		
		// When this returns false the animation starts now; otherwise it starts when the finish
		// interstitial closes.
		if (!CMSMain.showInterstitialForActionID(this, getString(R.string.cms_finish))){
			animateObjects();
		}
		
	}
	
	
	/**
	 * Pops in the status, the upper block and both buttons with 300 ms overshoot scale animations,
	 * delayed by 150, 450, 750 and 1050 ms. Only the X animator of each pair gets the sound
	 * listener, so the sound plays once per view.
	 */
	private void animateObjects() {

		ObjectAnimator anim1 = ObjectAnimator.ofFloat(findViewById(R.id.status), "scaleX", 0, 1f);
		ObjectAnimator anim1Y = ObjectAnimator.ofFloat(findViewById(R.id.status), "scaleY", 0, 1f);
		anim1.setStartDelay(150);
		anim1Y.setStartDelay(150);
		setListenerToAnimation(anim1);
		
		ObjectAnimator anim2 = ObjectAnimator.ofFloat(upper, "scaleX", 0, 1f);
		ObjectAnimator anim2Y = ObjectAnimator.ofFloat(upper, "scaleY", 0, 1f);
		anim2.setStartDelay(450);
		anim2Y.setStartDelay(450);
		setListenerToAnimation(anim2);
		

		ObjectAnimator anim3 = ObjectAnimator.ofFloat(button1, "scaleX", 0, 1f);
		ObjectAnimator anim3Y = ObjectAnimator.ofFloat(button1, "scaleY", 0, 1f);
		anim3.setStartDelay(750);
		anim3Y.setStartDelay(750);
		setListenerToAnimation(anim3);
		
		ObjectAnimator anim4 = ObjectAnimator.ofFloat(button2, "scaleX", 0, 1f);
		ObjectAnimator anim4Y = ObjectAnimator.ofFloat(button2, "scaleY", 0, 1f);
		anim4.setStartDelay(1050);
		anim4Y.setStartDelay(1050);
		setListenerToAnimation(anim4);
		
		
		// setDuration and setInterpolator on the set apply to every child, while each child keeps
		// its own start delay, which keeps the stagger.
		AnimatorSet as = new AnimatorSet();
		as.playTogether(anim1, anim2, anim3, anim4, anim1Y, anim2Y, anim3Y, anim4Y);
		as.setInterpolator(new OvershootInterpolator());
		as.setDuration(300);
		as.start();
	}
	
	private void setListenerToAnimation(ObjectAnimator anim) {
		anim.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animation) {
				SoundManager.getInstance(getApplicationContext()).playSounds(R.raw.blup);
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) {
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
			}
			
			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});	
	}
	
	/**
	 * Sets both scale axes of the four animated views to the same value.
	 */
	private void setScaleToAll(float i) {
		status.setScaleX(i);
		status.setScaleY(i);
		
		upper.setScaleX(i);
		upper.setScaleY(i);
		
		button1.setScaleX(i);
		button1.setScaleY(i);
		
		button2.setScaleX(i);
		button2.setScaleY(i);
	}
	
	@Override
	public void onBackPressed() {
		// While a dialog is shown, the back press is left to the superclass.
		if (isDialogShown) {
			super.onBackPressed();
		} else {
			// When the CMS library consumes the back press, the screen closes only if an earlier
			// press already set cmsShouldExit.
			if (CMSMain.onBackPressed()){
				if(cmsShouldExit){
					finish();
				}
			}else{
				cmsShouldExit = true;
				// If no exit interstitial is shown, the stages list and this screen close at once;
				// otherwise they close when that interstitial closes.
				if (!CMSMain.showInterstitialForActionID(this,
						getString(R.string.cms_app_exit))) {
					if (Constants.getInstance().stagesActivity != null) {
						Constants.getInstance().stagesActivity.finish();
					}
					finish();
				}
			}
		}
	}
	
	@Override
	public void fullScreenADclosedForActionID(String actionID) {
		super.fullScreenADclosedForActionID(actionID);
		
		// Closing the finish interstitial starts the pop-in animation that onFirstInit held back.
		if (actionID.equals(getString(R.string.cms_finish))){
			animateObjects();
		}
		
		// The exit interstitial finishes the screens only after a back press has set
		// cmsShouldExit.
		if (actionID.equalsIgnoreCase(getString(R.string.cms_app_exit)) && cmsShouldExit){
			if (Constants.getInstance().stagesActivity != null) {
				Constants.getInstance().stagesActivity.finish();
			}
			finish();
		}
		
		if (recycleViewNative != null){
			recycleViewNative.fullScreenADclosedForActionID();
		}
	}
	
	@Override
	public void onResume() {
		if (recycleViewNative != null){
			recycleViewNative.resume();
		}
		super.onResume();
	}

	@Override
	public void nativeAvaiableForActionID(String actionID) {

		// Only the native action ID is handled. Ads are shown only when the list has entries, the
		// nativesFinish setting is missing or YES, and the device is online; the pager gets a
		// shallow copy of the list, not the shared list itself.
		if (actionID.equalsIgnoreCase(getString(R.string.cms_native))) {
			mynativeAds = CMSMain.getNativeAdsForActionID(this,
					actionID);
			if (mynativeAds != null && UIApplication.checkForNative("nativesFinish") && UIApplication.isOnline(getApplicationContext())){
				if (mynativeAds.size() > 0){
					recycleViewNative.refreshNativeAds(this,(ArrayList)mynativeAds.clone());
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (recycleViewNative != null){
			recycleViewNative.stop();
		}
	}
	@Override
	public void fullScreenADdisplayedForActionID(String actionID) {

		// The pager is told about the displayed ad before the superclass handles it.
		if (recycleViewNative != null){
			recycleViewNative.fullScreenADdisplayedForActionID();
		}
		super.fullScreenADdisplayedForActionID(actionID);
	}

    @Override
    public void bannerAvaiableForActionID(String actionID) {
        super.bannerAvaiableForActionID(actionID);
        if (adView != null) {
            adView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // A banner can change adView's height and so the room left for the picture;
                    // each height change schedules a re-fit of the preview and frame.
                    if (bottom - top != lastHeight) {
                        Handler h = new Handler();
                        // The 500 ms delay lets the new layout settle, so the image matrix
                        // reflects the new displayed size.
                        h.postDelayed(new Runnable() {

                            @Override
                            public void run() {

                                Drawable drawable = preview.getDrawable();
                                Matrix m = new Matrix();
                                m.set(preview.getImageMatrix());
                                float[] mValues = new float[9];
                                m.getValues(mValues);

                                int contentWidth = (int) (mValues[Matrix.MSCALE_X] * drawable.getIntrinsicWidth());
                                int contentHeight = (int) (mValues[Matrix.MSCALE_Y] * drawable.getIntrinsicHeight());

                                // The preview width is rebuilt from the displayed height and the
                                // picture's aspect; e.g. a height of 300 and an aspect of 1.5 give
                                // a width of 450.
                                preview.getLayoutParams().width = (int) ((float)contentHeight * imageAspect);

                                // As in onFirstInit, the frame is kept 5% larger than the
                                // displayed content.
                                frame.getLayoutParams().width = (int) ((float) contentWidth * 1.05f);
                                frame.getLayoutParams().height = (int) ((float) contentHeight * 1.05f);

                                preview.invalidate();

                                frame.setBackgroundResource(getRes("picture_frame"));

                            }
                        }, 500);

                    }
                    // This is stored on every layout pass; since it starts at 0, the first pass
                    // with a nonzero height triggers a re-fit.
                    lastHeight = bottom - top;
                }
            });
        }
    }
}
