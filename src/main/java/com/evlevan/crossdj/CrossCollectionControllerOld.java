/*
 * Keeps one deck's cue point, loop and eight locators for the current track in a content-provider
 * table, and pushes them to the mix player when a track loads. setCurrentTrackIdAndTable picks the
 * row and table and blocks storing; loadCueLoops then reads the row, sends the values to the
 * player and allows storing again. From then on the player listeners write each change back as a
 * single "/"-joined string in the "cue_loops" column. The array cueLoops is a cache of that
 * string, with one "Name:value" entry per idCues constant, and it is rebuilt lazily after each
 * track change.
 */
package com.evlevan.crossdj;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.evlevan.common.djmix.MixSession;

public class CrossCollectionControllerOld {
    private static final String DEFAULT_CUELOOP_STR = "MainCue:-1/MainLoopId:-1/MainLoopStart:-1/Locator1:-1/Locator2:-1/Locator3:-1/Locator4:-1/Locator5:-1/Locator6:-1/Locator7:-1/Locator8:-1";
    /**
     * Identifier and selection used as the WHERE clause and its single argument in every query,
     * update and insert.
     */
    private String currentTrackIdentifier, currentSelectionStr;
    private String[] cueLoops;
    private Uri currentTableUri;
    private ContentResolver crossResolver;
    /**
     * dontStoreInDB blocks listener writes between a track change and loadCueLoops; dontStoreLoop
     * blocks only loop writes while loopModeListener reports mode 1.
     */
    boolean dontStoreInDB = false, dontStoreLoop = false;
    int playerIdx;

    public CrossCollectionControllerOld(int playerIdx, ContentResolver aCollectionResolver) {
        this.playerIdx = playerIdx;
        crossResolver = aCollectionResolver;
    }

    /**
     * BPM is written whenever a track and table are set, even while dontStoreInDB is on.
     */
    public void saveBpm(float bpm) {

        if (currentTableUri != null && currentTrackIdentifier != null && !currentTrackIdentifier.isEmpty()) {

            ContentValues values = new ContentValues();

            values.put("bpm", bpm);
            addChangeToDatabase(values);
        }
    }

    /**
     * form of the cue/loop String: [MainCue:X/MainLoopId:Y/MainLoopStart:A/Locator1:Z/.../Locator8:Z']
     */

    public void saveLocators(int cueId, float locatorPosGrid) {
        if (cueLoops == null) {
            retrieveCueLoopsInternal();
        }

        // The label is rebuilt from the array index, so cueId 3 gives "Locator1" and cueId 10
        // gives "Locator8".
        cueLoops[cueId] = "Locator" + (cueId - idCues.Locator1.ordinal() + 1) + ":"+locatorPosGrid;
        internalSaveCueLoops();
    }

    public void saveLoop(int autoLoopId, float loopPosGrid) {
        if (cueLoops == null) {
            retrieveCueLoopsInternal();
        }
        cueLoops[idCues.MainLoopId.ordinal()] = "MainLoopId:" + autoLoopId;
        cueLoops[idCues.MainLoopStart.ordinal()] = "MainLoopStart:" + loopPosGrid;
        internalSaveCueLoops();
    }

    private void saveMainCue(float cuePosMs) {
        if (cueLoops == null) {
            retrieveCueLoopsInternal();
        }
        cueLoops[idCues.MainCue.ordinal()] = "MainCue:" + cuePosMs;
        internalSaveCueLoops();
    }

    /**
     * Each entry's text after ":" is parsed as a double, in enum order, so a value that is not
     * numeric throws NumberFormatException before the player is updated.
     */
    public void loadCueLoops() {

        if (cueLoops == null) {
            retrieveCueLoopsInternal();
        }

        double[] dbParams = new double[idCues.values().length];

        dbParams[idCues.MainCue.ordinal()] = Double.parseDouble(cueLoops[idCues.MainCue.ordinal()].split(":")[1]);

        //StoreLoop handling
        String[] loopStrings = new String[2];
        loopStrings[0] = cueLoops[idCues.MainLoopId.ordinal()].split(":")[1];
        loopStrings[1] = cueLoops[idCues.MainLoopStart.ordinal()].split(":")[1];

        dbParams[idCues.MainLoopId.ordinal()] = Double.parseDouble(loopStrings[0]);
        dbParams[idCues.MainLoopStart.ordinal()] = Double.parseDouble(loopStrings[1]);

        //Locators handling
        String[] locStrings = new String[cueLoops.length];

        for (int i = 0; i < cueLoops.length; i++) {
            locStrings[i] = cueLoops[i].split(":")[1];
        }// end for

        // Only indexes 3 to 10 (Locator1 to Locator8) are copied from locStrings; the first three
        // entries were already parsed above.
        for (int i = idCues.Locator1.ordinal(); i <= idCues.Locator8.ordinal(); i++) {

            dbParams[i] = Double.parseDouble(locStrings[i]);

        }// end for

        MixSession.getDjMixInstance().player().setDbParams(playerIdx, dbParams);

        // Storing resumes only after the player has the stored values, so echoes from loading them
        // are not written back.
        dontStoreInDB = false;

    }

