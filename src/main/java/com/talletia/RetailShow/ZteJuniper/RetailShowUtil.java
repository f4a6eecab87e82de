/*
 * Static helpers for a demo device: building a sorted list of image and video files, deciding from
 * zero-padded "HH:mm" strings whether the show or factory-reset time has come, scheduling the
 * start-show alarm, and backing up, restoring and wiping device data. initSettings must run before
 * the rest, since it loads AppConfig, which pickTime and scheduleBackup edit through its
 * preferences, and sets devicePolicyManager, which performWipe and disableLockScreen use.
 * playList, wakeLock and frTimePassed are static state shared by these methods. On first run,
 * initSettings copies settings back from /persist and restores contacts and SMS on a background
 * RestoreThread that reports through progressReporter.
 */
package com.talletia.RetailShow.ZteJuniper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.preference.Preference;
import android.text.format.Time;
import android.util.Log;
import android.widget.TimePicker;

import com.android.internal.widget.LockPatternUtils;
import com.talletia.backup.config.ConfigManager;
import com.talletia.backup.listener.HandlerBackupListener;
import com.talletia.backup.restore.DataType;
import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.restore.RestoreComposerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RetailShowUtil{
	private static SharedPreferences preferences;
	/**
	 * Computed once when the class loads; the trailing slash lets scanDirectory use it as a folder
	 * path.
	 */
	private final static String demoDir = Environment.getExternalStorageDirectory().getPath() + "/ztedemo/";
	/**
	 * Absolute file paths, cleared and refilled by loadPlayList and copied out by getPlayList.
	 */
	private static List<String> playList = new ArrayList<String>(); //list of paths
	/**
	 * Held from acquireWakeLock until startShow releases it.
	 */
	private static WakeLock wakeLock = null;
	/**
	 * Null until initSettings assigns it.
	 */
	private static DevicePolicyManager devicePolicyManager;
	/**
	 * Written only by checkFrTime; true once the current minute is at or after
	 * AppConfig.performFrTime.
	 */
	public static boolean frTimePassed = false;
	public static boolean initialized = false;
	public static int demoCount = 0;
	
	
	//class to receive progress updates from Backup/Restore process
	private static HandlerBackupListener progressReporter = new HandlerBackupListener(new Handler()
	{
	    @Override
	    public void handleMessage(final Message m)
	    {
	        // Message codes handleReport recognizes are consumed there; any other code falls
	        // through to the default Handler handling.
	        if (!handleReport(m))
	        {
	            super.handleMessage(m);
	        }
	    }
	});

	//time picker
	public static void pickTime(Context ctx, String configKey, String configTime, Preference pref){
		Log.d("RetailshowUtil", "pick time " + configKey + " config at " + configTime);
		// configTime must be "HH:mm": the first two characters give the hour and everything after
		// the colon gives the minutes, so "19:00" opens the dialog at 19 and 0; a shorter string
		// throws.
		int initHour 	= Integer.parseInt(configTime.substring(0, 2));
		int initMinute = Integer.parseInt(configTime.substring(3));
		Log.d("RetailshowUtil", "init value=" + initHour + ":" + initMinute);
		new TimePickerDialog(ctx, 
								new TimePickerDialog.OnTimeSetListener() {
									@Override
									public void onTimeSet(TimePicker view, int hourOfDay,
											int minute) {
										Log.d("RetailshowUtil", "select " + hourOfDay + " hour" + minute + " minutes");
										// Zero padding keeps the stored value comparable as a
										// string, e.g. 7:05 becomes "07:05" and sorts before
										// "19:00".
										String timeSet = String.format("%02d:%02d", hourOfDay, minute);
										// The in-memory AppConfig field is updated as well, so
										// checks made before the next loadSettings see the new
										// time.
										if(configKey.equals("perform_FR_time")){
											AppConfig.performFrTime = timeSet;
										}else if(configKey.equals("showtime_start")){
											AppConfig.showtimeStart = timeSet;
										}else if(configKey.equals("showtime_stop")){
											AppConfig.showtimeStop = timeSet;
										}
										// apply writes asynchronously; the static field already
										// holds the value for immediate use.
										SharedPreferences.Editor editor = AppConfig.preferences.edit();
										editor.putString(configKey, timeSet);
										editor.apply();
										
										if(configKey.equals("perform_FR_time")){
											// Recomputed right away because frTimePassed depends
											// on the time just picked.
											checkFrTime();//decide whether time has passed or not
											String dispFormat = ctx.getResources().getString(R.string.perform_factory_time);
											String dispString = String.format(dispFormat, timeSet);
											pref.setTitle(dispString);
										}else if(configKey.equals("showtime_start")){
											String dispFormat = ctx.getResources().getString(R.string.showtime_start);
											String dispString = String.format(dispFormat, timeSet);
											pref.setTitle(dispString);
											//schdule startShow alarm
											RetailShowUtil.scheduleStartAlarm(ctx);
										}else if(configKey.equals("showtime_stop")){
											String dispFormat = ctx.getResources().getString(R.string.showtime_stop);
											String dispString = String.format(dispFormat, timeSet);
											pref.setTitle(dispString);
										}
									}
								}, 
								initHour, initMinute, true).show();
	}

	/*copy file*/
	private static void copyFile(String oldPath, String newPath) { 
	     Log.d("RetailshowUtil", "copy file from " + oldPath + " to " + newPath);
		 File source = new File(oldPath);
		 File target = new File(newPath);
		 // A missing or unreadable source makes the copy a silent no-op; the caller is not told.
		 if(!source.exists() || !source.isFile() || !source.canRead()){
			 Log.d("RetailshowUtil", "source file not exist or can't be read!");
			 return;
		 }
		 if(!target.getParentFile().exists()){
			 Log.d("RetailshowUtil", "mkdir!" + target.getParentFile().getPath());
			 target.getParentFile().mkdirs(); // create folder
		 }
		 
	      int byteread = 0; 
	      // Both streams are closed by the try-with-resources block, and an existing target file
	      // is truncated rather than appended to.
	      try (InputStream inStream = new FileInputStream(oldPath); //read source file
	          FileOutputStream fs = new FileOutputStream(newPath)) { 
	          byte[] buffer = new byte[4096]; 
	          // Only byteread bytes are written because the last read usually fills just part of
	          // the 4096-byte buffer.
	          while ( (byteread = inStream.read(buffer)) != -1) { 
	              fs.write(buffer, 0, byteread); 
	          } 
	          Log.d("RetailshowUtil", newPath + "copy completed.");
	      }  
	      catch (Exception e) { 
	    	  	Log.e("RetailshowUtil", e.getMessage());
	          e.printStackTrace(); 

	      } 
   } 
	
	public static boolean isZteDevice(Context context){
		boolean isZtePhone = false;
		//ZTE Device?
		if("ZTE".equals(Build.MANUFACTURER) || "ZTE".equals(Build.BRAND)){
			isZtePhone = true;
		}
		return isZtePhone;
	}
	
	public static boolean isImageFile(String path) {  
	    String extension = getExtension(path);
	    
	    // getExtension lowercases, so "PHOTO.JPG" matches "jpg".
	    if (extension != null  && (extension.equals("jpg")|| extension.equals("png") || extension.equals("jpeg"))) {  
	      return true;  
	    }  
	    
	    return false;  
	}  
	
	//returns path of a file to play
	public static String[] getPlayList(){
		//check to make sure the files exist.
		for(int i = 0; i < playList.size(); i ++){
			File checkFile = new File(playList.get(i));
			if(!checkFile.exists()){
				loadPlayList();
				break;
			}
		}
		
		// Returns an array copy, so callers cannot change playList through it.
		return playList.toArray(new String[playList.size()]);
	}

	//populate the list of demo files
	public static void loadPlayList(){
		
		playList.clear();
		demoCount = 0;
		
		//get list from demodir
		scanDirectory(demoDir);
		
		//still empty, let's get internal ones. final fallback
		if(playList.size() < 1){
			Log.w("RetailshowUtil", "Not found external demos !");
			scanDirectory("/system/media/demo/");
			if(playList.size() < 1){
				Log.e("RetailshowUtil", "Not found internal demos either!");
			}
		}
		
		// Sorts by the numbers inside names so that "demo2.mp4" comes before "demo10.mp4", where a
		// plain string comparison puts "demo10" first.
		Collections.sort(playList, new Comparator(){
			public int compareNames(String path1, String path2){
				if(path1 == path2 || path1.equals(path2)){
					return 0;
				}

				// Group 1 holds each run of digits that find() locates.
				Pattern p = Pattern.compile("D*(\\d+)D*");
				Matcher m1 = p.matcher(path1);
				Matcher m2 = p.matcher(path2);
				int	  start1 = 0, start2 = 0;

				while(m1.find()){
					String match1 = m1.group(1);
					String match2 = null;

					// Each digit run of path1 is paired with the next digit run of path2; if path2
					// has no more, the comparison falls back to compareTo.
					if(m2.find()){
						match2 = m2.group(1);	
					}

					if(match1 != null && match2 != null){


						start1 = m1.start(1);
						start2 = m2.start(1);

						// Numbers are compared only when both runs start at the same index with
						// identical text before them. For "/d/demo2.mp4" against "/d/demo10.mp4"
						// both start after "/d/demo", and 2 < 10 decides. Equal numbers move on to
						// the next pair of runs.
						if(start1 == start2){
							//if the preceeding letters are the same
							if(path1.substring(0, start1).equals(path2.substring(0, start2))){
								long n1 = Long.parseLong(match1);
								long n2 = Long.parseLong(match2);
								if(n1 != n2)
									return Long.compare(n1, n2);
							}else{
								// A different prefix or start position ends the loop and falls
								// back to plain string order.
								break;
							}
						}else{
							break;
						}


					}else{

						return path1.compareTo(path2);

					}

				}
				return path1.compareTo(path2);    
			}

			@Override
			public int compare(Object o1, Object o2) {
				// The raw Comparator receives Objects; the list only holds Strings, so the cast
				// holds.
				return this.compareNames((String)o1, (String)o2);
			}

		}); 
		
		for(int i = 0; i < playList.size(); i++){
			Log.d("RetailshowUtil", "sort  mPlayList["+i+"]"+playList.get(i));
        }
	}
	
	//backup user data and wipe data
	public static void performWipe(final Context context){
		Log.d("RetailshowUtil", "perform wipe data!");
		
		// The settings backup runs synchronously before the wipe is queued, so the /persist copy
		// exists when wipeData runs.
		try{
			//restore settings at next boot, schedule a backup before wipe data
			scheduleBackup(context);
			
			// The delayed wipe runs on the calling thread's looper; devicePolicyManager must
			// already be set by initSettings. An exception inside run() is not caught by this try
			// block.
			new Handler().postDelayed(new Runnable(){
				public void run() {
					//clear after 1s
					devicePolicyManager.wipeData(0); 
				}	            
	        }, 1000L);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	// Will be run in the 'progress report' handler.
	private static boolean handleReport(final Message m)
	{
	    // Codes 0 to 4 are only logged; returning true marks them handled, and any other code
	    // returns false.
	    switch (m.what)
	    {
	        case 0:
	        {
	            Log.d("RetailshowUtil", "ProgressReporter.REPORT_START");
	            Log.d("RetailshowUtil", "arg1 = " + m.arg1 + " arg2 = " + m.arg2);
	            return true;
	        }

	        case 2:
	        {
	            Log.d("RetailshowUtil", "ProgressReporter.REPORT_END");
	            Log.d("RetailshowUtil", "arg1 = " + m.arg1 + " arg2 = " + m.arg2);
               return true;
	        }
	        
	        case 4:
	        {
	            Log.d("RetailshowUtil", "ProgressReporter.REPORT_COMPLETED");
	            return true;
	        }
	            
	        case 1:
	        {
	            Log.d("RetailshowUtil", "ProgressReporter.REPORT_PROCESS cur:" + m.arg1);
	            Log.d("RetailshowUtil", "current_backup_task_index: " + m.arg2);
	            return true;
	        }
	        
	        case 3:
	        {
	            Log.d("RetailshowUtil", "ProgressReporter.REPORT_COMPOSER_COUNTS total:" + m.arg1);
	            return true;
	        }
	        
	        default:
	        {
	            return false;
	        }
	    }
	}

	public static boolean isVideoFile(String path) {  
	    String extension = getExtension(path);
	    
	    // As with images, the extension is compared in lowercase, so "clip.MP4" counts.
	    if (extension != null  && (extension.equals("mp4") ||extension.equals("3gp") || extension.equals("wmv"))) {  
	      return true;  
	    }  
	    
	    return false;  
	}
	
	/**check whether current time is later than performFRTime*/
	public static void checkFrTime(){
		Time now = new Time();
		now.setToNow();
		String nowstr = String.format("%02d:%02d", now.hour, now.minute);
		// Reset first so the flag reflects only this check, not an earlier one.
		frTimePassed = false;
		Log.d("RetailshowUtil", "now " + now.toString());
		// String order equals time order because both sides are zero-padded "HH:mm": now "09:30"
		// against "19:00" compares '0' with '1', so it has not passed. AppConfig must already be
		// loaded, since a null performFrTime throws here.
		if(nowstr.compareTo(AppConfig.performFrTime) >= 0){
			Log.d("RetailshowUtil", "bFRTimepassed! ");
			frTimePassed = true;
		}
	}
	
	public static void initSettings(Context context){
		Log.d("RetailshowUtil", "InitSetting");
		
		// Set before any step runs, so it stays true even if a later step throws.
		initialized = true;
		//first run only: restore user data and settings
		preferences = context.getSharedPreferences("playlist", Context.MODE_PRIVATE);
		// The separate "playlist" file holds the first-run marker; only the key's presence counts,
		// not its stored false value.
		if(!preferences.contains("InitRun")){
			//if key not exist, first run
			
			Log.d("RetailshowUtil", "InitRun");
			
			//restore user data
			startRestore(context);
			//restore settings
			restoreSettings(context);
			
			// The marker is written only after the restore thread has been started and settings
			// copied back, so this block runs once per fresh data partition.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("InitRun", false);
			editor.apply();
		}

		//load playlist
		loadPlayList();
		
		// When neither folder has demos, bundled assets are copied into demoDir and the scan is
		// repeated once.
		if(playList.size() < 1){
			
			Log.d("RetailshowUtil", "Copy resouce files from assets to /sdcard/ztedemo.");
			new AssetCopier(context).copyFolder("ztedemo", 
					Environment.getExternalStorageDirectory().toString() + "/ztedemo");//copy file from APK
			loadPlayList();
		}
		
		//load settings
		AppConfig.getInstance(context);
		
		//get dpm
		devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// setActiveAdmin is not part of the public SDK, so it is looked up by reflection; any
		// failure is only printed and leaves the admin state unchanged.
		try {
			//activate it
			Method setActiveAdmin = DevicePolicyManager.class.getDeclaredMethod("setActiveAdmin", ComponentName.class, boolean.class);
			setActiveAdmin.invoke(devicePolicyManager, 
					new ComponentName(context, RetailShowAdminReceiver.class), true);

		}catch (Exception e){
			e.printStackTrace();
		} 
		
	}
	
	private static void scanDirectory(String directoryPath){
		Log.d("RetailshowUtil", "makePlayeList:" + directoryPath);
		
		File demoFolder = new File(directoryPath);
		// A missing folder leaves playList untouched, which lets loadPlayList try its fallback.
		if(!demoFolder.exists() || !demoFolder.isDirectory()){
			return;
		}
		
		// listFiles returns null on an I/O error, which is why it is checked apart from the
		// missing-folder case.
		File[] demoFiles = demoFolder.listFiles();//demo file
		if(demoFiles == null){
			Log.d("RetailshowUtil", "listfile failed!");
			return;
		}else{
			Log.d("RetailshowUtil", "found demo file(s):" + demoFiles.length);
		} 
		
        for(int i = 0; i < demoFiles.length; i ++){
        	String filename = demoFiles[i].getName();
        	Log.d("RetailshowUtil", "found " + filename);
        	// Only regular files with a known extension are added, not subfolders, in listFiles
        	// order, which has no guaranteed order; loadPlayList sorts afterwards.
        	if(demoFiles[i].isFile() && (isVideoFile(filename) || isImageFile(filename))){
        		Log.d("RetailshowUtil", "load media file:" + demoFiles[i].getName());
        		playList.add(demoFiles[i].getPath());
        	}
		}
	}
	
	
	/**
	 * Returns "" for a null path or a name without a dot; otherwise returns the lowercased text
	 * after the last dot, so "a.tar.GZ" gives "gz".
	 */
	private static String getExtension(String path){  
	    String extension = "";  
	    
	    if(path != null){
	    	int i = path.lastIndexOf(".");  
	 
	    	if (i != -1) {  
	    		extension = path.substring(i + 1).toLowerCase();  
	    	}  
	    }
	         
	    return extension;  
	}
	
	
	public static boolean isShowTime(){
		boolean isShowTime = true;
		
		//if on time
		Time curr = new Time();
		curr.setToNow();
		String nowTimeStr = String.format("%02d:%02d", curr.hour, curr.minute);
		Log.d("RetailshowUtil", "time:" + nowTimeStr + " compare start" + AppConfig.showtimeStart 
				+ " compare end" + AppConfig.showtimeStop);
		boolean isAfterStart = nowTimeStr.compareTo(AppConfig.showtimeStart) >= 0;
		boolean isBeforeEnd = nowTimeStr.compareTo(AppConfig.showtimeStop) < 0;
		// Equal or later stop means a same-day window: with 07:00 to 22:00, now 23:00 is after
		// start but not before end, so it is off. The other branch covers windows that span
		// midnight: with 22:00 to 06:00, both 23:00 and 05:00 are on and 12:00 is off. Equal start
		// and stop take the first branch and are never on.
		if(AppConfig.showtimeStop.compareTo(AppConfig.showtimeStart) >= 0){
			isShowTime = isAfterStart && isBeforeEnd;
		}else{
			//the show time stop and start are in different days
			isShowTime = isAfterStart || isBeforeEnd;	
		}
		
		return isShowTime;
	}
	
    public static boolean disableLockScreen(Context context){
        boolean bResult = false;
        
        LockPatternUtils lockPatternUtils = null;

        // Returns false before touching the lock settings when the admin component is not active;
        // devicePolicyManager must already be set by initSettings.
        if(devicePolicyManager.isAdminActive(new ComponentName(context, RetailShowAdminReceiver.class))){
        	Log.d("RetailshowUtil", "dpm is active!");
        	bResult = true;
       }else{
    	   Log.d("RetailshowUtil", "dpm is not active!");
    	   return false;
       }

        // LockPatternUtils is an internal platform class; the calls act on user 0, and any
        // exception turns the result to false.
        try{
            lockPatternUtils = new LockPatternUtils(context.getApplicationContext());
            
            lockPatternUtils.clearEncryptionPassword();
            lockPatternUtils.clearLock(0);
            lockPatternUtils.setLockScreenDisabled(true, 0);

        }catch (Exception e){
            //unable to keep lockscreen disabled
            bResult = false;
            e.printStackTrace();
        }
        return bResult;
   }
	
	//return time in milliseconds
	private static long parseTimeToMillis(String time){
		long millis = 0;
		// Today's local date is joined with the given "HH:mm:ss", so "07:00:00" yields today at
		// 07:00; a parse failure returns 0.
		SimpleDateFormat datetimeFormatter = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		SimpleDateFormat dateFormatter =  new SimpleDateFormat("yy-MM-dd");
		Date d = new Date();
		
		String dateSet = dateFormatter.format(d);
        try {
			Date timeSet = datetimeFormatter.parse(dateSet + " " + time);
			millis = timeSet.getTime();

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return millis;
	}
	
	public static void startShow(Context context){
		Log.d("RetailshowUtil", "startShow");
		
		if(wakeLock != null){
			// Releases the lock taken by acquireWakeLock before the show starts.
			wakeLock.release(); 
			wakeLock = null;
		}
		
		try{
			Intent startShowIntent = new Intent(context, RetailShowActivity.class);
			// NEW_TASK lets a non-Activity context start the activity; CLEAR_TASK removes any
			// existing task so the show opens fresh.
			startShowIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(startShowIntent);
			
        }catch(Exception e){
        	Log.i("Output:", e.toString());
        }
	}
	
	@SuppressWarnings("deprecation")
	public static void acquireWakeLock(Context context){
		// A partial wake lock keeps only the CPU running; it is held with no timeout until
		// startShow releases it.
		wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RetailshowUtil");
		if(wakeLock != null){
			wakeLock.acquire();
		}
	}

	public static void scheduleStartAlarm(Context context){
		
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// ":00" adds the seconds that parseTimeToMillis expects.
		String alarmSTR = AppConfig.showtimeStart + ":00";
		Log.d("RetailshowUtil", "set start Alarm = " + alarmSTR);
		long alarmTime = parseTimeToMillis(alarmSTR);
		
		//current time, find out the nearest time for startupshow alarm 
		Time now = new Time();
		now.setToNow();						
		String nowStr = String.format("%02d:%02d", now.hour, now.minute);

		// A start time at or before the current minute moves the alarm to the next day: with start
		// 07:00, now 09:15 or 07:00 schedules tomorrow, while 06:59 schedules today.
		if(nowStr.compareTo(AppConfig.showtimeStart) >= 0){
			//not the same day, schedule at nextday
			Log.d("RetailshowUtil", "set start Alarm nextday ");
			alarmTime += 24*60*60*1000;
		}
		
		Intent intent = new Intent("com.talletia.RetailShow.START_SHOW"); //start show broadcast
		// The same action and request code give back the same PendingIntent each time, so setExact
		// replaces the earlier alarm and cancel finds it.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Turning the switch off cancels any pending start alarm.
		if(AppConfig.showSwitch){
			Log.d("RetailshowUtil", "set start Alarm, switch is on ");
			am.setExact(AlarmManager.RTC_WAKEUP, alarmTime, sender); //setExact schedule at specific time
		}else{
			Log.d("RetailshowUtil", "set start Alarm, switch is off ");
			am.cancel(sender);
		}
	}

	//start restoring user data
    private static void startRestore(Context context)
    {

        List<RestoreComposer> composers = new ArrayList<RestoreComposer>();

        // Each data type is restored only when its subfolder exists; the composers receive the
        // base folder, not the subfolder.
        String backup_folder = "/system/media/demo/";
        
        Log.i("RetailshowUtil", "restore_folder = " + backup_folder + "Contact");
        //restore contacts
        if (new File(backup_folder + "Contact").exists())
           composers.add(RestoreComposerFactory.create(DataType.PHONEBOOK, context, backup_folder));

        //restore sms
         if (new File(backup_folder + "Sms").exists())
             composers.add(RestoreComposerFactory.create(DataType.SMS, context, backup_folder));

         // The thread starts even when no subfolder was found, running with an empty task list.
         new RestoreThread(composers).start();
        
    }
	//store settings to /persist for restore
	private static void scheduleBackup(Context context){
		//restore settings after wipe
		SharedPreferences.Editor editor = AppConfig.preferences.edit();
		long curTime = System.currentTimeMillis();
		// A new SimpleDateFormat uses the default time zone, so this stores the device's current
		// zone ID.
		editor.putString("backup_timezone", (new SimpleDateFormat("HH-mm-ss")).getTimeZone().getID());
		// Saved 150000 ms (2.5 minutes) past the current time; restoreSettings later sets the
		// clock to exactly this value.
		editor.putLong("backup_time", curTime + 150000L);
		
		// commit writes synchronously, so the XML on disk already holds these values when copyFile
		// reads it just below.
		editor.commit();
		copyFile(context.getFilesDir().getParentFile().getPath() + "/shared_prefs/com.talletia.RetailShow_preferences.xml"
                ,"/persist/com.talletia.RetailShow_preferences.xml");
	}
	
	//restore settings from persist disk
	private static void restoreSettings(Context context){
		// Copies the saved file over the app's preferences file, then rereads it so AppConfig
		// holds the restored values.
		copyFile("/persist/com.talletia.RetailShow_preferences.xml", 
				context.getFilesDir().getParentFile().getPath() + "/shared_prefs/com.talletia.RetailShow_preferences.xml");
		//reload settings
		AppConfig.loadSettings(context);
	
		Log.d("RetailshowUtil", "restore time " + AppConfig.backupTime);
		if(AppConfig.backupTime > 0){
			// setCurrentTimeMillis returns false when the clock cannot be set; the saved time is
			// cleared either way.
			boolean success = SystemClock.setCurrentTimeMillis(AppConfig.backupTime);
			Log.d("RetailshowUtil", "restore time " + (success ? "success" : "failed"));
			// Cleared both in memory and on disk so a later restore does not set the clock back
			// again.
			AppConfig.backupTime = 0;
			//after success, clear the original setting
			SharedPreferences.Editor editor = AppConfig.preferences.edit();
			editor.putLong("backup_time", 0);
			editor.commit();
		}
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		try{
			// An empty zone ID, the loadSettings default, skips the time zone change.
			if(AppConfig.backupTimezone != null && !"".equals(AppConfig.backupTimezone)){
	        	Log.d("RetailshowUtil", "restore timezone " + AppConfig.backupTimezone);
				am.setTimeZone(AppConfig.backupTimezone);
	        }
		}catch(Exception e){
			e.printStackTrace();
		}

		// Recomputed because the clock and performFrTime may both have just changed.
		checkFrTime(); //decide whether time has passed or not
		
		return;
	}
    
    private static class RestoreThread extends Thread
    {
        private List<RestoreComposer>   backupTasks = null;
        
        public RestoreThread(List<RestoreComposer> backupTasks)
        {
            this.backupTasks = backupTasks;
        }
        
        /**
         * Works in two passes: every composer is prepared and counted first, so the summed total
         * reaches progressReporter through onStep before any data is written. Each composer then
         * executes in list order, and onCancel is always called at the end, even when the list is
         * empty.
         */
        public void run()
        {
        	//restore the backup task
            ConfigManager.getInstance().resetConfig();
            // The config is reset before version info is loaded from the same folder startRestore
            // reads.
            ConfigManager.getInstance().loadVersionInfo("/system/media/demo/");
            
            //start backup/restore task
            Log.d("RetailshowUtil", "RestoreThread run, reporter = " + progressReporter);
            int postMsgAllComposerDataCount = 0;
            for (RestoreComposer composer : backupTasks)
            {
            	composer.setListener(progressReporter);//attach callback
                composer.prepare();//query data
                // The sum covers all composers, so a reported total of 0 means nothing to restore.
                postMsgAllComposerDataCount += composer.getTotal();//find data to restore
            }
            Log.d("RetailshowUtil", "postMsgAllComposerDataCount " + postMsgAllComposerDataCount);
            
            progressReporter.onStep(postMsgAllComposerDataCount);
            
            //now start and execute
            for (RestoreComposer item : backupTasks)
            {
                item.notifyStarted();//send started msg
                // execute performs the restore, and its result is stored back on the same
                // composer.
                item.setResult(item.execute());//write to database
            }

            progressReporter.onCancel();
        }
    }
    
}
