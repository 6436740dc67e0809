/*
 * Mirrors device music from MediaStore into the app's own collection table on a background thread.
 * It also drops saved mixes whose files are gone. Music rows and collection rows, both sorted by
 * id, are walked together by CursorIdJoiner. Ids found only on the media side become rows to
 * insert. Ids found only on the collection side have their analysis removed and are queued for
 * deletion. The deletes run before the bulk insert, and a full sync also re-queues matching ids
 * for insertion with current media values.
 */
package com.evlevan.crossdj;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.cursors.CursorIdJoiner;

import java.io.File;
import java.util.ArrayList;

public class SongsSynchronizer extends AsyncTask<Void, Void, Void> {

	/**
	 * The position of each column is relied on by the sync loops: entries 0 to 12 are copied as
	 * strings under their own names, and the last entry, _ID, is stored as a long under track_id.
	 */
	private final static String[] columnNames = {
			AudioColumns.DATA,/*0*/
			AudioColumns.DISPLAY_NAME,/*1*/
			AudioColumns.TITLE,/*2*/
			AudioColumns.DATE_ADDED,/*3*/
			AudioColumns.DATE_MODIFIED,/*4*/
			AudioColumns.DURATION,/*5*/
			AudioColumns.ARTIST_ID,/*6*/
			AudioColumns.ARTIST,/*7*/
			AudioColumns.COMPOSER,/*8*/
			AudioColumns.ALBUM_ID,/*9*/
			AudioColumns.ALBUM,/*10*/
			AudioColumns.YEAR,/*11*/
			AudioColumns.TRACK,/*12*/
			AudioColumns._ID/*13*/
	};

	/**
	 * Shared count of matching music rows from the most recent sync; it is written from the
	 * background thread.
	 */
	public static int numberOfTracks = 0;

	private boolean fullSync = false;
	/**
	 * Excludes rows whose album is the app's recordings album and rows whose duration is not
	 * positive; it is combined with IS_MUSIC = 1 in the query.
	 */
	protected String tracksSelection = AudioColumns.ALBUM + " IS NOT '" + "CrossDJRecords" + "'" + " AND " + AudioColumns.DURATION + " > 0";

	Context mContext;

	public SongsSynchronizer(Context context) {
		mContext = context;
	}

