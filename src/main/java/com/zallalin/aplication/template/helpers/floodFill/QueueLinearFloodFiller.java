package com.zallalin.aplication.template.helpers.floodFill;

import com.zallalin.aplication.template.GameActivity;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Queue-based fill of line spans over GameActivity.pixels (width x height, row-major). A pixel
 * belongs to the zone when it is mostly opaque (alpha above 127) and 4-connected to the start;
 * filled pixels are marked in GameActivity.pixelsChecked.
 */
public class QueueLinearFloodFiller {

    /**
     * Bounding box of the last fill.
     */
    public static int MIN_X, MAX_X, MIN_Y, MAX_Y;

    private int width;
    private int height;
    private Queue<int[]> spans = new LinkedList<>();

    public QueueLinearFloodFiller(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void floodFill(int x, int y) {
        // The box starts at the seed pixel, even if that pixel ends up unfilled.
        MIN_X = MAX_X = x;
        MIN_Y = MAX_Y = y;
        fillLine(x, y);
        while (!spans.isEmpty()) {
            // span: first x, last x, row
            int[] span = spans.remove();
            for (int i = span[0]; i <= span[1]; i++) {
                // Each pixel above and below the span seeds its own line. Pixels taken by an
                // earlier line fail isFillable, so none is filled twice.
                if (span[2] > 0 && isFillable(i, span[2] - 1)) {
                    fillLine(i, span[2] - 1);
                }
                if (span[2] < height - 1 && isFillable(i, span[2] + 1)) {
                    fillLine(i, span[2] + 1);
                }
            }
        }
    }

    // Marks the run of fillable pixels through (x, y) on its row and queues it.
    private void fillLine(int x, int y) {
        // left stops one past the run, hence left + 1 below. The same holds for right.
        int left = x;
        while (left >= 0 && isFillable(left, y)) {
            GameActivity.pixelsChecked[y * width + left] = true;
            left--;
        }
        // Starts at x + 1 because x itself was taken by the left scan.
        int right = x + 1;
        while (right < width && isFillable(right, y)) {
            GameActivity.pixelsChecked[y * width + right] = true;
            right++;
        }
        // An unfillable seed with an unfillable right neighbour queues first > last, and the loop
        // over that span does nothing.
        spans.add(new int[]{left + 1, right - 1, y});

        MIN_X = Math.min(MIN_X, left + 1);
        MAX_X = Math.max(MAX_X, right - 1);
        MIN_Y = Math.min(MIN_Y, y);
        MAX_Y = Math.max(MAX_Y, y);
    }

    private boolean isFillable(int x, int y) {
        int i = y * width + x;
        // Callers keep x in 0..width-1 and y in 0..height-1. Only alpha is read; colour is
        // ignored.
        return !GameActivity.pixelsChecked[i] && ((GameActivity.pixels[i] >>> 24) & 0xFF) > 127;
    }
}
