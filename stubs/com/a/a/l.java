/*
 * Stands in for the app's vCard library (shrunk to com.a.a): the vCard 3.0 parser, over ez-vcard.
 */
package com.a.a;

import ezvcard.VCardVersion;

public class l extends k {

	public l() {
		super(VCardVersion.V3_0);
	}
}
