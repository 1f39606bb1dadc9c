/*
 * Runs the shop dialog. onCreate binds the views, puts the daily reward button in its collect
 * state when a reward is due, hides the video offer when no rewarded video is ready, and styles
 * the text. onStart and onStop register the dialog with TelvoZa, so onTimeTick and onTimeFinish
 * update the countdown while the dialog shows. Collecting adds Constants.hourlyReward to the
 * stored hintsValue and restarts the countdown. The first window focus sizes the video container
 * and loads native ads, which needs the context to be a MasterActivity.
 */
package com.zallalin.aplication.template.customComponents;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telvoza.helpers.TelvoZa;
import com.telvoza.helpers.DRObserver;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.zallalin.aplication.template.GameActivity;
import com.zallalin.aplication.template.MainActivity;
import com.zallalin.aplication.template.MasterActivity;
import com.zallalin.aplication.template.R;
import com.zallalin.aplication.template.UIApplication;
import com.zallalin.aplication.template.helpers.Constants;
import com.zallalin.aplication.template.helpers.PreferencesManager;
import com.zallalin.aplication.template.helpers.SoundManager;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

/**
 * Shop dialog with the daily reward, a rewarded video and native ads. It observes TelvoZa for
 * the reward countdown.
 */
public class ShopDialog extends Dialog implements DRObserver, View.OnClickListener {

    private RelativeLayout rewardContainer;
    private LinearLayout head;
    private AutofitTextView rewardText;
    private View dailyReward;
    private ImageView close;
    private RelativeLayout watchVideoContainer;
    private ImageView watchImage;
    private AutofitTextView watchVideoReward;
    public NativeAdsPager recycleViewNative;

    /**
     * Runs after setContentView in onCreate. The timeLeft and hintCount views are looked up later,
     * inside dailyReward, rather than here.
     */
    private void findViews() {
        head = (LinearLayout) findViewById(R.id.head);
        close = (ImageView) findViewById(R.id.close);
        watchVideoContainer = (RelativeLayout) findViewById(R.id.watchVideoContainer);
        watchImage = (ImageView) findViewById(R.id.watchImage);
        rewardText = (AutofitTextView) findViewById(R.id.rewardText);
        watchVideoReward = (AutofitTextView) findViewById(R.id.watchVideoReward);
        recycleViewNative = (NativeAdsPager) findViewById(R.id.recycleViewNative);
        rewardContainer = (RelativeLayout) findViewById(R.id.rewardContainer);
        dailyReward = findViewById(R.id.dailyReward);

    }

    /**
     * Limits the sizing and ad loading in onWindowFocusChanged to the first focus change.
     */
    boolean firstInit = true;

    Context mContext;

    public ShopDialog(Context context) {
        super(context, R.style.AnimatingDialog);
        mContext = context;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_shop);

        findViews();
        setClickListeners();

        // Both must be set before initDrawables, which styles them.
        rewardTextView = (AutofitTextView) dailyReward.findViewById(R.id.timeLeft);
        countReward = (AutofitTextView) dailyReward.findViewById(R.id.hintCount);
        // When a reward is due, the button shows the collect image and the countdown text is
        // hidden. Otherwise the text stays until the first onTimeTick fills it in.
        if (TelvoZa.getInstance().isDailyRewardAvailable(getContext())) {
            ((ImageView) dailyReward.findViewById(R.id.rewardUp)).setImageResource(getContext().getResources().getIdentifier("daily_reward_collect_btn", "drawable", getContext().getPackageName()));
            rewardTextView.setVisibility(View.GONE);
        }
        countReward.setText(String.valueOf(Constants.hourlyReward));

        // INVISIBLE rather than GONE keeps the video offer's space in the layout.
        if (!CMSMain.isADreadyForActionID(mContext,mContext.getString(R.string.cms_video))) {
            watchVideoContainer.setVisibility(View.INVISIBLE);
        }
        watchVideoReward.setText(String.valueOf(Constants.watchVideoReward));

