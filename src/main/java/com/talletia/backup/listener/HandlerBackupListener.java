package com.talletia.backup.listener;

import android.os.Handler;
import android.os.Message;

import com.talletia.backup.restore.RestoreComposer;

import junit.framework.Assert;

/** a backup listener implements interface BackupListener and get its backup information 
 * and send it by message to other classes that implements Handler.*/
public class HandlerBackupListener implements BackupListener {
	/**
	 * Forwards each listener event as a Message. The "what" codes are 0 start, 1 finish, 2
	 * progress, 3 step count and 4 cancel.
	 */
	private Handler handler = null;

	public HandlerBackupListener(Handler handler) {
		this.handler = handler;
		// The constructor rejects a null handler at once, so the send methods never check for one.
		Assert.assertNotNull(handler);
	}
	
	public void onCancel() {
		Message sendMsg = new Message();
		sendMsg.what = 4;
		handler.sendMessage(sendMsg);
	}
	/** sends the number of steps to the handler
	 * @param allSteps
	 */
	public void onStep( int allSteps) {
		Message sendMsg = new Message();
		sendMsg.what = 3;
		sendMsg.arg1 = allSteps;
		handler.sendMessage(sendMsg);
	}

	@Override
	public void onProgress(int dataType, int count) {
		Message sendMsg = new Message();
		sendMsg.what = 2;
		sendMsg.arg1 = dataType;
		sendMsg.arg2 = count;
		handler.sendMessage(sendMsg);
	}

	@Override
	public void onStart(RestoreComposer backupOrRestore) {
		Message sendMsg = new Message();
		sendMsg.what = 0;
		// arg1 carries the ordinal of the task type, so reordering that enum changes what
		// receivers see.
		sendMsg.arg1 = backupOrRestore.getType().ordinal();
		sendMsg.arg2 = backupOrRestore.getTotal();
		handler.sendMessage(sendMsg);
	}

	@Override
	public void onFinish(RestoreComposer backupOrRestore) {
		Message sendMsg = new Message();
		sendMsg.what = 1;
		sendMsg.arg1 = backupOrRestore.getType().ordinal();
		sendMsg.arg2 = backupOrRestore.getCount();
		// Finish also passes the count in arg2 and the result object in obj.
		sendMsg.obj = backupOrRestore.getResult();
		handler.sendMessage(sendMsg);
	}
}
