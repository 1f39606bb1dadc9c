/*
 * Shows a dialog that lets a player who has lost either give up or watch a rewarded video ad
 * instead. Every button click plays the click sound first, and two flags make sure only the first
 * choice is acted on. Giving up, pressing back, or choosing watch when no ad is ready or no
 * network is active all call finishGame(false) on the host. Otherwise the dialog raises
 * Constants.watchVideoToNotLoose and asks CMSMain to show the video. The context passed in must be
 * a GameActivity, because it is cast to one.
 */
package com.zallalin.aplication.template.customComponents;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kovacnicaCmsLibrary.CMSMain;
import com.zallalin.aplication.template.GameActivity;
import com.zallalin.aplication.template.R;
import com.zallalin.aplication.template.helpers.Constants;
import com.zallalin.aplication.template.helpers.SoundManager;

public class VideoRewardDialog extends Dialog implements View.OnClickListener {
    Context mContext;
    private ImageView die;
    private ImageView watch;

    private LinearLayout head;

    private void findViews() {

        head = findViewById(R.id.head);

        die = findViewById(R.id.lose);
        watch = findViewById(R.id.watch);
    }

    public VideoRewardDialog(Context context) {
        super(context, R.style.AnimatingDialog);
        mContext  = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_watch_video);
        findViews();

        die.setOnClickListener(this);
        watch.setOnClickListener(this);
    }

    /**
     * Once either flag is set, later clicks on both buttons are ignored, so a double tap cannot
     * finish the game twice or both start the video and finish.
     */
    boolean dieClicked = false;
    boolean watchClicked = false;

    @Override
    public void onClick(View v) {
        SoundManager.getInstance(getContext()).playSounds(R.raw.click);
        switch (v.getId()){
            case R.id.lose:
                    if (!watchClicked && !dieClicked) {
                        dieClicked = true;
                        ((GameActivity) mContext).finishGame(false);
                        dismiss();
                    }

                break;
            case R.id.watch:
                if (!watchClicked && !dieClicked) {
                    watchClicked = true;

                    // The ad must be ready for the configured video action ID and a network must
                    // be active; if either check fails, the player simply loses.
                    if (CMSMain.isADreadyForActionID(mContext, mContext.getString(R.string.cms_video)) && isNetworkConnected()) {
                        // Raised before the video is requested, marking that the player chose the
                        // video to avoid losing.
                        Constants.watchVideoToNotLoose = true;
                        CMSMain.showVideoRewardlForActionID(mContext, mContext.getString(R.string.cms_video));
                    } else {
                        ((GameActivity) mContext).finishGame(false);
                    }
                    dismiss();
                }
                break;
            default:
                break;
        }
    }

    private boolean isNetworkConnected(){
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any active network counts as connected; a null network info means there is none.
        return cm.getActiveNetworkInfo() != null;
    }

    @Override
    public void onBackPressed() {
        // The superclass dismisses the dialog, and back is then treated the same as giving up.
        super.onBackPressed();
        ((GameActivity) mContext).finishGame(false);

    }
}
