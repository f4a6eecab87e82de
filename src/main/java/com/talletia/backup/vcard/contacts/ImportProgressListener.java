/*
 * Feeds parse progress into a RestoreComposer. Each a(entry) call advances the task unless
 * entry.b() is true, and once the task is cancelled it reports 8195, the same code the importer
 * returns on cancellation. The time spent in these calls is summed and logged by b() when
 * com.a.a.a_2.a() returns true.
 */
package com.talletia.backup.vcard.contacts;

import android.util.Log;

import com.a.a.e;
import com.talletia.backup.restore.RestoreComposer;

public class ImportProgressListener implements e {
    private long elapsedMillis;
    private RestoreComposer task = null;

    public ImportProgressListener(RestoreComposer importTask) {
        this.task = importTask;
    }

    @Override // com.a.a.e
    public void a(com.a.a.b entry) {
        long startTime = System.currentTimeMillis();
        if (!entry.b()) {
            this.task.advance();
        }
        if (this.task.isCancelled()) {
            this.task.reportProgress(8195);
        }
        this.elapsedMillis += System.currentTimeMillis() - startTime;
    }

    @Override // com.a.a.e
    public void a() {
    }

    @Override // com.a.a.e
    public void b() {
        if (com.a.a.a_2.a()) {
            Log.d("vcard.ProgressShower", String.format("Time to progress a dialog: %d ms", Long.valueOf(this.elapsedMillis)));
        }
    }
}
