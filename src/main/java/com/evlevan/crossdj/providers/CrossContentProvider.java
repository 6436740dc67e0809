/*
 * Exposes the collection, collectionCloud, myMixes, history and historyTracks SQLite tables
 * through content URIs under one authority. A static UriMatcher turns each path shape into an
 * integer code, and every CRUD method switches on that code to pick a table and add WHERE
 * conditions taken from path segments: a row id, a history id or a ref table name. The database
 * helper is built in onCreate, and every other method dereferences it, so onCreate must run first.
 * Queries register their URI for change notification, and writes notify on the request URI so
 * those cursors can reload. A history track query whose projection names only history track
 * columns is answered by a hand-built UNION ALL across the three media tables.
 */
package com.evlevan.crossdj.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.evlevan.crossdj.CrossMediaStore;

import java.util.List;

import virtual.dj.mixer.circle.R;

public class CrossContentProvider extends ContentProvider {

	/**
	 * The static block always sets this to the CrossContentProviderFree authority, because its
	 * condition compares two equal literals.
	 */
	public static String AUTHORITY = null;
	/**
	 * Song projection that mixes MediaStore audio column names with provider columns such as
	 * track_id, bpm and harmonic_key.
	 */
	public static final String[] defaultSongColumns = new String[]{MediaStore.Audio.AudioColumns._ID, "track_id", MediaStore.Audio.AudioColumns.TITLE,
			MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ARTIST_ID, "duration",
			"bpm", "harmonic_key", MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.ALBUM_ID, MediaStore.Audio.AudioColumns.ALBUM};

	/**
	 * Null until onCreate runs; delete, insert, query, update and bulkInsert all open their
	 * database through it.
	 */
	private CrossMediaStore crossMediaDb;
	// used for the UriMatcher
	private static final int COLLECTION = 1;
	private static final int COLLECTION_ID = 2;
	private static final int COLLECTION_ALBUM_ID = 3;

	private static final int MYMIXES = 4;
	private static final int MYMIXES_ID = 5;

	private static final int COLLECTIONCLOUD = 6;
	private static final int COLLECTIONCLOUD_ID = 7;

	private static final int HISTORY = 8;
	private static final int HISTORY_ID = 9;
	private static final int HISTORY_TRACKS = 10;
	private static final int HISTORY_TRACKS_ID = 11;
	/**
	 * History track paths carry the history id in segment 1. The ref table name is in segment 2 of
	 * history/<id>/<table>/tracks, and the track row id is in segment 3 of
	 * history/<id>/tracks/<id>.
	 */
	private static final int HISTORY_TRACKS_REF_TABLE = 12;

