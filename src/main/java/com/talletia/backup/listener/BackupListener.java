package com.talletia.backup.listener;

import com.talletia.backup.restore.RestoreComposer;

/**
 * Receives the start, progress and finish events of a backup or restore run.
 */
public interface BackupListener {
	/** onStart callback for backup
	 * @param backupOrRestore
	 */
	public void onStart(RestoreComposer backupOrRestore);

	/** onProgress callback for backup
	 * @param state
	 * @param progress
	 */
	public void onProgress(int state, int progress);

	/** onFinish callback for backup
	 * @param backupOrRestore
	 */
	public void onFinish(RestoreComposer backupOrRestore);
}
