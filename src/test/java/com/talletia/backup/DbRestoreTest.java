/*
 * Builds backup folders in a temporary folder, holding SQLite files, a backup.xml component list,
 * a zip, an image and APK files. Each restore then runs in the app's order: create through
 * RestoreComposerFactory, prepare, execute, setResult. The checks cover the result codes (8193
 * written, 8194 failed, 8197 empty table), row counts read back through the content resolver after
 * DeviceStores.register, the wallpaper recorded by WallpaperShadow, and the commands
 * AppsBinderClient collected.
 */
package com.talletia.backup;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;

import com.talletia.backup.application.jni.AppsBinderClient;
import com.talletia.backup.config.ConfigManager;
import com.talletia.backup.restore.DataType;
import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.restore.RestoreComposerFactory;
import com.talletia.standin.DeviceStores;
import com.talletia.standin.WallpaperShadow;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The database, settings, wallpaper and app restores through RestoreComposerFactory. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperShadow.class)
public class DbRestoreTest {

	/**
	 * One restore case. file is the path under the backup folder. entry is the zip entry name, or
	 * null for no zip route. component is the backup.xml name. store is the content URI counted
	 * afterwards. total is the expected getTotal, and stored is the expected row count. columns[0]
	 * is the table and the rest are its columns, with each row giving values in that order.
	 */
	private static class Db {
		final DataType type;
		final String file, entry, component, store;
		final int total, stored;
		final String[] columns;
		final String[][] rows;

		Db(DataType type, String file, String entry, String component, String store, int total, int stored, String[] columns, String[]... rows) {
			this.type = type;
			this.file = file;
			this.entry = entry;
			this.component = component;
			this.store = store;
			this.total = total;
			this.stored = stored;
			this.columns = columns;
			this.rows = rows;
		}
	}

	/**
	 * Kept as its own field so the empty-table test can reuse its file, columns and store.
	 */
	private static final Db CALLS = new Db(DataType.CALLHISTORY, "CallHistory/CallHistory.db", "callHistory/CallHistory.db",
			"callHistory", "content://call_log/calls", 2, 2, new String[] { "calls", "number", "date", "duration", "type" },
			new String[] { "13800138000", "1367900000000", "65", "1" }, new String[] { "10086", "1367910000000", "0", "3" });
	private static final Db[] DBS = { CALLS,
			new Db(DataType.NOTES, "Note/note.db", "notes/note.db", "notes", "content://talletia.com.cn.provider.NotePad/notes", 2, 2,
					new String[] { "notes", "title", "note", "created" }, new String[] { "Shopping", "milk", "1367900000000" },
					new String[] { "Demo", "at 9", "1367910000000" }),
			new Db(DataType.ALARM, "Alarm/alarm.db", "alarms/alarm.db", "alarms", "content://talletia.com.cn.alarmclock/alarm", 2, 2,
					new String[] { "alarms", "hour", "minutes", "daysofweek", "enabled", "message" },
					new String[] { "7", "30", "31", "1", "Work" }, new String[] { "9", "0", "96", "0", "Weekend" }),
			new Db(DataType.BROWSER, "Browser/bookmark.db", "browser/bookmark.db", "browser", "content://browser/bookmarks", 2, 2,
					new String[] { "bookmarks", "title", "url", "bookmark" }, new String[] { "Example", "http://example.com/", "1" },
					new String[] { "Android", "http://www.android.com/", "1" }),
			// the store keeps its root folder beside the two bookmarks; this browser has no zip route
			new Db(DataType.ZTEBROWSER, "ZTEBrowser/bookmark.db", null, "zteBrowser", "content://com.ume.browser.bookmark/bookmarks", 2, 3,
					new String[] { "bookmarks", "title", "url", "folder", "parent", "bookmark" },
					new String[] { "Example", "http://example.com/", "0", "1", "1" }, new String[] { "News", "http://news.example.com/", "0", "1", "1" }),
			// progress runs per group of keys, so the total is the two groups
			new Db(DataType.SETTINGS, "Setting/settings.db", "settings/settings.db", "settings", "content://settings/system", 2, 3,
					new String[] { "system", "name", "value" }, new String[] { "speed_number2", "10086" },
					new String[] { "screen_brightness", "180" }, new String[] { "screen_off_timeout", "60000" }) };

