/*
 * Restores browser bookmarks from a backup table into the browser provider, replacing provider
 * rows that match a backed-up bookmark. prepare runs before any rows are read and records whether
 * both the backup table and the provider have an account_name column. getKeyColumns uses those
 * flags to build the duplicate-check key. accept deletes the matching provider rows and reports no
 * match, so DBBackup.insertRecord inserts the backed-up row in their place.
 */
package com.talletia.backup.db.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.util.BackupConfig;

import java.util.ArrayList;
import java.util.List;

public class BookmarkBackup extends DBBackup {

    /**
     * Set in prepare and never reset, so they stay true for the life of this object once found.
     */
    private boolean accountColumnInBackup;
    private boolean accountColumnInProvider;

    private Context context;

    public BookmarkBackup(RestoreComposer helper) {
        super(helper);
        context = helper.getContext();

        this.logTag = "BrowserBookmarkDBBackup";
    }

    // checks for an "account_name" column and closes the cursor
    private boolean hasAccountColumn(Cursor c) {
        boolean hasAccountColumn = false;
        try {
            int colCount = c.getColumnCount();

            for (int i = 0; i < colCount; i++) {
                if (c.getColumnName(i).equals("account_name"))
                    hasAccountColumn = true;
            }

        } catch (Exception e) {

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return hasAccountColumn;
    }

    @Override
    public ContentValues filterValues(Context context, ContentValues values) {
        return values;
    }

    @Override
    public Uri getContentUri() {
        return Uri.parse("content://browser/bookmarks");
    }

    @Override
    public void prepare(DbConnection conn) {
        Cursor c = null;
        try {
            // The backup table is queried with no filter just to read its column list;
            // hasAccountColumn closes this cursor.
            c = conn.getDatabase().query(getTableName(), null, null, null, null, null, null);
            if (c != null) {
                if (hasAccountColumn(c)) {
                    accountColumnInBackup = true;
                }

                // The provider is queried with the same selection used to clear it, so only
                // bookmark rows with a URL are checked for the column.
                c = new ProviderCursorReader(context, getContentUri()).query(getSelection(), getSelectionArgs());
                if (c != null) {
                    if (hasAccountColumn(c)) {
                        accountColumnInProvider = true;
                    }
                }

            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public boolean isValid(ContentValues values) {
        // Rows with a null or empty url are skipped; restoreCursor still advances progress for
        // them.
        return values.get("url") != null
                && !values.get("url").equals("");
    }

    @Override
    public boolean accept(Cursor cur) {
        // delete the matching bookmarks so that the backed-up ones get inserted
        Uri uri = getContentUri();
        // DBBackup.existsRecord calls this only when the cursor has at least one row, so moving to
        // the first row always succeeds.
        cur.moveToFirst();
        do {
            String itemId = cur.getString(cur.getColumnIndex("_id"));
            this.context.getContentResolver().delete(uri, "_id = " + itemId, null);
        } while (cur.moveToNext());

        // Returning false makes existsRecord report no match, so the backed-up bookmark is
        // inserted after the old matches are deleted.
        return false;
    }

    @Override
    public String getTableName() {
        return "bookmarks";
    }

    @Override
    public String getDbFileName() {
        return "bookmark.db";
    }

    @Override
    public String getSelection() {
        return "bookmark = 1 AND url is NOT null";
    }

    @Override
    public List<String> getKeyColumns() {
        List<String> cols = new ArrayList<String>();
        cols.add("title");
        cols.add("url");
        // account_name joins the key only when both sides have the column. If only one had it, the
        // query would name a missing column or compare values that were never backed up.
        if (accountColumnInBackup && accountColumnInProvider) {
            cols.add("account_name");
        }
        // bookmark is a key column on every SDK except those the two flags mark.
        if (!BackupConfig.isSdk14Or15 && !BackupConfig.isSdk16) {
            cols.add("bookmark");
        }
        return cols;
    }

    @Override
    public String[] getColumns() {
        return new String[] {"url", "visits", "date", "bookmark", "title", "favicon", "thumbnail", "touch_icon",
                "user_entered"};
    }

    @Override
    public int getDbVersion() {

        // Version 1 for SDK 14 or 15, 0 otherwise; checkVersion compares this with the backup
        // database's version.
        if (Build.VERSION.SDK.equals("15") || Build.VERSION.SDK.equals("14")) {
            return 1;
        } else {

            return 0;
        }

    }

    public String[] getSelectionArgs() {
        return null;
    }

}
