/*
 * Runs once per process before any activity: it measures the screen into shared static fields,
 * starts the CMS ad library with options and IDs from string resources, registers ad test devices
 * and loads the app settings through SettingsParser. Static helpers read settings from Constants
 * to decide whether native ads are enabled and which color they use, and they check network
 * connectivity.
 */
package com.zallalin.aplication.template;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.ads.AdSettings;
import com.kovacnicaCmsLibrary.CMSMain;
import com.kovacnicaCmsLibrary.helpers.CMSHelperFunctions;
import com.zallalin.aplication.template.helpers.Constants;
import com.zallalin.aplication.template.parsers.SettingsParser;

public class UIApplication extends Application {
	/**
	 * Pixel size of the default display, filled in by getScreenSizeInInches.
	 */
	public static float WIDTH;
	public static float HEIGHT;
	

    public static double screenInches;
    /**
     * Display density, doubled on screens above 9 inches and multiplied by 1.5 above 6 inches.
     */
    public static float scale;
    public static double inches;

    @Override
	public void onCreate() {
		super.onCreate();
	
        screenInches = getScreenSizeInInches(getApplicationContext());

        // Shows a warning toast when fbStartInterEmbed is left at 0 and checkFromGooglePlay
        // returns false.
        if (getString(R.string.fbStartInterEmbed).equalsIgnoreCase("0") && !CMSHelperFunctions.checkFromGooglePlay(UIApplication.this)){
            Toast.makeText(UIApplication.this, Html.fromHtml("<big><b>CMS START INTERSTITIAL WARNING!</b></big><br /><br /> Niste uneli broj za fbStartInterEmbed koji se nalazi u strings.xml ili dontranslate.xml !!!"), Toast.LENGTH_LONG).show();
        }
		// The resource flags are compared to YES ignoring case; any other value turns the option
		// off.
		CMSMain.startCMS(getString(R.string.CMSfromServer).equalsIgnoreCase("YES"), getString(R.string.fbStartInterEmbed), getString(R.string.appLovinStartInterEmbed), getString(R.string.crossPromotion).equalsIgnoreCase("YES"));

        AdSettings.addTestDevice("a302a2748dcefebce1d62e1a840a4bca"); //Samsung S2
        AdSettings.addTestDevice("eca12d540a2116eb962fcc28091cbef5"); //Samsung S3
        AdSettings.addTestDevice("410280d2fe58bdb324d418d17bdab050"); //LG G FLEX
        AdSettings.addTestDevice("537DB7B75D936D3B9309FC171CF732C6"); //TEST
        AdSettings.addTestDevice("0EAB152358A5F1232120F3EFB1A0841E"); //TEST
        AdSettings.addTestDevice("80608fe8c3da50845a0e08546055d102"); //SAMSUNG GALAXY S3 MINI
        AdSettings.addTestDevice("39563592f187877aa63ce28e45d6117b"); //Motorola
        AdSettings.addTestDevice("359746c9dfa1876653770890d5b0570b");
        AdSettings.addTestDevice("a9b19d8b7cfeec38285c70b0ea7c0cd8"); //ZTE Blade

		loadSettings();
	}
	
	protected void loadSettings() {
		SettingsParser sp = new SettingsParser(getApplicationContext());
		// Any exception while loading is printed and swallowed, so startup continues.
		try {
			sp.loadSettings();
			
		} catch (Exception e) {
			e.printStackTrace();

		}
	}




    // Get screen dimensions and initialize values for later use
    public static double getScreenSizeInInches(Context context){
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int dens = dm.densityDpi;
        // The width and height in inches are pixels divided by dpi; e.g. 1080x1920 at 480 dpi
        // gives 2.25 and 4, so the returned diagonal is sqrt(5.06 + 16), about 4.59.
        double wi = (double) width / (double)dens;
        double hi = (double) height / (double)dens;
        double x = Math.pow(wi, 2);
        double y = Math.pow(hi, 2);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The diagonal is computed again from the resources' metrics and kept in inches to choose
        // the scale multiplier.
        inches = Math.sqrt(metrics.widthPixels*metrics.widthPixels + metrics.heightPixels*metrics.heightPixels) / metrics.densityDpi;
        scale = metrics.density;
        // For example, a 10 inch screen with density 2 gets a scale of 4, and a 7 inch one gets 3.
        if (inches > 9){
            scale*=2;
        } else if (inches > 6){
            scale*=1.5;
        }
        Display display = windowManager.getDefaultDisplay();
        WIDTH = display.getWidth();  // deprecated
        HEIGHT = display.getHeight();  // deprecated

        return Math.sqrt(x+y);
    }


    /**
     * Native ads count as enabled when the setting is missing or exactly YES, matched with case.
     */
    public static boolean checkForNative(String id){
        return Constants.getInstance().getValue(id) == null || Constants.getInstance().getValue(id).equals("YES");
    }


    /**
     * The setting holds the color without its leading #, so FF0000 becomes red; a missing or
     * unparseable value leaves white.
     */
    public static int getNativeColor(String name){
        int color = Color.WHITE;

        try {
            if (Constants.getInstance().getValue(name) != null){
                color = Color.parseColor("#" + Constants.getInstance().getValue(name));
            }
        } catch (Exception e){
        }
        return color;
    }

    public static boolean isOnline(Context con) {
        ConnectivityManager cm = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when there is an active network and it reports itself as connected.
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
    }

}
