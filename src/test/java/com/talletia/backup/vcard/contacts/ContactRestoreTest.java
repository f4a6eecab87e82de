/*
 * Tests contacts restore. restore writes Contact/contacts.vcf under a temp root made for each
 * test, runs a PHONEBOOK composer, and returns its execute result together with its count. rows
 * reads columns back from the contacts provider, filtered by mimetype when one is given. setUp
 * registers empty stores, so a test can seed its own rows before restoring to check how a card
 * merges into an existing contact. The cases cover vCard 2.1 with quoted-printable names and typed
 * fields, restoring the same file twice, merging into an account contact, vCard 3.0, and a missing
 * or empty file.
 */
package com.talletia.backup.vcard.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;

import com.talletia.backup.restore.DataType;
import com.talletia.backup.restore.RestoreComposer;
import com.talletia.backup.restore.RestoreComposerFactory;
import com.talletia.standin.DeviceStores;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Contacts restore from Contact/*.vcf through the vCard parser into the contacts store. */
@RunWith(RobolectricTestRunner.class)
public class ContactRestoreTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Context ctx;
	private File root;

	@Before
	public void setUp() throws Exception {
		DeviceStores.register();
		ctx = RuntimeEnvironment.getApplication();
		root = tmp.newFolder();
	}

	/** Writes Contact/contacts.vcf (none when vcf is null) and restores it; returns {result, progress}. */
	private int[] restore(String vcf) throws Exception {
		// When vcf is null nothing is written, so the Contact folder may not exist; a later call
		// overwrites the same file.
		if (vcf != null) {
			new File(root, "Contact").mkdirs();
			Files.write(new File(root, "Contact/contacts.vcf").toPath(), vcf.getBytes(StandardCharsets.UTF_8));
		}
		RestoreComposer rc = RestoreComposerFactory.create(DataType.PHONEBOOK, ctx, root.getPath());
		rc.prepare();
		return new int[] { rc.execute(), rc.getCount() };
	}

	/** The columns of the rows in uri (of the mimetype, if given), "|" between columns and ";" between rows. */
	private String rows(Uri uri, String mime, String... cols) {
		StringBuilder sb = new StringBuilder();
		try (Cursor c = ctx.getContentResolver().query(uri, cols, mime == null ? null : "mimetype = ?",
				mime == null ? null : new String[] { mime }, "_id")) {
			while (c.moveToNext()) {
				for (int i = 0; i < cols.length; i++) {
					// The first column of each row gets ";" in front unless it is the first row,
					// and the other columns get "|"; two rows of two columns give "a|b;c|d".
					sb.append(i == 0 ? (sb.length() > 0 ? ";" : "") : "|").append(c.getString(i));
				}
			}
		}
		return sb.toString();
	}

	private String rows(String mime, String... cols) {
		return rows(Data.CONTENT_URI, mime, cols);
	}

	@Test
	public void restoresVCard21AndMergesOnRestoreAgain() throws Exception {
		String vcf = "BEGIN:VCARD\nVERSION:2.1\nN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=E7=8E=8B;=E5=B0=8F=E6=98=8E;;;\n"
				+ "TEL;CELL;PREF:5550100\nTEL;X-Boat:5550101\nEMAIL;HOME:wang@example.com\nADR;WORK:;;1 Main St;Springfield;;12345;US\n"
				+ "ORG:Acme\nTITLE:Engineer\nNOTE:Met at the fair\nBDAY:1980-01-02\nNICKNAME:Ming\nURL:http://example.com\n"
				+ "CATEGORIES:Friends\nEND:VCARD\n"
				+ "BEGIN:VCARD\nVERSION:2.1\nN:Smith;Anna;;;\nTEL:5550200\nEND:VCARD\n"
				+ "BEGIN:VCARD\nVERSION:2.1\nN:Lee;Bo;;;\nEMAIL:bo@example.com\nEND:VCARD\n";
		// Restoring the same file twice checks that the second pass changes none of the rows
		// checked inside the loop.
		for (int pass = 0; pass < 2; pass++) {
			int[] result = restore(vcf);
			assertEquals(8193, result[0]);
			assertEquals(3, result[1]);
			// the second pass merges into the same contacts by name and adds no phone, email or address again
			assertEquals(3, rows(RawContacts.CONTENT_URI, null, "_id").split(";").length);
			// data3, data2 and data1 are the family, given and display name; the display name puts
			// the given name first, as in "小明 王".
			assertEquals("王|小明|小明 王;Smith|Anna|Anna Smith;Lee|Bo|Bo Lee", rows(StructuredName.CONTENT_ITEM_TYPE, "data3", "data2", "data1"));
			// CELL gives type 2 and PREF sets is_primary to 1. X-Boat is unknown, so it gives type
			// 0 with the label "Boat", and a bare TEL falls back to type 1.
			assertEquals("5550100|2|null|1;5550101|0|Boat|0;5550200|1|null|0", rows(Phone.CONTENT_ITEM_TYPE, "data1", "data2", "data3", "is_primary"));
			// HOME gives email type 1; a bare EMAIL gives type 3.
			assertEquals("wang@example.com|1;bo@example.com|3", rows(Email.CONTENT_ITEM_TYPE, "data1", "data2"));
			// The ADR parts land in the street, city, postcode and country columns, and WORK gives
			// type 2.
			assertEquals("1 Main St|Springfield|12345|US|2", rows(StructuredPostal.CONTENT_ITEM_TYPE, "data4", "data7", "data9", "data10", "data2"));
		}
		// These kinds are checked only after the second pass, so each must still be a single row.
		assertEquals("Acme|Engineer", rows(Organization.CONTENT_ITEM_TYPE, "data1", "data4"));
		assertEquals("Met at the fair", rows(Note.CONTENT_ITEM_TYPE, "data1"));
		// BDAY becomes an Event row of type 3, the birthday type.
		assertEquals("1980-01-02|3", rows(Event.CONTENT_ITEM_TYPE, "data1", "data2"));
		assertEquals("http://example.com", rows(Website.CONTENT_ITEM_TYPE, "data1"));
		assertEquals("Ming", rows(Nickname.CONTENT_ITEM_TYPE, "data1"));
		// GroupMembership.data1 holds the group's row id, so "id|Friends" must equal the whole
		// groups table: one group titled Friends, with one member.
		assertEquals(rows(Groups.CONTENT_URI, null, "_id", "title"), rows(GroupMembership.CONTENT_ITEM_TYPE, "data1") + "|Friends");
	}

	@Test
	public void mergeKeepsTheContactsAccountAndOtherEventsBesideAnUntitledGroup() throws Exception {
		// Seeds an Anna Smith raw contact in a com.google account, with a birthday (type 3) and an
		// anniversary (type 1), plus a group that has a source id but no title.
		ContentValues values = new ContentValues();
		values.put(RawContacts.ACCOUNT_NAME, "anna@example.com");
		values.put(RawContacts.ACCOUNT_TYPE, "com.google");
		long id = ContentUris.parseId(ctx.getContentResolver().insert(RawContacts.CONTENT_URI, values));
		String[][] rows = { { StructuredName.CONTENT_ITEM_TYPE, "Smith", "Anna" }, { Event.CONTENT_ITEM_TYPE, "1970-01-01", "3" },
				{ Event.CONTENT_ITEM_TYPE, "2000-06-01", "1" } };
		for (String[] row : rows) {
			values = new ContentValues();
			values.put(Data.RAW_CONTACT_ID, id);
			values.put(Data.MIMETYPE, row[0]);
			// Event rows keep the date in data1 and the name row keeps the family name in data3;
			// data2 is the event type or the given name.
			values.put(row[0].equals(Event.CONTENT_ITEM_TYPE) ? "data1" : "data3", row[1]);
			values.put("data2", row[2]);
			ctx.getContentResolver().insert(Data.CONTENT_URI, values);
		}
		values = new ContentValues();
		values.put(Groups.SOURCE_ID, "starred");
		ctx.getContentResolver().insert(Groups.CONTENT_URI, values);

		// The card names the same person, so it must merge into the seeded contact instead of
		// adding a new one.
		assertEquals(8193, restore("BEGIN:VCARD\nVERSION:2.1\nN:Smith;Anna;;;\nBDAY:1980-01-02\nCATEGORIES:Friends\nEND:VCARD\n")[0]);
		// There is still one raw contact, and its account is unchanged.
		assertEquals("anna@example.com|com.google", rows(RawContacts.CONTENT_URI, null, "account_name", "account_type"));
		// The birthday takes the card's date and the anniversary stays. The rows are sorted by
		// _id, and the birthday row must still come first.
		assertEquals("1980-01-02|3;2000-06-01|1", rows(Event.CONTENT_ITEM_TYPE, "data1", "data2"));
		// The untitled group does not stop the Friends membership from being written.
		assertNotEquals("", rows(GroupMembership.CONTENT_ITEM_TYPE, "data1"));
	}

	@Test
	public void vCard30IsReadByTheSecondParser() throws Exception {
		// TYPE=CELL is the vCard 3.0 form of the type parameter; the umlauts in the name must come
		// through as UTF-8.
		assertEquals(8193, restore("BEGIN:VCARD\nVERSION:3.0\nN:Müller;Jörg;;;\nTEL;TYPE=CELL:5550300\nEND:VCARD\n")[0]);
		assertEquals("Müller|Jörg|Jörg Müller", rows(StructuredName.CONTENT_ITEM_TYPE, "data3", "data2", "data1"));
	}

	@Test
	public void noEntryWithoutCardsOrFolder() throws Exception {
		// A missing Contact folder and an empty file both give 8197, unlike the 8193 returned by
		// restores that read cards.
		assertEquals(8197, restore(null)[0]);
		assertEquals(8197, restore("")[0]);
	}
}
