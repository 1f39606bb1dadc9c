package com.zallalin.aplication.template.helpers.floodFill;

import android.graphics.Point;

import com.zallalin.aplication.template.GameActivity;

/**
 * Fills the mask zone that holds the point, over GameActivity.pixels. The fill is done when the
 * constructor returns; its bounding box is in QueueLinearFloodFiller's MIN_X, MAX_X, MIN_Y, MAX_Y.
 * Zones are told by alpha alone, so the colours and the flag change nothing.
 */
public class FloodFillThread {

    public FloodFillThread(Point point, int targetColor, int replacementColor, boolean markChecked) {
        // The mask size must match GameActivity.pixels, which is indexed row-major by it.
        new QueueLinearFloodFiller(GameActivity.maskWidth, GameActivity.maskHeight).floodFill(point.x, point.y);
    }
}
