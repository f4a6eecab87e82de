/*
 * Stands in for the app's vCard library (shrunk to com.a.a): the vCard 2.1 parser, over ez-vcard.
 */
package com.a.a;

import com.core.support.fault.BaseFault;
import com.core.support.fault.VersionFault;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.text.VCardReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

public class k {
	private final VCardVersion version;
	private boolean cancelled;

	/** The detector is not needed: ez-vcard reads every card the same way. */
	public k(n detector) {
		this(VCardVersion.V2_1);
	}

	k(VCardVersion version) {
		this.version = version;
	}

	/**
	 * Reads the stream in the charset and hands its cards over. All cards are read first, so a card
	 * of another version throws VersionFault before anything was handed over. The stream stays open.
	 */
	public void a(InputStream in, String charset, f interpreter, boolean cancelled) throws IOException, BaseFault {
		this.cancelled = cancelled;
		List<VCard> cards = new VCardReader(new InputStreamReader(in, charset), version).readAll();
		for (VCard card : cards) {
			if (card.getVersion() != version) {
				throw new VersionFault("vCard " + card.getVersion().getVersion());
			}
		}
		interpreter.a();
		for (int i = 0; i < cards.size() && !this.cancelled; i++) {
			interpreter.a(cards.get(i));
		}
		interpreter.b();
	}

	/** Stops handing cards over. */
	public void a() {
		cancelled = true;
	}
}
