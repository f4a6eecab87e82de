/*
 * Stands in for the app's vCard library (shrunk to com.a.a): one contact, taken from a card ez-vcard
 * read. Types and protocols are the ContactsContract.CommonDataKinds values; a list is null when
 * the card has none of its kind.
 */
package com.a.a;

import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.text.TextUtils;

import ezvcard.VCard;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Categories;
import ezvcard.property.Nickname;
import ezvcard.property.Note;
import ezvcard.property.Photo;
import ezvcard.property.RawProperty;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Title;
import ezvcard.property.Url;
import ezvcard.property.VCardProperty;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class b {

	/** Email. */
	public static class a {
		public int a;
		public String b;
		public String c;
		public boolean d;
	}

	/** IM. */
	public static class b_2 {
		public int a;
		public String b;
		public int c;
		public String d;
		public boolean e;
	}

	/** Organization: company, department, title. */
	public static class c {
		public int a = Organization.TYPE_WORK;
		public String b;
		public String c;
		public String d;
		public boolean f;
	}

	/** Phone. */
	public static class d {
		public int a;
		public String b;
		public String c;
		public boolean d;
	}

	/** Photo. */
	public static class e {
		public byte[] c;
		public boolean d;
	}

	/** Postal address; a missing part is "". */
	public static class f {
		public String a, b, c, d, e, f, g;
		public int h;
		public String i;
		public boolean j;

		/** The parts joined by spaces, PO box first, in the one (western) order there is. */
		public String a(int vcardType) {
			return join(a, b, c, d, e, f, g);
		}
	}

	// TYPE names to types; -1 marks names that say nothing about the type
	private static final Map<String, Integer> PHONE = map("HOME", Phone.TYPE_HOME, "CELL", Phone.TYPE_MOBILE, "WORK", Phone.TYPE_WORK,
			"PAGER", Phone.TYPE_PAGER, "OTHER", Phone.TYPE_OTHER, "CALLBACK", Phone.TYPE_CALLBACK, "CAR", Phone.TYPE_CAR,
			"COMPANY-MAIN", Phone.TYPE_COMPANY_MAIN, "ISDN", Phone.TYPE_ISDN, "MAIN", Phone.TYPE_MAIN, "RADIO", Phone.TYPE_RADIO,
			"TELEX", Phone.TYPE_TELEX, "TTY-TDD", Phone.TYPE_TTY_TDD, "ASSISTANT", Phone.TYPE_ASSISTANT, "MMS", Phone.TYPE_MMS,
			"VOICE", -1, "FAX", -1, "MSG", -1);
	private static final Map<String, Integer> EMAIL = map("HOME", Email.TYPE_HOME, "WORK", Email.TYPE_WORK, "OTHER", Email.TYPE_OTHER,
			"CELL", Email.TYPE_MOBILE, "INTERNET", -1, "X400", -1);
	private static final Map<String, Integer> POSTAL = map("HOME", StructuredPostal.TYPE_HOME, "WORK", StructuredPostal.TYPE_WORK,
			"OTHER", StructuredPostal.TYPE_OTHER, "DOM", -1, "INTL", -1, "POSTAL", -1, "PARCEL", -1);
	private static final Map<String, Integer> IM = map("HOME", Im.TYPE_HOME, "WORK", Im.TYPE_WORK, "OTHER", Im.TYPE_OTHER);
	// the IM properties, at their protocol's index
	private static final String[] IM_NAMES = { "X-AIM", "X-MSN", "X-YAHOO", "X-SKYPE-USERNAME", "X-QQ", "X-GOOGLE-TALK", "X-ICQ",
			"X-JABBER", "X-NETMEETING" };

	private final Charset from;
	private final Charset to;
	private String family, given, middle, prefix, suffix, formatted, phoneticFamily, phoneticGiven, phoneticMiddle, phoneticFull;
	private String display, birthday;
	private List<String> nicknames, notes, groups, websites;
	private List<List<String>> custom;
	private List<d> phones;
	private List<a> emails;
	private List<f> postals;
	private List<c> orgs;
	private List<b_2> ims;
	private List<e> photos;

	/** Text is taken from the charset it was read in to the one it is written in. */
	b(VCard v, Charset from, Charset to) {
		this.from = from;
		this.to = to;
		StructuredName n = v.getStructuredName();
		if (n != null) {
			family = t(n.getFamily());
			given = t(n.getGiven());
			middle = t(join(n.getAdditionalNames().toArray(new String[0])));
			prefix = t(join(n.getPrefixes().toArray(new String[0])));
			suffix = t(join(n.getSuffixes().toArray(new String[0])));
		}
		formatted = v.getFormattedName() == null ? null : t(v.getFormattedName().getValue());
		phoneticFamily = raw(v, "X-PHONETIC-LAST-NAME");
		phoneticGiven = raw(v, "X-PHONETIC-FIRST-NAME");
		phoneticMiddle = raw(v, "X-PHONETIC-MIDDLE-NAME");
		phoneticFull = v.getSortString() == null ? null : t(v.getSortString().getValue());
		Birthday bd = v.getBirthday();
		if (bd != null) {
			birthday = bd.getDate() != null ? bd.getDate().toString() : bd.getPartialDate() != null ? bd.getPartialDate().toISO8601(true) : t(bd.getText());
		}
		for (Nickname p : v.getNicknames()) {
			for (String s : p.getValues()) {
				nicknames = add(nicknames, t(s));
			}
		}
		for (Note p : v.getNotes()) {
			notes = add(notes, t(p.getValue()));
		}
		for (Categories p : v.getCategoriesList()) {
			for (String s : p.getValues()) {
				groups = add(groups, t(s));
			}
		}
		for (Url p : v.getUrls()) {
			websites = add(websites, t(p.getValue()));
		}
		// X-ANDROID-CUSTOM: the mimetype, then data1, data2, ... split at unescaped semicolons
		for (RawProperty p : v.getExtendedProperties("X-ANDROID-CUSTOM")) {
			List<String> row = new ArrayList<String>();
			for (String s : t(p.getValue()).split("(?<!\\\\);", -1)) {
				row.add(s.replace("\\;", ";").replace("\\\\", "\\"));
			}
			custom = add(custom, row);
		}
		for (Telephone p : v.getTelephoneNumbers()) {
			if (p.getText() == null) {
				continue;
			}
			d ph = new d();
			String[] label = new String[1];
			ph.a = type(p, PHONE, Phone.TYPE_HOME, label);
			if (has(p, "FAX")) {
				ph.a = ph.a == Phone.TYPE_WORK ? Phone.TYPE_FAX_WORK : ph.a == Phone.TYPE_OTHER ? Phone.TYPE_OTHER_FAX : Phone.TYPE_FAX_HOME;
			}
			ph.b = t(p.getText());
			ph.c = label[0];
			ph.d = pref(p);
			phones = add(phones, ph);
		}
		for (ezvcard.property.Email p : v.getEmails()) {
			a em = new a();
			String[] label = new String[1];
			em.a = type(p, EMAIL, Email.TYPE_OTHER, label);
			em.b = t(p.getValue());
			em.c = label[0];
			em.d = pref(p);
			emails = add(emails, em);
		}
		for (Address p : v.getAddresses()) {
			f ad = new f();
			String[] label = new String[1];
			ad.a = part(p.getPoBox());
			ad.b = part(p.getExtendedAddress());
			ad.c = part(p.getStreetAddress());
			ad.d = part(p.getLocality());
			ad.e = part(p.getRegion());
			ad.f = part(p.getPostalCode());
			ad.g = part(p.getCountry());
			ad.h = type(p, POSTAL, StructuredPostal.TYPE_HOME, label);
			ad.i = label[0];
			ad.j = pref(p);
			postals = add(postals, ad);
		}
		for (ezvcard.property.Organization p : v.getOrganizations()) {
			c org = new c();
			List<String> values = p.getValues();
			org.b = values.isEmpty() ? null : t(values.get(0));
			org.c = values.size() < 2 ? null : t(join(values.subList(1, values.size()).toArray(new String[0])));
			org.f = pref(p);
			orgs = add(orgs, org);
		}
		// each TITLE goes to the organization at its place, or to a new one
		int i = 0;
		for (Title p : v.getTitles()) {
			if (orgs == null || i >= orgs.size()) {
				orgs = add(orgs, new c());
			}
			orgs.get(i++).d = t(p.getValue());
		}
		for (int protocol = 0; protocol < IM_NAMES.length; protocol++) {
			for (RawProperty p : v.getExtendedProperties(IM_NAMES[protocol])) {
				b_2 im = new b_2();
				im.a = protocol;
				im.c = type(p, IM, Im.TYPE_HOME, new String[1]);
				im.d = t(p.getValue());
				im.e = pref(p);
				ims = add(ims, im);
			}
		}
		for (Photo p : v.getPhotos()) {
			if (p.getData() != null) {
				e ph = new e();
				ph.c = p.getData();
				ph.d = pref(p);
				photos = add(photos, ph);
			}
		}
		display = first(formatted, join(prefix, given, middle, family, suffix), join(phoneticFamily, phoneticMiddle, phoneticGiven), phoneticFull,
				emails == null ? null : emails.get(0).b, phones == null ? null : phones.get(0).b, orgs == null ? null : orgs.get(0).b);
	}

	/** True when the card holds nothing to write. */
	public boolean b() {
		for (List<?> list : Arrays.asList(nicknames, notes, groups, websites, custom, postals, orgs, ims, photos)) {
			if (list != null) {
				return false;
			}
		}
		return display == null && birthday == null;
	}

	public String c() {
		return family;
	}

	public String d() {
		return given;
	}

	public String e() {
		return middle;
	}

	public String f() {
		return prefix;
	}

	public String g() {
		return suffix;
	}

	public String h() {
		return formatted;
	}

	public String i() {
		return phoneticFamily;
	}

	public String j() {
		return phoneticGiven;
	}

	public String k() {
		return phoneticMiddle;
	}

	public String l() {
		return phoneticFull;
	}

	public List<String> m() {
		return nicknames;
	}

	public String n() {
		return birthday;
	}

	public List<String> o() {
		return notes;
	}

	public List<d> p() {
		return phones;
	}

	public List<a> q() {
		return emails;
	}

	public List<f> r() {
		return postals;
	}

	public List<c> s() {
		return orgs;
	}

	public List<b_2> t() {
		return ims;
	}

	public List<e> u() {
		return photos;
	}

	public List<String> v() {
		return groups;
	}

	public List<String> w() {
		return websites;
	}

	/** FN, else the name parts, else the phonetic name, else the first email, phone or company. */
	public String x() {
		return display;
	}

	public List<List<String>> y() {
		return custom;
	}

	private String t(String s) {
		return s == null || from.equals(to) ? s : new String(s.getBytes(from), to);
	}

	private String raw(VCard v, String name) {
		RawProperty p = v.getExtendedProperty(name);
		return p == null ? null : t(p.getValue());
	}

	private String part(String s) {
		return s == null ? "" : t(s);
	}

	/**
	 * The first known TYPE name gives the type; an unknown one, before any known, gives TYPE_CUSTOM
	 * (0) with the name, less any "X-", as label[0]; none gives dflt.
	 */
	private static int type(VCardProperty p, Map<String, Integer> known, int dflt, String[] label) {
		int type = -1;
		for (String name : p.getParameters().getTypes()) {
			if (name.toUpperCase(Locale.ROOT).startsWith("X-")) {
				name = name.substring(2);
			}
			Integer k = known.get(name.toUpperCase(Locale.ROOT));
			if (k == null && type < 0 && !name.equalsIgnoreCase("PREF")) {
				type = 0;
				label[0] = name;
			} else if (k != null && k > 0 && type <= 0) {
				type = k;
			}
		}
		return type < 0 ? dflt : type;
	}

	private static boolean has(VCardProperty p, String type) {
		for (String name : p.getParameters().getTypes()) {
			if (name.equalsIgnoreCase(type)) {
				return true;
			}
		}
		return false;
	}

	private static boolean pref(VCardProperty p) {
		return has(p, "PREF") || p.getParameters().getPref() != null;
	}

	private static <T> List<T> add(List<T> list, T item) {
		if (list == null) {
			list = new ArrayList<T>();
		}
		list.add(item);
		return list;
	}

	/** The non-empty parts joined by spaces, or null when there are none. */
	private static String join(String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String s : parts) {
			if (!TextUtils.isEmpty(s)) {
				sb.append(sb.length() > 0 ? " " : "").append(s);
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	private static String first(String... values) {
		for (String s : values) {
			if (!TextUtils.isEmpty(s)) {
				return s;
			}
		}
		return null;
	}

	private static Map<String, Integer> map(Object... pairs) {
		Map<String, Integer> m = new HashMap<String, Integer>();
		for (int i = 0; i < pairs.length; i += 2) {
			m.put((String) pairs[i], (Integer) pairs[i + 1]);
		}
		return m;
	}
}
