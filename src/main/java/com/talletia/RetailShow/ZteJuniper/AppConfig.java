/*
 * Holds the app's settings as static fields read from the default shared preferences, so other
 * code reads values such as showtimeStart directly without a lookup. The constructor, reached once
 * through getInstance, fills the fields. loadSettings can be called again at any time to reread
 * every field, for example after the preference file has been replaced on disk. Because the fields
 * are static, each reload overwrites the values that all callers see.
 */
package com.talletia.RetailShow.ZteJuniper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class AppConfig {
	/**
	 * Null until loadSettings runs; other code edits the same preferences through this reference,
	 * so loadSettings must have run first.
	 */
	public static SharedPreferences preferences = null;

	/**
	 * The initial false only holds until loadSettings, which defaults this key to true.
	 */
	public static boolean showSwitch = false;
	public static String showtimeStart; 
	public static String showtimeStop;
	public static boolean instantLoopPlay;
	public static boolean clearPassword; 
	public static boolean wipeData;
	public static boolean performFactoryReset;
	public static String performFrTime;
	public static int performFrInterval;
	public static long backupTime;
	public static String backupTimezone;
	public static int galleryInterval;
	public static int galleryAnim;
	private static AppConfig instance = null;
	
	AppConfig(Context ctx){
		Context appContext = ctx.getApplicationContext();
		loadSettings(appContext);
		
	}
	
	/**
	 * Only the first call creates the object and loads settings; later calls return the same
	 * instance and ignore their context, so they do not reload.
	 */
	public static AppConfig getInstance(Context context){
		if(instance == null){
			synchronized(AppConfig.class){
				if(instance == null){
					instance = new AppConfig(context);	
				}
			}
		}
		return instance;
	}

	public static void loadSettings(Context context){
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		showSwitch = preferences.getBoolean("show_switch", true);
		instantLoopPlay = preferences.getBoolean("instant_loopplay", true);
		clearPassword = preferences.getBoolean("clear_password", true);
		wipeData = preferences.getBoolean("wipe_data", false);
		performFactoryReset = preferences.getBoolean("perform_factory_reset", false);
		performFrTime = preferences.getString("perform_FR_time", "19:00");
		// Stored as a string, so a non-numeric value makes parseInt throw and stops the load here.
		performFrInterval = Integer.parseInt(preferences.getString("perform_FR_interval", "1"));
		// A value of 0 means no pending backup time; restoreSettings only touches the clock when
		// this is above 0.
		backupTime = preferences.getLong("backup_time", 0);
		backupTimezone = preferences.getString("backup_timezone", "");
		galleryInterval = preferences.getInt("gallery_interval", 3);
		galleryAnim = preferences.getInt("gallery_anim", 0);
		showtimeStart =  preferences.getString("showtime_start", "07:00");
		showtimeStop =  preferences.getString("showtime_stop", "22:00");
		
		Log.d("Config",
			    "show_switch" + showSwitch 
				+ " startShow_time " + showtimeStart
			    + " instantloop " + instantLoopPlay
			    + " clear_password " + clearPassword
			    + " wipe_data " + wipeData
			    + " performFR " + performFactoryReset
			    + " performFR_time " + performFrTime
			    + " performFR_interval " + performFrInterval
			    + " gallery_interval " + galleryInterval
			    + " gallery_anim " + galleryAnim
			    + " startShow_time " + showtimeStart
			    + " stopShow_time " + showtimeStop
		    );
	}
}
