/*
 * Stands in for the app's vCard library (shrunk to com.a.a): what a parser (k, l) hands over, the
 * cards ez-vcard read, between a start and an end.
 */
package com.a.a;

import ezvcard.VCard;

public interface f {

	/** A parse starts. */
	default void a() {
	}

	void a(VCard card);

	/** The parse ended. */
	default void b() {
	}
}
