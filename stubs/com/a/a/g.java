/*
 * Stands in for the app's vCard library (shrunk to com.a.a): hands a parse to several interpreters.
 */
package com.a.a;

import ezvcard.VCard;

import java.util.List;

public class g implements f {
	private final List<f> interpreters;

	public g(List<f> interpreters) {
		this.interpreters = interpreters;
	}

	@Override
	public void a() {
		for (f i : interpreters) {
			i.a();
		}
	}

	@Override
	public void a(VCard card) {
		for (f i : interpreters) {
			i.a(card);
		}
	}

	@Override
	public void b() {
		for (f i : interpreters) {
			i.b();
		}
	}
}
