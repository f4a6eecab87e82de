/*
 * Base for restoring one table from a backed-up SQLite file into a content provider; subclasses
 * supply the table, file, URI, columns, key columns and filtering. restore counts the backup rows,
 * may clear the provider with getSelection, then opens the file and calls checkVersion, prepare
 * and restoreCursor in that order. Each row is checked by isValid, matched against the provider by
 * key columns, filtered and inserted. Progress and cancellation go through the RestoreComposer,
 * and the first result that is not success stops the restore and is returned.
 */
package com.talletia.backup.db.backup;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.talletia.backup.restore.RestoreComposer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Result codes: 8193 success, 8194 failed, 8195 cancelled, 8197 nothing to restore.
 */
public abstract class DBBackup {
    public String logTag = "DBBackup";
    /**
     * Set from countRecords just before the restore starts.
     */
    int recordCount = 0;

    private RestoreComposer helper = null;
    private Context context = null;

    public DBBackup(RestoreComposer helper) {
        this.helper = helper;
        this.context = this.helper.getContext();
    }

    public boolean isValid(ContentValues values) {
        return true;
    }

    public boolean accept(Cursor cur) {
        return true;
    }

    /**
     * Matching versions let restoreCursor read every column; otherwise only getColumns is used.
     */
    public boolean checkVersion(SQLiteDatabase db) {
        int dbVersion = db.getVersion();
        if (getDbVersion() == dbVersion) {
            return true;
        }
        return false;
    }

    public int insertRecord(ContentValues values) {
        int ret = 8193;

        // Cancellation is checked before every row, so a cancel stops the restore at the next
        // record with 8195.
        if (shouldSkip()) {
            return 8195;
        }

        // A record already in the provider counts as restored and advances progress without a new
        // insert.
        if (existsRecord(getContentUri(), values)) {
            helper.advance();
            return 8193;
        }

        ContentValues out = this.filterValues(this.context, values);
        // A null from filterValues skips the row; the result is still success, but progress does
        // not advance.
        if (out == null)
            return ret;

        Uri retUri = context.getContentResolver().insert(getContentUri(), out);
        if (retUri != null) {
            helper.advance();
        } else {
            Log.d(logTag, "provider insert error");
            ret = 8194;
        }
        return ret;
    }

    public abstract String getTableName();

    public abstract String getDbFileName();

    public abstract Uri getContentUri();

    public abstract void prepare(DbConnection conn);

    public abstract ContentValues filterValues(Context context, ContentValues values);

    public abstract String getSelection();

    public abstract List<String> getKeyColumns();

    public abstract String[] getColumns();

    public abstract int getDbVersion();

    private int restoreCursor(Cursor cursor, boolean versionMatches) {
        int ret = 8193;
        String[] columns = null;
        // With matching versions, columns stays null and is passed that way to toContentValues;
        // otherwise the fixed column list is used.
        if (versionMatches == false) {
            columns = getColumns();
        }

        ProviderCursorReader reader = null;
        ContentValues values = new ContentValues();

        // The caller has already moved to the first row; the loop runs until the cursor is
        // exhausted or an insert does not return 8193.
        do {
            values.clear();
            reader = new ProviderCursorReader(context, getContentUri());
            values = reader.toContentValues(cursor, columns, false);

            // An invalid row still advances progress, and continue jumps to the loop condition, so
            // the next row is read.
            if (!isValid(values)) {
                helper.advance();
                continue;
            }

            ret = insertRecord(values);
            if (ret != 8193) {
                return ret;
            }
        } while (cursor.moveToNext());

        return ret;
    }

    private boolean existsRecord(Uri uri, ContentValues values) {
        String selection = null;
        Cursor cur = null;
        boolean ret = false;

        try {
            List<String> keyColumns = getKeyColumns();
            StringBuffer buf = new StringBuffer();
            List<String> args = new ArrayList<String>();

            // Each key column adds one condition joined by AND. For example, hour "7" and an empty
            // minutes give "hour=? AND (minutes is null OR minutes="")" with args ["7"].
            for (int i = 0; i < keyColumns.size(); i++) {
                if (i != 0) {
                    buf.append(" AND ");
                }

                String value = (String) values.get(keyColumns.get(i));
                // Only non-empty values are bound as arguments; an empty or missing value matches
                // both null and "" in the provider.
                if (value != null && value.length() > 0) {
                    buf.append(keyColumns.get(i));
                    buf.append("=?");
                    args.add(value);
                } else {
                    buf.append("(");
                    buf.append(keyColumns.get(i));
                    buf.append(" is null OR ");
                    buf.append(keyColumns.get(i));
                    buf.append("=\"\")");
                }
            }

            selection = buf.toString();
            cur = context.getContentResolver().query(uri, null, selection, args.toArray(new String[args.size()]), null);
            if (cur != null) {
                // With matches, the subclass's accept decides; BookmarkBackup deletes the matches
                // and returns false so the row is inserted.
                ret = cur.getCount() > 0 ? accept(cur) : false;
                cur.close();
            } else {
                ret = false;
            }
        } catch (Exception e) {
            // A failed query leaves ret false, so the record is treated as new and inserted.
            Log.e(logTag, e.getMessage());
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }
        return ret;
    }

