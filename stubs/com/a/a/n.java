/*
 * Stands in for the app's vCard library (shrunk to com.a.a): finds the charset the cards name.
 */
package com.a.a;

import ezvcard.VCard;
import ezvcard.property.VCardProperty;

public class n implements f {
	private String charset;

	@Override
	public void a(VCard card) {
		for (VCardProperty p : card.getProperties()) {
			if (charset == null) {
				charset = p.getParameters().getCharset();
			}
		}
	}

	/** The first CHARSET parameter met, or null when no card names one. */
	public String h() {
		return charset;
	}
}
