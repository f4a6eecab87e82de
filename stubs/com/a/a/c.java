/*
 * Stands in for the app's vCard library (shrunk to com.a.a): builds an entry (b) of each card and
 * hands it to the handlers.
 */
package com.a.a;

import android.accounts.Account;

import ezvcard.VCard;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class c implements f {
	private final Charset source;
	private final Charset target;
	private final List<e> handlers = new ArrayList<e>();

	/**
	 * Text read in the source charset (ISO-8859-1 when null) is turned into the target charset
	 * (UTF-8 when null): with no charset named by the cards, a file read byte for byte as
	 * ISO-8859-1 comes out as UTF-8. ez-vcard unfolds lines itself, there is one vCard type, and
	 * the committer gets the account, so the other arguments change nothing.
	 */
	public c(String sourceCharset, String targetCharset, boolean strictLineBreaking, int vcardType, Account account) {
		source = Charset.forName(sourceCharset != null ? sourceCharset : "ISO-8859-1");
		target = Charset.forName(targetCharset != null ? targetCharset : "UTF-8");
	}

	public void a(e handler) {
		handlers.add(handler);
	}

	/** Nothing of a failed pass stays here: the parsers hand no card over from a pass that fails. */
	public void c() {
	}

	@Override
	public void a() {
		for (e h : handlers) {
			h.a();
		}
	}

	@Override
	public void a(VCard card) {
		b entry = new b(card, source, target);
		for (e h : handlers) {
			h.a(entry);
		}
	}

	@Override
	public void b() {
		for (e h : handlers) {
			h.b();
		}
	}
}