	public void setFullSync(boolean fullSync) {
		this.fullSync = fullSync;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// A NullPointerException anywhere in the sync is printed and swallowed, and the task still
		// returns null.
		try {
			if (mContext != null) {
				final ContentResolver contentResolver = mContext.getContentResolver();
				ArrayList<ContentValues> valuesToAdd = new ArrayList<>();
				StringBuilder idsToDeleteStr = new StringBuilder();

				Cursor mediaBase = contentResolver.query(
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
						columnNames, MediaStore.Audio.Media.IS_MUSIC + " = 1 AND "
								+ tracksSelection,
						null, MediaStore.Audio.Media._ID);
				if (mediaBase != null) {
					// Sorted by track_id so the joiner receives collection rows in the same id order.
					Cursor crossBase = contentResolver.query(
							CrossMediaStore.Collection.CONTENT_URI, null, null,
							null, "track_id");

					numberOfTracks = mediaBase.getCount();

					if (fullSync) {
						doFullSync(valuesToAdd, idsToDeleteStr, mediaBase, crossBase);
					} else {
						doPartialSync(valuesToAdd, idsToDeleteStr, mediaBase, crossBase);
					}


					crossBase.close();
					mediaBase.close();

					if (idsToDeleteStr.length() > 0) {
						// Builds the filter from the comma-separated ids minus their trailing
						// comma; for example, "5,9," becomes track_id IN (5,9 ).
						StringBuilder deleteTrackIdsSb = new StringBuilder("track_id" + " IN (");
						deleteTrackIdsSb.append(idsToDeleteStr.substring(0, idsToDeleteStr.length() - 1));
						deleteTrackIdsSb.append(" )");
						contentResolver.delete(CrossMediaStore.Collection.CONTENT_URI, deleteTrackIdsSb.toString(), null);
					}
					if (!valuesToAdd.isEmpty()) {
						contentResolver.bulkInsert(CrossMediaStore.Collection.CONTENT_URI, valuesToAdd.toArray(new ContentValues[valuesToAdd.size()]));
					}

					StringBuilder missingMixIds = new StringBuilder();
					// remove mixes whose file no longer exists
					Cursor myMixesBase = contentResolver.query(CrossMediaStore.MyMixes.CONTENT_URI, null, null, null, null);
					if (myMixesBase != null) {
						// Every mix row is checked for a file at its _data path, and each missing
						// one contributes its _id plus a comma.
						if (myMixesBase.moveToFirst()) {
							int columnFile = myMixesBase.getColumnIndex("_data");
							int columnId = myMixesBase.getColumnIndex("_id");
							do {
								if (!(new File(myMixesBase.getString(columnFile)).exists())) {
									missingMixIds.append(myMixesBase.getLong(columnId)).append(",");
								}
							} while (myMixesBase.moveToNext());
						}
						myMixesBase.close();

						if (missingMixIds.length() > 0) {
							StringBuilder deleteMixesIdsSb = new StringBuilder("_id" + " IN (");
							deleteMixesIdsSb.append(missingMixIds.substring(0, missingMixIds.length() - 1));
							deleteMixesIdsSb.append(" )");
							contentResolver.delete(CrossMediaStore.MyMixes.CONTENT_URI, deleteMixesIdsSb.toString(), null);
						}
					}
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * For LEFT and BOTH results a fresh row is built from the media cursor's current position.
	 * With columnNames of length 14, columns 0 to 12 are read as strings and column 13 as the
	 * track_id long. RIGHT results remove the stored analysis for that id when a mix session
	 * exists, and add the id to the delete list.
	 */
	protected void doFullSync(ArrayList<ContentValues> valuesToAdd, StringBuilder idsToDeleteStr, Cursor mediaBase, Cursor crossBase) {
		try {
			int[] idColumns = new int[2];
			final String crossId = "track_id";
			idColumns[0] = mediaBase.getColumnIndexOrThrow(AudioColumns._ID);
			// noinspection ConstantConditions
			if (crossBase != null) {
				idColumns[1] = crossBase.getColumnIndexOrThrow(crossId);
			} else {
				try {
					idColumns[1] = crossBase.getColumnIndexOrThrow(crossId);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
			final CursorIdJoiner joiner = new CursorIdJoiner(mediaBase, crossBase, idColumns);
			ContentValues values;
			for (CursorIdJoiner.Result joinerResult : joiner) {
				switch (joinerResult) {
					case LEFT:
						values = new ContentValues();
						for (int i = 0; i < columnNames.length - 1; i++) {
							values.put(columnNames[i], mediaBase.getString(i));
						}
						values.put(crossId, mediaBase.getLong(columnNames.length - 1));

						valuesToAdd.add(values);
						break;
					case RIGHT:
						final long deleteId = crossBase.getLong(crossBase.getColumnIndexOrThrow(crossId));
						if (MixSession.getDjMixInstance() != null)
							MixSession.getDjMixInstance().analyser().removeAnalysis(String.valueOf(deleteId));
						idsToDeleteStr.append(deleteId).append(",");
						break;
					case BOTH:
						final ContentValues valuesToUpdate = new ContentValues();
						for (int i = 0; i < columnNames.length - 1; i++) {
                            valuesToUpdate.put(columnNames[i], mediaBase.getString(i));
						}
                        valuesToUpdate.put(crossId, mediaBase.getLong(columnNames.length - 1));

						valuesToAdd.add(valuesToUpdate);
						break;
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

    protected void doPartialSync(ArrayList<ContentValues> valuesToAdd, StringBuilder idsToDeleteStr, Cursor mediaBase, Cursor crossBase) {
        // Same join as doFullSync, except that ids present on both sides are left untouched, so
        // only new tracks are inserted and vanished ones deleted.
        final CursorIdJoiner joiner = new CursorIdJoiner(mediaBase, crossBase,
                new int[]{mediaBase.getColumnIndexOrThrow(AudioColumns._ID),
                        crossBase.getColumnIndexOrThrow("track_id")
                });
        ContentValues values;
        for (CursorIdJoiner.Result joinerResult : joiner) {
            switch (joinerResult) {
                case LEFT:
                    values = new ContentValues();
                    for (int i = 0; i < columnNames.length - 1; i++) {
                        values.put(columnNames[i], mediaBase.getString(i));
                    }
                    values.put("track_id", mediaBase.getLong(columnNames.length - 1));

                    valuesToAdd.add(values);
                    break;
                case RIGHT:
                    final long deleteId = crossBase.getLong(crossBase.getColumnIndexOrThrow("track_id"));
                    if (MixSession.getDjMixInstance() != null)
                        MixSession.getDjMixInstance().analyser().removeAnalysis(String.valueOf(deleteId));
                    idsToDeleteStr.append(deleteId).append(",");
                    break;
                case BOTH:
                    // do nothing
                    break;
            }
        }
    }
}
