/*
 * Shows the pause menu, with home, continue and music buttons and a pager of native ads. Each
 * click records its button constant in the public type field. Home and continue dismiss the
 * dialog, so after dismissal type tells which of the two closed it. Music flips the stored
 * musicValue setting and the background music without closing the dialog. The context must be a
 * MasterActivity, because ad loading reads its ad list and casts it to an Activity.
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

import com.kovacnicaCmsLibrary.models.CMSAd;
import com.zallalin.aplication.template.MasterActivity;
import com.zallalin.aplication.template.R;
import com.zallalin.aplication.template.UIApplication;
import com.zallalin.aplication.template.helpers.PreferencesManager;
import com.zallalin.aplication.template.helpers.SoundManager;

import java.util.ArrayList;

public class PauseDialog extends Dialog implements View.OnClickListener {
    private LinearLayout head;
    private ImageView home;
    private ImageView continueBtn;
    private ImageView music;

    /**
     * Must run after setContentView, since findViewById searches the dialog's content view.
     */
    private void findViews() {
        head = (LinearLayout) findViewById(R.id.head);
        home = (ImageView) findViewById(R.id.home);
        continueBtn = (ImageView) findViewById(R.id.continueBtn);
        music = (ImageView) findViewById(R.id.music);
        recycleViewNative = (NativeAdsPager) findViewById(R.id.recycleViewNative);

        home.setOnClickListener(this);
        continueBtn.setOnClickListener(this);
        music.setOnClickListener(this);
    }

    /**
     * Values stored in type; only HOME and CONTINUE close the dialog.
     */
    public static final int HOME = 1;
    public static final int MUSIC = 4;
    public static final int CONTINUE = 3;

    boolean firstInit = true;


    Context mContext;
    public NativeAdsPager recycleViewNative;
    public int type;

    public PauseDialog(Context context) {
        super(context, R.style.AnimatingDialog);
        mContext = context;

    }

    /**
     * Returns the context passed to the constructor, not the application context.
     */
    private Context getApplicationContext() {
        return mContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pause);

        findViews();
        setMusic();
        int themeTextColor = UIApplication.getNativeColor("nativeAdsTextColor");
        // Sets up the pager but loads no ads; loading waits for the first window focus.
        recycleViewNative.setup((Activity) mContext, 0, NativeAdsPager.LoadingType.LOGO, 0,false,themeTextColor,themeTextColor,Color.WHITE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Native ads are requested only on the first focus change, when the window has its size.
        // The firstInit flag keeps later focus changes from loading them again.
        if (firstInit) {
            firstInit = false;
            // Ads load only when the activity's list is non-empty, the device is online and the
            // nativesPause switch is on. The pager gets a shallow copy of the list, so adding or
            // removing items there leaves the activity's list unchanged.
            if (((MasterActivity) mContext).mynativeAds != null && ((MasterActivity) mContext).mynativeAds.size() > 0&& UIApplication.isOnline(mContext) && UIApplication.checkForNative("nativesPause"))
                recycleViewNative.refreshNativeAds((Activity) mContext, (ArrayList<CMSAd>) ((MasterActivity) mContext).mynativeAds.clone());
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.home:
                type = PauseDialog.HOME;
                dismiss();
                break;
            case R.id.music:
                type = PauseDialog.MUSIC;
                clickOnMusicButton();
                break;
            case R.id.continueBtn:
                type = PauseDialog.CONTINUE;
                dismiss();
                break;
        }
    }

    private void setMusic() {
        // Shows the icon for the stored state, which defaults to on: true picks sound_big_btn and
        // false picks sound_big_off_btn.
        boolean value = PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("musicValue", true);
        music.setImageResource(mContext.getResources().getIdentifier("sound_big"+(value?"":"_off")+"_btn",
                "drawable", mContext.getPackageName()));
    }

    /**
     * Shows the icon for the state about to be stored, then saves the flipped value. With music
     * on, the icon becomes sound_big_off_btn and musicValue becomes false. A SoundManager failure
     * is ignored, so the icon and setting still change.
     */
    private void clickOnMusicButton() {
        boolean value = PreferencesManager.getInstance(getApplicationContext()).getBooleanValue("musicValue", true);
        music.setImageResource(mContext.getResources().getIdentifier("sound_big"+(value?"_off":"")+"_btn",
                "drawable", mContext.getPackageName()));

        PreferencesManager.getInstance(getApplicationContext()).setBooleanValue("musicValue",!value);
        try {
            SoundManager.getInstance(mContext).setBackgroundMusicState(!value);
        }
        catch (Exception e) {

        }
    }

    @Override
    protected void onStop() {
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

}