        dailyReward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked again at click time, so a click while the countdown runs does nothing.
                if (TelvoZa.getInstance().isDailyRewardAvailable(getContext())) {
                    // dailyRewardTime is a whole number of seconds, turned into milliseconds for
                    // TelvoZa: 3600 gives 3,600,000 ms. A non-numeric value makes Integer.valueOf
                    // throw.
                    int showTime = Integer.valueOf(Constants.getInstance().getValue("dailyRewardTime"));
                    TelvoZa.getInstance().rewardCollected(getContext(), showTime * 1000);
                    ((ImageView) dailyReward.findViewById(R.id.rewardUp)).setImageResource(0);
                    // Reads the hints with Constants.startHintsValue as the default when none are
                    // stored, adds the reward and saves the sum. With 10 stored hints and a reward
                    // of 5, 15 is stored.
                    int intValue = PreferencesManager.getInstance(getContext()).getIntValue("hintsValue", Constants.startHintsValue);
                    intValue += Constants.hourlyReward;
                    PreferencesManager.getInstance(getContext()).setIntValue("hintsValue", intValue);
                    SoundManager.getInstance(getContext()).playSounds(R.raw.add_hints);
                    // Updates the hints counter of the activity that opened the dialog; any error
                    // there is ignored, because the new count is already saved.
                    try {
                        if(mContext instanceof MainActivity)
                            ((MainActivity) mContext).hintsTextView.setText(String.valueOf(PreferencesManager.getInstance(getContext()).getIntValue("hintsValue", Constants.startHintsValue)));
                        if(mContext instanceof GameActivity)
                            ((GameActivity) mContext).hintsTextView.setText(String.valueOf(PreferencesManager.getInstance(getContext()).getIntValue("hintsValue", Constants.startHintsValue)));
                    } catch (Exception e) {

                    }
                }
            }
        });

        watchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeats the readiness check, since readiness can change after onCreate chose
                // whether to show the container.
                if (CMSMain.isADreadyForActionID(mContext,mContext.getString(R.string.cms_video))) {
                    CMSMain.showVideoRewardlForActionID(mContext, mContext.getString(R.string.cms_video));
                }
            }
        });

        initDrawables();
        int nativeColor = UIApplication.getNativeColor("nativeAdsTextColor");
        recycleViewNative.setup((Activity) mContext, 0, NativeAdsPager.LoadingType.LOGO, 0,false,nativeColor,nativeColor,Color.WHITE);
    }

    AutofitTextView rewardTextView;

    /**
     * Colours come from hex strings in Constants without the leading #, so timeColor and
     * shopPriceColor must be 6 or 8 hex digits, or Color.parseColor throws.
     */
    protected void initDrawables() {

        rewardTextView.setTextColor(Color.parseColor("#" + Constants.getInstance().getValue("timeColor")));
        rewardTextView.setTypeface(MainActivity.typeface);

        rewardText.setTextColor(Color.parseColor("#" + Constants.getInstance().getValue("timeColor")));
        rewardText.setTypeface(MainActivity.typeface);

        countReward.setTextColor(Color.parseColor("#" + Constants.getInstance().getValue("timeColor")));
        countReward.setTypeface(MainActivity.typeface);

        watchVideoReward.setTextColor(Color.parseColor("#" + Constants.getInstance().getValue("shopPriceColor")));
        watchVideoReward.setTypeface(MainActivity.typeface);
        watchVideoReward.setTextSize(10 * UIApplication.scale);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (firstInit) {
            firstInit = false;
            // Views have a measured size only after layout, so the video container is sized to
            // watchImage here rather than in onCreate.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(watchImage.getWidth(), watchImage.getHeight());
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            findViewById(R.id.videoContainer).setLayoutParams(params);

            // Uses the same conditions as the pause dialog, including the nativesPause switch, and
            // hands the pager a shallow copy of the activity's ad list.
            if (((MasterActivity) mContext).mynativeAds != null && ((MasterActivity) mContext).mynativeAds.size() > 0&& UIApplication.isOnline(mContext) && UIApplication.checkForNative("nativesPause"))
                recycleViewNative.refreshNativeAds((Activity) mContext, (ArrayList<CMSAd>) ((MasterActivity) mContext).mynativeAds.clone());
        }
    }

    public AutofitTextView countReward;

    private void setClickListeners() {
       close.setOnClickListener(this);
    }

    @Override
    public void onTimeTick(long timeLeft) {

        // Formats the remaining time with MainActivity.convertMini and makes the text visible
        // again, in case onCreate hid it.
        rewardTextView.setText(MainActivity.convertMini(timeLeft));
        rewardTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the collect image and clears the countdown; the click handler still asks TelvoZa
     * before granting the reward.
     */
    @Override
    public void onTimeFinish() {
        ((ImageView) dailyReward.findViewById(R.id.rewardUp)).setImageResource(getContext().getResources().getIdentifier("daily_reward_collect_btn", "drawable", getContext().getPackageName()));
        rewardTextView.setText("");
    }

    @Override
    protected void onStart() {
        // Registers with TelvoZa in onStart and unregisters in onStop, so onTimeTick updates
        // only arrive while the dialog is showing.
        TelvoZa.getInstance().onResume(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        TelvoZa.getInstance().onStop(this);
        super.onStop();
    }

    /**
     * Stops the ad pager and ignores any exception, including the null pager before onCreate has
     * run.
     */
    public void stopDialog() {
        try {
            recycleViewNative.stop();
        }
        catch (Exception e) {

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                dismiss();
                break;
        }
    }
}
