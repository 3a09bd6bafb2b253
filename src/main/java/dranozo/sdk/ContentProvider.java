/*
 * Stores key/value/context string rows in a local SQLite table and serves them through the Android
 * content-provider interface. Writes arrive through insert as upserts keyed on `key`. Reads arrive
 * through query, which only answers a selection of "key" and returns every row with the requested
 * key ordered first. At creation it also records whether other music was already playing, which
 * GCAudioLogic reads when it is constructed.
 */
package dranozo.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.net.Uri;

import dranozo.sdk.utilities.Log;

public class ContentProvider extends android.content.ContentProvider {
	public ContentProvider() {
	}

	private static Log log = new Log(ContentProvider.class.getSimpleName());

	public static final String POSTFIX = ".gameclubcontentprovider";
	public static final String TABLE_NAME = "preferences";
	private SQLiteOpenHelper dbHelper;


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "application/text";
	}


	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// CONFLICT_REPLACE makes this an upsert: inserting a row whose `key` already exists
		// replaces the old row.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		return uri;
	}

	@Override
	public boolean onCreate() {
		// Log is initialised with the provider's context before the first log call below.
		Log.init(getContext());

		log.info("Opening dranozo.db");
		try {
			// SQLiteOpenHelper opens the database lazily, so the table is created on the first
			// getReadableDatabase or getWritableDatabase call, not here.
			dbHelper = new SQLiteOpenHelper(getContext(), "dranozo.db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE " + TABLE_NAME + " (`key` TEXT NOT NULL PRIMARY KEY, `value` TEXT, `context` TEXT);");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		catch (Exception e) {
			log.error("Error opening dranozo.db", e);
		}
		try {
			AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
			GCAudioLogic.otherAudioPlayingAtLaunch = audioManager.isMusicActive();
		} catch (Exception e) {
			log.error("Unable to get other audio state at launch", e);
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// String.valueOf turns a null selection into "null", so the switch falls to default and
		// returns null instead of throwing.
		switch (String.valueOf(selection)) {
			// sqlEscapeString quotes the argument, so for "volume" the order clause becomes CASE
			// WHEN key = 'volume' THEN 1 ELSE 2 END, key.
			case "key":
				// Sorts the requested key first, then all other keys
				return dbHelper.getReadableDatabase().query(TABLE_NAME, projection, "",
					new String[0], null, null,
					"CASE WHEN key = " + DatabaseUtils.sqlEscapeString(String.valueOf(selectionArgs[0])) + " THEN 1 ELSE 2 END, key");
			default:
				return null;
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
