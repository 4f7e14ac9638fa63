/*
 * Stand-in for the phone's own contacts provider (authority "contacts"), the one
 * behind the deprecated android.provider.Contacts API (People, Phones,
 * ContactMethods, Groups, GroupMembership). Robolectric has no such provider, so the
 * start and the tests register this one, as a phone has it, with
 * Robolectric.setupContentProvider(standin.ContactsProvider.class, "contacts").
 * It keeps its rows in SQLite and serves only what the app asks of it.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {
	public static final String AUTHORITY = "contacts";
	private static final Uri BASE = Uri.parse("content://" + AUTHORITY);

	private static final int PEOPLE = 1, PERSON = 2, PERSON_PHONES = 3, PERSON_METHODS = 4,
			PHONES = 5, PHONE = 6, METHODS = 7, METHOD = 8, GROUPS = 9, MEMBERSHIP = 10;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "people", PEOPLE);
		MATCHER.addURI(AUTHORITY, "people/#", PERSON);
		MATCHER.addURI(AUTHORITY, "people/#/phones", PERSON_PHONES);
		MATCHER.addURI(AUTHORITY, "people/#/contact_methods", PERSON_METHODS);
		MATCHER.addURI(AUTHORITY, "phones", PHONES);
		MATCHER.addURI(AUTHORITY, "phones/#", PHONE);
		MATCHER.addURI(AUTHORITY, "contact_methods", METHODS);
		MATCHER.addURI(AUTHORITY, "contact_methods/#", METHOD);
		MATCHER.addURI(AUTHORITY, "groups", GROUPS);
		MATCHER.addURI(AUTHORITY, "groupmembership", MEMBERSHIP);
	}

	private static final String[] SCHEMA = {
		"CREATE TABLE people (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, notes TEXT,"
				+ " starred INTEGER NOT NULL DEFAULT 0, primary_phone INTEGER, primary_email INTEGER)",
		"CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, type INTEGER,"
				+ " number TEXT, label TEXT, isprimary INTEGER NOT NULL DEFAULT 0)",
		"CREATE TABLE contact_methods (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER,"
				+ " kind INTEGER, data TEXT, aux_data TEXT, type INTEGER, label TEXT,"
				+ " isprimary INTEGER NOT NULL DEFAULT 0)",
		"CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, notes TEXT,"
				+ " system_id TEXT, should_sync INTEGER NOT NULL DEFAULT 0)",
		"CREATE TABLE groupmembership (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " person INTEGER, group_id INTEGER)",
		"INSERT INTO groups (name, system_id) VALUES ('My Contacts', 'Contacts')",
		// People as the API shows them: with their primary phone's number, type and label.
		"CREATE VIEW people_view AS SELECT people.*, phones.number AS number, phones.type AS type,"
				+ " phones.label AS label FROM people LEFT JOIN phones ON phones._id = people.primary_phone",
		// Phones and contact methods carry their person's name, so "name ASC" sorts them.
		"CREATE VIEW phones_view AS SELECT phones.*, people.name AS name, people.starred AS starred"
				+ " FROM phones LEFT JOIN people ON people._id = phones.person",
		"CREATE VIEW contact_methods_view AS SELECT contact_methods.*, people.name AS name,"
				+ " people.starred AS starred FROM contact_methods"
				+ " LEFT JOIN people ON people._id = contact_methods.person",
		// A person's first phone becomes the primary one; deleting a person drops what is theirs.
		"CREATE TRIGGER phone_added AFTER INSERT ON phones BEGIN UPDATE people"
				+ " SET primary_phone = NEW._id WHERE _id = NEW.person AND primary_phone IS NULL; END",
		"CREATE TRIGGER phone_deleted AFTER DELETE ON phones BEGIN UPDATE people"
				+ " SET primary_phone = NULL WHERE primary_phone = OLD._id; END",
		"CREATE TRIGGER person_deleted AFTER DELETE ON people BEGIN"
				+ " DELETE FROM phones WHERE person = OLD._id;"
				+ " DELETE FROM contact_methods WHERE person = OLD._id;"
				+ " DELETE FROM groupmembership WHERE person = OLD._id; END",
	};

	private SQLiteOpenHelper helper;

	public ContactsProvider() {
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "contacts.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMA) {
					db.execSQL(sql);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		int match = match(uri);
		String table = table(match);
		String view = table.equals("groups") || table.equals("groupmembership") ? table : table + "_view";
		Cursor cursor = helper.getReadableDatabase().query(view, projection,
				where(match, selection), whereArgs(match, uri, args), null, null, sort);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		if (match == PERSON || match == PHONE || match == METHOD) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		String table = table(match);
		ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
		if (match == PERSON_PHONES || match == PERSON_METHODS) {
			row.put("person", Long.parseLong(uri.getPathSegments().get(1)));
		}
		long id = helper.getWritableDatabase().insertOrThrow(table, null, row);
		Uri inserted = ContentUris.withAppendedId(Uri.withAppendedPath(BASE, table), id);
		notifyChange(uri);
		return inserted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		int match = match(uri);
		int count = helper.getWritableDatabase().update(table(match), values,
				where(match, selection), whereArgs(match, uri, args));
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int match = match(uri);
		int count = helper.getWritableDatabase().delete(table(match),
				where(match, selection), whereArgs(match, uri, args));
		notifyChange(uri);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// Only single-row URIs get a type here; people, phones, contact_methods and the other
		// collection URIs give null, whereas the platform's contacts provider reports
		// vnd.android.cursor.dir types for them, such as vnd.android.cursor.dir/person.
		switch (match(uri)) {
			case PERSON: return "vnd.android.cursor.item/person";
			case PHONE: return "vnd.android.cursor.item/phone";
			case METHOD: return "vnd.android.cursor.item/contact-methods";
			default: return null;
		}
	}

	private static int match(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	/** The table a matched URI stands for (its view, with "_view", for reading). */
	private static String table(int match) {
		switch (match) {
			case PEOPLE: case PERSON: return "people";
			case PERSON_PHONES: case PHONES: case PHONE: return "phones";
			case PERSON_METHODS: case METHODS: case METHOD: return "contact_methods";
			case GROUPS: return "groups";
			default: return "groupmembership";
		}
	}

	/** The column the URI's number (its second path segment) picks rows by, if any. */
	private static String idColumn(int match) {
		switch (match) {
			case PERSON: case PHONE: case METHOD: return "_id";
			case PERSON_PHONES: case PERSON_METHODS: return "person";
			default: return null;
		}
	}

	/** The caller's selection, narrowed to the row or person the URI names. */
	private static String where(int match, String selection) {
		String column = idColumn(match);
		return column == null ? selection : DatabaseUtils.concatenateWhere(column + " = ?", selection);
	}

	/** The caller's selection args, with the URI's number first (for where's "?"). */
	private static String[] whereArgs(int match, Uri uri, String[] args) {
		if (idColumn(match) == null) {
			return args;
		}
		String[] id = {uri.getPathSegments().get(1)};
		return args == null ? id : DatabaseUtils.appendSelectionArgs(id, args);
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
