/*
 * Imports parsed contact entries into the Android contacts provider as batched
 * ContentProviderOperations. For each entry passed to a(entry), a selection is built from its name
 * fields. An entry with no name is inserted as a new raw contact. Otherwise the provider's data
 * rows with an equal structured name are queried: no match means a new contact is inserted, and a
 * match means the first non-SIM raw contact is merged with only the values it lacks. Inserts are
 * applied at once by writeContact, while merge operations collect in the shared operations list
 * until it holds 470 or more, or b() is called.
 */
package com.talletia.backup.vcard.contacts;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.a.a.a_2;
import com.a.a.e;
import com.talletia.backup.util.BackupFileUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * Writes parsed vCard entries into the contacts provider. An entry whose name
 * matches an existing contact is merged into that contact.
 */
public class VCardEntryCommitter implements e {

	/**
	 * Account types treated as SIM accounts by isSimAccount when the cursor has no mode_id column;
	 * matching is exact and case-sensitive through HashSet.contains.
	 */
	private static final HashSet<String> SIM_ACCOUNT_TYPES = new HashSet<String>();
	static {
		SIM_ACCOUNT_TYPES.add("ztespecial_sim.com");
		SIM_ACCOUNT_TYPES.add("ztespecial_usim.com");
		SIM_ACCOUNT_TYPES.add("SIM Account");
		SIM_ACCOUNT_TYPES.add("USIM Account");
		SIM_ACCOUNT_TYPES.add("UIM Account");
	}

	/**
	 * Wall-clock milliseconds summed over every a(entry) call; b() logs the total.
	 */
	private long totalTime;// total time spent importing entries
	private ArrayList<Uri> uriList = new ArrayList<Uri>();;

	/**
	 * Format code passed to the address object's a(int) when building the formatted address
	 * column.
	 */
	private int addressFormat = 0;

	private ContentResolver resolver;
	private Account account;
	/**
	 * Resolves group titles to group row ids for membership rows, and ids back to titles when
	 * merging; it is created and loaded in the constructor, before any entry is imported.
	 */
	private ContactGroupManager groupMapper = null;
	/**
	 * Lets at most one raw-contact update be queued per entry, however many update helpers ask for
	 * it; a(entry) resets it to false before each import.
	 */
	boolean hasUpdatedRawContact = false;

	/**
	 * Pending batch shared by every add and update helper. Positions in this list are used as back
	 * references, so a raw-contact insert and its data rows must be applied in the same applyBatch
	 * call; a() clears it without applying.
	 */
	ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

	/**
	 * Groups are loaded here, so membership rows for the first entry can already resolve titles to
	 * ids.
	 */
	public VCardEntryCommitter(ContentResolver resolver, Account account, int addressFormat) {
		this.resolver = resolver;
		this.account = account;
		this.addressFormat = addressFormat;
		groupMapper = new ContactGroupManager(resolver);
		groupMapper.loadGroups();
	}

