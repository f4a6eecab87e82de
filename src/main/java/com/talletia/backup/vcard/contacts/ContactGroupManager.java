/*
 * Caches contact groups read from the Android contacts provider and creates missing ones under a
 * device account. The constructor discovers that account once per process through initAccount and
 * keeps it in static fields shared by all instances. loadGroups fills the in-memory list, and the
 * title and id lookups search only that list. So getOrCreateGroupId finds existing provider groups
 * only after loadGroups has run; before that it inserts a new group even when one with that title
 * already exists.
 */
package com.talletia.backup.vcard.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.talletia.backup.config.DeviceVersionInfo;
import com.talletia.backup.util.BackupLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ContactGroupManager {
    /**
     * Static, so the account found by the first instance is reused by every later one.
     */
    private static String accountName = null;
    private static String accountType = null;
    private static boolean initialized = false;
    private List<Group> groups = null;
    private List<Group> pendingGroups = null;
    private ContentResolver resolver = null;

    public class Group {
        /**
         * Title is stored under "name" and id under "id"; the getters call toString on them, so
         * neither may be null.
         */
        Map<String, Object> values = new HashMap<>();

        public Group(String strTitle, String strId) {
            this.values.put("name", strTitle);
            this.values.put("id", strId);
        }

        public String getName() {
            return this.values.get("name").toString();
        }

        public String getId() {
            return this.values.get("id").toString();
        }
    }

    public ContactGroupManager(ContentResolver res) {
        this.resolver = res;
        this.groups = new LinkedList();
        this.pendingGroups = new LinkedList();
        initAccount();
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    // Finds the default account by inserting and removing a temporary raw contact
    private void initAccount() {
        // The flag is set before the provider calls, so if discovery fails, later instances in the
        // same process do not try again.
        if (!initialized) {
            initialized = true;
            ContentValues values = new ContentValues();
            // Inserting a raw contact with no account lets the provider fill in its default
            // account name and type; these are read back below, and the temporary row is then
            // deleted by its id.
            values.put("account_name", (String) null);
            values.put("account_type", (String) null);
            String selection = "_id=" + ContentUris.parseId(this.resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values));
            Cursor cursor = this.resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"account_name", "account_type"}, selection, null, null);
            // With no row to read, both account fields stay null, so group queries add no account
            // conditions and new groups are inserted with null account values.
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }
            accountName = cursor.getString(cursor.getColumnIndex("account_name"));
            accountType = cursor.getString(cursor.getColumnIndex("account_type"));
            cursor.close();
            BackupLog.info(accountName + " " + accountType);
            this.resolver.delete(ContactsContract.RawContacts.CONTENT_URI, selection, null);
            // On devices in the model list where the provider reports no account name, fixed local
            // account values are used instead.
            if (DeviceVersionInfo.getInstance().isInModelList() && accountName == null) {
                accountName = "Phone";
                accountType = "Local Phone Account";
            }
        }
    }

    /**
     * Deleted groups are always excluded, and a NOT NULL check is added for each account field
     * that is known, without matching the account's values. With both fields known the result is
     * "deleted=0  AND account_name NOT NULL  AND account_type NOT NULL ".
     */
    private String buildGroupSelection() {
        String selection = "deleted=0 ";
        if (accountName != null) {
            selection = (selection + " AND ") + "account_name NOT NULL ";
        }
        if (accountType != null) {
            return (selection + " AND ") + "account_type NOT NULL ";
        }
        return selection;
    }

    public void loadGroups() {
        // Replaces the cached list with the provider's current groups. An Exception during the
        // query is printed and leaves whatever was loaded up to that point. The cursor is closed
        // on every path.
        if (this.groups != null) {
            this.groups.clear();
            Cursor cursor = null;
            try {
                cursor = this.resolver.query(ContactsContract.Groups.CONTENT_URI, new String[]{"title", "_id"}, buildGroupSelection(), null, null);
                if (cursor != null && cursor.getCount() >= 1 && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String strTitle = cursor.getString(cursor.getColumnIndex("title"));
                        String strId = cursor.getString(cursor.getColumnIndex("_id"));
                        // A group without a title can't be found by one, and Group needs a title.
                        if (strTitle != null) {
                            this.groups.add(new Group(strTitle, strId));
                        }
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable th) {
                closeCursor(cursor);
                throw th;
            }
            closeCursor(cursor);
        }
    }

    /**
     * Inserts the group under the discovered account. On success it appends the group to the cache
     * with the id parsed from the returned row URI, so it can be found without reloading. Returns
     * false when the insert gives no URI or throws.
     */
    public boolean createGroup(String strTitle) {
        try {
            ContentValues values = new ContentValues();
            values.put("account_name", accountName);
            values.put("account_type", accountType);
            values.put("title", strTitle);
            Uri result = this.resolver.insert(ContactsContract.Groups.CONTENT_URI, values);
            if (result == null) {
                Log.i("group", "error");
                return false;
            }
            this.groups.add(new Group(strTitle, "" + ContentUris.parseId(result)));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the first cached match, so with duplicate ids or titles the earliest loaded or
     * created entry wins.
     */
    public String getTitleById(String strId) {
        for (Group g : this.groups) {
            if (g.getId().equals(strId)) {
                return g.getName();
            }
        }
        return null;
    }

    public String getIdByTitle(String strTitle) {
        for (Group g : this.groups) {
            if (g.getName().equals(strTitle)) {
                return g.getId();
            }
        }
        return null;
    }

    /**
     * If the title is not cached and creating the group fails, strId is still null and null is
     * returned. After a successful create, the second lookup finds the entry that createGroup just
     * appended.
     */
    public String getOrCreateGroupId(String strGroupTitle) {
        String strId = getIdByTitle(strGroupTitle);
        if (strId != null || !createGroup(strGroupTitle)) {
            return strId;
        }
        return getIdByTitle(strGroupTitle);
    }
}
