/*
 * Checks game rules by driving the real screens under Robolectric, mostly through Player's steps
 * (start, then openStage, then play), with Host moving time and handing over the next activity.
 * Some tests skip the screens and set shared static state by hand: GameActivity's mask arrays,
 * Constants, TelvoZa and the CMSMain ad stub, which only reports an ad ready after setAdReady.
 * Tests that need fresh process state begin with Host.newProcess.
 */
package com.zallalin.aplication.template;

import static com.zallalin.aplication.template.Player.openStage;
import static com.zallalin.aplication.template.Player.play;
import static com.zallalin.aplication.template.Player.start;
import static com.zallalin.aplication.template.Player.tapOutside;
import static com.zallalin.aplication.template.Player.tapZone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.models.CMSAd;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.telvoza.helpers.DRObserver;
import com.telvoza.helpers.TelvoZa;
import com.zallalin.aplication.template.adapters.StagesAdapter;
import com.zallalin.aplication.template.customComponents.NativeAdsPager;
import com.zallalin.aplication.template.customComponents.VideoRewardDialog;
import com.zallalin.aplication.template.helpers.Constants;
import com.zallalin.aplication.template.helpers.PreferencesManager;
import com.zallalin.aplication.template.helpers.SoundManager;
import com.zallalin.aplication.template.helpers.floodFill.FloodFillThread;
import com.zallalin.aplication.template.helpers.floodFill.QueueLinearFloodFiller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The application context, used for preferences, strings, intents and reward storage.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The mask is row-major, so pixel (x, y) is at index y * 7 + x; A covers indices 0, 1 and 7, D
     * sits at (2, 1), only diagonal to A's (1, 0), and h at (0, 2) lies directly below A but has
     * alpha 0x7F.
     */
    @Test
    public void floodFillTakesOneFourConnectedOpaqueZoneAndItsBox() {
        // A: an edge zone; D: only diagonal to A; B: a U on three edges; h: half transparent
        String mask = "AA..B.B"
                + "A.D.B.B"
                + "h...BBB";
        // The fill reads GameActivity's static mask fields, so width, height, pixels and the
        // checked flags are all set before any fill starts.
        GameActivity.maskWidth = 7;
        GameActivity.maskHeight = 3;
        GameActivity.pixels = new int[mask.length()];
        GameActivity.pixelsChecked = new boolean[mask.length()];
        for (int i = 0; i < mask.length(); i++) {
            char c = mask.charAt(i);
            GameActivity.pixels[i] = c == '.' ? 0 : c == 'h' ? 0x7F000000 : 0xFF000000;
        }

        // Building the thread is enough to run the fill; the box is then read from
        // QueueLinearFloodFiller's static bounds: A spans x 0..1 and y 0..1.
        new FloodFillThread(new Point(0, 0), Color.BLACK, Color.RED, true);
        assertEquals(Arrays.asList(0, 1, 0, 1), Arrays.asList(QueueLinearFloodFiller.MIN_X, QueueLinearFloodFiller.MAX_X,
                QueueLinearFloodFiller.MIN_Y, QueueLinearFloodFiller.MAX_Y));
        // checked returns the letters of the marked pixels in index order, here "AAA", so neither
        // D nor the half-transparent h joined the zone.
        assertEquals(mask.replaceAll("[^A]", ""), checked(mask));

        // pixelsChecked is not reset, so after B's fill the marked set holds A's pixels as well as
        // B's, and B's box is x 4..6, y 0..2.
        new FloodFillThread(new Point(4, 0), Color.BLACK, Color.RED, true);
        assertEquals(Arrays.asList(4, 6, 0, 2), Arrays.asList(QueueLinearFloodFiller.MIN_X, QueueLinearFloodFiller.MAX_X,
                QueueLinearFloodFiller.MIN_Y, QueueLinearFloodFiller.MAX_Y));
        assertEquals(mask.replaceAll("[^AB]", ""), checked(mask));
    }

    /**
     * Collects the mask letter of each marked pixel in index order, giving a compact string to
     * compare with the expected zones.
     */
    private String checked(String mask) {
        StringBuilder zones = new StringBuilder();
        for (int i = 0; i < mask.length(); i++) {
            if (GameActivity.pixelsChecked[i]) {
                zones.append(mask.charAt(i));
            }
        }
        return zones.toString();
    }

    /**
     * Level 0 of stage 1; 30f / 240 is the large zone's left edge as a fraction of the picture
     * width, 0.125.
     */
    @Test
    public void smallZonesAreWidenedAndZonesAreCheckedInclusively() throws Exception {
        GameActivity game = play(openStage(start(), 1), 0);
        float min = 0.1f;
        GameActivity.Ranges large = game.ranges.get(0);
        assertEquals(30f / 240, large.percentMinX, 1e-6);
        // The edge itself counts as a hit, while 0.01 further left is a miss.
        assertTrue(large.check(large.percentMinX, large.percentMaxY));
        assertFalse(large.check(large.percentMinX - 0.01f, large.percentMaxY));

        // The fourth zone is widened to 0.1 of the picture in each direction about its centre, so
        // a tap 0.001 inside the half width hits and 0.001 outside misses.
        GameActivity.Ranges small = game.ranges.get(3);
        assertEquals(min, small.percentMaxX - small.percentMinX, 1e-6);
        assertEquals(min, small.percentMaxY - small.percentMinY, 1e-6);
        assertTrue(small.check(small.percentCenterX + min / 2 - 0.001f, small.percentCenterY));
        assertFalse(small.check(small.percentCenterX + min / 2 + 0.001f, small.percentCenterY));

        // a found zone tapped again is neither a new find nor a wrong tap
        tapZone(game, large);
        tapZone(game, large);
        assertEquals(1, game.numOfCorrect);
        // The time bar still reads 4000 after the repeated tap.
        assertEquals(4000, ((ProgressBar) game.findViewById(R.id.seekBarTimeLeft)).getProgress());
    }

    /**
     * The adapter gets levels 0 to 4 and three ads: positions 0 to 3 are levels and position 4 is
     * an ad.
     */
    @Test
    public void stageCellsPutAnAdAfterEveryThreeLevelsAndMapBackToLevels() throws Exception {
        StagesActivity stages = openStage(start(), 1);
        RecyclerView list = stages.findViewById(R.id.list);
        ArrayList<CMSAd> ads = new ArrayList<>(Arrays.asList(new CMSAd("A", "Go", null), new CMSAd("B", "Go", null), new CMSAd("C", "Go", null)));
        StagesAdapter adapter = new StagesAdapter(stages, ImageLoader.getInstance(), 0, 4, ads);
        assertEquals(5, adapter.getItemCount());
        for (int position = 0; position < 5; position++) {
            assertEquals(position == 4 ? StagesAdapter.NATIVE : StagesAdapter.STAGE, adapter.getItemViewType(position));
        }
        // A level cell carries its level index as its tag, here 3 for position 3.
        assertEquals(3, bind(adapter, list, 3).getTag());
        // The ad cell at position 4 shows the second ad, "B".
        assertEquals("B", ((TextView) bind(adapter, list, 4).findViewById(R.id.adTitle)).getText().toString());

        // Dropping the ads and recalculating the view types leaves only the four level cells.
        adapter.mynativeAds = null;
        adapter.calculateViewTypes();
        assertEquals(4, adapter.getItemCount());
        assertEquals(StagesAdapter.STAGE, adapter.getItemViewType(3));

        // three levels fill no group of four, so no ad and no cell past the range
        assertEquals(3, new StagesAdapter(stages, ImageLoader.getInstance(), 0, 3, ads).getItemCount());
    }

    /**
     * StagesAdapter keeps its loading listener in the private field "listner", read by reflection
     * so a 300 by 100 picture can be handed straight to it.
     */
    @Test
    public void aStagePictureShorterThanTheMaskIsScaledUpBeforeItsCrop() throws Exception {
        StagesActivity stages = openStage(start(), 1);
        Field listener = StagesAdapter.class.getDeclaredField("listner");
        listener.setAccessible(true);
        ImageView preview = new ImageView(stages);
        ((ImageLoadingListener) listener.get(((RecyclerView) stages.findViewById(R.id.list)).getAdapter()))
                .onLoadingComplete("drawable://content", preview, Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888));
        // The shown bitmap is 150 * .95 = 142.5 high, truncated to 142 by the int cast.
        assertEquals((int) (150 * .95), ((BitmapDrawable) preview.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void aNativePagerTriesEachPictureOnceAndShowsEveryAdAfterItsLogo() throws Exception {
        MainActivity main = start();
        NativeAdsPager pager = new NativeAdsPager(main);
        // The fifth setup argument is false here, and the ads have null picture links.
        pager.setup(main, 0, NativeAdsPager.LoadingType.LOGO, 0, false, Color.WHITE, Color.WHITE, Color.WHITE);
        // no picture link loads: the search for a first picture ends after the last one
        pager.refreshNativeAds(main, new ArrayList<>(Arrays.asList(new CMSAd("A", "Go", null), new CMSAd("B", "Go", null))));
        // Neither ad has a picture that loads, yet both still get a page.
        assertEquals(2, pager.getAdapter().getItemCount());

        NativeAdsPager withLogo = new NativeAdsPager(main);
        // With the fifth setup argument true, one ad yields two items: position 0 is taken, so the
        // ad lands at position 1.
        withLogo.setup(main, 0, NativeAdsPager.LoadingType.LOGO, 0, true, Color.WHITE, Color.WHITE, Color.WHITE);
        withLogo.refreshNativeAds(main, new ArrayList<>(Arrays.asList(new CMSAd("Only ad", "Go", "drawable://" + R.drawable.native_ad_black))));
        RecyclerView.Adapter adapter = withLogo.getAdapter();
        assertEquals(2, adapter.getItemCount());
        // The holder is built and bound by hand for position 1, so no layout pass is needed to
        // read the title.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(withLogo, adapter.getItemViewType(1));
        adapter.onBindViewHolder(holder, 1);
        assertEquals("Only ad", ((TextView) holder.itemView.findViewById(R.id.txtNativeAdTitle)).getText().toString());
    }

    /**
     * Builds a holder of the position's view type and binds it, giving the cell without scrolling
     * or layout.
     */
    private View bind(StagesAdapter adapter, RecyclerView list, int position) {
        StagesAdapter.UniversalHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * FinishActivity reads Constants.image and Constants.lastPlayedIndex when created, so both are
     * set before each build; isSuccess is true, as after a win.
     */
    @Test
    public void nextIsOfferedExceptAtTheStageBoundaryAndAfterTheLastLevel() throws Exception {
        Host.newProcess();
        Constants.image = Bitmap.createBitmap(240, 160, Bitmap.Config.ARGB_8888);
        // Levels 0 and 2 offer the next level, levels 1 and 3 do not.
        int[] expected = {View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE};
        for (int level = 0; level < 4; level++) {
            Constants.lastPlayedIndex = level;
            FinishActivity finish = Robolectric.buildActivity(FinishActivity.class,
                    new Intent(app, FinishActivity.class).putExtra("isSuccess", true)).create().get();
            assertEquals(expected[level], finish.findViewById(R.id.button2).getVisibility());
        }
    }

    /**
     * TelvoZa's reward state must survive a new process, so the first half checks availability
     * before and after a collection that lasts 3000 ms.
     */
    @Test
    public void dailyRewardComesBackOnceTheStoredTimeHasPassed() throws Exception {
        Host.newProcess();
        assertTrue(TelvoZa.getInstance().isDailyRewardAvailable(app));
        TelvoZa.getInstance().rewardCollected(app, 3000);
        assertFalse(TelvoZa.getInstance().isDailyRewardAvailable(app));

        Host.newProcess();
        TelvoZa restarted = TelvoZa.getInstance();
        // The restarted instance reads the stored time, so the reward is still unavailable.
        assertFalse(restarted.isDailyRewardAvailable(app));
        ArrayList<Long> ticks = new ArrayList<>();
        DRObserver observer = new DRObserver() {
            @Override
            public void onTimeTick(long timeLeft) {
                ticks.add(timeLeft);
            }

            @Override
            public void onTimeFinish() {
                ticks.add(0L);
            }
        };
        restarted.onResume(observer);
        Host.idle(1000);
        // One second after resuming, the observer holds two entries, the second between 1000 and
        // 2000 ms left.
        assertEquals(2, ticks.size());
        assertTrue(ticks.get(1) <= 2000 && ticks.get(1) > 1000);
        Host.idle(2500);
        // After 2500 ms more the 3000 ms have passed, so onTimeFinish has added the final 0.
        assertEquals(Long.valueOf(0), ticks.get(ticks.size() - 1));

        restarted.onStop(observer);
        restarted.rewardCollected(app, 3000);
        Host.idle(1000);
        // The observer was removed, so the new collection adds nothing and the last entry stays 0.
        assertEquals(Long.valueOf(0), ticks.get(ticks.size() - 1));

        restarted.rewardCollected(app, 1);
        Thread.sleep(10); // the stored time is the device's clock, which the host does not move
        assertTrue(restarted.isDailyRewardAvailable(app));
    }

    @Test
    public void timeLeftIsShownAsHoursMinutesSeconds() {
        // 3723999 ms is 1 h, 2 min and 3.999 s; the fraction is dropped, not rounded.
        assertEquals("01:02:03", MainActivity.convertMini(3723999));
        // Hours do not wrap at 24: 26 hours shows as 26.
        assertEquals("26:00:00", MainActivity.convertMini(26 * 3600 * 1000));
    }

    @Test
    public void nativeSettingsAreOnUnlessNotYesAndColoursFallBackToWhite() {
        // A missing setting counts as on, while the value "yes" turns it off.
        Constants.getInstance().settings.remove("nativesPause");
        assertTrue(UIApplication.checkForNative("nativesPause"));
        assertTrue(UIApplication.checkForNative("nativesFinish"));
        Constants.getInstance().settings.put("nativesFinish", "yes");
        assertFalse(UIApplication.checkForNative("nativesFinish"));

        // The colour is read as a hex string with no leading hash: "FF0000" gives red, and both a
        // missing key and "#FF0000" give white.
        assertEquals(Color.WHITE, UIApplication.getNativeColor("missing"));
        Constants.getInstance().settings.put("nativeAdsTextColor", "FF0000");
        assertEquals(Color.RED, UIApplication.getNativeColor("nativeAdsTextColor"));
        Constants.getInstance().settings.put("nativeAdsTextColor", "#FF0000");
        assertEquals(Color.WHITE, UIApplication.getNativeColor("nativeAdsTextColor"));
    }

    /**
     * Both tries lose with a video ready, so the reward dialog appears each time; the first is
     * refused by its lose button, the second by back.
     */
    @Test
    public void refusingTheVideoByButtonOrBackLosesTheLevel() throws Exception {
        GameActivity game = play(openStage(start(), 1), 0);
        offerVideo(game).findViewById(R.id.lose).performClick();
        Host.idle(1000);
        FinishActivity lost = Host.next();
        // The default true means only an explicit false in the intent passes.
        assertFalse(lost.getIntent().getBooleanExtra("isSuccess", true));

        // The finish screen's second button starts a new game, which is waited on until loaded
        // before the second offer.
        lost.findViewById(R.id.button2).performClick();
        offerVideo(Player.loaded(Host.next())).onBackPressed();
        Host.idle(1000);
        FinishActivity lostAgain = Host.next();
        assertFalse(lostAgain.getIntent().getBooleanExtra("isSuccess", true));
    }

    // every attempt lost with a video ready
    private VideoRewardDialog offerVideo(GameActivity game) {
        // Marking the video ready makes CMSMain report it available when the game ends.
        CMSMain.setAdReady(game.getString(R.string.cms_video));
        while (!game.endOfGame) {
            tapOutside(game);
        }
        // The dialog is taken as the latest one Robolectric saw, which the game shows once the
        // level is lost.
        return (VideoRewardDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void musicStaysOffWhenTheStoredPreferenceIsOff() throws Exception {
        // The preference is stored before start, so the music player is created with music off.
        PreferencesManager.getInstance(app).setBooleanValue("musicValue", false);
        MainActivity main = start();
        assertFalse(Host.music.isPlaying());
        Host.leave(main);
        // Leaving and returning must not start the music either.
        Host.comeBack(main);
        assertFalse(Host.music.isPlaying());
    }

    @Test
    public void aRelaunchReplacesTheMusicPlayerAndAStoppedTrackPlaysAgain() throws Exception {
        start();
        MediaPlayer first = Host.music;
        // A second launch in the same process releases the first player, leaving it in END, and a
        // new player plays.
        Robolectric.buildActivity(MainActivity.class).setup(); // the launcher again, same process
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(Host.music.isPlaying());

        // as on a device, a call in a wrong state ends in an error, not in playing
        shadowOf(Host.music).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        SoundManager.getInstance(app).stopBackgroundMusic();
        assertFalse(Host.music.isPlaying());
        SoundManager.getInstance(app).playBackgroundMusic();
        assertTrue(Host.music.isPlaying());
    }

    /**
     * CMSMain.show removes the ad from the ready set and posts its callbacks to the main looper,
     * so the checks read that set and then idle the looper.
     */
    @Test
    public void finishWaitsForItsInterstitialAndBackShowsTheExitAdBeforeClosing() throws Exception {
        StagesActivity stages = openStage(start(), 1);
        CMSMain.setAdReady(app.getString(R.string.cms_finish));
        FinishActivity finish = Player.win(play(stages, 0));
        // The finish interstitial was shown, which consumed its ready flag.
        assertFalse(CMSMain.isADreadyForActionID(finish, app.getString(R.string.cms_finish)));
        // The status view's scale is checked after the win, reading 1 within 0.01.
        assertEquals(1f, finish.findViewById(R.id.status).getScaleX(), 0.01);

        CMSMain.setAdReady(app.getString(R.string.cms_app_exit));
        finish.onBackPressed();
        // With the exit ad ready, back first shows the ad; the screen closes only after the posted
        // callbacks run, and the stages screen under it finishes as well.
        assertFalse(finish.isFinishing());
        Host.idle(0);
        assertTrue(finish.isFinishing());
        assertTrue(stages.isFinishing());
    }
}
