/*
 * Restores contacts from a vCard file URI into the contacts provider, optionally deleting existing
 * contacts first. importFromUri reads the file twice, each time on a fresh stream from the
 * resolver. A first pass feeding preCounter and errorCollector must parse, and preCounter.c() must
 * be positive. importVCard then parses again with a builder that commits entries and reports
 * progress to the task. tryParse and parseStream turn parse failures into a false result, retrying
 * with the other reader on a version fault. Results are the INPUT_* codes plus 8195 on
 * cancellation.
 */
package com.talletia.backup.vcard.contacts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.core.support.fault.BaseFault;
import com.core.support.fault.NetworkFault;
import com.core.support.fault.RuntimeFault;
import com.core.support.fault.VersionFault;
import com.a.a.f;
import com.a.a.k;
import com.a.a.l;
import com.a.a.n;
import com.talletia.backup.restore.RestoreComposer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class VCardImporter {
    private static final String DEFAULT_INTERMEDIATE_CHARSET = "iso-8859-1";
    /**
     * These are result codes of importFromUri and deleteAllContacts; 8195, written inline for
     * cancellation, sits among them.
     */
    private static final int INPUT_INVALID = 8194;
    private static final int INPUT_NO_ENTRY = 8197;
    private static final int INPUT_OK = 8193;
    private static final int INPUT_SQL_FULL = 8196;
    List<String> failedUris;
    private Account account;
    /**
     * Set by cancel and cleared by importFromUri when it reports the cancellation.
     */
    private boolean cancelled;
    private Context context;
    private k parser;
    private l reader;
    private ContentResolver resolver;
    String tag = "ImportVCardActivity";
    private RestoreComposer importTask = null;
    private int vcardType = 0;

    public VCardImporter(RestoreComposer task) {
        this.importTask = task;
        this.context = this.importTask.getContext();
        this.resolver = this.context.getContentResolver();
    }

    /**
     * Makes the second attempt after a version fault, on a newly opened stream, first calling c()
     * on the builder when it is a com.a.a.c. On success the stream is returned still open and the
     * caller closes it. On failure the stream is closed here before the exception leaves, and a
     * further VersionFault becomes a BaseFault.
     */
    private InputStream parseWithVersion(Uri uri, String estimatedCharset, f builder) throws BaseFault, IOException {
        if (builder instanceof com.a.a.c) {
            ((com.a.a.c) builder).c();
        }
        InputStream is = this.resolver.openInputStream(uri);
        try {
            this.reader = new l();
            // cancelled is passed by value, so a later cancel reaches this parse only through the
            // reader's a() call.
            this.reader.a(is, estimatedCharset, builder, this.cancelled);
            return is;
        } catch (VersionFault e) {
            is.close();
            throw new BaseFault("vCard with unspported version.");
        } catch (BaseFault | IOException | RuntimeException e) {
            is.close();
            throw e;
        }
    }

    private void recordFailedUri(Uri uri, List<String> failedList) {
        if (failedList != null) {
            failedList.add(uri.toString());
        }
    }

    private boolean importVCard(Uri uri, Account localAccount, String estimatedCharset, boolean showProgressDialog, n errorCollector, List<String> failedList) throws NetworkFault {
        com.a.a.c builder;
        // The type is kept in a field and given to both the builder and the committer so they use
        // the same value.
        this.vcardType = com.a.a.a_2.a("default");
        String sourceCharset = estimatedCharset;
        // Without an estimated charset the builder gets none, and the stream is read as
        // iso-8859-1.
        if (estimatedCharset != null) {
            builder = new com.a.a.c(estimatedCharset, estimatedCharset, false, this.vcardType, this.account);
        } else {
            builder = new com.a.a.c(null, null, false, this.vcardType, this.account);
            sourceCharset = DEFAULT_INTERMEDIATE_CHARSET;
        }
        builder.a(new VCardEntryCommitter(this.resolver, this.account, this.vcardType));
        if (showProgressDialog) {
            builder.a(new ImportProgressListener(this.importTask));
        }
        // throwNetworkException is false, so a NetworkFault ends as a false result instead of
        // propagating.
        return tryParse(uri, sourceCharset, builder, errorCollector, false, null);
    }

    /**
     * Returns true only when both the parse and the close succeed, or when the version retry
     * succeeds. Any other throwable closes the stream and is rethrown, but if that close itself
     * fails, the method returns false and the throwable is dropped.
     */
    private boolean parseStream(Uri uri, String estimatedCharset, f builder, n errorHandler, InputStream is) throws BaseFault, IOException {
        boolean parsed = false;
        this.parser = new k(errorHandler);
        try {
            this.parser.a(is, estimatedCharset, builder, this.cancelled);
            try {
                if (is != null) {
                    is.close();
                }
                parsed = true;
            } catch (IOException e) {
            }
        } catch (VersionFault e) {
            // Retry on a fresh stream with the other vCard version
            try {
                is.close();
            } catch (IOException ignored) {
            }
            InputStream newIs = parseWithVersion(uri, estimatedCharset, builder);
            if (newIs != null) {
                try {
                    newIs.close();
                    parsed = true;
                } catch (IOException ignored) {
                }
            } else {
                // parseWithVersion returns only after a successful parse, so a null stream still
                // counts as parsed.
                parsed = true;
            }
        } catch (Throwable th) {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                return parsed;
            }
            throw th;
        }
        return parsed;
    }

    /**
     * Opens a fresh stream on every call. IOException and fault exceptions become a false result,
     * and the URI is added to failedList when one is given. Only a NetworkFault with
     * throwNetworkException set is rethrown, which lets importFromUri retry.
     */
    private boolean tryParse(Uri uri, String estimatedCharset, f builder, n errorHandler, boolean throwNetworkException, List<String> failedList) throws NetworkFault {
        boolean parsed = false;
        try {
            parsed = parseStream(uri, estimatedCharset, builder, errorHandler, this.resolver.openInputStream(uri));
        } catch (IOException e) {
            Log.e(this.tag, "IOException was emitted: " + e.getMessage());
            recordFailedUri(uri, failedList);
        } catch (RuntimeFault e) {
            if ((e instanceof NetworkFault) && throwNetworkException) {
                throw ((NetworkFault) e);
            }
            recordFailedUri(uri, failedList);
        } catch (BaseFault e) {
            recordFailedUri(uri, failedList);
        }
        return parsed;
    }

    public int importFromUri(Uri uri, int allContactsSelected) {
        if (uri == null) {
            return INPUT_INVALID;
        }
        try {
            if (allContactsSelected == 1) {
                // The deletion runs before the file is checked, so existing contacts are removed
                // even if the file then proves invalid or empty.
                int deleteResult = deleteAllContacts();
                if (deleteResult == INPUT_INVALID || deleteResult == 8195) {
                    return deleteResult;
                }
            }
            com.a.a.d preCounter = new com.a.a.d();
            n errorCollector = new n();
            boolean successful = true;
            try {
                // The first pass hands preCounter and errorCollector together in a com.a.a.g and
                // lets a NetworkFault through. On that fault the file is parsed again with
                // preCounter as the builder and errorCollector as the error handler.
                successful = tryParse(uri, DEFAULT_INTERMEDIATE_CHARSET, new com.a.a.g(Arrays.asList(new f[]{preCounter, errorCollector})), null, true, null);
            } catch (NetworkFault e) {
                successful = tryParse(uri, DEFAULT_INTERMEDIATE_CHARSET, preCounter, errorCollector, false, null);
            }
            if (!successful) {
                return INPUT_INVALID;
            }
            // A file that parses but gives a preCounter.c() of zero or less returns INPUT_NO_ENTRY
            // and is not imported.
            if (preCounter.c() <= 0) {
                return INPUT_NO_ENTRY;
            }
            // The second pass does the import, passing the value of errorCollector.h() as the
            // estimated charset.
            boolean imported = importVCard(uri, null, errorCollector.h(), true, errorCollector, this.failedUris);
            // Cancellation takes precedence over the import result, and the flag is cleared so the
            // next import starts uncancelled.
            if (this.cancelled) {
                this.cancelled = false;
                return 8195;
            } else if (!imported) {
                return INPUT_INVALID;
            } else {
                return INPUT_OK;
            }
        } catch (SQLiteFullException e) {
            if (!TextUtils.isEmpty(e.getMessage())) {
                Log.d(this.tag, e.getMessage());
            }
            Log.d(this.tag, "ReadVCF_Impr: SQLiteFullException");
            return INPUT_SQL_FULL;
        } catch (Exception e) {
            if (!TextUtils.isEmpty(e.getMessage())) {
                Log.d(this.tag, e.getMessage());
            }
            Log.d(this.tag, "ReadVCF_Impr: Exception");
            return INPUT_INVALID;
        }
    }

    /**
     * Stops whichever of the two readers has been created and marks the import cancelled; if
     * neither exists yet, the flag stays unset.
     */
    public void cancel() {
        if (this.parser != null) {
            this.parser.a();
            this.cancelled = true;
        }
        if (this.reader != null) {
            this.reader.a();
            this.cancelled = true;
        }
    }

    /**
     * Deletes the raw contacts of each contact, checking for cancellation between contacts.
     */
    public int deleteAllContacts() {
        Cursor cur = null;
        try {
            cur = this.context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{"_id"}, null, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        // The task is checked before each contact, so a cancel stops the deletion
                        // part way, leaving earlier contacts already deleted.
                        if (this.importTask.isCancelled()) {
                            if (cur != null) {
                                cur.close();
                            }
                            Log.d(this.tag, "DeleteAllContact  cancle");
                            return 8195;
                        }
                        // Deleting by CONTACT_ID removes every raw contact joined into that
                        // contact.
                        this.context.getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, ContactsContract.RawContacts.CONTACT_ID + " = ?",
                                new String[]{cur.getString(cur.getColumnIndex("_id"))});
                    } while (cur.moveToNext());
                }
                if (cur != null) {
                    cur.close();
                }
                return INPUT_OK;
            }
            // A null or empty cursor still counts as success.
            if (cur != null) {
                cur.close();
            }
            return INPUT_OK;
        } catch (Exception e) {
            // Any failure, even one part way through the deletion, returns INPUT_INVALID, which
            // importFromUri passes on.
            if (!TextUtils.isEmpty(e.getMessage())) {
                Log.d(this.tag, e.getMessage());
            }
            if (cur != null) {
                cur.close();
                return INPUT_INVALID;
            }
            return INPUT_INVALID;
        } catch (Throwable th) {
            if (cur != null) {
                cur.close();
            }
            throw th;
        }
    }
}
