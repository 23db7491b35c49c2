package younger.lee.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the phone's contacts store (authorities "contacts" and "com.android.contacts"),
 * which Robolectric lacks: one in-memory table of _id, name and custom_ringtone, reached as
 * content://contacts/people[/<id>] and content://com.android.contacts/raw_contacts[/<id>]; as on a
 * phone, a legacy person is a raw contact under the same id.
 */
public class ContactsProvider extends ContentProvider {
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int ALL = 1;
	private static final int ONE = 2;

	static {
		MATCHER.addURI("contacts", "people", ALL);
		MATCHER.addURI("contacts", "people/#", ONE);
		MATCHER.addURI("com.android.contacts", "raw_contacts", ALL);
		MATCHER.addURI("com.android.contacts", "raw_contacts/#", ONE);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
				+ " custom_ringtone TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return db.query("contacts", projection, where(uri, selection), whereArgs(uri, selectionArgs),
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != ALL) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		return ContentUris.withAppendedId(uri, db.insert("contacts", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("contacts", values, where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("contacts", where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		// This stub returns the /contact item and directory types for both authorities, unlike
		// Android, where legacy people report person types and raw contacts report raw_contact
		// types.
		return MATCHER.match(uri) == ONE ? "vnd.android.cursor.item/contact"
				: "vnd.android.cursor.dir/contact";
	}

	private static String where(Uri uri, String selection) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return MediaStoreProvider.where(match == ONE, selection);
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		return MediaStoreProvider.whereArgs(MATCHER.match(uri) == ONE, uri, selectionArgs);
	}
}
