package com.zallalin.aplication.template;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvoza.helpers.TelvoZa;
import com.zallalin.aplication.template.helpers.SoundManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as Android does it: a new process for each run, the media service's knowledge
 * of the music track, activities started from the intents the app sends, and time that passes.
 */
public class Host {

    /**
     * Keyed by instance, not by equals.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new IdentityHashMap<>();
    /** The last media player the app made: the music track. */
    public static MediaPlayer music;

    /** A new process: the app's singletons from an earlier run are gone. */
    public static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{SoundManager.class, TelvoZa.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Only fields of the class's own type are cleared. Each run then starts from fresh
                // singletons, as a new process would.
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Destroyed so that MainActivity's isInited check passes and it inits the loader again.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        // Every source reports a one-hour track with no preparation delay, so the music neither
        // waits nor ends within a test.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // The last player made is the one kept.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> music = player);
    }

    /** The launcher starts the app in a new process. */
    public static MainActivity launch() throws Exception {
        newProcess();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return (MainActivity) show(intent);
    }

    /** Starts the activity the app asked for last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return (T) show(intent);
    }

    private static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and makes the window visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        idle(0);
        // Focus comes after setup, so MasterActivity's onFirstInit runs as it would on a device.
        controller.windowFocusChanged(true);
        idle(0);
        // Kept so that leave and comeBack drive this same activity's lifecycle.
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The user leaves the app from this screen. */
    public static void leave(Activity activity) {
        // Only activities started through show can be driven here.
        controllers.get(activity).pause().stop();
        idle(0);
    }

    /** The user comes back to the screen they left. */
    public static void comeBack(Activity activity) {
        controllers.get(activity).restart().resume();
        idle(0);
    }

    public static ShadowSoundPool sounds() throws Exception {
        Field pool = SoundManager.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(SoundManager.getInstance(RuntimeEnvironment.getApplication())));
    }

    /** A finger lifted at (x, y) of the view, and what it started let run. */
    public static void tap(View view, float x, float y) {
        touch(view, x, y);
        idle(0);
    }

    /** A finger lifted at (x, y) of the view, before anything it started has run. */
    public static void touch(View view, float x, float y) {
        // Only ACTION_UP is sent, with no ACTION_DOWN before it; views react to the lift alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static void idle(long millis) {
        // Runs main-looper work due within millis of the fake clock; 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets background work (the image loader, the game's zone search) finish. */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 polls of 10 ms, about ten seconds. The main looper is pumped between polls
        // so posted results land.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }
}
