package com.zallalin.aplication.template.helpers;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.zallalin.aplication.template.StagesActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide game state: the settings loaded by SettingsParser, the level names, and what the
 * game hands on to the finish screen.
 */
public class Constants {

    private static Constants instance;

    public static int lastPlayedIndex;
    /**
     * The highest unlocked level, saved as "indexValue".
     */
    public static int INDEX;
    /**
     * The picture the finish screen shows.
     */
    public static Bitmap image;
    /**
     * Hints a first run starts with; used wherever "hintsValue" is not yet stored.
     */
    public static int startHintsValue = 3;
    /**
     * Hints added for each rewarded video.
     */
    public static int watchVideoReward = 2;
    public static int hourlyReward = 3;
    public static boolean watchVideoToNotLoose = false;

    /**
     * Filled by SettingsParser; values are the strings as read.
     */
    public HashMap<String, String> settings = new HashMap<>();
    /**
     * Two entries per level: its picture and its mask.
     */
    public ArrayList<String> names;
    public ArrayList<Point> wrongPoints = new ArrayList<>();
    public StagesActivity stagesActivity;

    public static Constants getInstance() {
        if (instance == null) {
            instance = new Constants();
        }
        return instance;
    }

    /**
     * Null for a setting that was not loaded.
     */
    public String getValue(String key) {
        return settings.get(key);
    }
}
