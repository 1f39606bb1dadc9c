/*
 * Shows a full-screen loading overlay whose progress bar fills over five seconds, then fades the
 * overlay out and hides it. The constructor finds the bar and background image inside the given
 * container and fills the background with a scaled splash drawable or a translucent colour. It
 * then starts a CountDownTimer that advances the bar on each tick. When the timer ends, or when
 * hideLoading is called earlier, the bar sweeps to full, the container fades to transparent, and
 * clearAll hides it and recycles the splash bitmap. WIDTH and HEIGHT are static, so the last
 * measured screen size is shared by all instances.
 */
package com.zallalin.aplication.template.helpers;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zallalin.aplication.template.R;

public class LoadingHelper {

    public ImageView loadingBackGroundPreview;
    /*
     * View loadingContainerR is view container with progress bar && loadingBackGroundPreview
     */
    View loadingContainerR;
    public ProgressBar progressBar;
    /**
     * Elapsed milliseconds summed from timer ticks, on the same scale as the bar's max.
     */
    int pStatus = 0;
    CountDownTimer loadingTimer;
    /*
     * loadingDuration => define how long to be presented
     */
    int loadingDuration = 5000;

    /*
     * loadingTick => how often update progress bar progress
     */
    int loadingTick = 20;
    /*
     * true once hiding of the loading has started
     */
    boolean isHiding = false;
    Context mContext;
    Bitmap bmp;

    public static float WIDTH, HEIGHT;

    /*
     * external way of using this class is to call constructor with loadingContainerR and that is it...
     */
    public LoadingHelper(View loadingContainerR) {
        init(loadingContainerR);
        if (loadingBackGroundPreview != null) {
            // getIdentifier returns 0 when no drawable has that name, so the first of the two
            // drawables that exists is used, and the colour fill is the fallback.
            if (mContext != null && mContext.getResources().getIdentifier("loading_splash", "drawable", mContext.getPackageName()) != 0)
                loadResourceToImageView("loading_splash");
            else if (mContext != null && mContext.getResources().getIdentifier("android_v", "drawable", mContext.getPackageName()) != 0)
                loadResourceToImageView("android_v");
            else {
                loadingBackGroundPreview.setBackgroundColor(Color.parseColor("#BE000000"));
            }
        }
        startAnimationOfProgress();
    }

    private void loadResourceToImageView(String name) {
        bmp = BitmapFactory.decodeResource(
                mContext.getResources(),
                mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName())
        );
        if (bmp != null) {
            // Fills WIDTH and HEIGHT, which the scale factors below read.
            readScreenSize(mContext);
            // Scale by the larger factor so the image covers the whole screen.
            float yscale = HEIGHT / bmp.getHeight();
            float xscale = WIDTH / bmp.getWidth();
            // Example: on a 1080x1920 screen a 540x1280 image gives xscale 2.0 and yscale 1.5, so
            // scale 2.0 yields 1080x2560, which fills the width and overflows the height.
            float scale = Math.max(xscale, yscale);
            // The int casts truncate, so a side can come out a pixel short of the screen.
            bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * scale), (int) (bmp.getHeight() * scale), true);
            loadingBackGroundPreview.setImageBitmap(bmp);
        } else {
            loadingBackGroundPreview.setBackgroundColor(Color.parseColor("#BE000000"));
        }
    }

    private void init(View loadingContainerR) {
        this.loadingContainerR = loadingContainerR;
        // With a null container every view stays null, so the constructor sets no image and starts
        // no timer.
        if (this.loadingContainerR != null) {
            progressBar = loadingContainerR.findViewById(R.id.loadingProgressBar);
            loadingBackGroundPreview = loadingContainerR.findViewById(R.id.loadingBackGroundPreview);
            mContext = loadingContainerR.getContext();
        }
    }

    private void startAnimationOfProgress() {
        if (progressBar != null && loadingContainerR != null) {
            // Setting the max to the duration in milliseconds lets progress be set directly from
            // elapsed time.
            progressBar.setMax(loadingDuration);
            // The empty listener makes the container clickable, so it consumes taps instead of
            // passing them to the views under the overlay.
            loadingContainerR.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            // With 5000 ms and 20 ms ticks the bar moves up to 250 steps of 20; any shortfall when
            // the timer ends is covered by the sweep in hideLoading.
            loadingTimer = new CountDownTimer(loadingDuration, loadingTick) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Update the progress bar
                    pStatus += loadingTick;
                    // Keeps progress from being set past the bar's max.
                    if (pStatus <= loadingDuration) {
                        if (progressBar != null)
                            progressBar.setProgress(pStatus);
                    }
                }

                @Override
                public void onFinish() {
                    // Skips this if hideLoading was already called from outside.
                    if (!isHiding)
                        hideLoading();
                }
            };
            loadingTimer.start();
        }
    }

    public void hideLoading() {
        // Set first so that a timer finishing later cannot start a second hide.
        isHiding = true;
        if (loadingTimer != null) {
            loadingTimer.cancel();
        }
        if (progressBar != null) {
            int progressLeft = progressBar.getProgress();
            // Sweeps from the current progress to max in 300 ms; from 3000 of 5000, for example,
            // the bar covers the last 2000 units.
            ValueAnimator animator = ValueAnimator.ofInt(progressLeft, progressBar.getMax());
            animator.setDuration(300);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    animateLoadingContainer();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int animProgress = (Integer) valueAnimator.getAnimatedValue();
                    progressBar.setProgress(animProgress);
                }
            });
            animator.start();
        } else {
            // Without a bar there is nothing to sweep, so the fade starts at once.
            animateLoadingContainer();
        }
    }

    private void animateLoadingContainer() {
        if (loadingContainerR != null) {
            // Fades the whole overlay to transparent over 300 ms before it is removed from layout.
            loadingContainerR.animate().alpha(0.0f)
                    .setDuration(300)
                    .setInterpolator(new LinearInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            clearAll();
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            // A cancelled fade still hides the container; clearAll can safely run
                            // twice because bmp is nulled after the first recycle.
                            clearAll();
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    })
                    .start();
        }
    }

    private void clearAll() {
        // Removes the tap-catching listener so the hidden container no longer holds it.
        loadingContainerR.setOnClickListener(null);
        loadingContainerR.setVisibility(View.GONE);
        if (bmp != null) {
            // Recycled only after the container is gone, so the image view no longer draws the
            // bitmap.
            bmp.recycle();
            bmp = null;
        }
    }

    /**
     * stores the display size in pixels into WIDTH and HEIGHT
     *
     * @param context
     */
    public void readScreenSize(Context context) {

        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        // Pixel size of the default display, read from the WindowManager.
        WIDTH = display.getWidth();
        HEIGHT = display.getHeight();
    }

}
