/*
 * Stands in for the app's vCard library (shrunk to com.a.a): takes the entries c builds.
 */
package com.a.a;

public interface e {

	/** A parse starts. */
	void a();

	void a(b entry);

	/** The parse ended. */
	void b();
}
