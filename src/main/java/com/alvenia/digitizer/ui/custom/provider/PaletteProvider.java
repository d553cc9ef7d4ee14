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

/**
 * Content provider over a single SQLite table "palette". Every column is TEXT, so colour and width
 * are stored as strings.
 */
public class PaletteProvider extends ContentProvider {
	private static final UriMatcher URI_MATCHER;
	private static HashMap<String, String> PROJECTION_MAP;

	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// Code 1 is the whole table. Code 2 is one row; "#" matches digits only, so that path
		// segment is always numeric.
		URI_MATCHER.addURI("com.melretro.wkpaintsample.provider.Palette", "palettes", 1);
		URI_MATCHER.addURI("com.melretro.wkpaintsample.provider.Palette", "palette/#", 2);
		// Requested columns outside this map are rejected by the query builder.
		PROJECTION_MAP = new HashMap();
		PROJECTION_MAP.put("_id", "_id");
		PROJECTION_MAP.put("type", "type");
		PROJECTION_MAP.put("color", "color");
		PROJECTION_MAP.put("width", "width");
	}

	private PaletteDatabaseHelper databaseHelper;

	private static class PaletteDatabaseHelper extends SQLiteOpenHelper {
		public PaletteDatabaseHelper(Context context) {
			// Raising this version runs onUpgrade, which drops every stored palette row.
			super(context, "com.melretro.wkpaintviewsample.palette.db", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase sqlitedatabase) {
			sqlitedatabase.execSQL("CREATE TABLE palette (_id INTEGER PRIMARY KEY,type TEXT,color TEXT,width TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldVersion,
				int newVersion) {
			sqlitedatabase
					.execSQL((new StringBuilder()).append("DROP TABLE IF EXISTS ")
							.append("palette").toString());
			onCreate(sqlitedatabase);
		}
	}

	public PaletteProvider() {
	}

	@Override
	public int delete(Uri uri, String s, String as[]) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		String s = null;
		switch (URI_MATCHER.match(uri)) {
		case 1:
			s = "vnd.android.cursor.dir/vnd.google.palettes";
			break;

		case 2:
			s = "vnd.android.cursor.item/vnd.google.palette";
			break;

		default:
			throw new IllegalArgumentException((new StringBuilder()).append(
					"Unkonw URI").append(uri).toString());
		}
		return s;
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) {
		Uri uri1 = null;
		// Inserts are accepted only on the collection URI.
		if (URI_MATCHER.match(uri) != 1) {
			throw new IllegalArgumentException((new StringBuilder()).append(
					"Unkonw URI").append(uri).toString());
		}
		ContentValues contentvalues1;
		if (contentvalues != null) {
			// Defaults are added to a copy so the caller's values are left untouched.
			contentvalues1 = new ContentValues(contentvalues);
		} else {
			contentvalues1 = new ContentValues();
		}
		if (!contentvalues1.containsKey("type")) {
			contentvalues1.put("type", "pen");
		}
		if (!contentvalues1.containsKey("color")) {
			contentvalues1.put("color", "0");
		}
		if (!contentvalues1.containsKey("width")) {
			contentvalues1.put("width", "45.0");
		}
		long l = databaseHelper.getWritableDatabase().insert("palette",
				"width", contentvalues1);
		// A failed insert is only logged, and the caller receives null.
		if (l <= 0L) {
			try {
				throw new SQLException((new StringBuilder()).append(
						"Failed to insert row into ").append(uri).toString());
			} catch (SQLException e) {
				e.printStackTrace();
			}
		} else {
			Log.i("PaletteProvider", (new StringBuilder()).append("rowId = ")
					.append(l).toString());
			Uri uri2 = ContentUris.withAppendedId(PaletteContract.Palettes.CONTENT_URI, l);
			getContext().getContentResolver().notifyChange(uri2, null);
			uri1 = uri2;
		}
		return uri1;
	}

	@Override
	public boolean onCreate() {
		databaseHelper = new PaletteDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String as[], String s, String as1[],
			String s1) {
		SQLiteQueryBuilder sqlitequerybuilder = new SQLiteQueryBuilder();
		switch (URI_MATCHER.match(uri)) {
		case 1:
			sqlitequerybuilder.setTables("palette");
			sqlitequerybuilder.setProjectionMap(PROJECTION_MAP);
			break;

		case 2:
			sqlitequerybuilder.setTables("palette");
			sqlitequerybuilder.setProjectionMap(PROJECTION_MAP);
			// The id is safe to append directly because the matcher only accepts digits there.
			sqlitequerybuilder.appendWhere((new StringBuilder()).append(
					"_id").append("=")
					.append((String) uri.getPathSegments().get(1)).toString());
			break;

		default:
			throw new IllegalArgumentException((new StringBuilder()).append(
					"Unkonw URI").append(uri).toString());
		}
		Cursor cursor = sqlitequerybuilder.query(
				databaseHelper.getReadableDatabase(), as, s, as1, null, null,
				"type DESC");
		// Cursor observers on this URI are told when notifyChange is called for it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues contentvalues, String s,
			String as[]) {
		SQLiteDatabase sqlitedatabase = databaseHelper.getWritableDatabase();
		int i = 0;
		switch (URI_MATCHER.match(uri)) {
		case 1:
			i = sqlitedatabase.update("palette", contentvalues, s, as);
			break;
		case 2:
			String s1 = (String) uri.getPathSegments().get(1);
			// The caller's selection is wrapped in parentheses so an OR inside it cannot widen the
			// update beyond this id.
			i = sqlitedatabase.update(
					"palette",
					contentvalues,
					(new StringBuilder()).append("_id").append("=")
							.append(s1)
							.append(!TextUtils.isEmpty(s) ? (new StringBuilder())
									.append(" AND (").append(s).append(")")
									.toString() : "").toString(), as);
			break;
			
			default:
	            throw new IllegalArgumentException(new StringBuilder().append("Unkonw URI").append(uri).toString());
		}
		// Observers are notified even when zero rows changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return i;
	}
}