	/**
	 * Queues the raw-contact operation for the current entry. For an insert, the return value is
	 * the operation's index in the pending batch, and the entry's data rows use it as their back
	 * reference. For an update, the return value is always 0 and is not used. Only one update per
	 * entry is queued, because a(entry) resets the guard flag for each entry.
	 */
	private int addRawContact(int rawContactId, boolean isUpdate) {
		ContentProviderOperation.Builder builder = null;
		// Stays 0 on the update path; only the insert path sets a real index.
		int backReferenceIndex = 0;
		if (isUpdate) {
			if (hasUpdatedRawContact)
				return backReferenceIndex;
			// Targets the single raw contact by appending its id to the RawContacts URI.
			builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId));
			// Only a raw contact already in the import account is written, so a contact of another
			// account is neither moved nor detached.
			builder.withSelection(RawContacts.ACCOUNT_NAME + (account != null ? "=?" : " IS NULL") + " AND " + RawContacts.ACCOUNT_TYPE
					+ (account != null ? "=?" : " IS NULL"), account != null ? new String[] { account.name, account.type } : null);

		} else {
			// Read before the insert is added, so it equals the position the insert will take:
			// with 3 operations pending, this returns 3, and every data row for the entry
			// references result 3 of the batch.
			backReferenceIndex = operations.size();
			builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
		}

		// On the update path the selection already requires these same account values, so the
		// write leaves the account columns as they were.
		if (account != null) {
			builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
			builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
			if ("com.google".equals(account.type)) {
				// the result of this lookup is not used
				Cursor query = resolver.query(Groups.CONTENT_URI, new String[] { Groups.SOURCE_ID }, Groups.TITLE + "=?",
						new String[] { "System Group: My Contacts" }, null);
				try {
					if (query != null)
						query.moveToFirst();
				} finally {
					if (query != null) {
						query.close();
					}
				}
			}
		} else {
			// A raw contact with no account has aggregation disabled, so the provider does not
			// join it with other contacts; the update path sets this as well on an existing
			// account-less raw contact.
			builder.withValue(RawContacts.ACCOUNT_NAME, null);
			builder.withValue(RawContacts.ACCOUNT_TYPE, null);
			builder.withValue(RawContacts.AGGREGATION_MODE, RawContacts.AGGREGATION_MODE_DISABLED);
		}

		operations.add(builder.build());
		// The flag is set only after the update is queued, so a later call for the same entry
		// returns early without adding a second update.
		if (isUpdate) {
			hasUpdatedRawContact = true;
		}
		return backReferenceIndex;
	}

	/**
	 * Joins the address's c and b strings with one space, c first. If both are empty it returns
	 * null, and if only one is set it returns that one: c="A", b="B" gives "A B", c="" and b="B"
	 * gives "B".
	 */
	private String joinStreetParts(com.a.a.b.f address) {

		if (TextUtils.isEmpty(address.c)) {
			return (TextUtils.isEmpty(address.b)) ? null : address.b;
		} else if (TextUtils.isEmpty(address.b)) {
			return address.c;
		}

		StringBuilder builder = new StringBuilder(address.c);
		builder.append(" ").append(address.b);
		return builder.toString();

	}

	// The type argument of the add* helpers: 1 = back reference to the raw
	// contact inserted in this batch, 2 = insert for an existing raw contact,
	// 3 = update (or, for groups, insert only the missing ones).
	private void addEvent(int rawContactId, String date, int type, int backReferenceIndex) {
		// A null or empty date queues nothing for any type.
		if (!TextUtils.isEmpty(date)) {
			ContentProviderOperation.Builder builder = null;
			// The update matches every birthday event row of the raw contact and overwrites its
			// date; the mimetype and type written below equal the values the selection already
			// requires.
			if (type == 3) {
				builder = ContentProviderOperation.newUpdate(Data.CONTENT_URI);
				builder.withSelection(Data.RAW_CONTACT_ID + "=?" + " AND " + Data.MIMETYPE + " = ?" + " AND " + CommonDataKinds.Event.TYPE + " = ?",
						new String[] { String.valueOf(rawContactId), CommonDataKinds.Event.CONTENT_ITEM_TYPE,
								String.valueOf(CommonDataKinds.Event.TYPE_BIRTHDAY) });
			} else if (type == 2) {
				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
			} else {
				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				builder.withValueBackReference(Data.RAW_CONTACT_ID, backReferenceIndex);
			}
			builder.withValue(Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE);
			builder.withValue(CommonDataKinds.Event.DATA, date);
			builder.withValue(CommonDataKinds.Event.TYPE, CommonDataKinds.Event.TYPE_BIRTHDAY);

			operations.add(builder.build());
		}
	}

	/**
	 * Each nickname row back-references the operation that inserts the raw contact.
	 */
	private void addNicknames(int backReferenceIndex, List<String> nicknames) {
		// A null or empty list queues nothing; each nickname becomes its own row with the default
		// nickname type.
		if (nicknames != null && nicknames.size() > 0) {
			for (String nickname : nicknames) {
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				builder.withValueBackReference(Data.RAW_CONTACT_ID, backReferenceIndex);
				builder.withValue(Data.MIMETYPE, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
				builder.withValue(CommonDataKinds.Nickname.TYPE, CommonDataKinds.Nickname.TYPE_DEFAULT);
				builder.withValue(CommonDataKinds.Nickname.NAME, nickname);
				operations.add(builder.build());
			}
		}
	}

	/**
	 * Each inner list becomes one data row: element 0 is the mimetype and elements 1 to 15 go to
	 * data1 to data15 by position. Lists with fewer than two elements or an empty mimetype are
	 * skipped. Empty values leave their column unset, so ["m", "x", "", "z"] writes data1="x" and
	 * data3="z". With type 3, each list updates every row of its mimetype for the raw contact.
	 */
	private void addCustomData(int rawContactId, List<List<String>> data, int type, int backReferenceIndex) {
		ContentProviderOperation.Builder builder = null;
		if (data != null) {
			for (List<String> element : data) {
				int length = element.size();
				if (length >= 2 && !TextUtils.isEmpty(element.get(0))) {
					if (length > 16) {
						// the mimetype followed by data1..data15
						element = element.subList(0, 16);
					}
					// Counts positions within the list, so a value's column number is its index:
					// the element at index 4 goes to data4.
					int index = 0;
					for (String elem : element) {
						if (index == 0) {
							// the first element is the mimetype
							if (type == 3) {
								// The update selects every row with this mimetype for the raw
								// contact, so several lists of the same mimetype are applied to
								// the same rows one after another.
								builder = ContentProviderOperation.newUpdate(Data.CONTENT_URI);
								builder.withSelection(Data.RAW_CONTACT_ID + "=?" + " AND " + Data.MIMETYPE + " = ?",
										new String[] { String.valueOf(rawContactId), elem });
							} else if (type == 2) {
								builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
								builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
							} else {
								builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
								builder.withValueBackReference(Data.RAW_CONTACT_ID, backReferenceIndex);
							}

							builder.withValue(Data.MIMETYPE, elem);
						} else if (!TextUtils.isEmpty(elem))
							builder.withValue("data" + index, elem);

						index++;
					}
					// One operation is queued per accepted inner list, after all its columns are
					// set.
					operations.add(builder.build());

				}
			}
		}
	}

	/**
	 * Queues one membership insert per non-empty group title. With type 3, titles equal to an
	 * entry of existedGroupTitles are skipped, so a merge adds only new groups; types 2 and 3 both
	 * insert with the raw contact id. If getOrCreateGroupId returns null, the builder is dropped
	 * and no row is queued for that title.
	 */
	private void addGroupMemberships(int rawContactId, List<String> groupList, int type, int backReferenceIndex, List<String> existedGroupTitles) {
		if (groupList != null) {
			for (String val : groupList) {
				if (val == null || val.length() < 1) {
					continue;
				}

				ContentProviderOperation.Builder builder = null;

				if (type == 2) {
					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
				} else if (type == 3) {
					if (containsString(val, existedGroupTitles)) {
						continue;
					}
					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
				} else {
					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builder.withValueBackReference(Data.RAW_CONTACT_ID, backReferenceIndex);
				}
				String groupId = groupMapper.getOrCreateGroupId(val);

				if (groupId != null) {
					builder.withValue(Data.MIMETYPE, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
					builder.withValue(CommonDataKinds.GroupMembership.GROUP_ROW_ID, groupId);
					operations.add(builder.build());
				}
			}
		}
	}

	/**
	 * Queues the full insert and applies it at once, together with any merge operations still
	 * pending, so the back references resolve inside that batch.
	 */
	private void writeContact(com.a.a.b entry, int rawContactId) {
		insertContact(entry, rawContactId);
		commitBatch();
	}

	/**
	 * Merges the entry into an existing raw contact. Phones, emails, addresses, IMs, websites and
	 * organizations look up each value and insert only the missing ones. Notes, photos, events and
	 * custom data update existing rows of their kind when any exist, and queue the one raw-contact
	 * update for the entry first. Group memberships add only new groups. Nothing is applied here;
	 * the operations wait in the shared list.
	 */
	private void updateExistingContact(com.a.a.b entry, int rawContactId, Cursor query) {
		// PHONES
		updatePhones(entry, rawContactId);
		// ORGANIZATIONS
		updateOrganizations(entry, rawContactId);
		// EMAILS
		updateEmails(entry, rawContactId);
		// POSTALS
		updatePostalAddresses(entry, rawContactId);
		// IMS
		updateImData(entry, rawContactId);
		// NOTES
		updateNotes(entry, rawContactId);
		// PHOTOS
		updatePhotos(entry, rawContactId);
		// GROUPS
		updateGroupMemberships(entry, rawContactId);
		// WEBS
		updateWebsites(entry, rawContactId);
		// BIRTHDAY(EVENTS)
		updateEvents(entry, rawContactId);
		// CUSTOM_DATA
		updateCustomData(entry, rawContactId);

	}

	/**
	 * Walks the cursor from its current row, which processContactQuery has already moved to the
	 * first one. SIM raw contacts are skipped, and the first non-SIM row is merged. If every row
	 * is SIM, a new contact is inserted when the last row is reached: rows [SIM, SIM] reach i=1
	 * and insert, while rows [SIM, other] merge into the second row's raw contact.
	 */
	private void updateMatchingContact(com.a.a.b entry, Cursor query) {
		int size = query.getCount();
		for (int i = 0; i < size; i++) {

			int id = query.getInt(query.getColumnIndex(Data.RAW_CONTACT_ID));
			// The raw contact id above is read before the SIM check, so it belongs to the row
			// being tested.
			if (isSimAccount(query)) {
				if (i == size - 1) {
					writeContact(entry, id);
					break;
				} else {
					// The loop counter does not move the cursor, so each skipped SIM row needs an
					// explicit moveToNext to keep the cursor and i in step.
					query.moveToNext();
				}
				continue;
			} else {
				updateExistingContact(entry, id, query);
				break;
			}
		}

	}

	/**
	 * Runs the name query and chooses between insert and merge. The first moveToNext positions the
	 * cursor on row 0, which updateMatchingContact relies on. The id read here is passed only to
	 * the insert path, where it is 0 for an empty result.
	 */
	private void processContactQuery(com.a.a.b entry, String selection) {
		Cursor query = queryData(entry, selection);
		int rawContactId = 0;
		int size = query.getCount();
		if (query.moveToNext()) {
			rawContactId = query.getInt(query.getColumnIndex(Data.RAW_CONTACT_ID));
		}
		if (size == 0) {
			writeContact(entry, rawContactId);
		} else {
			updateMatchingContact(entry, query);
		}
		query.close();

		// Merge operations collect across entries, and 470 caps how many go into one applyBatch
		// call.
		if (operations.size() >= 470) {
			commitBatch();
		}
	}

	/**
	 * Uses the mode_id column when the cursor has one, and there only a value of 1 counts as SIM.
	 * Otherwise the row's account type must be one of SIM_ACCOUNT_TYPES; a null type is not SIM.
	 */
	private boolean isSimAccount(Cursor query) {
		boolean isSim;
		boolean isModeId = query.getColumnIndex("mode_id") != -1;
		if (isModeId) {
			isSim = query.getInt(query.getColumnIndex("mode_id")) == 1;
		} else {
			final String type = query.getString(query.getColumnIndex(RawContacts.ACCOUNT_TYPE));
			isSim = (type != null) && SIM_ACCOUNT_TYPES.contains(type);
		}

		return isSim;
	}

	/**
	 * Exact, case-sensitive equality against each non-null title; a null value or a null or empty
	 * list gives false.
	 */
	private boolean containsString(String strValue, List<String> existedGroupTitles) {

		if (null == strValue || null == existedGroupTitles || existedGroupTitles.size() < 1)
			return false;
		for (String title : existedGroupTitles) {
			if (null != title && strValue.equals(title)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Passing a null projection returns all Data columns, which lets updateMatchingContact and
	 * isSimAccount read raw_contact_id, account_type and, where present, mode_id.
	 */
	private Cursor queryData(com.a.a.b entry, String selection) {
		return resolver.query(Data.CONTENT_URI, null, selection, null, null);
	}

	/**
	 * Each URL is inserted as its own homepage-type row, with type 2 linking by raw contact id and
	 * type 1 by back reference.
	 */
	private void addWebsites(int rawContactId, List<String> website, int type, int backReferenceIndex) {
		if (website != null) {
			for (String val : website) {
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				if (type == 2) {
					builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
				} else if (type == 1) {
					builder.withValueBackReference(Data.RAW_CONTACT_ID, backReferenceIndex);
				}
				builder.withValue(Data.MIMETYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE);
				builder.withValue(CommonDataKinds.Website.URL, val);
				builder.withValue(CommonDataKinds.Website.TYPE, CommonDataKinds.Website.TYPE_HOMEPAGE);
				operations.add(builder.build());
			}
		}
	}

	/**
	 * buildNameSelection returns null when none of the name fields it checks is set, and such an
	 * entry skips matching and is inserted as a new contact.
	 */
	private void importContact(com.a.a.b entry) {
		String selection = buildNameSelection(entry);
		if (selection == null) {
			insertUnmatchedContact(entry);
		} else {
			processContactQuery(entry, selection);
		}
	}

	/**
	 * Inserts a new contact for the entry into the contacts provider.
	 */
	private void insertContact(com.a.a.b entry, int rawContactId) {

		// Start and end times of queueing are logged at error level with the current millisecond
		// clock.
		Log.e("CreateNewContact date begin", System.currentTimeMillis() + "");
		// The raw-contact insert is queued first, so its index is the back reference for every
		// data row queued after it.
		int backReferenceIndex = addRawContact(rawContactId, false);

		addStructuredName(entry, backReferenceIndex);
		addNicknames(backReferenceIndex, entry.m());
		addPhones(rawContactId, entry.p(), 1, backReferenceIndex);
		addOrganizations(rawContactId, entry.s(), 1, backReferenceIndex);
		addEmails(rawContactId, entry.q(), 1, backReferenceIndex);
		addPostalAddresses(rawContactId, entry.r(), 1, backReferenceIndex);
		addImData(rawContactId, entry.t(), 1, backReferenceIndex);
		addNotes(rawContactId, entry.o(), 1, backReferenceIndex);
		addPhotos(rawContactId, entry.u(), 1, backReferenceIndex);
		// A new raw contact has no memberships yet, so no existing titles are passed.
		addGroupMemberships(rawContactId, entry.v(), 1, backReferenceIndex, null);
		addWebsites(rawContactId, entry.w(), 1, backReferenceIndex);
		addEvent(rawContactId, entry.n(), 1, backReferenceIndex);
		addCustomData(rawContactId, entry.y(), 1, backReferenceIndex);
		Log.e("CreateNewContact date end", System.currentTimeMillis() + "");

	}

	/**
	 * With type 3, every photo row of the raw contact is updated, so with several photos each one
	 * overwrites the same rows in order. The address's d flag sets IS_PRIMARY; c is written to the
	 * photo column.
	 */
	private void addPhotos(int rawContactId, List<com.a.a.b.e> value, int type, int backReferenceIndex) {
		if (value != null) {
			for (com.a.a.b.e photoData : value) {
				ContentProviderOperation.Builder builder = null;
				if (type == 2) {
					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
				} else if (type == 3) {
					builder = ContentProviderOperation.newUpdate(Data.CONTENT_URI);
					builder.withSelection(Data.RAW_CONTACT_ID + "=?" + " AND " + Data.MIMETYPE + " = ?", new String[] {
							String.valueOf(rawContactId), CommonDataKinds.Photo.CONTENT_ITEM_TYPE });
				} else {
					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builder.withValueBackReference(Data.RAW_CONTACT_ID, backReferenceIndex);
				}
				builder.withValue(Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
				builder.withValue(CommonDataKinds.Photo.PHOTO, photoData.c);
				if (photoData.d) {
					builder.withValue(Data.IS_PRIMARY, 1);
				}
				operations.add(builder.build());

			}
		}
	}

	/**
	 * Inserts an entry that has no name to match against, then flushes the
	 * operations once enough have accumulated.
	 * 
	 * @param entry
	 */
	private void insertUnmatchedContact(com.a.a.b entry) {
		// Passes 0 as the id, because the insert path links its rows by back reference and does
		// not use it.
		writeContact(entry, 0);

		// Same 470 threshold as processContactQuery.
		if (operations.size() >= 470) {
			commitBatch();
		}
	}

	/**
	 * Skips the name row when isEmptyContact finds every name field empty. If any of the three
	 * split phonetic fields is set, all three are written as given. Otherwise the full phonetic
	 * name, when present, goes into the phonetic given-name column: j(), i() and k() empty with
	 * l()="X" writes PHONETIC_GIVEN_NAME="X".
	 */
	private void addStructuredName(com.a.a.b entry, int backReference) {
		if (isEmptyContact(entry)) {
			return;
		}
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
		builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, backReference);
		builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		builder.withValue(StructuredName.GIVEN_NAME, entry.d());
		builder.withValue(StructuredName.FAMILY_NAME, entry.c());
		builder.withValue(StructuredName.MIDDLE_NAME, entry.e());
		builder.withValue(StructuredName.PREFIX, entry.f());
		builder.withValue(StructuredName.SUFFIX, entry.g());

		String phoneticGiven = entry.j();
		String phoneticFamily = entry.i();
		String phoneticMiddle = entry.k();
		final String phoneticFullName = entry.l();
		if (!TextUtils.isEmpty(phoneticGiven) || !TextUtils.isEmpty(phoneticFamily) || !TextUtils.isEmpty(phoneticMiddle)) {
			builder.withValue(StructuredName.PHONETIC_GIVEN_NAME, phoneticGiven);
			builder.withValue(StructuredName.PHONETIC_FAMILY_NAME, phoneticFamily);
			builder.withValue(StructuredName.PHONETIC_MIDDLE_NAME, phoneticMiddle);
		} else if (!TextUtils.isEmpty(phoneticFullName)) {
			builder.withValue(StructuredName.PHONETIC_GIVEN_NAME, phoneticFullName);
		}

		builder.withValue(StructuredName.DISPLAY_NAME, entry.x());
		operations.add(builder.build());
	}

	/**
	 * Builds a selection over the structured-name rows that ANDs eight columns. Each set field
	 * must be equal after BackupFileUtils.escapeQuotes, and each unset field must be null or
	 * empty, so a match needs exactly the same set of name parts. For example, family "Lee" and
	 * given "Ann" with the rest empty will not match a row whose middle name is "J". The display
	 * name is not compared. If no field is set, it returns null.
	 */
	private String buildNameSelection(com.a.a.b entry) {
		String selection = "";
		boolean someExist;
		selection = "mimetype" + "='" + StructuredName.CONTENT_ITEM_TYPE + "'" + " AND ";
		someExist = false;

		String familyName = entry.c();
		if (familyName != null && familyName.length() > 0) {
			someExist = true;
			familyName = BackupFileUtils.escapeQuotes(familyName);
			selection += StructuredName.FAMILY_NAME + "='" + familyName + "'";
		} else
			selection += "(" + StructuredName.FAMILY_NAME + " is null OR " + StructuredName.FAMILY_NAME + "=\"\")";
		selection += " AND ";

		String middleName = entry.e();
		if (middleName != null && middleName.length() > 0) {
			someExist = true;
			middleName = BackupFileUtils.escapeQuotes(middleName);
			selection += StructuredName.MIDDLE_NAME + "='" + middleName + "'";
		} else
			selection += "(" + StructuredName.MIDDLE_NAME + " is null OR " + StructuredName.MIDDLE_NAME + "=\"\")";
		selection += " AND ";

		String givenName = entry.d();
		if (givenName != null && givenName.length() > 0) {
			someExist = true;
			givenName = BackupFileUtils.escapeQuotes(givenName);
			selection += StructuredName.GIVEN_NAME + "='" + givenName + "'";
		} else
			selection += "(" + StructuredName.GIVEN_NAME + " is null OR " + StructuredName.GIVEN_NAME + "=\"\")";
		selection += " AND ";

		String prefix = entry.f();
		if (prefix != null && prefix.length() > 0) {
			someExist = true;
			prefix = BackupFileUtils.escapeQuotes(prefix);
			selection += StructuredName.PREFIX + "='" + prefix + "'";
		} else
			selection += "(" + StructuredName.PREFIX + " is null OR " + StructuredName.PREFIX + "=\"\")";
		selection += " AND ";

		String suffix = entry.g();
		if (suffix != null && suffix.length() > 0) {
			someExist = true;
			suffix = BackupFileUtils.escapeQuotes(suffix);
			selection += StructuredName.SUFFIX + "='" + suffix + "'";
		} else
			selection += "(" + StructuredName.SUFFIX + " is null OR " + StructuredName.SUFFIX + "=\"\")";
		selection += " AND ";

		String phoneticFamily = entry.i();
		if (phoneticFamily != null && phoneticFamily.length() > 0) {
			someExist = true;
			phoneticFamily = BackupFileUtils.escapeQuotes(phoneticFamily);
			selection += StructuredName.PHONETIC_FAMILY_NAME + "='" + phoneticFamily + "'";
		} else
			selection += "(" + StructuredName.PHONETIC_FAMILY_NAME + " is null OR " + StructuredName.PHONETIC_FAMILY_NAME + "=\"\")";
		selection += " AND ";

		String phoneticMiddle = entry.k();
		if (phoneticMiddle != null && phoneticMiddle.length() > 0) {
			someExist = true;
			phoneticMiddle = BackupFileUtils.escapeQuotes(phoneticMiddle);
			selection += StructuredName.PHONETIC_MIDDLE_NAME + "='" + phoneticMiddle + "'";
		} else
			selection += "(" + StructuredName.PHONETIC_MIDDLE_NAME + " is null OR " + StructuredName.PHONETIC_MIDDLE_NAME + "=\"\")";
		selection += " AND ";

		String phoneticGiven = entry.j();
		if (phoneticGiven != null && phoneticGiven.length() > 0) {
			someExist = true;
			phoneticGiven = BackupFileUtils.escapeQuotes(phoneticGiven);
			selection += StructuredName.PHONETIC_GIVEN_NAME + "='" + phoneticGiven + "'";
		} else
			selection += "(" + StructuredName.PHONETIC_GIVEN_NAME + " is null OR " + StructuredName.PHONETIC_GIVEN_NAME + "=\"\")";

		// Without any name part the selection would only match rows whose name columns are all
		// empty, so null is returned to make the caller insert.
		if (!someExist) {
			selection = null;
		}
		return selection;
	}

	/**
	 * Adds phone numbers. The label is only written for the custom type.
	 */
	private void addPhones(int rawContactId, List<com.a.a.b.d> phoneList, int type, int backReferenceIndex) {
		if (phoneList != null) {
			for (com.a.a.b.d phoneData : phoneList) {
				final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				// Type 2 links the row by raw contact id and type 1 by back reference; no other
				// type is handled here.
				if (type == 2) {
					builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
				} else if (type == 1) {
					builder.withValueBackReference(Data.RAW_CONTACT_ID, backReferenceIndex);
				}
				builder.withValue(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				builder.withValue(CommonDataKinds.Phone.TYPE, phoneData.a);
				if (phoneData.a == CommonDataKinds.Phone.TYPE_CUSTOM)
					builder.withValue(CommonDataKinds.Phone.LABEL, phoneData.c);
				builder.withValue(CommonDataKinds.Phone.NUMBER, phoneData.b);

				// The primary flag comes from the phone object's d field.
				if (phoneData.d)
					builder.withValue(Data.IS_PRIMARY, 1);

				operations.add(builder.build());
			}
		}
	}

	/**
	 * Adds email addresses. The label is only written for the custom type.
	 */
	private void addEmails(int rawContactId, List<com.a.a.b.a> emailList, int type, int backReferenceIndex) {
		if (emailList != null) {
			for (com.a.a.b.a emailData : emailList) {
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				// Type 2 links the row by raw contact id and type 1 by back reference.
				if (type == 2) {
					builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
				} else if (type == 1) {
					builder.withValueBackReference(Data.RAW_CONTACT_ID, backReferenceIndex);
				}

				builder.withValue(Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
				builder.withValue(CommonDataKinds.Email.TYPE, emailData.a);
				if (emailData.a == CommonDataKinds.Email.TYPE_CUSTOM)
					builder.withValue(CommonDataKinds.Email.LABEL, emailData.c);
				builder.withValue(CommonDataKinds.Email.DATA, emailData.b);
				if (emailData.d)
					builder.withValue(Data.IS_PRIMARY, 1);

				operations.add(builder.build());
			}
		}
	}

	/**
	 * Company, department and title are written only when non-null. The organization's a field
	 * gives the type and its f flag sets IS_PRIMARY.
	 */
	private void addOrganizations(int rawContactId, List<com.a.a.b.c> orgList, int type, int backReferenceIndex) {
		if (orgList != null) {
			for (com.a.a.b.c orgData : orgList) {
				final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				if (type == 2) {
					builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
				} else if (type == 1) {
					builder.withValueBackReference(Data.RAW_CONTACT_ID, backReferenceIndex);
				}

				builder.withValue(Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
				builder.withValue(CommonDataKinds.Organization.TYPE, orgData.a);
				if (orgData.b != null) {
					builder.withValue(CommonDataKinds.Organization.COMPANY, orgData.b);
				}
				if (orgData.c != null) {
					builder.withValue(CommonDataKinds.Organization.DEPARTMENT, orgData.c);
				}
				if (orgData.d != null) {
					builder.withValue(CommonDataKinds.Organization.TITLE, orgData.d);
				}

				if (orgData.f) {
					builder.withValue(Data.IS_PRIMARY, 1);
				}

				operations.add(builder.build());
			}
		}
	}

	/**
	 * Adds postal addresses. The label is only written for the custom type.
	 */
	private void addPostalAddresses(int rawContactId, List<com.a.a.b.f> addrList, int type, int backReferenceIndex) {
		if (addrList != null) {
			for (com.a.a.b.f postalData : addrList) {
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				// Only type 2 sets the raw contact id here; for type 1, fillPostalAddress adds the
				// back reference.
				if (type == 2) {
					builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
				}

				fillPostalAddress(addressFormat, builder, postalData, type, backReferenceIndex);
				operations.add(builder.build());
			}
		}
	}

	/**
	 * Adds notes to a contact.
	 */
	private void addNotes(int rawContactId, List<String> noteList, int type, int backReferenceIndex) {
		if (noteList != null) {
			for (String note : noteList) {
				ContentProviderOperation.Builder builder = null;
				if (type == 2) {
					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
				} else if (type == 3) {
					// With type 3, every note row of the raw contact is updated, so several notes
					// overwrite the same rows in order and the last applied stays.
					builder = ContentProviderOperation.newUpdate(Data.CONTENT_URI);
					builder.withSelection(Data.RAW_CONTACT_ID + "=?" + " AND " + Data.MIMETYPE + " = ?", new String[] {
							String.valueOf(rawContactId), CommonDataKinds.Note.CONTENT_ITEM_TYPE });
				} else {
					builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
					builder.withValueBackReference(Data.RAW_CONTACT_ID, backReferenceIndex);
				}

				builder.withValue(Data.MIMETYPE, CommonDataKinds.Note.CONTENT_ITEM_TYPE);
				builder.withValue(CommonDataKinds.Note.NOTE, note);
				operations.add(builder.build());
			}
		}
	}

	/**
	 * True only when all ten name getters are empty. It also checks h() and l(), which
	 * buildNameSelection does not use, so an entry with only those set is inserted without
	 * matching but still gets a name row.
	 */
	private boolean isEmptyContact(com.a.a.b contact) {
		return (TextUtils.isEmpty(contact.c())) && (TextUtils.isEmpty(contact.e())) && (TextUtils.isEmpty(contact.d()))
				&& (TextUtils.isEmpty(contact.f())) && (TextUtils.isEmpty(contact.g())) && (TextUtils.isEmpty(contact.h()))
				&& (TextUtils.isEmpty(contact.i())) && (TextUtils.isEmpty(contact.k())) && (TextUtils.isEmpty(contact.j()))
				&& (TextUtils.isEmpty(contact.l()));
	}

	/**
	 * The IM object's a field is the protocol, b the custom protocol written only for
	 * PROTOCOL_CUSTOM, c the type and d the handle; its e flag sets IS_PRIMARY.
	 */
	private void addImData(int rawContactId, List<com.a.a.b.b_2> imList, int type, int backReferenceIndex) {
		if (imList != null) {
			for (com.a.a.b.b_2 im : imList) {
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				if (type == 2) {
					builder.withValue(Data.RAW_CONTACT_ID, rawContactId);
				} else if (type == 1) {
					builder.withValueBackReference(Data.RAW_CONTACT_ID, backReferenceIndex);
				}
				builder.withValue(Data.MIMETYPE, CommonDataKinds.Im.CONTENT_ITEM_TYPE);
				builder.withValue(CommonDataKinds.Im.TYPE, im.c);
				builder.withValue(CommonDataKinds.Im.DATA, im.d);
				builder.withValue(CommonDataKinds.Im.PROTOCOL, im.a);
				if (im.a == CommonDataKinds.Im.PROTOCOL_CUSTOM) {
					builder.withValue(CommonDataKinds.Im.CUSTOM_PROTOCOL, im.b);
				}
				if (im.e) {
					builder.withValue(Data.IS_PRIMARY, 1);
				}

				operations.add(builder.build());
			}
		}
	}

	/**
	 * Discards all pending operations without applying them.
	 */
	@Override
	public void a() {
		operations.clear();
	}

	/**
	 * Fills the given builder with a postal address.
	 * 
	 * @param addressFormat
	 *            format used to build the formatted address.
	 */
	public void fillPostalAddress(int addressFormat, ContentProviderOperation.Builder builder, com.a.a.b.f val, int type, int backReferenceIndex) {
		// Type 1 adds the back reference here, while type 2 callers must already have set the raw
		// contact id. The street written is the joined value from joinStreetParts, and the
		// address's h field gives the type, with its i label written only for the custom type.
		if (type == 1) {
			builder.withValueBackReference(Data.RAW_CONTACT_ID, backReferenceIndex);
		}

		builder.withValue(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
		builder.withValue(StructuredPostal.TYPE, val.h);
		if (val.h == StructuredPostal.TYPE_CUSTOM) {
			builder.withValue(StructuredPostal.LABEL, val.i);
		}

		String streetString = joinStreetParts(val);

		builder.withValue(StructuredPostal.POBOX, val.a);

		builder.withValue(StructuredPostal.STREET, streetString);
		builder.withValue(StructuredPostal.CITY, val.d);
		builder.withValue(StructuredPostal.REGION, val.e);
		builder.withValue(StructuredPostal.POSTCODE, val.f);
		builder.withValue(StructuredPostal.COUNTRY, val.g);

		// The formatted address comes from the address object's a(int) using the given format
		// code, and its j flag sets IS_PRIMARY.
		builder.withValue(StructuredPostal.FORMATTED_ADDRESS, val.a(addressFormat));

		if (val.j) {
			builder.withValue(Data.IS_PRIMARY, 1);
		}
	}

	/**
	 * Imports one entry and adds the time spent to the total.
	 */
	@Override
	public void a(com.a.a.b entry) {
		long start = System.currentTimeMillis();
		// Reset first, so each entry can queue one raw-contact update of its own.
		hasUpdatedRawContact = false;
		importContact(entry);
		totalTime += System.currentTimeMillis() - start;
	}

	/**
	 * Applies whatever is still pending and then logs the total import time.
	 */
	@Override
	public void b() {
		commitBatch();
		if (a_2.a()) {
			Log.d("VCardEntryComitter", String.format("time to commit entries: %d ms", totalTime));
		}
	}

	/**
	 * Applies every pending operation in one applyBatch call on the contacts authority. On
	 * RemoteException or OperationApplicationException the stack trace is printed and the list is
	 * still cleared, so those operations are not retried. If applyBatch returns null, the method
	 * returns before clearing, and the operations stay pending for the next call.
	 */
	public void commitBatch() {
		if (operations.size() > 0) {
			try {
				ContentProviderResult[] results = resolver.applyBatch(ContactsContract.AUTHORITY, operations);

				if (results == null)
					return;

			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				e.printStackTrace();
			}

			operations.clear();
		}

	}

	/**
	 * Removes from the list returned by entry.p() each number the raw contact already has, then
	 * inserts the rest with type 2. The loop runs backward, so remove(i) only shifts elements
	 * already visited: for [A, B] where B exists, only A is inserted.
	 */
	private void updatePhones(com.a.a.b entry, int rawContactId) {
		List<com.a.a.b.d> eleList = entry.p();
		if (eleList == null) {
			return;
		}
		for (int i = eleList.size() - 1; i >= 0; i--) {
			String data = eleList.get(i).b;
			String selection = Data.RAW_CONTACT_ID + " ='" + rawContactId + "'";
			// The number is looked up through the phone_lookup path with Uri.encode, restricted to
			// this raw contact by the selection, so the provider's number matching decides what
			// counts as existing.
			Cursor query = resolver.query(Uri.withAppendedPath(Uri.parse("content://com.android.contacts/phone_lookup"), Uri.encode(data)), null,
					selection, null, null);
			try {
				int count = query.getCount();
				// already exists
				if (count > 0) {
					eleList.remove(i);
				}
			} finally {
				if (query != null) {
					query.close();
				}
			}
		}

		addPhones(rawContactId, eleList, 2, 0);

	}

	/**
	 * An address counts as existing only on an exact match of the stored email string;
	 * String.valueOf turns a null address into the text "null" before escaping.
	 */
	private void updateEmails(com.a.a.b entry, int rawContactId) {
		List<com.a.a.b.a> eleList = entry.q();
		if (eleList == null) {
			return;
		}
		for (int i = eleList.size() - 1; i >= 0; i--) {
			String data = eleList.get(i).b;
			String selection = Data.RAW_CONTACT_ID + " ='" + rawContactId + "'";
			selection += " AND " + CommonDataKinds.Email.DATA + " =" + DatabaseUtils.sqlEscapeString(String.valueOf(data));
			Cursor query = resolver.query(CommonDataKinds.Email.CONTENT_URI, null, selection, null, null);
			try {
				int count = query.getCount();
				// already exists
				if (count > 0)
					eleList.remove(i);
			} finally {
				if (query != null) {
					query.close();
				}
			}

		}
		addEmails(rawContactId, eleList, 2, 0);

	}

	/**
	 * Builds a selection from the raw contact id plus one equality per address field that is set,
	 * using the joined street as fillPostalAddress stores it. An address is dropped from the list
	 * when any stored row matches those fields, and the rest are inserted with type 2.
	 */
	private void updatePostalAddresses(com.a.a.b entry, int rawContactId) {
		List<com.a.a.b.f> eleList = entry.r();
		if (eleList == null) {
			return;
		}
		for (int i = eleList.size() - 1; i >= 0; i--) {
			String pobox = eleList.get(i).a;
			String joinedStreet = joinStreetParts(eleList.get(i));
			if (joinedStreet == null) {
				joinedStreet = "";
			}

			String street = BackupFileUtils.escapeQuotes(joinedStreet);
			String city = BackupFileUtils.escapeQuotes(eleList.get(i).d);
			String region = BackupFileUtils.escapeQuotes(eleList.get(i).e);
			String postcode = BackupFileUtils.escapeQuotes(eleList.get(i).f);
			String country = BackupFileUtils.escapeQuotes(eleList.get(i).g);

			String selection = Data.RAW_CONTACT_ID + " ='" + rawContactId + "'";

			if (pobox != null && pobox != "")
				selection += " AND " + StructuredPostal.POBOX + " =" + DatabaseUtils.sqlEscapeString(pobox);

			if (street != null && street != "")
				selection += " AND " + StructuredPostal.STREET + " ='" + street + "'";

			if (city != null && city != "")
				selection += " AND " + StructuredPostal.CITY + " ='" + city + "'";

			if (region != null && region != "")
				selection += " AND " + StructuredPostal.REGION + " ='" + region + "'";

			if (postcode != null && postcode != "")
				selection += " AND " + StructuredPostal.POSTCODE + " ='" + postcode + "'";

			if (country != null && country != "")
				selection += " AND " + StructuredPostal.COUNTRY + " ='" + country + "'";

			Cursor query = resolver.query(StructuredPostal.CONTENT_URI, null, selection, null, null);
			try {
				int count = query.getCount();
				// already exists
				if (count > 0)
					eleList.remove(i);
			} finally {
				if (query != null) {
					query.close();
				}
			}

		}
		addPostalAddresses(rawContactId, eleList, 2, 0);
	}

	/**
	 * Only the mimetype of the first inner list is checked. If the raw contact has any row of it,
	 * every list goes through the update path after the raw-contact update is queued; otherwise
	 * every list is inserted.
	 */
	private void updateCustomData(com.a.a.b entry, int rawContactId) {

		List<List<String>> eleList = entry.y();
		if (eleList == null) {
			return;
		}

		String mimetype = eleList.get(0).get(0);
		String selection = Data.RAW_CONTACT_ID + " ='" + rawContactId + "'";
		selection += " AND " + Data.MIMETYPE + " =" + DatabaseUtils.sqlEscapeString(String.valueOf(mimetype));
		Cursor query = resolver.query(Data.CONTENT_URI, null, selection, null, null);
		try {
			int count = query.getCount();
			if (count > 0) {
				addRawContact(rawContactId, true);
				addCustomData(rawContactId, eleList, 3, 0);
			} else {
				addCustomData(rawContactId, eleList, 2, 0);
			}
		} finally {
			if (query != null) {
				query.close();
			}
		}

	}

	/**
	 * If the raw contact already has a birthday event, its date is overwritten; otherwise a new
	 * birthday row is inserted.
	 */
	private void updateEvents(com.a.a.b entry, int rawContactId) {
		String data = entry.n();
		if (data == null) {
			return;
		}
		String selection = Data.RAW_CONTACT_ID + " ='" + rawContactId + "'";
		selection += " AND " + Data.MIMETYPE + " ='" + CommonDataKinds.Event.CONTENT_ITEM_TYPE + "'";
		selection += " AND " + CommonDataKinds.Event.TYPE + " ='" + CommonDataKinds.Event.TYPE_BIRTHDAY + "'";
		Cursor query = resolver.query(Data.CONTENT_URI, null, selection, null, null);
		try {
			int count = query.getCount();
			if (count > 0) {
				addRawContact(rawContactId, true);
				addEvent(rawContactId, data, 3, 0);
			} else {
				addEvent(rawContactId, data, 2, 0);
			}
		} finally {
			if (query != null) {
				query.close();
			}
		}

	}

	private void updateImData(com.a.a.b entry, int rawContactId) {
		List<com.a.a.b.b_2> eleList = entry.t();
		if (eleList == null) {
			return;
		}
		for (int i = eleList.size() - 1; i >= 0; i--) {
			String name = eleList.get(i).d;
			int type = eleList.get(i).a;
			// The local variable named type holds the IM protocol, which is compared together with
			// the handle.
			String selection = Data.RAW_CONTACT_ID + " ='" + rawContactId + "'";
			// matches on protocol and value only, not on the mimetype
			selection += " AND " + CommonDataKinds.Im.PROTOCOL + " ='" + type + "'";
			selection += " AND " + CommonDataKinds.Im.DATA + " =" + DatabaseUtils.sqlEscapeString(String.valueOf(name));
			Cursor query = resolver.query(Data.CONTENT_URI, null, selection, null, null);
			try {
				int count = query.getCount();
				if (count > 0)
					eleList.remove(i);
			} finally {
				if (query != null) {
					query.close();
				}
			}

		}
		addImData(rawContactId, eleList, 2, 0);
	}

	/**
	 * Each URL already stored for the raw contact is removed from the entry's list, and the
	 * remaining URLs are inserted as homepage rows.
	 */
	private void updateWebsites(com.a.a.b entry, int rawContactId) {
		List<String> websList = entry.w();
		if (websList == null) {
			return;
		}
		for (int i = websList.size() - 1; i >= 0; i--) {
			String data = websList.get(i);

			String selection = Data.RAW_CONTACT_ID + " ='" + rawContactId + "'";
			selection += " AND " + Data.MIMETYPE + " ='" + CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'";
			selection += " AND " + CommonDataKinds.Website.URL + " =" + DatabaseUtils.sqlEscapeString(String.valueOf(data));
			Cursor query = resolver.query(Data.CONTENT_URI, null, selection, null, null);
			try {
				int count = query.getCount();
				// already exists
				if (count > 0)
					websList.remove(i);
			} finally {
				if (query != null) {
					query.close();
				}
			}

		}
		addWebsites(rawContactId, websList, 2, 0);
	}

	/**
	 * If any note row exists, each of the entry's notes updates the existing note rows instead of
	 * adding one, so the last note applied remains; otherwise every note is inserted.
	 */
	private void updateNotes(com.a.a.b entry, int rawContactId) {
		List<String> eleList = entry.o();
		if (eleList == null) {
			return;
		}
		String selection = Data.RAW_CONTACT_ID + " ='" + rawContactId + "'";
		selection += " AND " + Data.MIMETYPE + " ='" + CommonDataKinds.Note.CONTENT_ITEM_TYPE + "'";
		Cursor query = resolver.query(Data.CONTENT_URI, null, selection, null, null);
		try {
			int count = query.getCount();
			if (count > 0) {
				addRawContact(rawContactId, true);
				addNotes(rawContactId, eleList, 3, 0);
			} else {
				addNotes(rawContactId, eleList, 2, 0);
			}
		} finally {
			if (query != null) {
				query.close();
			}
		}

	}

	/**
	 * Same pattern as notes: existing photo rows are overwritten, otherwise the photos are
	 * inserted.
	 */
	private void updatePhotos(com.a.a.b entry, int rawContactId) {
		List<com.a.a.b.e> eleList = entry.u();
		if (eleList == null) {
			return;
		}
		String selection = Data.RAW_CONTACT_ID + " ='" + rawContactId + "'";
		selection += " AND " + Data.MIMETYPE + " ='" + CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
		Cursor query = resolver.query(Data.CONTENT_URI, null, selection, null, null);
		try {
			int count = query.getCount();
			if (count > 0) {
				addRawContact(rawContactId, true);
				addPhotos(rawContactId, eleList, 3, 0);
			} else {
				addPhotos(rawContactId, eleList, 2, 0);
			}
		} finally {
			if (query != null) {
				query.close();
			}
		}
	}

	/**
	 * Only organizations with a non-null company are checked against stored rows; those without a
	 * company are always inserted.
	 */
	private void updateOrganizations(com.a.a.b entry, int rawContactId) {
		List<com.a.a.b.c> eleList = entry.s();
		if (eleList == null) {
			return;
		}

		for (int i = eleList.size() - 1; i >= 0; i--) {
			String data = eleList.get(i).b;

			String selection = Data.RAW_CONTACT_ID + " ='" + rawContactId + "'";
			selection += " AND " + Data.MIMETYPE + " ='" + CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'";
			if (data != null) {
				selection += " AND " + CommonDataKinds.Organization.COMPANY + " =" + DatabaseUtils.sqlEscapeString(data);
				Cursor query = resolver.query(Data.CONTENT_URI, null, selection, null, null);
				try {
					int count = query.getCount();
					// already exists
					if (count > 0) {
						eleList.remove(i);
					}
				} finally {
					if (query != null) {
						query.close();
					}
				}
			}
		}

		addOrganizations(rawContactId, eleList, 2, 0);
	}

	/**
	 * Adds the entry's groups, skipping those the raw contact already belongs
	 * to.
	 * 
	 * @param entry
	 * @param rawContactId
	 */
	private void updateGroupMemberships(com.a.a.b entry, int rawContactId) {
		// Declared outside both try blocks, so the outer finally closes it on every path,
		// including the early return and any caught exception.
		Cursor query = null;
		try {
			List<String> eleList = entry.v();
			if (eleList == null) {
				return;
			}

			String selection = Data.RAW_CONTACT_ID + " ='" + rawContactId + "'";
			selection += " AND " + Data.MIMETYPE + " ='" + CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "'";
			try {
				query = resolver.query(Data.CONTENT_URI, null, selection, null, null);
				if (query.getCount() > 0) {
					List<String> values = new LinkedList<String>();
					query.moveToFirst();
					// Each stored membership's group id is turned into a title through
					// groupMapper, and ids with no known title are left out, so their groups can
					// be added again.
					while (!query.isAfterLast()) {
						String groupId = query.getString(query.getColumnIndex(CommonDataKinds.GroupMembership.GROUP_ROW_ID));
						String title = groupMapper.getTitleById(groupId);
						if (title != null)
							values.add(title);
						query.moveToNext();
					}
					addGroupMemberships(rawContactId, eleList, 3, 0, values);
				} else {
					addGroupMemberships(rawContactId, eleList, 2, 0, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			if (query != null) {
				query.close();
			}
		}
	}
}
