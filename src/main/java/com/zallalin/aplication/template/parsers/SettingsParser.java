/*
 * Reads the raw settings resource as a Java properties file. It copies every key into Constants'
 * settings map, overwriting earlier values and keeping other keys, then splits "names" into a new
 * list.
 */
package com.zallalin.aplication.template.parsers;

import android.content.Context;

import com.zallalin.aplication.template.R;
import com.zallalin.aplication.template.helpers.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * Loads res/raw/settings into Constants: each key as a setting, and "names" (comma separated)
 * as the level list.
 */
public class SettingsParser {

    private Context context;

    public SettingsParser(Context context) {
        this.context = context;
    }

    public void loadSettings() throws IOException {
        Properties properties = new Properties();
        // Closed in finally, so a failed load still releases the stream while the IOException
        // reaches the caller.
        InputStream in = context.getResources().openRawResource(R.raw.settings);
        try {
            properties.load(in);
        } finally {
            in.close();
        }

        Constants constants = Constants.getInstance();
        for (String key : properties.stringPropertyNames()) {
            constants.settings.put(key, properties.getProperty(key));
        }
        // Needs a "names" key, otherwise split runs on null and throws. Entries are not trimmed,
        // so "a, b" keeps " b" with its space.
        constants.names = new ArrayList<>(Arrays.asList(properties.getProperty("names").split(",")));
    }
}
