/*
 * Keeps messages in one SQLite table behind a content provider in which query, insert, update and
 * delete all ignore the URI's path and act on the whole table through the caller's selection.
 * onCreate only builds the helper; the helper opens or creates the database on the first read or
 * write. Every query cursor watches CONTENT_URI, the same URI each successful write notifies.
 */
package bravaro.GPS_Tag.content_providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Messages store: one SQLite table of incoming and outgoing texts, positions and images. Every
 * change notifies CONTENT_URI, so an open list reloads.
 */
public class MessagesCP extends ContentProvider {

	public static final Uri CONTENT_URI = Uri
			.parse("content://bravaro.GPS_Tag.content_providers.MessagesCP/messages");

	private static final String DB_NAME = "messages_cp";
	private static final String TABLE_MESSAGES = "messages";
	private static final int DB_VERSION = 1;

	// sender: 0 incoming, 1 outgoing; type: 0 text or position, 1 image; times in ms
	private static final String CREATE_TABLE_MESSAGES = "CREATE TABLE " + TABLE_MESSAGES + "("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, sender INTEGER, text TEXT, time INTEGER, "
			+ "delivery_status INTEGER, type INTEGER, image TEXT, delivery_time INTEGER, "
			+ "image_name TEXT, image_size INTEGER);";

	/**
	 * Set in onCreate, before any call reaches the other methods.
	 */
	private SQLiteOpenHelper base;

	private static class Database extends SQLiteOpenHelper {
		Database(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(CREATE_TABLE_MESSAGES);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
			// Any version change drops the table, losing every stored message, before creating it
			// again.
			_db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
			onCreate(_db);
		}
	}

	@Override
	public boolean onCreate() {
		base = new Database(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// No grouping or limit; projection, selection and order pass through unchanged.
		Cursor cur = base.getReadableDatabase().query(TABLE_MESSAGES, projection, selection,
				selectionArgs, null, null, sortOrder);
		// Bound to CONTENT_URI rather than the given uri, so it hears every change notifyChange
		// sends.
		cur.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return cur;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = base.getWritableDatabase().insert(TABLE_MESSAGES, null, values);
		// -1 means no row was written; the caller gets null and no observer is woken.
		if (id == -1)
			return null;
		notifyChange();
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = base.getWritableDatabase().update(TABLE_MESSAGES, values, selection,
				selectionArgs);
		// When no row matched, nothing changed, so observers are not woken.
		if (count > 0)
			notifyChange();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = base.getWritableDatabase().delete(TABLE_MESSAGES, selection, selectionArgs);
		if (count > 0)
			notifyChange();
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
	}
}
