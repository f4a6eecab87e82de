/*
 * Restores call-log entries from a backed-up calls table into the call-log provider. It can limit
 * the delete step to a list of numbers, and it can drop call types the current device may not
 * accept. On the first filterValues call it caches the provider's columns and decides, from the
 * current and backed-up device models, whether to filter by type. Each row is then reduced to
 * provider columns and, when filtering applies, checked against an allowed set of types.
 */
package com.talletia.backup.db.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.talletia.backup.config.ConfigManager;
import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.util.BackupFileUtils;

import java.util.ArrayList;
import java.util.List;

public class CallLogBackup extends DBBackup {

    /**
     * Compared with Build.MODEL for exact equality; a match selects the allowed type set with 5
     * instead of 4.
     */
    private static String[] zteModels = new String[] {
            "ZTE STAR", "ZTE S2002", "ZTE Q508U", "ZTE Q7", "ZTE G720T", "ZTE G720C"
    };

    private List<String> numbers = null;
    private String[] columnNames = null;
    /**
     * Decided once, together with the column cache, and kept for every later row.
     */
    private boolean filterByType = false;

    public CallLogBackup(RestoreComposer helper, List<String> numbers) {
        super(helper);
        this.logTag = "CalllogDataDBBackup";
        this.numbers = numbers;
    }

    private static boolean isListedModel() {
        boolean listed = false;

        for (String model : zteModels) {
            if (model.equals(Build.MODEL)) {
                listed = true;
                break;
            }
        }

        return listed;
    }

    @Override
    public ContentValues filterValues(Context context, ContentValues values) {
        ContentValues out = new ContentValues();

        if (columnNames == null) {
            Cursor cursor = context.getContentResolver().query(getContentUri(), null, null, null, null);
            columnNames = cursor.getColumnNames();
            cursor.close();

            // filter call types only when the backup comes from a non-ZTE model
            if (Build.MANUFACTURER.contains("ZTE") || Build.MODEL.contains("ZTE")) {
                // The recorded model of the backup device. If it is null or empty, filtering stays
                // off.
                String oldModel = ConfigManager.getInstance().getDeviceType();
                // On a ZTE device, a backup from the same model is never filtered. A backup from a
                // model without "ZTE" in its name is filtered. A backup from a different ZTE model
                // keeps the default, false.
                if (oldModel != null && oldModel.length() > 0) {
                    if (Build.MODEL != null && oldModel.equals(Build.MODEL)) {
                        filterByType = false;
                    } else if (!oldModel.contains("ZTE")) {
                        filterByType = true;
                    }
                }
            }
        }

        for (int i = 0; i < columnNames.length; i++) {
            String value = (String) values.get(columnNames[i]);
            if (value != null) {
                out.put(columnNames[i], value);
            }
        }

        // A null return makes DBBackup.insertRecord skip the row and return success without
        // advancing progress.
        if (filterByType) {
            String type = out.getAsString("type");
            if (Build.MODEL != null && isListedModel()) {
                // The allowed list is checked by substring. For example, on a listed model, type
                // "4" is not found in "1,2,3,5," and the row is dropped, while type "5" is kept.
                if (type != null && !"1,2,3,5,".contains(type)) {
                    return null;
                }
            } else if (type != null && !"1,2,3,4,".contains(type)) {
                return null;
            }
        }

        return out;
    }

    @Override
    public Uri getContentUri() {
        return Uri.parse("content://call_log/calls");
    }

    @Override
    public void prepare(DbConnection conn) {

    }

    @Override
    public String getTableName() {
        return "calls";
    }

    @Override
    public String getDbFileName() {
        return "CallHistory.db";
    }

    @Override
    public String getSelection() {
        String selection = null;

        // With no number list, the selection is null and clearTable's delete is not limited to any
        // numbers.
        if (numbers == null) {
            selection = null;
        } else {
            // Builds the IN clause by concatenation; how it closes depends on what
            // buildPhoneNumberVariants returns.
            selection = "number IN ( " + "0 " + ",'";
            for (int i = 0; i < numbers.size(); i++) {
                selection = selection + BackupFileUtils.buildPhoneNumberVariants(numbers.get(i));

                // Between entries, each ")" produced so far is turned into ",'", so the next
                // variants join the same IN list.
                if (numbers.size() > 1) {
                    if (i != numbers.size() - 1) {
                        selection = selection.replace(")", ",'");
                    }
                }
            }
        }

        return selection;
    }

    @Override
    public List<String> getKeyColumns() {
        // A backed-up call counts as present when a provider row matches number, date, duration
        // and type.
        List<String> cols = new ArrayList<String>();
        cols.add("number");
        cols.add("date");
        cols.add("duration");
        cols.add("type");
        return cols;
    }

    @Override
    public String[] getColumns() {
        return new String[] {"number", "date", "duration", "type", "numbertype"};
    }

    @Override
    public int getDbVersion() {

        // Version 1 for SDK 14 or 15, 0 otherwise; a mismatch with the backup database limits the
        // columns read.
        if (Build.VERSION.SDK.equals("15") || Build.VERSION.SDK.equals("14")) {
            return 1;
        } else {

            return 0;
        }

    }
}
