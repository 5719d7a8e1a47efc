/*
 * Stores messages in an SQLite table: Add_messages inserts a list and returns the new row ids,
 * Get_msgs_col counts the stored rows, and Get_messages reads up to a given number of rows and
 * deletes each one as it reads it. Every public method opens the database through the inner helper
 * and closes it before returning, so no connection is held between calls.
 */
package bravaro.GPS_Tag;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class W_black_box {

	private static final String DB_NAME = "messages";
	private static final String TABLE_MSG = "msg";
	private static final int DB_VERSION = 1;
	private final Context context;
	private Database base;
	private SQLiteDatabase Db;
	public static final String KEY_TYPE = "type";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_TIME = "time";

	/**
	 * Time is stored as TEXT, and Get_messages reads it back with getLong, so SQLite converts the
	 * digits.
	 */
	private static final String CREATE_TABLE_MSG = "CREATE TABLE "
			+ TABLE_MSG + "(" + KEY_ROWID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + KEY_TIME + " TEXT, "
			+ KEY_TYPE + " TEXT, " + KEY_MESSAGE + " TEXT" + ");";

	private class Database extends SQLiteOpenHelper {
		Database(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(CREATE_TABLE_MSG);
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {

			// Any change of schema version discards all stored messages and recreates the empty
			// table.
			_db.execSQL("DROP TABLE IF EXISTS msg");

			onCreate(_db);
		}
	}

	public W_black_box(Context ctx) {
		context = ctx;
	}

	private void Open_database() {
		base = new Database(context);
		Db = base.getWritableDatabase();
	}

	private void Close_database() {
		Db.close();
		base.close();
	}

	public long[] Add_messages(ArrayList<W_message> messages) {
		Open_database();
		long[] res = new long[messages.size()];

		for (int i = 0; i < messages.size(); i++) {
			ContentValues val_msg = new ContentValues();

			val_msg.put(KEY_TYPE, messages.get(i).getType());
			val_msg.put(KEY_TIME, String.valueOf(messages.get(i).getTime()));
			val_msg.put(KEY_MESSAGE, messages.get(i).getMsg());
			// insert returns -1 for a row that fails, so each result index matches the message at
			// the same index.
			res[i] = Db.insert(TABLE_MSG, null, val_msg);
		}
		Close_database();

		return res;
	}

	public long Get_msgs_col() {
		Open_database();
		long res = DatabaseUtils.queryNumEntries(Db, TABLE_MSG);
		Close_database();

		return res;
	}

	// Reads up to col stored messages and removes each one read from the store
	public ArrayList<W_message> Get_messages(long col) {
		Open_database();
		// When col is zero or negative, no rows are read or deleted and the method returns null,
		// not an empty list.
		if (col > 0) {

			// col 10 with 3 rows stored gives limit 3.
			long limit = col > DatabaseUtils.queryNumEntries(Db, TABLE_MSG) ? DatabaseUtils
					.queryNumEntries(Db, TABLE_MSG) : col;

			Cursor cur = Db.query(true, TABLE_MSG, new String[] { KEY_ROWID,
					KEY_TIME, KEY_TYPE, KEY_MESSAGE }, null, null, null, null,
					null, String.valueOf(limit));

			ArrayList<W_message> array = new ArrayList<W_message>();
			cur.moveToFirst();

			for (int i = 0; i < cur.getCount(); i++) {
				String id = cur.getString(0);
				W_message msg = new W_message(cur.getLong(1), cur.getString(2),
						cur.getString(3));

				array.add(msg);
				cur.moveToNext();

				// Each row is deleted only after it has been copied into the returned list.
				Db.delete(TABLE_MSG, KEY_ROWID + "=" + id, null);
			}
			cur.close();
			Close_database();
			return array;
		}

		Close_database();
		return null;
	}

}
