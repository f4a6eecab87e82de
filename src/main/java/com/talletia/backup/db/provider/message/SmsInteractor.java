/*
 * Sends change notifications for the SMS URI and the combined conversations URI, so that anything
 * observing either one re-reads it; nothing is read or written here.
 */
package com.talletia.backup.db.provider.message;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * Tells the messaging store's observers that messages changed after a restore.
 */
public class SmsInteractor {

    private Context context;

    public SmsInteractor(Context context) {
        this.context = context;
    }

    public void refresh() {
        ContentResolver resolver = context.getContentResolver();
        // A null observer means no registered observer is left out of the notification.
        resolver.notifyChange(Uri.parse("content://sms"), null);
        resolver.notifyChange(Uri.parse("content://mms-sms/conversations"), null);
    }
}
