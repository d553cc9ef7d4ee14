/*
 * Serves one SQLite table of palette rows, with type, color and width all stored as text, through
 * a content provider. URIs match code 1 for the whole collection and code 2 for one row addressed
 * by a numeric id. Query and update accept both codes, insert accepts only the collection, and
 * getType maps each to a MIME type. The database helper creates the table on first open and drops
 * and recreates it on a version change. Insert and update notify observers, so cursors registered
 * in query can refresh.
 */
package com.alvenia.digitizer.ui.custom.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.sql.SQLException;
import java.util.HashMap;

public class PaletteProvider extends ContentProvider {
	private static final UriMatcher URI_MATCHER;
	private static HashMap<String, String> PROJECTION_MAP;

	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(PaletteContract.AUTHORITY, "palettes", 1);
		URI_MATCHER.addURI(PaletteContract.AUTHORITY, "palette/#", 2);
		// Identity map of the four columns; with a projection map set, the query builder accepts
		// only these column names in a projection.
		PROJECTION_MAP = new HashMap();
		PROJECTION_MAP.put("_id", "_id");
		PROJECTION_MAP.put("type", "type");
		PROJECTION_MAP.put("color", "color");
		PROJECTION_MAP.put("width", "width");
	}

	private PaletteDatabaseHelper databaseHelper;

	private static class PaletteDatabaseHelper extends SQLiteOpenHelper {
		public PaletteDatabaseHelper(Context context) {
			// Version 2 of the schema; opening a database made with another version triggers
			// onUpgrade.
			super(context, "com.melretro.wkpaintviewsample.palette.db", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase sqlitedatabase) {
			sqlitedatabase.execSQL("CREATE TABLE palette (_id INTEGER PRIMARY KEY,type TEXT,color TEXT,width TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion,
				int newVersion) {
			// An upgrade discards every stored row and starts from an empty table.
			sqlitedatabase
					.execSQL((new StringBuilder()).append("DROP TABLE IF EXISTS ")
							.append("palette").toString());
			onCreate(sqlitedatabase);
		}
	}

	public PaletteProvider() {
	}

	@Override
	public int delete(Uri uri, String selection, String selectionArgs[]) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		switch (URI_MATCHER.match(uri)) {
		case 1:
			type = "vnd.android.cursor.dir/vnd.google.palettes";
			break;

		case 2:
			type = "vnd.android.cursor.item/vnd.google.palette";
			break;

		default:
			// Any URI that matches neither pattern is rejected with IllegalArgumentException.
			throw new IllegalArgumentException((new StringBuilder()).append(
					"Unkonw URI").append(uri).toString());
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri rowUri = null;
		// Rows can be added only through the collection URI; a single-row URI is rejected.
		if (URI_MATCHER.match(uri) != 1) {
			throw new IllegalArgumentException((new StringBuilder()).append(
					"Unkonw URI").append(uri).toString());
		}
		ContentValues values;
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}
		// Missing keys get the same defaults the palette panel writes when its provider is empty.
		if (!values.containsKey("type")) {
			values.put("type", "pen");
		}
		if (!values.containsKey("color")) {
			values.put("color", "0");
		}
		if (!values.containsKey("width")) {
			values.put("width", "45.0");
		}
		long rowId = databaseHelper.getWritableDatabase().insert("palette",
				"width", values);
		// On failure the exception is only printed, and the method returns null.
		if (rowId <= 0L) {
			try {
				throw new SQLException((new StringBuilder()).append(
						"Failed to insert row into ").append(uri).toString());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			Log.i("PaletteProvider", (new StringBuilder()).append("rowId = ")
					.append(rowId).toString());
			// The returned URI appends the new row id to the contract's collection URI; observers
			// of that URI are notified.
			Uri newUri = ContentUris.withAppendedId(PaletteContract.Palettes.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(newUri, null);
			rowUri = newUri;
		}
		return rowUri;
	}

	@Override
	public boolean onCreate() {
		databaseHelper = new PaletteDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String projection[], String selection, String selectionArgs[],
			String sortOrder) {
		SQLiteQueryBuilder sqlitequerybuilder = new SQLiteQueryBuilder();
		switch (URI_MATCHER.match(uri)) {
		case 1:
			sqlitequerybuilder.setTables("palette");
			sqlitequerybuilder.setProjectionMap(PROJECTION_MAP);
			break;

		case 2:
			sqlitequerybuilder.setTables("palette");
			sqlitequerybuilder.setProjectionMap(PROJECTION_MAP);
			// Path segment 1 is the id after "palette", so "palette/1" restricts the query to
			// _id=1.
			sqlitequerybuilder.appendWhere((new StringBuilder()).append(
					"_id").append("=")
					.append(uri.getPathSegments().get(1)).toString());
			break;

		default:
			throw new IllegalArgumentException((new StringBuilder()).append(
					"Unkonw URI").append(uri).toString());
		}
		// Rows are always ordered by type descending, and the caller's sortOrder is not passed on.
		Cursor cursor = sqlitequerybuilder.query(
				databaseHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null,
				"type DESC");
		// Registers the cursor on the requested URI so the notifyChange calls in insert and update
		// can reach it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String selectionArgs[]) {
		SQLiteDatabase sqlitedatabase = databaseHelper.getWritableDatabase();
		int count = 0;
		switch (URI_MATCHER.match(uri)) {
		case 1:
			count = sqlitedatabase.update("palette", values, selection, selectionArgs);
			break;
		case 2:
			String rowId = uri.getPathSegments().get(1);
			// A caller selection is ANDed with the id. For example, "palette/1" with "type=?"
			// becomes "_id=1 AND (type=?)".
			count = sqlitedatabase.update(
					"palette",
					values,
					(new StringBuilder()).append("_id").append("=")
							.append(rowId)
							.append(!TextUtils.isEmpty(selection) ? (new StringBuilder())
									.append(" AND (").append(selection).append(")")
									.toString() : "").toString(), selectionArgs);
			break;
			
			default:
	            throw new IllegalArgumentException(new StringBuilder().append("Unkonw URI").append(uri).toString());
		}
		// Observers are notified even when the update changed no rows.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
