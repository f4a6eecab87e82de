/*
 * Stands in for the JNI client of the device's root daemon (the native library jniapp6939 and the
 * daemon behind it), which installs apps and copies app data for the restore library. Nothing is
 * run here: connecting always succeeds, and each command line sent is kept in COMMANDS, in order,
 * and reported done.
 */
package com.talletia.backup.application.jni;

import java.util.ArrayList;
import java.util.List;

public class AppsBinderClient {

	public static final List<String> COMMANDS = new ArrayList<String>();

	/** Non-negative: connected. */
	public int connect() {
		return 0;
	}

	/** 0: the daemon ran the command. */
	public int send(String command) {
		COMMANDS.add(command);
		return 0;
	}
}
