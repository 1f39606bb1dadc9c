package com.zallalin.aplication.template;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

/**
 * What a player does on the screens: start, open a stage, tap a level, tap the pictures.
 */
public class Player {

    /** Starts the app and waits out the loading overlay. */
    public static MainActivity start() throws Exception {
        MainActivity main = Host.launch();
        // Six seconds of idle time outlast the loading overlay, so callers get a screen that takes
        // taps.
        Host.idle(6000);
        return main;
    }

    public static StagesActivity openStage(MainActivity main, int stage) throws Exception {
        // Any stage other than 1 opens the second stage.
        main.findViewById(stage == 1 ? R.id.stage1 : R.id.stage2).performClick();
        return Host.next();
    }

    public static View cell(StagesActivity stages, int position) {
        RecyclerView list = stages.findViewById(R.id.list);
        // Only laid-out positions have a view, so the list is scrolled and idled first; otherwise
        // findViewByPosition gives null.
        list.scrollToPosition(position);
        Host.idle(0);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Taps a level of the list and waits until its game has found the differences. */
    public static GameActivity play(StagesActivity stages, int position) throws Exception {
        cell(stages, position).performClick();
        return loaded(Host.next());
    }

    public static GameActivity loaded(GameActivity game) throws Exception {
        Host.waitUntil(() -> game.findViewById(R.id.loadingContainerR).getVisibility() == View.GONE);
        return game;
    }

    public static void tapZone(GameActivity game, GameActivity.Ranges zone) {
        tapAt(game, zone.percentCenterX, zone.percentCenterY);
    }

    /** Taps the bottom left corner, where no level has a difference. */
    public static void tapOutside(GameActivity game) {
        tapAt(game, 0.01f, 0.98f);
        Host.idle(400);
    }

    /** Taps at a fraction of the shown picture. */
    public static void tapAt(GameActivity game, float x, float y) {
        // Fractions become picture pixels: 0.5 of a 240 wide bitmap taps at x 120.
        Host.tap(game.findViewById(R.id.previewUp), x * game.bitmapWidth, y * game.bitmapHeight);
    }

    public static FinishActivity win(GameActivity game) throws Exception {
        // Loops over a copy, so changes a tap makes to game.ranges cannot break the loop.
        for (GameActivity.Ranges zone : new ArrayList<>(game.ranges)) {
            tapZone(game, zone);
        }
        Host.idle(1000);
        return Host.next();
    }

    public static FinishActivity lose(GameActivity game) throws Exception {
        // Never ends if wrong taps never end the game.
        while (!game.endOfGame) {
            tapOutside(game);
        }
        Host.idle(1000);
        return Host.next();
    }
}
