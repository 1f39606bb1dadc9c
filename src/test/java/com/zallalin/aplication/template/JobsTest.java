/*
 * Runs Robolectric tests that each start the app through Host, which clears the singletons,
 * launches from the launcher intent, focuses the window and idles the main looper. From there each
 * test drives the screens through Player's helpers, clicks, taps and simulated time. The checks
 * cover views, stored preferences, played sounds, the music track and the intents sent. CMSMain's
 * setters make a video, a banner or native ads available to reach the ad paths.
 */
package com.zallalin.aplication.template;

import static com.zallalin.aplication.template.Player.cell;
import static com.zallalin.aplication.template.Player.openStage;
import static com.zallalin.aplication.template.Player.play;
import static com.zallalin.aplication.template.Player.start;
import static com.zallalin.aplication.template.Player.tapOutside;
import static com.zallalin.aplication.template.Player.tapZone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.zallalin.aplication.template.adapters.StagesAdapter;
import com.zallalin.aplication.template.customComponents.NativeAdsPager;
import com.zallalin.aplication.template.customComponents.PauseDialog;
import com.zallalin.aplication.template.customComponents.ShopDialog;
import com.zallalin.aplication.template.customComponents.VideoRewardDialog;
import com.zallalin.aplication.template.helpers.Constants;
import com.zallalin.aplication.template.helpers.PreferencesManager;
import com.zallalin.aplication.template.helpers.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One test a job, each from the program's own start.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Reads hints the way the app does, with startHintsValue as the default, so an empty store
     * counts as 3.
     */
    private int hints() {
        return PreferencesManager.getInstance(app).getIntValue("hintsValue", Constants.startHintsValue);
    }

    @Test
    public void startShowsTheLoadingOverlayThenTheMainScreenWithMusic() throws Exception {
        MainActivity main = Host.launch();
        View loading = main.findViewById(R.id.loadingContainerR);
        ProgressBar bar = main.findViewById(R.id.loadingProgressBar);
        // At 2.5 s the overlay is still up and its bar is partly filled. By 6 s in all it is gone.
        Host.idle(2500);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < bar.getMax());
        Host.idle(3500);
        assertEquals(View.GONE, loading.getVisibility());

        // A fresh store shows the starting 3 hints, and the settings value shows the settings file
        // has been loaded.
        assertEquals("3", main.hintsTextView.getText().toString());
        assertEquals("50", Constants.getInstance().getValue("freeQuestionsPercent"));
        assertTrue(UIApplication.scale > 0);
        assertTrue(SoundManager.getInstance(app).isSoundLoaded(R.raw.click));
        // Host.music is the last MediaPlayer created, the music track, which plays because music
        // defaults to on.
        assertTrue(Host.music.isPlaying());
    }

    @Test
    public void stageListShowsItsLevelsWithPreviewsAndLocks() throws Exception {
        MainActivity main = start();
        StagesActivity first = openStage(main, 1);
        assertEquals(2, ((RecyclerView) first.findViewById(R.id.list)).getAdapter().getItemCount());
        ImageView preview = cell(first, 0).findViewById(R.id.imagePreview);
        // The preview loads in the background, so the test polls until its bitmap is 95% of 150 px
        // wide: (int) 142.5 = 142.
        Host.waitUntil(() -> {
            Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
            return shown != null && shown.getWidth() == (int) (150 * .95);
        });
        // With no progress saved, level 0 shows no lock and level 1 shows its lock.
        assertEquals(View.INVISIBLE, cell(first, 0).findViewById(R.id.lock).getVisibility());
        assertEquals(View.VISIBLE, cell(first, 1).findViewById(R.id.lock).getVisibility());
        // Back finishes only the stage list, so the second stage opens from the same main screen.
        first.findViewById(R.id.back).performClick();
        assertTrue(first.isFinishing());

        StagesActivity second = openStage(main, 2);
        // The first cell of stage 2 carries tag 2 and is locked.
        assertEquals(2, cell(second, 0).getTag());
        assertEquals(View.VISIBLE, cell(second, 0).findViewById(R.id.lock).getVisibility());
    }

    @Test
    public void aLockedLevelBlinksItsLockAndAnOpenOneStartsTheGame() throws Exception {
        StagesActivity stages = openStage(start(), 1);
        View lock = cell(stages, 1).findViewById(R.id.lock);
        // Tapping a locked cell plays level_locked and hides the lock, which is visible again 2.5
        // s later. No activity starts.
        cell(stages, 1).performClick();
        Host.idle(0);
        assertTrue(Host.sounds().wasResourcePlayed(R.raw.level_locked));
        assertEquals(View.INVISIBLE, lock.getVisibility());
        Host.idle(2500);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // An open cell starts GameActivity with the level's position in the "index" extra.
        cell(stages, 0).performClick();
        Intent game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(0, game.getIntExtra("index", -1));
    }

    @Test
    public void findingEveryZoneWinsTheLevelAndSavesProgress() throws Exception {
        GameActivity game = play(openStage(start(), 1), 0);
        // Level 0 has four zones and a time bar with a maximum of 4000.
        assertEquals(4, game.ranges.size());
        assertEquals(4000, ((ProgressBar) game.findViewById(R.id.seekBarTimeLeft)).getMax());

        GameActivity.Ranges zone = game.ranges.get(0);
        tapZone(game, zone);
        assertTrue(zone.alreadyClicked);
        assertTrue(Host.sounds().wasResourcePlayed(R.raw.correct));
        int x = (int) (zone.percentCenterX * GameActivity.maskWidth);
        int y = (int) (zone.percentCenterY * GameActivity.maskHeight);
        // A found zone is painted 0xFF00E676 at its centre on both images, in mask coordinates.
        assertEquals(0xFF00E676, game.image.getPixel(x, y));
        assertEquals(0xFF00E676, game.image2.getPixel(x, y));

        // a wrong tap, then every zone found before its bar has drained
        View picture = game.findViewById(R.id.previewUp);
        // touch, unlike tap, does not idle the looper, so the corner miss and all four zone taps
        // arrive before any delayed work runs.
        Host.touch(picture, 0.01f * game.bitmapWidth, 0.98f * game.bitmapHeight);
        for (GameActivity.Ranges other : game.ranges) {
            Host.touch(picture, other.percentCenterX * game.bitmapWidth, other.percentCenterY * game.bitmapHeight);
        }
        FinishActivity finish = Player.win(game);
        assertTrue(finish.getIntent().getBooleanExtra("isSuccess", false));
        // Winning level 0 raises the saved indexValue to 1, and the failure sound never plays.
        assertEquals(1, PreferencesManager.getInstance(app).getIntValue("indexValue", 0));
        assertFalse(Host.sounds().wasResourcePlayed(R.raw.level_failed));
    }

    @Test
    public void wrongTapsCostAttemptsAndTheLastOneLosesTheLevel() throws Exception {
        GameActivity game = play(openStage(start(), 1), 0);
        ViewGroup upper = game.findViewById(R.id.upper);
        int views = upper.getChildCount();
        tapOutside(game);
        // One wrong tap leaves the bar at 3000 of its 4000.
        assertEquals(3000, ((ProgressBar) game.findViewById(R.id.seekBarTimeLeft)).getProgress());
        // The wrong-tap mark is the first view added to upper after the count taken above. It
        // fades from alpha 1 to 0 within 3.1 s.
        View mark = upper.getChildAt(views);
        assertEquals(1f, mark.getAlpha(), 0);
        Host.idle(3100);
        assertEquals(0f, mark.getAlpha(), 0);

        FinishActivity finish = Player.lose(game);
        assertFalse(finish.getIntent().getBooleanExtra("isSuccess", true));
        // the clean picture, with an X where each wrong tap was
        assertEquals(0xFFFF1744, Constants.image.getPixel((int) (0.01f * 240), (int) (0.98f * 160)));
        // Away from any mark, pixel (50, 45) equals the clean image, so zone paint does not reach
        // the finish picture.
        assertEquals(game.clearImage.getPixel(50, 45), Constants.image.getPixel(50, 45));
    }

    @Test
    public void aHintRevealsTheNextZoneAndWithNoneLeftTheShopOpens() throws Exception {
        GameActivity game = play(openStage(start(), 1), 0);
        // A hint marks the first unfound zone as clicked and spends one hint, from 3 to 2, both
        // stored and shown.
        game.findViewById(R.id.hintsContainer).performClick();
        assertTrue(game.ranges.get(0).alreadyClicked);
        assertEquals(2, hints());
        assertEquals("2", game.hintsTextView.getText().toString());

        // With no hints stored, the tap reveals nothing and opens the shop. Its daily reward then
        // brings the count to hourlyReward, 0 + 3.
        PreferencesManager.getInstance(app).setIntValue("hintsValue", 0);
        game.findViewById(R.id.hintsContainer).performClick();
        assertFalse(game.ranges.get(1).alreadyClicked);
        ShopDialog shop = (ShopDialog) ShadowDialog.getLatestDialog();
        assertTrue(shop.isShowing());
        shop.findViewById(R.id.dailyReward).performClick();
        assertEquals(String.valueOf(Constants.hourlyReward), game.hintsTextView.getText().toString());

        // a video from the shop closed before its reward leaves the game running
        game.fullScreenADclosedForActionID(game.getString(R.string.cms_video));
        // A second after the video closes, the game is still not finishing.
        Host.idle(1000);
        assertFalse(game.isFinishing());
    }

    @Test
    public void pauseContinuesGoesHomeAndTurnsTheMusicOff() throws Exception {
        StagesActivity stages = openStage(start(), 1);
        GameActivity game = play(stages, 0);
        game.findViewById(R.id.pause).performClick();
        PauseDialog pause = (PauseDialog) ShadowDialog.getLatestDialog();
        assertTrue(pause.isShowing());
        // The music button stores musicValue false, stops the track and switches to the off image.
        pause.findViewById(R.id.music).performClick();
        assertFalse(PreferencesManager.getInstance(app).getBooleanValue("musicValue", true));
        assertFalse(Host.music.isPlaying());
        assertEquals(R.drawable.sound_big_off_btn,
                shadowOf(((ImageView) pause.findViewById(R.id.music)).getDrawable()).getCreatedFromResId());
        pause.findViewById(R.id.continueBtn).performClick();
        Host.idle(0);
        assertFalse(pause.isShowing());

        // Back opens the same pause dialog as the pause button.
        game.onBackPressed();
        pause = (PauseDialog) ShadowDialog.getLatestDialog();
        pause.findViewById(R.id.continueBtn).performClick();
        Host.idle(0);

        // Leaving and coming back shows a pause dialog. Its home button finishes both the game and
        // the stage list beneath it.
        Host.leave(game);
        Host.comeBack(game);
        pause = (PauseDialog) ShadowDialog.getLatestDialog();
        assertTrue(pause.isShowing());
        pause.findViewById(R.id.home).performClick();
        Host.idle(0);
        assertTrue(game.isFinishing());
        assertTrue(stages.isFinishing());
    }

    @Test
    public void shopGivesTheDailyRewardThenCountsDownAndAVideoAddsHints() throws Exception {
        MainActivity main = start();
        // The video action is made ready so the shop can offer a video.
        CMSMain.setAdReady(main.getString(R.string.cms_video));
        main.findViewById(R.id.shop).performClick();
        ShopDialog shop = (ShopDialog) ShadowDialog.getLatestDialog();
        TextView timeLeft = shop.findViewById(R.id.timeLeft);
        // Before anything is collected, the countdown text is hidden.
        assertEquals(View.GONE, timeLeft.getVisibility());

        shop.findViewById(R.id.dailyReward).performClick();
        // The daily reward adds hourlyReward: 3 + 3 = 6.
        assertEquals("6", main.hintsTextView.getText().toString());
        Host.idle(1000);
        assertEquals(View.VISIBLE, timeLeft.getVisibility());
        // One second later the countdown shows just under a day, 23:59:5x.
        assertTrue(timeLeft.getText().toString().startsWith("23:59:5"));
        // A second tap during the countdown adds nothing, and the stored count stays 6.
        shop.findViewById(R.id.dailyReward).performClick();
        assertEquals(6, hints());

        shop.findViewById(R.id.watchImage).performClick();
        Host.idle(0);
        // The video adds watchVideoReward: 6 + 2 = 8.
        assertEquals("8", main.hintsTextView.getText().toString());
        shop.findViewById(R.id.close).performClick();
        Host.idle(0);
        assertFalse(shop.isShowing());

        main.findViewById(R.id.shop).performClick();
        ShopDialog again = (ShopDialog) ShadowDialog.getLatestDialog();
        Host.idle(0);
        // A reopened shop picks up the countdown from the stored time and no longer shows the
        // video offer.
        assertTrue(((TextView) again.findViewById(R.id.timeLeft)).getText().toString().startsWith("23:59:5"));
        assertEquals(View.INVISIBLE, again.findViewById(R.id.watchVideoContainer).getVisibility());
    }

    @Test
    public void losingWithAVideoReadyOffersItAndWatchingGivesAnAttemptBack() throws Exception {
        GameActivity game = play(openStage(start(), 1), 0);
        CMSMain.setAdReady(game.getString(R.string.cms_video));
        // With a video ready, using up the last attempt shows the reward offer.
        for (int i = 0; i < 4; i++) {
            tapOutside(game);
        }
        VideoRewardDialog offer = (VideoRewardDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        offer.findViewById(R.id.watch).performClick();
        Host.idle(0);
        // Watching gives back one attempt, leaving the bar at 1000.
        assertEquals(1000, ((ProgressBar) game.findViewById(R.id.seekBarTimeLeft)).getProgress());

        tapZone(game, game.ranges.get(0));
        assertTrue(game.ranges.get(0).alreadyClicked);
        // That attempt spent, the failed finish intent is sent within a second.
        tapOutside(game);
        Host.idle(1000);
        Intent finish = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertFalse(finish.getBooleanExtra("isSuccess", true));
    }

    @Test
    public void finishOffersNextOrRetryAndGoesHome() throws Exception {
        StagesActivity stages = openStage(start(), 1);
        FinishActivity won = Player.win(play(stages, 0));
        // shown at scale 0, then popped in
        assertEquals(1f, won.findViewById(R.id.button2).getScaleX(), 0.01);
        // Next starts the level after the one just won, index 1.
        won.findViewById(R.id.button2).performClick();
        GameActivity next = Player.loaded(Host.next());
        assertEquals(1, next.getIntent().getIntExtra("index", -1));

        FinishActivity lost = Player.lose(next);
        // After a loss, button2 retries the same level 1 and button1 goes home, finishing the
        // stage list too.
        lost.findViewById(R.id.button2).performClick();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getIntExtra("index", -1));
        lost.findViewById(R.id.button1).performClick();
        assertTrue(lost.isFinishing());
        assertTrue(stages.isFinishing());
    }

    @Test
    public void nativeAdsFillAStageCellAndTheFinishAndPausePagers() throws Exception {
        MainActivity main = start();
        String link = "drawable://" + R.drawable.native_ad_black;
        CMSMain.setNativeAds(main.getString(R.string.cms_native),
                new ArrayList<>(Arrays.asList(new CMSAd("First ad", "Install", link), new CMSAd("Second ad", "Open", link))));
        // every level in stage 2, so the list is long enough for an ad cell
        Constants.getInstance().settings.put("freeQuestionsPercent", "0");
        StagesActivity stages = openStage(main, 2);
        RecyclerView list = stages.findViewById(R.id.list);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(StagesAdapter.NATIVE, list.getAdapter().getItemViewType(4));
        // The ad cell shows the first ad's title.
        assertEquals("First ad", ((TextView) cell(stages, 4).findViewById(R.id.adTitle)).getText().toString());

        GameActivity game = play(stages, 0);
        game.findViewById(R.id.pause).performClick();
        PauseDialog pause = (PauseDialog) ShadowDialog.getLatestDialog();
        pause.onWindowFocusChanged(true); // the window manager focuses the dialog
        NativeAdsPager pausePager = pause.findViewById(R.id.recycleViewNative);
        // The pause pager holds both ads, with view type 1 at the first position.
        assertEquals(2, pausePager.getAdapter().getItemCount());
        assertEquals(1, pausePager.getAdapter().getItemViewType(0));
        // emptied, the dialog's pager builds its placeholder with the activity it was given
        pausePager.stop();
        pausePager.resume();
        // After stop and resume it holds one placeholder item.
        assertEquals(1, pausePager.getAdapter().getItemCount());
        pause.findViewById(R.id.continueBtn).performClick();

        FinishActivity finish = Player.win(game);
        // The finish screen's pager gets both ads as well.
        assertEquals(2, ((NativeAdsPager) finish.findViewById(R.id.recycleViewNative)).getAdapter().getItemCount());
    }

    @Test
    public void aBannerGoesInAdViewAndMusicPausesWhileTheAppIsAway() throws Exception {
        MainActivity main = start();
        String action = main.getString(R.string.cms_banner);
        FrameLayout banner = new FrameLayout(main);
        banner.setMinimumHeight(50);
        CMSMain.setBanner(action, banner);
        StagesActivity stages = openStage(main, 1);
        ViewGroup stagesAdView = stages.findViewById(R.id.adView);
        // A banner made available before the stage list opened is placed straight into its adView.
        // Taking it away hides that adView.
        assertSame(banner, stagesAdView.getChildAt(0));
        CMSMain.setBanner(action, null);
        assertEquals(View.GONE, stagesAdView.getVisibility());

        CMSMain.setBanner(action, banner);
        GameActivity game = play(stages, 0);
        ViewGroup adView = game.findViewById(R.id.adView);
        assertSame(banner, adView.getChildAt(0));
        assertEquals(View.VISIBLE, adView.getVisibility());
        // After 600 ms the picture's width equals bitmapHeight times imageAspect, with the banner
        // showing.
        Host.idle(600);
        assertEquals((int) (game.bitmapHeight * game.imageAspect), game.findViewById(R.id.previewUp).getLayoutParams().width);
        CMSMain.setBanner(action, null);
        assertEquals(View.GONE, adView.getVisibility());

        // Leaving pauses the music, which is still stopped 1.5 s later and plays again on coming
        // back.
        Host.leave(game);
        Host.idle(1500);
        assertFalse(Host.music.isPlaying());
        Host.comeBack(game);
        assertTrue(Host.music.isPlaying());
    }
}
