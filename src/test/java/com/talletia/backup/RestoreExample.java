/*
 * Runs a full restore inside Robolectric, taking the backup path and the list of types from system
 * properties and building one composer per type. Every composer is prepared first so their totals
 * can be summed; then each one runs in turn while a Handler on the main looper prints each
 * listener event. Empty device stores are registered before anything is restored. Afterwards the
 * main looper is idled so the queued events print, then each type's provider rows are dumped, with
 * the wallpaper for FAVORITES and the commands recorded by AppsBinderClient.
 */
package com.talletia.backup;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.talletia.backup.application.jni.AppsBinderClient;
import com.talletia.backup.config.ConfigManager;
import com.talletia.backup.listener.HandlerBackupListener;
import com.talletia.backup.restore.DataType;
import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.restore.RestoreComposerFactory;
import com.talletia.standin.DeviceStores;
import com.talletia.standin.WallpaperShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the restore library on a backup folder the way RetailShowUtil's RestoreThread does, with the
 * device's stores stood in for:
 * mvn -q test -Dtest=RestoreExample -Dbackup=DIR -Dtypes=PHONEBOOK,SMS
 * DIR may be a .zip for the types that read one; its backup.xml is then the one beside it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class RestoreExample {

	/**
	 * Event names indexed by Message.what as the handler below reads them: 0 to 2 carry a DataType
	 * ordinal in arg1, and 3 carries the total in arg1.
	 */
	private static final String[] EVENTS = { "start", "finish", "progress", "total", "cancel" };

	@Test
	public void restore() {
		Context context = RuntimeEnvironment.getApplication();
		// -Dbackup is required: when it is unset, dir is null and new File(dir) throws
		// NullPointerException.
		String dir = System.getProperty("backup");
		DeviceStores.register();
		File backup = new File(dir);
		// A .zip path reads its version info from the folder that holds it; a folder path is used
		// as it is.
		ConfigManager.getInstance().loadVersionInfo(backup.isFile() ? backup.getParent() : dir);

		List<RestoreComposer> composers = new ArrayList<RestoreComposer>();
		// Names are trimmed, so "PHONEBOOK, SMS" also works; an unknown name makes
		// DataType.valueOf throw IllegalArgumentException.
		for (String type : System.getProperty("types", "PHONEBOOK,SMS").split(",")) {
			composers.add(RestoreComposerFactory.create(DataType.valueOf(type.trim()), context, dir));
		}
		HandlerBackupListener listener = new HandlerBackupListener(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// what 0 to 2 prints the type name and arg2, what 3 prints arg1, and anything else
				// prints no detail; for example, what 3 with arg1 40 prints "listener: total 40".
				String type = msg.what < 3 ? DataType.values()[msg.arg1] + " " + msg.arg2 : msg.what == 3 ? "" + msg.arg1 : "";
				System.out.println("listener: " + EVENTS[msg.what] + " " + type + (msg.obj == null ? "" : " result " + msg.obj));
			}
		});

		// Every composer is prepared before any of them runs, so the summed total reaches the
		// listener through onStep before the first execute.
		int total = 0;
		for (RestoreComposer composer : composers) {
			composer.setListener(listener);
			composer.prepare();
			total += composer.getTotal();
		}
		listener.onStep(total);
		for (RestoreComposer composer : composers) {
			composer.notifyStarted();
			composer.setResult(composer.execute());
		}
		listener.onCancel();
		// Messages posted to the main looper wait until it is idled, so the listener lines print
		// here, after the whole restore, and not while it runs.
		shadowOf(Looper.getMainLooper()).idle();

		for (RestoreComposer composer : composers) {
			System.out.println(composer.getType() + " result " + composer.getResult());
			for (String uri : stores(composer.getType())) {
				Cursor cursor = context.getContentResolver().query(Uri.parse(uri), null, null, null, null);
				System.out.println("  " + uri + ": " + cursor.getCount() + " rows");
				while (cursor.moveToNext()) {
					StringBuilder row = new StringBuilder("    ");
					for (int i = 0; i < cursor.getColumnCount(); i++) {
						if (!cursor.isNull(i)) {
							// Null columns are left out, and blob columns print only their length,
							// such as "<2048 bytes>".
							row.append(cursor.getColumnName(i)).append('=').append(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB
									? "<" + cursor.getBlob(i).length + " bytes>" : cursor.getString(i)).append(' ');
						}
					}
					System.out.println(row);
				}
				cursor.close();
			}
			if (composer.getType() == DataType.FAVORITES) {
				// WallpaperShadow keeps whatever bitmap setBitmap last received in a static field,
				// which is null when none was set.
				Bitmap wallpaper = WallpaperShadow.wallpaper;
				System.out.println("  wallpaper: " + (wallpaper == null ? "none" : wallpaper.getWidth() + "x" + wallpaper.getHeight()));
			}
		}
		System.out.println("root daemon received: " + AppsBinderClient.COMMANDS);
	}

	/**
	 * Content URIs to dump for each type. ALARM lists two clock authorities, and a type with no
	 * case here, such as FAVORITES, dumps no rows.
	 */
	private static String[] stores(DataType type) {
		switch (type) {
		case PHONEBOOK:
			return new String[] { "content://com.android.contacts/raw_contacts", "content://com.android.contacts/data",
					"content://com.android.contacts/groups" };
		case SMS:
			return new String[] { "content://sms" };
		case MMS:
			return new String[] { "content://mms", "content://mms/addr", "content://mms/part" };
		case CALENDAR:
			return new String[] { "content://com.android.calendar/events" };
		case CALLHISTORY:
			return new String[] { "content://call_log/calls" };
		case BROWSER:
			return new String[] { "content://browser/bookmarks" };
		case SETTINGS:
			return new String[] { "content://settings/system" };
		case ALARM:
			return new String[] { "content://talletia.com.cn.alarmclock/alarm", "content://com.android.deskclock/alarm" };
		case NOTES:
			return new String[] { "content://talletia.com.cn.provider.NotePad/notes" };
		case ZTEBROWSER:
			return new String[] { "content://com.ume.browser.bookmark/bookmarks" };
		default:
			return new String[0];
		}
	}
}
