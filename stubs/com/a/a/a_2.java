/*
 * Stands in for the app's vCard library (shrunk to com.a.a): its settings. Only the default vCard
 * type exists here, and timings are not logged.
 */
package com.a.a;

public final class a_2 {

	/** The vCard type for a name; only "default" is asked for, and it is 0. */
	public static int a(String name) {
		return 0;
	}

	/** Whether the importer logs its timings. */
	public static boolean a() {
		return false;
	}
}