    private int restoreDatabase(DbConnection conn) {
        Cursor cur = null;
        int ret = 8193;

        try {
            if (shouldSkip()) {
                // restore cancelled
                ret = 8195;
            } else {
                cur = conn.getDatabase().query(getTableName(), null, null, null, null, null, null);
                // An empty or null table is a failure here, even though restore has already
                // rejected an empty count with 8197.
                if (cur != null && cur.getCount() != 0) {
                    cur.moveToFirst();
                    // The version is read before prepare so that prepare sees the same open
                    // database.
                    boolean versionMatches = checkVersion(conn.getDatabase());
                    prepare(conn);
                    ret = restoreCursor(cur, versionMatches);
                } else {
                    ret = 8194;
                }
            }
        } catch (Exception e) {
            Log.d(logTag, e.getMessage());
            ret = 8194;
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }
        return ret;
    }

    private int countRecords(String dbFile) {
        // The result is 0 for a missing file, -1 on any failure, and the row count otherwise;
        // restore treats anything below 1 as nothing to restore.
        int ret = -1;
        Cursor cur = null;
        DbConnection conn = null;

        try {
            if (!new File(dbFile).exists()) {
                ret = 0;
            } else {
                conn = new DbConnection(dbFile, null);
                cur = conn.getDatabase().query(getTableName(), null, null, null, null, null, null);
                if (cur == null) {
                    ret = -1;
                } else {
                    ret = cur.getCount();
                    conn.getDatabase().close();
                }
            }
        } catch (Exception e) {
            if (conn != null) {
                conn.getDatabase().close();
                conn = null;
            }
            Log.d(logTag, e.getMessage());
            ret = -1;
        } finally {
            if (cur != null) {
                cur.close();
                cur = null;
            }
        }

        return ret;
    }

    /**
     * When asked, it deletes provider rows matching getSelection with no arguments; a null
     * selection deletes every row the URI covers.
     */
    private int clearTable(boolean clearTable) {
        if (clearTable) {
            try {
                // clear table with default selection
                context.getContentResolver().delete(getContentUri(), getSelection(), null);
            } catch (Exception e) {
                Log.d(logTag, e.getMessage());
                return 8194;
            }
        }
        return 8193;
    }

    private int restoreFile(String dbFile) {
        int ret = 8194;

        // A missing file fails at once; an exception while opening leaves ret at 8194.
        if (!new File(dbFile).exists()) {
            return ret;
        }

        DbConnection conn = null;
        try {
            conn = new DbConnection(dbFile, null);
            ret = restoreDatabase(conn);
        } catch (Exception e) {
            Log.e(logTag, "ProcessDBRestore:" + e.getMessage());
        } finally {
            if (conn != null && conn.getDatabase() != null) {
                conn.getDatabase().close();
            }
        }

        return ret;
    }

    private boolean shouldSkip() {
        return helper.isCancelled();
    }

    public int restore(boolean clearTable) {

        int ret = 8193;
        int count = 0;

        String dbFile = helper.getPath() + getDbFileName();
        // Runs before clearing, so an empty or unreadable backup never deletes provider data.
        if ((count = countRecords(dbFile)) < 0 || count == 0) {
            Log.d(logTag, "get Restore num failed");
            return 8197;
        }
        // A delete error aborts before notifyStarted, so no progress is reported.
        if (8193 != clearTable(clearTable)) {
            Log.d(logTag, "clear tables failed");
            return 8194;
        }
        // recordCount and notifyStarted are set only after the count and the clear have both
        // succeeded.
        recordCount = count;
        helper.notifyStarted();
        ret = restoreFile(dbFile);

        {
            // The broadcast is sent after every restore attempt that got this far, whatever its
            // result.
            Intent intent = new Intent();
            intent.setAction("talletia.com.cn.alarmclock.BACKUP");
            this.context.sendBroadcast(intent);
        }
        return ret;
    }
}