	/**
	 * Each test gets a fresh folder, so the "backup" folder name never collides between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Runs before every test, so each test starts after the same store setup.
		DeviceStores.register();
	}

	@Test
	public void restoresEachDatabaseOnceAlsoFromZip() throws IOException {
		File dir = tmp.newFolder("backup");
		File zip = new File(tmp.newFolder("zip"), "backup.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		StringBuilder xml = new StringBuilder("<root><component_list>");
		for (Db db : DBS) {
			// Every case gets its database under dir. Only cases with an entry also go into the
			// zip, under the entry name, which can differ from the folder path, as
			// callHistory/CallHistory.db does from CallHistory/CallHistory.db.
			File file = write(new File(dir, db.file), db.columns, db.rows);
			if (db.entry != null) {
				out.putNextEntry(new ZipEntry(db.entry));
				out.write(Files.readAllBytes(file.toPath()));
			}
			// The count is the number of backup rows: 2 for calls, 3 for settings.
			xml.append("<component name=\"").append(db.component).append("\"><count>").append(db.rows.length).append("</count></component>");
		}
		out.close();
		// loadVersionInfo reads this folder's backup.xml, so the file must exist before it is
		// called and before any restore runs.
		Files.write(new File(dir, "backup.xml").toPath(), xml.append("</component_list></root>").toString().getBytes());
		ConfigManager.getInstance().loadVersionInfo(dir.getPath());

		// a second run finds every row already there
		for (int i = 0; i < 2; i++) {
			// Each database is restored twice, and stored must hold after both passes, so the
			// second run does not insert rows that are already there.
			for (Db db : DBS) {
				RestoreComposer composer = run(db.type, dir.getPath());
				// The messages carry the type so that a failure names its case.
				assertEquals(db.type + " total", db.total, composer.getTotal());
				assertEquals(db.type.toString(), 8193, composer.getResult());
				assertEquals(db.type + " rows", db.stored, count(db.store));
			}
		}

		// Registering again means the zip restores run after the same setup as the folder runs
		// did.
		DeviceStores.register();
		for (Db db : DBS) {
			if (db.entry != null) {
				// Cases with a null entry are skipped, since backup.zip has nothing for them.
				assertEquals(db.type.toString(), 8193, run(db.type, zip.getPath()).getResult());
				assertEquals(db.type + " rows", db.stored, count(db.store));
			}
		}
	}

	@Test
	public void emptyTableGives8197AndClearsNothing() throws IOException {
		ContentValues call = new ContentValues();
		call.put("number", "10086");
		// One row is put in the call store first, so the test can show the empty restore leaves
		// it.
		context.getContentResolver().insert(Uri.parse(CALLS.store), call);
		File dir = tmp.newFolder("backup");
		// No rows are passed, so the table exists with its columns but is empty.
		write(new File(dir, CALLS.file), CALLS.columns);

		assertEquals(8197, run(DataType.CALLHISTORY, dir.getPath()).getResult());
		// The earlier row is still there, so the empty backup did not clear the store.
		assertEquals(1, count(CALLS.store));
	}

	@Test
	public void setsTheWallpaper() throws IOException {
		File dir = tmp.newFolder("backup");
		new File(dir, "Desktop").mkdir();
		// a 2x2 PNG
		Files.write(new File(dir, "Desktop/wallpaper.png").toPath(), Base64.decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4zwAE/xkgFAAb8gP91pbyKwAAAABJRU5ErkJggg==", 0));
		// WallpaperShadow.wallpaper is static, so it is reset to make the check below see only
		// this restore's result.
		WallpaperShadow.wallpaper = null;

		// The wallpaper is restored under DataType.FAVORITES, from Desktop/wallpaper.png.
		assertEquals(8193, run(DataType.FAVORITES, dir.getPath()).getResult());
		// A width of 2 shows that the bitmap decoded from the file is the one that was set.
		assertEquals(2, WallpaperShadow.wallpaper.getWidth());
	}

	@Test
	public void sendsAnInstallCommandForEachApkAndFailsOneNotRead() throws IOException {
		File dir = tmp.newFolder("backup");
		File apps = new File(dir, "App");
		apps.mkdir();
		// aapt's package of a manifest with the label "Demo" and the platform's default app icon
		Files.copy(new File("src/test/apps/demo.apk").toPath(), new File(apps, "a.apk").toPath());
		assertEquals(8193, run(DataType.APPS, dir.getPath()).getResult());

		// installed, but its data can't be restored without reading it
		new File(apps, "b.apk").createNewFile();
		// COMMANDS is static and keeps the first run's command, so it is cleared to hold only the
		// second run's commands.
		AppsBinderClient.COMMANDS.clear();
		assertEquals(8194, run(DataType.APPS, dir.getPath()).getResult());
		// Compared as sets, so the order in which the two files are handled does not matter. Each
		// command joins the APK path and the fixed fields with ';', and the empty b.apk gets one
		// as well.
		assertEquals(new HashSet<String>(Arrays.asList(apps + "/a.apk;ZTE;install;0", apps + "/b.apk;ZTE;install;0")),
				new HashSet<String>(AppsBinderClient.COMMANDS));
	}

	/**
	 * Follows the app's order: prepare before execute, and execute's return stored through
	 * setResult so that getResult reads it.
	 */
	private RestoreComposer run(DataType type, String path) {
		RestoreComposer composer = RestoreComposerFactory.create(type, context, path);
		composer.prepare();
		composer.setResult(composer.execute());
		return composer;
	}

	private int count(String store) {
		// No projection or selection, so every row of the store is counted; a null cursor would
		// end the test with an exception.
		Cursor cursor = context.getContentResolver().query(Uri.parse(store), null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/** A backup database holding the table columns[0] with the other columns and the rows. */
	private static File write(File file, String[] columns, String[]... rows) {
		// Creates the parent folders, such as Setting/ under the backup folder, which the database
		// open needs.
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		String[] names = Arrays.copyOfRange(columns, 1, columns.length);
		// For CALLS this gives CREATE TABLE calls (_id INTEGER PRIMARY KEY, number, date,
		// duration, type). The columns have no declared type, and SQLite fills _id.
		db.execSQL("CREATE TABLE " + columns[0] + " (_id INTEGER PRIMARY KEY, " + String.join(", ", names) + ")");
		for (String[] row : rows) {
			ContentValues values = new ContentValues();
			for (int i = 0; i < names.length; i++) {
				// Each value is put as a string. row[i] goes with names[i], so a row needs at
				// least as many entries as there are names.
				values.put(names[i], row[i]);
			}
			db.insert(columns[0], null, values);
		}
		db.close();
		return file;
	}
}
