/*
 * Stands in for the app's vCard library (shrunk to com.a.a): counts the cards of a parse.
 */
package com.a.a;

import ezvcard.VCard;

public class d implements f {
	private int count;

	@Override
	public void a(VCard card) {
		count++;
	}

	public int c() {
		return count;
	}
}
