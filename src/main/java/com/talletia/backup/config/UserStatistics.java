/*
 * Records launch timestamps in shared preferences and uploads them at most once a day as a JSON
 * launch report. initialize must run first: it stores the context and loads the saved timestamp
 * list and last upload date, which every other method reads. sendStatistics appends the current
 * time and saves the list. When no upload has happened today and Wi-Fi has an address, it starts a
 * background thread that POSTs the report; a 200 reply clears the list and records today's date.
 * The state lives in static fields shared by the calling thread and the upload thread.
 */
package com.talletia.backup.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserStatistics {
	private static String timeRecords;
	private static Context context;
	private static String lastUploadDate;

	/**
	 * Strips one pair of surrounding double quotes, so "\"ab\"" becomes "ab". A single quote
	 * character is returned unchanged, because the length must exceed 1.
	 */
	private static String trimQuotes(String source) {
		if (source == null) {
			return source;
		} else {
			int len = source.length();
			if (len > 1 && source.charAt(0) == '\"' && source.charAt(len - 1) == '\"')
				return source.substring(1, len - 1);
		}
		return source;
	}

	/**
	 * The timestamp is saved before the upload attempt, so it survives a failed upload. The upload
	 * runs once a day, only while Wi-Fi reports a non-zero IP address.
	 */
	public static void sendStatistics() {
		appendTime();
		saveTime();
		if (!isUploadedToday()) {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo.getIpAddress() != 0) {
				UserStatistics.startUpload();
			}
		}
	}

	public static void initialize(Context c) {
		context = c;
		SharedPreferences prefs = context.getSharedPreferences(
				"backup_sdk", Context.MODE_PRIVATE);
		timeRecords = prefs.getString("TIME", "");
		// The default "0" never equals a yyyy-MM-dd string, so before any upload isUploadedToday
		// is false.
		lastUploadDate = prefs.getString("UPLOAD_DATE", "0");
	}

	private static String buildLaunchJson(Context context) {
		JSONObject json = new JSONObject();
		JSONArray jsonArray = new JSONArray();

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		try {
			json.put("type", "launch");
			telephonyManager.getDeviceId();
			json.put("id", buildDeviceId());
			json.put("sn","3");
			json.put("an", "604");
			json.put("am", "2.0.4");

			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			json.put("w", trimQuotes(wifiInfo.getBSSID()));
			json.put("m", "com.talletia.backup.backup_sdk");

			json.put("ce", "MCC=460;MNC=00;LAC=33033;CID=14606");
			json.put("i", "7a74652e6261636b75702e636c6f7564");
			// Each comma-separated entry becomes one string in the "ts" array; an empty list gives
			// an empty array.
			if (!timeRecords.isEmpty()) {
				String[] times = timeRecords.split(",");
				for (String s : times) {
					jsonArray.put(s);
				}
			}
			json.put("ts", jsonArray);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	private static String toHexId(String oid) {
		String hs;
		String hid = null;
		long num;
		try {
			// A null input throws here and the method returns null. Input starting with a digit
			// but containing hex letters goes to the decimal branch, where parseLong fails and the
			// method also returns null.
			char first = oid.charAt(0);
			if ((first >= 'A' && first <= 'F') || (first >= 'a' && first <= 'f')) {
				// Truncating to 14 hex digits keeps the sum below Long.MAX_VALUE. For example,
				// "a1" is 161, and 2000000000000000000 + 161 becomes the hex id.
				if (oid.length() >= 15)
					oid = oid.substring(0, 14);
				num = Long.parseLong(oid, 16);
				num += 2000000000000000000L;
				hs = Long.toHexString(num);
				if (num == 2000000000000000000L)
					return hid;
			} else {
				// Truncating to 15 decimal digits keeps the sum in range. For example, "123" gives
				// 1000000000000000123, and "0" gives exactly the offset and so returns null.
				if (oid.length() >= 16) {
					oid = oid.substring(0, 15);
				}
				num = Long.parseLong(oid);
				num += 1000000000000000000L;
				hs = Long.toHexString(num);
				if (num == 1000000000000000000L)
					return hid;
			}
			hid = hs;
		} catch (Exception e) {
			return hid;
		}
		return hid;
	}

	public static void startUpload() {
		// The upload runs off the caller's thread, and its return code is discarded.
		new Thread(new Runnable() {
			public void run() {
				uploadData();
			}
		}).start();
	}

	private static int uploadData() {
		int ret = -1;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(
					"https://stats.example/dcs3/DataCollection?cmd=saveData");
			connection = (HttpURLConnection) url
					.openConnection();
			// Redirects are not followed, so a 3xx reply counts as a failed upload.
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-type",
					"application/json");
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			// Encodes the body with the platform default charset. Content-Length is then taken
			// from the byte count, not the character count.
			byte[] buffer = buildLaunchJson(context).getBytes();
			connection.setRequestProperty("Content-Length",
					String.valueOf(buffer.length));
			OutputStream outStream = connection.getOutputStream();
			outStream.write(buffer);
			outStream.flush();
			outStream.close();
			// Only a 200 counts as success. The list is cleared before saveUploadDate, so the
			// empty list and the date are stored in one commit.
			if (connection.getResponseCode() == 200) {
				timeRecords = "";
				ret = 0;
				saveUploadDate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return ret;
	}

	private static void appendTime() {
		// The Calendar month field is zero-based, so the 1 passed here means the second month of
		// the year.
		long startTime = new GregorianCalendar(2000, 1, 1, 0, 0, 0)
				.getTimeInMillis();
		// Whole seconds since that reference point, cast to int.
		int result = (int) ((System.currentTimeMillis() - startTime) / 1000);
		Log.i("User", "addtime date:" + result);
		// A comma goes only between entries, never before the first.
		if (!timeRecords.isEmpty()) {
			timeRecords += ",";
		}
		timeRecords += result;
	}

	private static void saveUploadDate() {
		SharedPreferences prefs = context.getSharedPreferences(
				"backup_sdk", Context.MODE_PRIVATE);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		lastUploadDate = sdf.format(new Date());
		prefs.edit().putString("TIME", timeRecords)
				.putString("UPLOAD_DATE", lastUploadDate)
				.commit();
	}

	private static void saveTime() {
		SharedPreferences prefs = context.getSharedPreferences(
				"backup_sdk", Context.MODE_PRIVATE);
		// commit() writes synchronously, so the list survives even if the upload thread never
		// finishes.
		prefs.edit().putString("TIME", timeRecords).commit();
	}

	private static boolean isUploadedToday() {
		boolean ret = false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String today = sdf.format(new Date());
		// Compares local calendar dates formatted as yyyy-MM-dd.
		if (today.equals(lastUploadDate)) {
			ret = true;
		}
		return ret;
	}

	private static String buildDeviceId() {
		String hid = null;
		String androidId = null;
		String imei = null;
		try {
			androidId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			// The first character of ANDROID_ID is dropped. If ANDROID_ID is null, this throws,
			// androidId stays null, imei stays null, and the method returns null.
			androidId = androidId.substring(1);
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager.getDeviceId() != null) {
				imei = telephonyManager.getDeviceId();
			} else {
				Log.e("UserStatistics", "NO IMEI");
				imei = null;
			}
		} catch (Exception e) {
			Log.v("UserStatistics", e.toString());
			imei = null;
		}
		// The IMEI-based id is preferred. The Android ID is used only when the IMEI is missing or
		// toHexId gives null.
		hid = toHexId(imei);
		if (hid == null) {
			hid = androidId;
		}
		return hid;
	}
}
