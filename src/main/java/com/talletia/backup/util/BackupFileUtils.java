/*
 * Static helpers for backup and restore: they read per-type item counts, turn stored SIM
 * identifiers into this device's SIM id, join paths into binder command strings, build
 * phone-number lists for SQL, guess text encodings, create directories and extract zip entries.
 * The SIM helpers share the simInfoEnabled flag. They also probe provider columns through
 * hasColumn, and detectSmsSimColumns and detectMmsSimColumns store those answers in FeatureConfig.
 * Native access goes through isNativeServiceAvailable, which initialises only once: it loads the
 * JNI library from a raw resource, connects a binder client and caches whether this worked.
 */
package com.talletia.backup.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;

import com.talletia.backup.binder.BinderClientConnection;
import com.talletia.backup.config.ConfigManager;
import com.talletia.backup.config.FeatureConfig;
import com.talletia.backup.config.ResourceIdResolver;
import com.talletia.backup.restore.DataType;
import com.talletia.backup.vcard.MmsSimConfig;
import com.talletia.backup.vcard.SmsRestoreFinisher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BackupFileUtils implements BaseColumns {
	private static final Uri SIM_INFO_URI = Uri
			.parse("content://telephony/siminfo");
	/**
	 * When set, convertSimId turns a slot number into the _id of the matching siminfo row.
	 */
	public static boolean simInfoEnabled = false;

	private static int pendingCount = 0;
	private static int pendingFlag = 0;
	
	/**
	 * Reads the stored count for the given type from ConfigManager; any type without a case here
	 * leaves count at 0.
	 */
	public static int getDataTypeCount(DataType dataType) {
		int count = 0;
		switch (dataType) {
		case PHONEBOOK:
			count = ConfigManager.getInstance().getContactsCount();
			break;
		case SMS:
			count = ConfigManager.getInstance().getSmsNumber();
			break;
		case MMS:
			count = ConfigManager.getInstance().getMmsNumber();
			break;
		case CALENDAR:
			count = ConfigManager.getInstance().getCalendarCount();
			break;
		case CALLHISTORY:
			count = ConfigManager.getInstance().getCallHistoryCount();
			break;
		case BROWSER:
			count = ConfigManager.getInstance().getBrowserCount();
			break;
		case SETTINGS:						
			count = ConfigManager.getInstance().getSettingsCount();
			break;		
		case ALARM:			
			count = ConfigManager.getInstance().getAlarmsCount();
			break;
		case NOTES:			
			count = ConfigManager.getInstance().getNotesCount();
		    break;
		case FAVORITES:			
			count = ConfigManager.getInstance().getDesktopCount();
		    break;
		case GALLERY:
			count = ConfigManager.getInstance().getPictureCount();
            break;	
         case ZTEBROWSER:				
			count = ConfigManager.getInstance().getZteBrowserCount();
		    break;
		}
		return count;
	}

	/**
	 * Maps a zero-based slot to the _id of its siminfo row. A negative slot, a null cursor or an
	 * empty result each give 1, so the method does not return null. A missing _id column throws
	 * from getColumnIndexOrThrow, and the cursor is still closed in finally.
	 */
	public static Long getSimIdForSlot(Context context, long slot) {
		Long result = null;
		if (slot < 0L) {
			result = 1L;
		} else {
			Cursor cursor = context.getContentResolver().query(SIM_INFO_URI,
					null, "slot=?",
					new String[] { String.valueOf(slot) }, null);
			try {
				if ((cursor != null) && (cursor.moveToFirst())) {
					result = Long.valueOf(cursor.getLong(cursor
							.getColumnIndexOrThrow("_id")));
				} else {
					result = 1L;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return result;
	}

	/**
	 * Turns the SIM value stored in a backup into the id used on this device. Null becomes 0 and
	 * non-numeric text throws NumberFormatException. The two shift steps each turn 1 or 2 into 0
	 * or 1, and both can apply. For example, with the simId and simIndex columns present and an
	 * msim feature on, "2" becomes 1 and then 0.
	 */
	public static String convertSimId(String adpSimId, Context context) {
		SmsRestoreFinisher smsFinisher = new SmsRestoreFinisher(context);
		MmsSimConfig mmsSimConfig = new MmsSimConfig(context);
		long simId = (adpSimId == null) ? 0L : Long.parseLong(adpSimId);

		if ((smsFinisher.simIdEnabled) || (mmsSimConfig.simIdEnabled)) {
			if (((FeatureConfig.getInstance().getMsimByReflection()) || (FeatureConfig
					.getInstance().getMsimMarvell()))
					&& ((simId == 1L) || (simId == 2L))) {
				simId -= 1L;
			}
		}
		if (((smsFinisher.simIndexEnabled) || (mmsSimConfig.simIndexEnabled))
				&& ((simId == 1L) || (simId == 2L))) {
			simId -= 1L;
		}
		// On a model-list device the value is read as a one-based slot. A slot below 0 gives -1,
		// or 1 when simInfoEnabled is set. With simInfoEnabled, a slot of 0 or more gives that
		// slot's siminfo _id; without it, the value is left as is.
		if (ConfigManager.getInstance().isInModelList()) {
			long slot = simId - 1L;
			if (slot < 0L) {
				simId = -1L;
			}
			// map the slot index to the _id of the siminfo table
			if (simInfoEnabled) {
				if (slot < 0L) {
					simId = 1L;
				} else {
					simId = getSimIdForSlot(context, slot);
				}
			}
		}
		return String.valueOf(simId);
	}

	/**
	 * Joins source, target, argument and command code with semicolons. Paths under
	 * /storage/emulated/0/ are rewritten to /storage/emulated/legacy/, so /storage/emulated/0/a.db
	 * becomes /storage/emulated/legacy/a.db; other paths pass through unchanged.
	 */
	public static String buildBinderCommand(String sourcePath, String targetPath,
			String argument, String commandCode,
			Context context) {
		String source = sourcePath;
		String target = targetPath;

		/**
		 * 用"/storage/emulated/legacy/"  替换 "/storage/emulated/0/"
		 */
		if (target
				.startsWith("/storage/emulated/0/")) {
			target = ("/storage/emulated/legacy/" + target
					.substring("/storage/emulated/0/"
							.length()));
		}
		if (source
				.startsWith("/storage/emulated/0/"))
			source = "/storage/emulated/legacy/"
					+ source.substring(
							"/storage/emulated/0/"
							.length());

		return source + ";" + target + ";" 
				+ argument + ";" + commandCode;
	}

	/**
	 * Streams a raw resource into the app's private file area 2048 bytes at a time, and passes
	 * mode straight to openFileOutput, so MODE_PRIVATE replaces an existing file. A bad resource
	 * id throws from openRawResource before the try. Read or write errors are only printed, so a
	 * failure can leave a partial file without the caller knowing.
	 */
	public static void copyRawResource(Context context, String filename, int resourceId,
			int mode) {
		FileOutputStream fos = null;
		InputStream is = context.getResources().openRawResource(resourceId);

		try {
			fos = context.openFileOutput(filename, mode);
			byte[] buffer = new byte[2048];
			int n ;
			while ((n = is.read(buffer)) != -1) {
				fos.write(buffer, 0, n);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
	}
	
	private static void closeQuietly(BufferedInputStream b) {
		if (b != null) {
			try {
				b.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Guesses a text file's charset and defaults to GBK. A byte-order mark decides first.
	 * Otherwise the bytes are scanned up to the first 3-byte UTF-8 lead byte: if two continuation
	 * bytes follow it the result is UTF-8, else GBK. A stray continuation byte, a byte of 240 or
	 * more, or a broken 2-byte sequence stops the scan with GBK. An empty, missing or unreadable
	 * file also gives GBK.
	 */
	public static String detectEncoding(String fpath) {
		String strEnc = "GBK";
		File file = new File(fpath);
		BufferedInputStream is = null;
		byte[] bom = new byte[3];
		int n ;
		try {
			int bytesRead = 0;
			is = new BufferedInputStream(new FileInputStream(file));
			// mark and reset move the stream back to its start, so the scan below also examines
			// the first three bytes.
			is.mark(3);
			bytesRead = is.read(bom, 0, 3);
			is.reset();
			if (bytesRead == -1) {
				return strEnc;
			}

			// Java bytes are signed: -1,-2 is FF FE, -2,-1 is FE FF, and -17,-69,-65 is EF BB BF.
			if ((bom[0] == -1) && (bom[1] == -2)) {
				return "UTF-16LE";
			}
			if ((bom[0] == -2) && (bom[1] == -1)) {
				return "UTF-16BE";
			}
			if ((bom[0] == -17) && (bom[1] == -69) && (bom[2] == -65)) {
				return "UTF-8";
			}
			// read() returns 0 to 255, unlike the signed bom bytes. ASCII bytes and valid 2-byte
			// sequences are passed over, so E4 B8 AD gives UTF-8, while C3 A9 alone gives GBK.
			while ((n = is.read()) != -1) {
				if ((n >= 240) || ((128 <= n) && (n <= 191))) {
					break;
				}
				if ((192 <= n) && (n <= 223)) {
					n = is.read();
					if ((128 <= n) && (n <= 191)) {
						continue;
					}
					break;
				}
				if ((224 <= n) && (n <= 239)) {
					n = is.read();
					if ((128 <= n) && (n <= 191)) {
						n = is.read();
						if ((128 <= n) && (n <= 191)) {
							strEnc = "UTF-8";
						}
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(is);
		}

		return strEnc;
	}

	public static boolean isIcsOrLater() {
		return (Integer.parseInt(Build.VERSION.SDK)) >= 14;
	}

	/**
	 * Tests whether a provider accepts a column by asking for it as the only projection. A
	 * non-null cursor means yes. A null cursor or any exception, such as a provider rejecting an
	 * unknown column, means no.
	 */
	public static boolean hasColumn(Context context, String columnName,
			String uri) {
		Cursor cursor = null;
		boolean result = false;

		try {
			cursor = context.getContentResolver().query(
					Uri.parse(uri), new String[] { columnName }, null,
					null, null);
			if (cursor != null)
				result = true;
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	/**
	 * Creates each missing level in turn, adding one '/'-separated part at a time, and returns
	 * false at the first mkdir that fails. For "/sdcard/a/b" the parts are "", "sdcard", "a" and
	 * "b", so it checks "/", "/sdcard/", "/sdcard/a/" and "/sdcard/a/b/". Levels that already
	 * exist are skipped.
	 */
	public static boolean makeDirs(String path) {
		StringBuffer sb = new StringBuffer();
		String[] strArray = path.split("/");
		boolean bCreatSucc = false;
		for (int i = 0; i < strArray.length; i++) {
			sb.append(strArray[i] + "/");
			File dir = new File(sb.toString());
			if (!dir.exists()) {
				bCreatSucc = dir.mkdir();
				BackupLog.info("mkSdDir ret:" + bCreatSucc);
				if (!bCreatSucc) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Copies one non-directory entry of the zip at path to targetPath, and returns true only when
	 * the copy finishes. A missing or directory entry, an unreadable zip or a failed write gives
	 * false and prints the exception. createNewFile's result is only logged: an existing target is
	 * overwritten, and a missing parent directory makes it throw.
	 */
	public static boolean unzipEntry(String path, String entryName, String targetPath) {
		boolean extracted = false;
		try (ZipFile zipFile = new ZipFile(path)) {
			boolean bCreatSucc = false;
			ZipEntry entry = zipFile.getEntry(entryName);
			if ((entry != null) && (!entry.isDirectory())) {
				File loadFile = new File(targetPath);
				bCreatSucc = loadFile.createNewFile();
				BackupLog.info("bCreat:" + bCreatSucc);
				try (InputStream inputStream = zipFile.getInputStream(entry);
						FileOutputStream out = new FileOutputStream(loadFile)) {
					byte[] data = new byte[1024];
					int length;
					while ((length = inputStream.read(data)) != -1) {
						out.write(data, 0, length);
					}
				}
				extracted = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return extracted;
	}

	/**
	 * Doubles each single quote so the text can sit inside an SQL string literal, so O'Neil
	 * becomes O''Neil.
	 */
	public static String escapeQuotes(String string) {
		String str = string;
		if (str.contains("'")) {
			str = str.replace("'", "''");
		}
		return str;
	}

	/**
	 * Returns false below SDK 14 without loading anything. Otherwise the native library is loaded
	 * first. A new binder client then tries connectBinder, and if that fails, checkConnection
	 * decides the result.
	 */
	static boolean initNativeService(Context context) {
		boolean flag = false;
		if (!isIcsOrLater()) {
			flag = false;
		} else {
			loadNativeLibrary(context);

			BinderClientConnection binder = new BinderClientConnection();
			flag = binder.connectBinder();
			if (!flag) {
				flag = binder.checkConnection();
			}
		}
		return flag;
	}

	/**
	 * Returns the part after the last slash or backslash of the trimmed path, so "/a/b/c.txt"
	 * gives "c.txt". A path that ends in a separator gives "", and a path with no separator is
	 * returned whole.
	 */
	public static String getFileName(String filePath) {
		String path = filePath.trim();

		String fileName = "";
		int start = 0;
		if ((path.endsWith("/")) || (path.endsWith("\\"))) {
			return fileName;
		}
		int k = path.length() - 1;
		while (k >= 0) {
			if ((path.charAt(k) == '/') || (path.charAt(k) == '\\')) {
				start = k + 1;
				break;
			}
			k--;
		}
		
		fileName = path.substring(start, path.length());

		return fileName;
	}

	/**
	 * Probes the SMS provider once per SIM-related column, with a separate query each time, and
	 * stores the four answers in FeatureConfig.
	 */
	public static void detectSmsSimColumns(Context context) {
		FeatureConfig.getInstance().setSmsSubId(hasColumn(context, ("sub_id"), "content://sms/"));
		FeatureConfig.getInstance().setSmsSimId(hasColumn(context, ("sim_id"), "content://sms/"));
		FeatureConfig.getInstance().setSmsSimIndex(hasColumn(context, ("sim_index"), "content://sms/"));
		FeatureConfig.getInstance().setSmsPhoneId(hasColumn(context, ("phone_id"), "content://sms/"));
	}
	
	/**
	 * Runs the same four probes as detectSmsSimColumns, against the MMS provider.
	 */
	public static void detectMmsSimColumns(Context context) {
		FeatureConfig.getInstance().setMmsSubId(hasColumn(context, ("sub_id"), "content://mms/"));
		FeatureConfig.getInstance().setMmsSimId(hasColumn(context, ("sim_id"), "content://mms/"));
		FeatureConfig.getInstance().setMmsSimIndex(hasColumn(context, ("sim_index"), "content://mms/"));
		FeatureConfig.getInstance().setMmsPhoneId(hasColumn(context, ("phone_id"), "content://mms/"));
	}


	/**
	 * Builds the tail of a quoted SQL list of number forms. Spaces are removed and the last 11
	 * characters kept; if exactly 11 remain, a 3-4-4 spaced form is made too. The +86 form uses
	 * the full space-free number. "138 0013 8000" gives 13800138000','+8613800138000','+86 138
	 * 0013 8000','138 0013 8000'). With fewer than 11 characters the spaced form is empty.
	 */
	public static String buildPhoneNumberVariants(String number) {
		int numberLen = 0;
		String numStr86 = "";

		String noSpaces = number.replace(" ", "");
		String result = noSpaces;
		numberLen = result.length();

		if (numberLen > 11) {
			result = result.substring((numberLen - 11));
			numberLen = result.length();
		}

		if (numberLen == 11) {
			numStr86 = result.substring(0, 3) + " " + result.substring(3, 7)
					+ " " + result.substring(7, 11);
		}
		
		// The result has no opening quote for its first value and ends with ')', so it only forms
		// a valid list after text ending in ('.
		result = result + "','+86" + noSpaces 
				+ "','+86 " + numStr86 + "','"
				+ numStr86 + "')";

		return result;
	}

	static int nativeServiceState = 0;// 0:未初始化; 1:成功 ; 2:失败

	/**
	 * Initialises the native service on the first call and stores the outcome in
	 * nativeServiceState. Later calls return at once: true after success, and false after failure
	 * with no retry.
	 */
	public static boolean isNativeServiceAvailable(Context context) {
		boolean flag = true;
		switch (nativeServiceState) {
		case 0:
			boolean ret = initNativeService(context);
			if (ret) {
				nativeServiceState = 1;
			} else {
				nativeServiceState = 2;
				flag = false;
			}
		// Case 0 has no break, so it falls into this break and returns the flag it set.
		case 1:
			break;
		default:
			flag = false;
		}
		return flag;
	}

	/**
	 * Set only when a load attempt gets past the early return, so an unresolved resource id lets a
	 * later call try again.
	 */
	static boolean nativeLoaded = false;

	/**
	 * Sends the InitRawFiles broadcast, finds the raw library resource by name, copies it to
	 * libjniapp6939.so in the files directory and loads it by absolute path. An id of -1 or 0
	 * returns before nativeLoaded is set. If loading the copied file throws UnsatisfiedLinkError,
	 * the library is looked up by name instead, and an error from that reaches the caller.
	 */
	private static void loadNativeLibrary(Context context) {
		if (!nativeLoaded) {
			Intent intent = new Intent();
			intent.setAction("com.talletia.backup.InitRawFiles");
			context.sendBroadcast(intent);

			try {
				int rawId = ResourceIdResolver.resolveResourceId(context, "R.raw.libjniapp6939");
				if (rawId == -1 || rawId == 0) {
					return;
				}
				copyRawResource(context, "libjniapp6939.so", rawId,
						Context.MODE_PRIVATE);
				System.load(context.getFilesDir() + "/libjniapp6939.so");
			} catch (UnsatisfiedLinkError e) {
				System.loadLibrary("jniapp6939");
			}

			nativeLoaded = true;
		}
	}

}