    private void internalSaveCueLoops() {
        if ((currentTableUri != null) && currentTrackIdentifier != null && !currentTrackIdentifier.isEmpty()) {

            // Joins the entries back into the same form as DEFAULT_CUELOOP_STR, so a save and a
            // later retrieve use the same order.
            String cueLoopStr = cueLoops[0];
            for (int i = 1; i < cueLoops.length; i++) {
                cueLoopStr += "/" + cueLoops[i];
            }
            ContentValues values = new ContentValues();

            values.put("cue_loops", cueLoopStr);

            addChangeToDatabase(values);
        }
    }


    /**
     * Updates the rows matching the current selection; when none match, a row is inserted only for
     * the cloud table, keyed by track_code_id, so local collection rows are never created here.
     */
    protected void addChangeToDatabase(ContentValues values) {
        int rowsUpdated = crossResolver.update(currentTableUri, values, currentSelectionStr, new String[]{currentTrackIdentifier});

        // if nothing was updated, we need to insert the value, but not in local collection
        if(rowsUpdated <= 0 && CrossMediaStore.CollectionCloud.CONTENT_URI.equals(currentTableUri)) {
            values.put("track_code_id", currentTrackIdentifier);
            crossResolver.insert(currentTableUri, values);
        }
    }

    /**
     * Falls back to the default string when no track or table is set, when the cursor is null or
     * empty, or when the column is null.
     */
    private void retrieveCueLoopsInternal() {
        String restoredCueLoopStr = null;

        if ((currentTableUri != null) && currentTrackIdentifier != null && !currentTrackIdentifier.isEmpty()) {

            Cursor cursor = crossResolver.query(currentTableUri, new String[]{"cue_loops"}, currentSelectionStr,
                    new String[]{currentTrackIdentifier}, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    restoredCueLoopStr = cursor
                            .getString(cursor.getColumnIndexOrThrow("cue_loops"));
                }
                cursor.close();
            }
        }

        // no value from db: use defaults
        if (restoredCueLoopStr == null) {
            restoredCueLoopStr = DEFAULT_CUELOOP_STR;
        }

        cueLoops = restoredCueLoopStr.split("/");

        // check number of values and compare to enum size

        int split = cueLoops.length;
        // The split count must match the 11 enum constants: a stored string with 8 entries gets
        // "Label8:-1", "Label9:-1" and "Label10:-1" appended, while more than 11 entries throws.
        int enumNb = idCues.values().length;
        if (split != enumNb) {
            if (split < enumNb) {
                // add labels as necessary
                for (int indexCue = split; indexCue < enumNb; indexCue++) {
                    restoredCueLoopStr += "/Label" + indexCue + ":-1";
                }
                cueLoops = restoredCueLoopStr.split("/");
            } else
                throw new UnsupportedOperationException("Cannot parse cueLoops with a number of "
                        + "cues within DB > idCues enum");
        }

    }

    public void setCurrentTrackIdAndTable(String trackIdentifier, Uri tableUri) {

        currentTrackIdentifier = trackIdentifier;
        currentTableUri = tableUri;
        // The local collection is keyed by track_id and the cloud table by track_code_id; any
        // other URI clears the identifier, table and selection, so later saves do nothing and
        // retrieves give defaults.
        if (CrossMediaStore.Collection.CONTENT_URI.equals(currentTableUri)) {
            currentSelectionStr = "track_id = ?";
        } else if (CrossMediaStore.CollectionCloud.CONTENT_URI.equals(tableUri)) {
            currentSelectionStr = "track_code_id = ?";
        } else {
            currentTrackIdentifier = null;
            currentTableUri = null;
            currentSelectionStr = null;
        }

        // Clearing the cache makes the next load or save re-read the new track's row.
        cueLoops = null;
        dontStoreInDB = true;
    }

    public void locatorStateListener(float[] locatorParams, int tabSize) {

        if (tabSize < 2 || dontStoreInDB) return;

        // locatorParams[0] is the locator number from zero, so 2 maps to index 5, stored as
        // "Locator3", and locatorParams[1] is its grid position.
        int locIdx = idCues.Locator1.ordinal() + (int) locatorParams[0];

        saveLocators(locIdx, locatorParams[1]);
    }

    public void loopListener(float[] loopParams, int tabSize) {
        // prevent Manual action when in process of changing track...
        if (tabSize < 4 || dontStoreInDB || dontStoreLoop) return;

        int loopId;
        // A positive loopParams[3] marks an active loop whose id is loopParams[2]; otherwise -1 is
        // stored as the id. In both cases loopParams[0] is saved as the start.
        if (loopParams[3] > 0) {
            //active
            loopId = (int) loopParams[2];
        } else // resetting loop
            loopId = -1;
        saveLoop(loopId, loopParams[0]);
    }

    public void cuePosListener(float cuePosMs) {
        // prevent Manual action when in process of changing track...

        if (dontStoreInDB) return;

        saveMainCue(cuePosMs);
    }

    public void loopModeListener(int mode) {
        dontStoreLoop = (mode == 1);
    }

    public enum idCues {
        MainCue,
        MainLoopId,
        MainLoopStart,
        Locator1,
        Locator2,
        Locator3,
        Locator4,
        Locator5,
        Locator6,
        Locator7,
        Locator8;
    }


}
