package younger.lee.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stand-in for the phone's media store (authority "media"), which Robolectric lacks: the internal
 * and external audio tables, content://media/<volume>/audio/media[/<id>], with the MediaStore
 * columns the app uses, kept in an in-memory SQLite database. title_key follows the title.
 */
public class MediaStoreProvider extends ContentProvider {
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int AUDIO = 1;
	private static final int AUDIO_ID = 2;

	static {
		MATCHER.addURI("media", "*/audio/media", AUDIO);
		MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String volume : new String[] {"internal", "external"}) {
			// Only these columns exist in this stub, so a projection or selection that names
			// another MediaStore column, such as duration, fails in SQLite, unlike Android's media
			// store, which has that column.
			db.execSQL("CREATE TABLE " + volume + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " _data TEXT, title TEXT, title_key TEXT, artist TEXT, album TEXT,"
					+ " _size INTEGER, mime_type TEXT, is_ringtone INTEGER DEFAULT 0,"
					+ " is_alarm INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0,"
					+ " is_music INTEGER DEFAULT 0)");
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs),
				null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != AUDIO) {
			throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		long id = db.insert(table(uri), null, withTitleKey(values));
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(table(uri), withTitleKey(values), where(uri, selection),
				whereArgs(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		if (MATCHER.match(uri) != AUDIO_ID) {
			return "vnd.android.cursor.dir/audio";
		}
		Cursor c = query(uri, new String[] {MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static String table(Uri uri) {
		String volume = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		if (MATCHER.match(uri) == UriMatcher.NO_MATCH
				|| !(volume.equals("internal") || volume.equals("external"))) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return volume;
	}

	private static String where(Uri uri, String selection) {
		return where(MATCHER.match(uri) == AUDIO_ID, selection);
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		return whereArgs(MATCHER.match(uri) == AUDIO_ID, uri, selectionArgs);
	}

	/** The selection, narrowed to the row whose id ends the URI when byId is set. */
	static String where(boolean byId, String selection) {
		if (!byId) {
			return selection;
		}
		return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	/** The selection's arguments, led by the URI's id when byId is set. */
	static String[] whereArgs(boolean byId, Uri uri, String[] selectionArgs) {
		if (!byId) {
			return selectionArgs;
		}
		int count = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[count + 1];
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (count > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, count);
		}
		return args;
	}

	private static ContentValues withTitleKey(ContentValues values) {
		ContentValues copy = new ContentValues(values);
		if (values.containsKey(MediaStore.MediaColumns.TITLE)) {
			copy.put(MediaStore.Audio.AudioColumns.TITLE_KEY,
					MediaStore.Audio.keyFor(values.getAsString(MediaStore.MediaColumns.TITLE)));
		}
		return copy;
	}
}