	/**
	 * With a NO_MATCH root, an unregistered URI matches as -1, which reaches the default branch of
	 * every switch.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// AUTHORITY has to be assigned before the addURI calls below, since each pattern is
		// registered under it.
		AUTHORITY = "free".equals("free") ? "com.evlevan.crossdj.providers.CrossContentProviderFree" : "com.evlevan.crossdj.providers.CrossContentProvider";
		sUriMatcher.addURI(AUTHORITY, "collection", COLLECTION);
		sUriMatcher.addURI(AUTHORITY, "collection" + "/#", COLLECTION_ID);
		// '#' accepts only numeric segments, so collection/album/3 has its own three-segment
		// pattern rather than matching collection/#.
		sUriMatcher.addURI(AUTHORITY, "collection" + "/album/#", COLLECTION_ALBUM_ID);

		sUriMatcher.addURI(AUTHORITY, "myMixes", MYMIXES);
		sUriMatcher.addURI(AUTHORITY, "myMixes" + "/#", MYMIXES_ID);

		sUriMatcher.addURI(AUTHORITY, "collectionCloud", COLLECTIONCLOUD);
		sUriMatcher.addURI(AUTHORITY, "collectionCloud" + "/#", COLLECTIONCLOUD_ID);

		sUriMatcher.addURI(AUTHORITY, "history", HISTORY);
		sUriMatcher.addURI(AUTHORITY, "history" + "/#", HISTORY_ID);

		sUriMatcher.addURI(AUTHORITY, "history" + "/#/tracks", HISTORY_TRACKS);
		// '*' accepts any single segment, so history/5/myMixes/tracks restricts the rows to
		// entries whose ref_table is myMixes.
		sUriMatcher.addURI(AUTHORITY, "history" + "/#/*/tracks", HISTORY_TRACKS_REF_TABLE);
		sUriMatcher.addURI(AUTHORITY, "history" + "/#/tracks/#", HISTORY_TRACKS_ID);
	}

	/**
	 * Deletes rows from the table named by the first segment and returns how many went. Item URIs
	 * add an _id condition, and history track URIs switch to historyTracks, scoped by history id.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The first segment names the table: collection, collectionCloud, myMixes or history.
		String table = uri.getPathSegments().get(0);
		SQLiteDatabase db = crossMediaDb.getWritableDatabase();

		int uriType = sUriMatcher.match(uri);
		switch (uriType) {
			// Table-level URIs pass the caller's selection through unchanged, so a null selection
			// deletes every row of the table.
			case COLLECTION:
				break;
			case COLLECTIONCLOUD:
				break;
			case MYMIXES:
				break;
			case HISTORY:
				break;
			case HISTORY_ID:
			case COLLECTION_ID:
			case COLLECTIONCLOUD_ID:
			case MYMIXES_ID:
				// concatenateWhere wraps both parts in parentheses. For myMixes/7 with "title=?",
				// ["a"] this gives "(title=?) AND (_id=?)", ["a","7"].
				selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + "=?");
				selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
				break;
			case HISTORY_TRACKS:
			case HISTORY_TRACKS_REF_TABLE:
			case HISTORY_TRACKS_ID:
				table = "historyTracks";
				// The caller's clause comes first and its value goes after the caller's arguments,
				// so placeholders and values stay aligned. For selection "track_number>?", ["3"]
				// on history/5/tracks this gives "(track_number>?) AND history_id =?", ["3","5"].
				String searchForHistory = "history_id" + " =?";

				if (selection != null) {
					selection = "(" + selection + ") AND " + searchForHistory;
				} else {
					selection = searchForHistory;
				}

				// Segment 1 is the history id for all three track path shapes, e.g. "5" in
				// history/5/tracks/9.
				String historyIdStr = uri.getPathSegments().get(1);

				selectionArgs = appendArg(selectionArgs, historyIdStr);

				if (uriType == HISTORY_TRACKS_REF_TABLE) {
					selection += " AND " + "ref_table" + " =?";
					selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(2));
				}

				// For history/5/tracks/9 with no selection this ends as "history_id =? AND _id
				// =?", ["5","9"].
				if (uriType == HISTORY_TRACKS_ID) {
					selection += " AND " + BaseColumns._ID + " =?";
					selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(3));
				}

				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		int count = db.delete(table, selection, selectionArgs);
		// Observers of the URI are notified even when nothing was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}


	/**
	 * Only collection-level URIs have a type, and they all share one dir type. Item, album and
	 * ref-table URIs throw.
	 */
	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
			case COLLECTION:
			case COLLECTIONCLOUD:
			case MYMIXES:
			case HISTORY:
			case HISTORY_TRACKS:
				return "vnd.android.cursor.dir/vnd.cross.medias";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		try {
			ContentValues values;
			if (initialValues != null) {
				// The history track branches put extra keys, so they work on a copy and leave the
				// caller's ContentValues untouched.
				values = new ContentValues(initialValues);
			} else {
				values = new ContentValues();
			}

			SQLiteDatabase db = crossMediaDb.getWritableDatabase();

			int uriType = sUriMatcher.match(uri);
			switch (uriType) {
				case COLLECTION:
					// With CONFLICT_IGNORE a row that already exists yields -1, so the branch
					// breaks without notifying and the request URI is returned.
					long collectionRowId = db.insertWithOnConflict("collection", null, values, SQLiteDatabase.CONFLICT_IGNORE);
					if (collectionRowId > 0) {
						Uri songUri = ContentUris.withAppendedId(CrossMediaStore.Collection.CONTENT_URI, collectionRowId);
						getContext().getContentResolver().notifyChange(songUri, null);
						return songUri;
					}
					break;
				case COLLECTIONCLOUD:
					long cloudRowId = db.insertWithOnConflict("collectionCloud", null, values, SQLiteDatabase.CONFLICT_IGNORE);
					if (cloudRowId > 0) {
						Uri songUri = ContentUris.withAppendedId(CrossMediaStore.CollectionCloud.CONTENT_URI, cloudRowId);
						getContext().getContentResolver().notifyChange(songUri, null);
						return songUri;
					}
					break;
				case MYMIXES:
					// insertOrThrow raises SQLException on failure; only IndexOutOfBoundsException
					// is caught here, so that exception reaches the caller.
					long myMixRowId = db.insertOrThrow("myMixes", null, values);
					if (myMixRowId > 0) {
						Uri songUri = ContentUris.withAppendedId(CrossMediaStore.MyMixes.CONTENT_URI, myMixRowId);
						getContext().getContentResolver().notifyChange(songUri, null);
						return songUri;
					}
					break;
				case HISTORY:
					long historyRowId = db.insertOrThrow("history", null, values);
					if (historyRowId > 0) {
						Uri songUri = ContentUris.withAppendedId(CrossMediaStore.History.CONTENT_URI, historyRowId);
						getContext().getContentResolver().notifyChange(songUri, null);
						return songUri;
					}
					break;
				case HISTORY_TRACKS_REF_TABLE:
					// Falls through on purpose: after ref_table is stored, the HISTORY_TRACKS code
					// below also sets history_id and inserts.
					values.put("ref_table", uri.getPathSegments().get(2));
				case HISTORY_TRACKS:
					// The matcher's '#' guarantees segment 1 is digits, so the parse sees a number
					// such as "5".
					values.put("history_id", Long.parseLong(uri.getPathSegments().get(1)));
					long historyTrackRowId = db.insertOrThrow("historyTracks", null, values);
					if (historyTrackRowId > 0) {
						// The new id is appended to the request URI, so history/5/tracks with row
						// 12 returns history/5/tracks/12.
						Uri songUri = ContentUris.withAppendedId(uri, historyTrackRowId);
						getContext().getContentResolver().notifyChange(songUri, null);
						return songUri;
					}
					break;
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		// Reached when nothing was inserted, e.g. an ignored duplicate, so the caller gets the
		// request URI back with no id appended.
		return uri;
	}

	@Override
	public boolean onCreate() {
		// Only the helper is built here; each CRUD call asks it for a readable or writable
		// database when it runs.
		crossMediaDb = new CrossMediaStore(getContext());
		return true;
	}

	/**
	 * Builds the table, WHERE and arguments for every query URI except the history track ones,
	 * which query handles itself before falling back to this.
	 */
	private QueryParameters getQueryParameters(Uri uri, String selection, String[] selectionArgs) {
		QueryParameters queryParameters = new QueryParameters();
		// The first segment names the table: collection, collectionCloud, myMixes or history.
		queryParameters.table = uri.getPathSegments().get(0);
		queryParameters.where = selection;
		queryParameters.whereArgs = selectionArgs;

		// History track codes and unmatched URIs reach the default branch and throw, and query
		// catches that exception.
		switch (sUriMatcher.match(uri)) {
			case COLLECTION:
			case COLLECTIONCLOUD:
			case MYMIXES:
			case HISTORY:
				break;
			case COLLECTION_ID:
			case MYMIXES_ID:
			case COLLECTIONCLOUD_ID:
			case HISTORY_ID:
				// The caller's clause comes first and the id from the last segment goes after the
				// caller's arguments. For collection/42 with no selection this gives "_id=?", ["42"].
				queryParameters.where = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + "=?");
				queryParameters.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
				break;
			case COLLECTION_ALBUM_ID:
				// For collection/album/3 the table stays "collection" (segment 0) and the filter
				// is "album_id=?" with ["3"].
				queryParameters.where = DatabaseUtils.concatenateWhere(selection, "album_id=?");
				queryParameters.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return queryParameters;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		try {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			int uriType = sUriMatcher.match(uri);
			QueryParameters historyParameters = null;
			// History track URIs build their own parameters here, and every other URI goes through
			// getQueryParameters further down.
			if (uriType == HISTORY_TRACKS_ID || uriType == HISTORY_TRACKS_REF_TABLE || uriType == HISTORY_TRACKS) {
				historyParameters = new QueryParameters();
				historyParameters.table = "historyTracks";
				historyParameters.where = selection;
				historyParameters.whereArgs = selectionArgs;

				// A projection made only of history track columns is served by one UNION query over the media tables
				boolean optimizedQuery = false;
				// A null projection never takes the UNION path. So does any column outside ref_id,
				// track_number, start_time, end_time and history_id, and a selection, which the
				// UNION cannot apply.
				if (projection != null && selection == null) {
					optimizedQuery = true;
					for (int i = 0; i < projection.length; i++) {
						String s = projection[i];
						if (optimizedQuery && !s.equals("ref_id") && !s.equals("track_number") && !s.equals("start_time")
								&& !s.equals("end_time") && !s.equals("history_id"))
							optimizedQuery = false;
						// _id is rewritten inside the caller's own array as historyTracks._id
						// aliased back to _id. Because _id is not one of the allowed columns, it
						// also rules out the UNION path.
						if (s.equals(BaseColumns._ID))
							projection[i] = "historyTracks" + "." + BaseColumns._ID + " AS " + BaseColumns._ID;
					}
				}

				// Only the plain tracks URI uses the UNION; ref-table and track-id URIs with the
				// same projection take the single-table query below.
				if (optimizedQuery && uriType == HISTORY_TRACKS) {
					SQLiteDatabase db = crossMediaDb.getReadableDatabase();

					// The UNION returns a fixed set of columns, whatever the projection lists, and
					// ignores sortOrder. Its columns are track_number, _id, title, ref_table,
					// artist, _data, cover, bpm, duration, harmonic_key and start_time.
					StringBuilder query = new StringBuilder("SELECT ");

					query.append("track_number").append(" , ");

					// In this result _id is the media row's id, not the historyTracks row's id.
					query.append("collection").append(".").append(BaseColumns._ID).append(" AS ").append(BaseColumns._ID).append(" , ");

					query.append("collection").append(".").append("title")
						.append(" AS ").append("title").append(" , ");

					query.append("ref_table").append(", ");

					query.append("collection").append(".").append("artist")
						.append(" AS ").append("artist").append(" , ");

					query.append("collection").append(".").append("_data")
						.append(" AS ").append("_data").append(" , ");

					// Collection rows expose album_id as cover, while the myMixes and
					// collectionCloud parts use cover_art.
					query.append("collection").append(".").append("album_id")
						.append(" AS cover, ");

					query.append("collection").append(".").append("bpm")
						.append(" AS ").append("bpm").append(" , ");

					query.append("collection").append(".").append("duration")
						.append(" AS ").append("duration").append(" , ");

					query.append("collection").append(".").append("harmonic_key")
						.append(" AS ").append("harmonic_key").append(" , ");

					query.append("start_time");

					// Comma join filtered below: a track entry pairs with a collection row only
					// when ref_id equals that row's _id and ref_table is 'collection'.
					query.append(" FROM ").append("historyTracks").append(" , ").append("collection");
					query.append(" WHERE ").append("history_id").append("=?");
					query.append(" AND ").append("(").append("collection").append(".").append(BaseColumns._ID).append(" = ").append("ref_id").append(" AND ")
						.append("ref_table").append(" = '").append("collection").append("'").append(")");

					// UNION ALL keeps duplicate rows, and each SELECT must list the same number of
					// columns in the same order.
					query.append(" UNION ALL ");

					query.append("SELECT ");

					query.append("track_number").append(" , ");

					query.append("myMixes").append(".").append(BaseColumns._ID).append(" AS ").append(BaseColumns._ID).append(" , ");

					query.append("myMixes").append(".").append("title")
						.append(" AS ").append("title").append(" , ");

					query.append("ref_table").append(", ");

					// Mix rows have no artist column, so the localized personal_mix text is
					// escaped into a SQL literal and used as the artist.
					query.append(DatabaseUtils.sqlEscapeString(getContext().getResources().getString(R.string.personal_mix))).append(" AS ").append("artist").append(" , ");

					query.append("myMixes").append(".").append("_data")
						.append(" AS ").append("_data").append(" , ");

					query.append("myMixes").append(".").append("cover_art")
						.append(" AS cover, ");

					// Mix rows get an empty bpm, and mix and cloud rows both get -1 as
					// harmonic_key.
					query.append(" '' ").append(" AS ").append("bpm").append(" , ");

					query.append("myMixes").append(".").append("duration")
						.append(" AS ").append("duration").append(" , ");

					query.append(" -1 ").append(" AS ").append("harmonic_key").append(" , ");

					query.append("start_time");

					query.append(" FROM ").append("historyTracks").append(" , ").append("myMixes");
					query.append(" WHERE ").append("history_id").append("=?");
					query.append(" AND ").append("(").append("myMixes").append(".").append(BaseColumns._ID).append(" = ").append("ref_id").append(" AND ")
						.append("ref_table").append(" = '").append("myMixes").append("'").append(")");

					query.append(" UNION ALL ");

					query.append("SELECT ");

					query.append("track_number").append(" , ");

					query.append("collectionCloud").append(".").append(BaseColumns._ID).append(" AS ").append(BaseColumns._ID).append(" , ");

					query.append("collectionCloud").append(".").append("title")
						.append(" AS ").append("title").append(" , ");

					query.append("ref_table").append(", ");

					query.append("collectionCloud").append(".").append("artist")
						.append(" AS ").append("artist").append(" , ");

					query.append("collectionCloud").append(".").append("_data")
						.append(" AS ").append("_data").append(" , ");

					query.append("collectionCloud").append(".").append("cover_art")
						.append(" AS cover, ");

					query.append("collectionCloud").append(".").append("bpm")
						.append(" AS ").append("bpm").append(" , ");

					query.append("collectionCloud").append(".").append("duration")
						.append(" AS ").append("duration").append(" , ");

					query.append(" -1 ").append(" AS ").append("harmonic_key").append(" , ");

					query.append("start_time");

					query.append(" FROM ").append("historyTracks").append(" , ").append("collectionCloud");
					query.append(" WHERE ").append("history_id").append("=?");
					query.append(" AND ").append("(").append("collectionCloud").append(".").append(BaseColumns._ID).append(" = ").append("ref_id").append(" AND ")
						.append("ref_table").append(" = '").append("collectionCloud").append("'").append(")");

					// This ORDER BY applies to the whole compound result, not only the last
					// SELECT.
					query.append(" ORDER BY ").append("track_number");

					// Each of the three SELECTs has one placeholder, and all three are bound to
					// the history id from segment 1.
					cursor = db.rawQuery(query.toString(), new String[]{uri.getPathSegments().get(1), uri.getPathSegments().get(1), uri.getPathSegments().get(1)});

					cursor.setNotificationUri(getContext().getContentResolver(), uri);
					return cursor;
				}

				qb.setTables("historyTracks");
				// Adds the history id from segment 1 after the caller's arguments, so for
				// history/5/tracks with no selection this gives "history_id=?", ["5"].
				historyParameters.where = DatabaseUtils.concatenateWhere(selection, "history_id" + "=?");
				historyParameters.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getPathSegments().get(1)});

				if (uriType == HISTORY_TRACKS_REF_TABLE) {
					// For history/5/collection/tracks this gives "(history_id=?) AND
					// (ref_table=?)", ["5","collection"].
					historyParameters.where = DatabaseUtils.concatenateWhere(historyParameters.where, "ref_table=?");
					historyParameters.whereArgs = DatabaseUtils.appendSelectionArgs(historyParameters.whereArgs, new String[]{uri.getPathSegments().get(2)});
				}

				if (uriType == HISTORY_TRACKS_ID) {
					// This starts again from the caller's selection instead of extending the
					// clause above. For history/5/tracks/9 only "historyTracks._id=?" with ["9"]
					// filters the rows.
					historyParameters.where = DatabaseUtils.concatenateWhere(selection, "historyTracks" + "." + BaseColumns._ID + "=?");
					historyParameters.whereArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
				}
			}

			QueryParameters queryParameters = historyParameters != null ? historyParameters : getQueryParameters(uri, selection, selectionArgs);
			SQLiteDatabase db = crossMediaDb.getReadableDatabase();
			qb.setTables(queryParameters.table);
			// No GROUP BY or HAVING; sortOrder passes straight through from the caller.
			cursor = qb.query(db, projection, queryParameters.where, queryParameters.whereArgs, null, null, sortOrder);
			if (cursor != null) {
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
			} else
				try {
					cursor.setNotificationUri(getContext().getContentResolver(), uri);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * Puts the list values first and the array values after. An empty list returns args2 itself,
	 * and a null args2 counts as empty, so ["a"] with ["b","c"] gives ["a","b","c"].
	 */
	private String[] combine(List<String> args1, String[] args2) {
		String[] newArgs = null;

		int length1 = args1.size();

		if (length1 == 0)
			newArgs = args2;
		else {
			int length2 = args2 != null ? args2.length : 0;

			int newLength = length1 + length2;

			newArgs = new String[newLength];

			for (int i = 0; i < length1; i++) {
				newArgs[i] = args1.get(i);
			}

			for (int i = 0; i < length2; i++) {
				newArgs[length1 + i] = args2[i];
			}
		}
		return newArgs;
	}

	/**
	 * Appends one value: ["3"] and "5" give ["3","5"]. A null or empty args gives ["5"].
	 */
	private String[] appendArg(String[] args, String value) {
		String[] newArgs = null;

		int length = args == null ? 0 : args.length;

		if (length == 0)
			newArgs = new String[]{value};
		else {

			int newLength = length + 1;

			newArgs = new String[newLength];

			for (int i = 0; i < length; i++) {
				newArgs[i] = args[i];
			}

			newArgs[newArgs.length - 1] = value;
		}
		return newArgs;
	}

	/**
	 * Appends the join condition to the builder's WHERE, with prefix placed before it. For
	 * refTable "myMixes" this adds "(myMixes._id= ref_id AND ref_table= 'myMixes')", with refTable
	 * written in as SQL text rather than bound.
	 */
	protected void appendHistoryRefTableAndId(SQLiteQueryBuilder qb, String prefix, String refTable) {
		qb.appendWhere(prefix + "(" + refTable + "." + BaseColumns._ID + "= ref_id" + " AND " + "ref_table" + "= '" + refTable + "')");
	}


	/**
	 * Table-level URIs update with the caller's selection unchanged, and the media tables replace
	 * on conflict. Item and album URIs are not handled and throw.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase db = crossMediaDb.getWritableDatabase();
		int uriType = sUriMatcher.match(uri);

		switch (uriType) {
			case COLLECTION:
				count = db.updateWithOnConflict("collection", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
				break;
			case COLLECTIONCLOUD:
				count = db.updateWithOnConflict("collectionCloud", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
				break;
			case MYMIXES:
				count = db.updateWithOnConflict("myMixes", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
				break;
			case HISTORY:
				count = db.updateWithOnConflict("history", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
				break;
			case HISTORY_TRACKS_REF_TABLE:
			case HISTORY_TRACKS_ID:
			case HISTORY_TRACKS:
				// Builds the same history id, ref_table and track id conditions as delete, with
				// the same argument order.
				String searchForHistory = "history_id" + " = ?";

				if (selection != null) {
					selection = "(" + selection + ") AND " + searchForHistory;
				} else {
					selection = searchForHistory;
				}

				String historyIdStr = uri.getPathSegments().get(1);

				selectionArgs = appendArg(selectionArgs, historyIdStr);

				if (uriType == HISTORY_TRACKS_REF_TABLE) {
					selection += " AND " + "ref_table" + " =? ";
					selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(2));
				}

				if (uriType == HISTORY_TRACKS_ID) {
					selection += " AND " + BaseColumns._ID + " =? ";
					selectionArgs = appendArg(selectionArgs, uri.getPathSegments().get(3));
				}

				// With CONFLICT_IGNORE, a track row whose new values would break a constraint is
				// skipped, and it is not counted.
				count = db.updateWithOnConflict("historyTracks", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_IGNORE);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Notifies even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		String tablename;
		int uriType = sUriMatcher.match(uri);
		// Only table-level URIs and history/<id>/tracks accept batches; every other code throws
		// before any transaction opens.
		switch (uriType) {
			case COLLECTIONCLOUD:
				tablename = "collectionCloud";
				break;
			case COLLECTION:
				tablename = "collection";
				break;
			case MYMIXES:
				tablename = "myMixes";
				break;
			case HISTORY:
				tablename = "history";
				break;
			case HISTORY_TRACKS:
				tablename = "historyTracks";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		SQLiteDatabase sqlDB = crossMediaDb.getWritableDatabase();
		long newID = -1;

		// All rows of the batch go into one transaction, so a failure keeps none of them.
		sqlDB.beginTransaction();

		if (uriType == COLLECTION) {
			try {
				for (ContentValues cv : values) {
					newID = sqlDB.insertWithOnConflict(tablename, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
					// A non-positive id means the insert was ignored because the row already
					// exists, so the row is updated instead.
					if (newID <= 0) {
						// Track already present: update it by its track id instead
						long track_id = cv.getAsLong("track_id");
						// track_id is removed from the caller's ContentValues, so the update
						// changes only the other columns of the row it selects.
						cv.remove("track_id");
						sqlDB.update(tablename, cv, "track_id" + " = ? ", new String[]{track_id + ""});
					}
				}
			} catch (Throwable paramT) {
				// Nothing of the batch is kept: the transaction ends without being marked successful.
				sqlDB.endTransaction();
				return 0;
			}
		} else if (uriType == HISTORY_TRACKS) {
			String historyId = uri.getPathSegments().get(1);
			try {
				for (ContentValues cv : values) {
					// Every row gets the history id from segment 1 as text, overwriting any
					// history_id the caller's values already held.
					cv.put("history_id", historyId);
					sqlDB.insertWithOnConflict(tablename, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}
			} catch (RuntimeException e) {
				sqlDB.endTransaction();
				// The transaction ends unmarked, so nothing is kept, and the exception still
				// reaches the caller.
				throw e;
			}
		} else {
			try {
				for (ContentValues cv : values) {
					sqlDB.insertWithOnConflict(tablename, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}
			} catch (RuntimeException e) {
				sqlDB.endTransaction();
				throw e;
			}
		}

		// Marked successful only after every row has gone through, so the endTransaction below
		// commits.
		sqlDB.setTransactionSuccessful();
		getContext().getContentResolver().notifyChange(uri, null);
		// Returns the number of ContentValues passed in, so collection rows that were updated
		// instead of inserted count too.
		int numInserted = values.length;
		sqlDB.endTransaction();
		return numInserted;
	}

	/**
	 * Carries the table, WHERE and arguments from the history branch or getQueryParameters into
	 * the single builder query.
	 */
	private static final class QueryParameters {
		public String table;
		public String where;
		public String[] whereArgs;
	}
}
