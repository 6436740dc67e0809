/*
 * Persists per-track edits (BPM, musical key and a slash-separated cue/loop string) from one deck
 * to the collection content provider, and feeds the stored cue points back to the mix engine. Cue
 * and loop values are cached in mCueLoops as "Name:value" entries parsed from the track's
 * cue_loops column; null means nothing is loaded for the current track. A save made before loading
 * queues an async query whose callback parses the row and then applies the save. Each write is an
 * async update keyed on the track's unique id. For source types above 1, an update that matches no
 * row becomes an insert into the cloud table.
 */
package com.evlevan.crossdj.db;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.evlevan.common.db.MvCollectionController;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.utils.KeyUtils;

/**
 * Encapsulate database communication in order to store data to DB for the track which is currently loaded in a player.
 */
public final class CrossCollectionController extends MvCollectionController {

    /**
     * Tokens that tell the async handler's callbacks which kind of request has finished.
     */
    private static final int UPDATE_DATABASE = 0;
    private static final int INSERT_REMOTE_TRACK = 1;
    private static final int RETRIEVE_CUE_LOOPS = 2;

    /**
     * Fallback cue/loop record with eleven entries, every value -1, used when the track has no
     * stored string.
     */
    private static final String DEFAULT_CUELOOP_STR =
            "MainCue:-1/MainLoopId:-1/MainLoopStart:-1/Locator1:-1/Locator2:-1/Locator3:-1/Locator4:-1/Locator5:-1" +
                    "/Locator6:-1/Locator7:-1/Locator8:-1";

    /**
     * Runs the provider calls off the caller's thread; its completion callbacks share mCueLoops
     * with the synchronous paths.
     */
    private final AsyncQueryHandler mDatabaseAsyncWorker;
    /**
     * Cached "Name:value" entries, indexed by idCues ordinal; reset to null whenever the loaded
     * track changes.
     */
    private String[] mCueLoops;

    /**
     * Protected, so instances are made through CrossCollectionControllerFactory.
     */
    protected CrossCollectionController(final int playerIdx, ContentResolver contentResolver) {
        super(playerIdx, contentResolver);

        mDatabaseAsyncWorker = new AsyncQueryHandler(contentResolver) {
            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                switch (token) {
                    case UPDATE_DATABASE:
                        final UpdateDatabaseContainer updateContainer = (UpdateDatabaseContainer) cookie;
                        // An update result of zero or less means no row matched, so a track of
                        // source type above 1 gets a new row, keyed by its unique id, instead of
                        // losing the change.
                        if (result <= 0 && updateContainer.mediaInfo.sourceType > 1) {
                            // insert value
                            updateContainer.values.put("track_code_id",
                                    String.valueOf(updateContainer.mediaInfo.mvUniqueId));
                            mDatabaseAsyncWorker
                                    .startInsert(INSERT_REMOTE_TRACK, null, CrossMediaStore.CollectionCloud.CONTENT_URI,
                                            updateContainer.values);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                if (token == RETRIEVE_CUE_LOOPS) {
                    // Stays null when the cursor is null or empty, which leads to the default
                    // record being parsed.
                    String currentCueLoopsArrayStr = null;

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            currentCueLoopsArrayStr = cursor.getString(0);
                        }

                        cursor.close();
                    }

                    // Drops the result if another track was loaded while the query ran, so one
                    // track's cues are never written under another; the comparison is by
                    // reference.
                    if (((CueLoopContainer) cookie).mediaInfo != getCurrentMediaInfo()) {
                        return;
                    }

                    // An earlier query for the same track may already have filled the cache;
                    // parsing again would throw away changes applied since then.
                    if (mCueLoops == null) {
                        computeCueLoopStringToArray(currentCueLoopsArrayStr);
                    }

                    final CueLoopContainer cueLoopContainer = (CueLoopContainer) cookie;

                    switch (cueLoopContainer.currentOperation) {
                        case CueLoopContainer.LOOP_OPERATION:
                            saveLoopInternal(cueLoopContainer.autoLoopId, cueLoopContainer.autoLoopValue);
                            break;
                        case CueLoopContainer.LOCATOR_OPERATION:
                            saveLocatorsInternal(cueLoopContainer.locatorId, cueLoopContainer.locatorValue);
                            break;
                        case CueLoopContainer.MAIN_CUE_OPERATION:
                            saveMainCueInternal(cueLoopContainer.mainCuePos);
                            break;
                        case CueLoopContainer.LOAD_CUE_TO_ENGINE_OPERATION:
                            loadCueLoopsToDjMixEngineInternal();
                        default:
                            break;
                    }
                }
            }
        };

    }

    /**
     * Splits a stored record into the cache, substituting the default record for null or empty
     * input. A record shorter than idCues is padded with placeholder entries. For example, 9
     * stored entries against 11 enum values append "/Label9:-1/Label10:-1", so every ordinal has a
     * slot; a longer record is rejected.
     */
    private void computeCueLoopStringToArray(String cueLoopsArrayString) {
        if (TextUtils.isEmpty(cueLoopsArrayString)) {
            cueLoopsArrayString = DEFAULT_CUELOOP_STR;
        }

        mCueLoops = cueLoopsArrayString.split("/");
        if (mCueLoops.length != idCues.values().length) {
            if (mCueLoops.length >= idCues.values().length) {
                throw new UnsupportedOperationException("Cannot parse cueLoops with a number of cues within DB > idCues enum");
            } else {
                // pad missing entries up to the number of cues
                for (int indexCue = mCueLoops.length; indexCue < idCues.values().length; indexCue++) {
                    cueLoopsArrayString += "/Label" + indexCue + ":-1";
                }

                mCueLoops = cueLoopsArrayString.split("/");
            }
        }
    }

    /**
     * Fills the cache for the current track. With no track loaded it uses the default record and
     * returns, and the container's operation is not run. Async mode returns at once and finishes
     * in onQueryComplete; sync mode blocks on the provider and parses before returning.
     */
    private void retrieveCueLoopsInternal(CueLoopContainer cueLoopContainer, boolean isAsync) {
        MediaInfo currentMediaInfo = getCurrentMediaInfo();
        if (currentMediaInfo == null) {
            computeCueLoopStringToArray(null);
            return;
        }

        if (isAsync) {
            // Stamped on the cookie so the callback can detect a track change.
            cueLoopContainer.mediaInfo = currentMediaInfo;
            mDatabaseAsyncWorker.startQuery(RETRIEVE_CUE_LOOPS, cueLoopContainer,
                    getUriFromSourceType(currentMediaInfo.sourceType),
                    new String[]{"cue_loops"},
                    retrieveSelectionStr(),
                    new String[]{String.valueOf(currentMediaInfo.mvUniqueId)},
                    null);
        } else {
            Cursor cursor = mContentResolver
                    .query(getUriFromSourceType(currentMediaInfo.sourceType), new String[]{"cue_loops"},
                            retrieveSelectionStr(),
                            new String[]{String.valueOf(currentMediaInfo.mvUniqueId)}, null);

            String currentCueLoopsArrayStr = null;

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    currentCueLoopsArrayStr = cursor.getString(0);
                }
                cursor.close();
            }

            computeCueLoopStringToArray(currentCueLoopsArrayStr);
        }
    }


    /**
     * Stores the main loop id and start; the other cue save methods follow the same deferred or
     * immediate pattern.
     */
    @Override
    public void saveLoop(int autoLoopId, float value) {

        // Nothing cached yet, so the values ride in the container and are applied once the track's
        // row has been read.
        if (mCueLoops == null) {
            CueLoopContainer cueLoopContainer = new CueLoopContainer();
            cueLoopContainer.autoLoopId = autoLoopId;
            cueLoopContainer.autoLoopValue = value;
            cueLoopContainer.currentOperation = CueLoopContainer.LOOP_OPERATION;
            retrieveCueLoopsInternal(cueLoopContainer, true);
        } else {
            saveLoopInternal(autoLoopId, value);
        }
    }

    @Override
    public void saveBpm(float value) {
        // Without a loaded track there is no row to key the update on.
        if (getCurrentMediaInfo() != null) {
            ContentValues values = new ContentValues();
            values.put("bpm", value);

            addChangeToDatabase(values);
        }
    }

    @Override
    public void saveLocators(int cueId, float value) {

        if (mCueLoops == null) {
            CueLoopContainer cueLoopContainer = new CueLoopContainer();
            cueLoopContainer.locatorId = cueId;
            cueLoopContainer.locatorValue = value;
            cueLoopContainer.currentOperation = CueLoopContainer.LOCATOR_OPERATION;
            retrieveCueLoopsInternal(cueLoopContainer, true);
        } else {
            saveLocatorsInternal(cueId, value);
        }
    }

    /**
     * Clearing the cache forces the next save or load to read the new track's record rather than
     * overwrite it with the previous track's entries.
     */
    @Override
    public synchronized void setCurrentMediaInfo(MediaInfo mediaInfo) {
        super.setCurrentMediaInfo(mediaInfo);
        mCueLoops = null;
    }

    @Override
    public void saveMainCue(float cuePosMs) {
        if (mCueLoops == null) {
            CueLoopContainer cueLoopContainer = new CueLoopContainer();
            cueLoopContainer.mainCuePos = cuePosMs;
            cueLoopContainer.currentOperation = CueLoopContainer.MAIN_CUE_OPERATION;
            retrieveCueLoopsInternal(cueLoopContainer, true);
        } else {
            saveMainCueInternal(cuePosMs);
        }
    }

    @Override
    public boolean wantTransitionAreas() {
        return false;
    }

    @Override
    public void saveTransitionAreas(double[] transitionAreas) {

    }

    @Override
    protected boolean shouldRegisterToNativeEvents() {
        return true;
    }


    /**
     * Builds one double per idCues value and hands them to the engine for this deck. Slots 0–2
     * take MainCue, MainLoopId and MainLoopStart, and the Locator1–Locator8 slots take the
     * matching cache entries at their ordinals; other slots stay 0. The cache must already be
     * filled.
     */
    private void loadCueLoopsToDjMixEngineInternal() {

        double[] dbParams = new double[idCues.values().length];

        // Each entry is "Name:value", so element 1 of the split is the number; "MainCue:-1" yields
        // -1.0.
        dbParams[0] = Double.parseDouble(mCueLoops[idCues.MainCue.ordinal()].split(":")[1]);

        String[] loopArray = {mCueLoops[idCues.MainLoopId.ordinal()].split(":")[1],
                mCueLoops[idCues.MainLoopStart.ordinal()].split(":")[1]};

        dbParams[1] = Double.parseDouble(loopArray[0]);
        dbParams[2] = Double.parseDouble(loopArray[1]);

        String[] locatorsArray = new String[mCueLoops.length];

        for (int index = 0; index < mCueLoops.length; index++) {
            locatorsArray[index] = mCueLoops[index].split(":")[1];
        }

        for (int locator = idCues.Locator1.ordinal(); locator <= idCues.Locator8.ordinal(); locator++) {
            dbParams[locator] = Double.parseDouble(locatorsArray[locator]);
        }

        MixSession.getDjMixInstance().player().setDbParams(mPlayerIdx, dbParams);
    }

    /**
     * Needs a current track. Source types above 1 are matched on track_code_id, the rest on
     * track_id; the bound argument is always mvUniqueId.
     */
    protected String retrieveSelectionStr() {
        return getCurrentMediaInfo().sourceType > 1 ?
                "track_code_id = ?" : "track_id = ?";
    }


    /**
     * Queues an update of the current track's row. The container travels as the cookie so
     * onUpdateComplete can turn an unmatched update into an insert with the same values.
     */
    private void addChangeToDatabase(ContentValues values) {
        final String currentSelectionStr = retrieveSelectionStr();
        MediaInfo currentMediaInfo = getCurrentMediaInfo();
        final UpdateDatabaseContainer updateDatabaseContainer = new UpdateDatabaseContainer();
        updateDatabaseContainer.mediaInfo = currentMediaInfo;
        updateDatabaseContainer.values = values;

        mDatabaseAsyncWorker
                .startUpdate(UPDATE_DATABASE, updateDatabaseContainer,
                        getUriFromSourceType(currentMediaInfo.sourceType), values, currentSelectionStr,
                        new String[]{currentMediaInfo.mvUniqueId});
    }

    /**
     * Local and MyMix tracks live in the Collection table, Rdio and Soundcloud tracks in
     * CollectionCloud; any other source type throws.
     */
    private Uri getUriFromSourceType(int sourceType) {
        Uri uri;
        switch (sourceType) {
            case MediaInfo.srcType_Local:
            case MediaInfo.srcType_MyMix:
                uri = CrossMediaStore.Collection.CONTENT_URI;
                break;
            case MediaInfo.srcType_Rdio:
            case MediaInfo.srcType_Soundcloud:
                uri = CrossMediaStore.CollectionCloud.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException("Cannot retrieve the correct uri");
        }
        return uri;
    }

    /**
     * Returns null for MyMix, which makes saveKey write nothing; other unlisted types throw.
     */
    private String getKeyColumnFromSourceType(int sourceType) {
        String keyColumn;
        switch (sourceType) {
            case MediaInfo.srcType_Local:
                keyColumn = "harmonic_key";
                break;
            case MediaInfo.srcType_MyMix:
                keyColumn = null;
                break;
            case MediaInfo.srcType_Rdio:
            case MediaInfo.srcType_Soundcloud:
                keyColumn = "key";
                break;
            default:
                throw new IllegalArgumentException("Cannot retrieve the correct uri");
        }
        return keyColumn;
    }

    @Override
    public void saveKey(String keyValue) {
        MediaInfo mediaInfo = getCurrentMediaInfo();
        if (mediaInfo != null) {
            ContentValues values = new ContentValues();
            // Stores the key as its index in the Camelot key list; a value not in that list gives
            // -1 and is not saved.
            int intKeyCode = KeyUtils.CamelotKeys.indexOf(keyValue);
            String keyColumn = getKeyColumnFromSourceType(mediaInfo.sourceType);
            if (!TextUtils.isEmpty(keyColumn) && intKeyCode >= 0) {
                values.put(keyColumn, intKeyCode);

                addChangeToDatabase(values);
            }
        }
    }

    /**
     * locID is both the cache index and the source of the label. The label number is its offset
     * from Locator1 plus one, so locID equal to Locator1's ordinal writes "Locator1:value".
     */
    private void saveLocatorsInternal(int locID, float locvalue){
        mCueLoops[locID] = "Locator"+(locID-idCues.Locator1.ordinal()+1)+":"+locvalue;
        saveCueLoopsInternal();
    }

    private void saveLoopInternal(int autoLoop, float startPosition){
        mCueLoops[idCues.MainLoopId.ordinal()] = "MainLoopId:" + autoLoop;
        mCueLoops[idCues.MainLoopStart.ordinal()] = "MainLoopStart:" + startPosition;

        saveCueLoopsInternal();
    }

    private void saveMainCueInternal(double cuePos){
        mCueLoops[idCues.MainCue.ordinal()] = "MainCue:" + cuePos;

        saveCueLoopsInternal();
    }

    /**
     * Joins the cache back with "/" in ordinal order, mirroring the split in
     * computeCueLoopStringToArray, and writes the whole string to cue_loops. Every save rewrites
     * all entries.
     */
    private void saveCueLoopsInternal() {
        if (getCurrentMediaInfo() != null) {
            StringBuilder cueLoopBuilder = new StringBuilder(mCueLoops[0]);

            for (int indexCue = 1; indexCue < mCueLoops.length; indexCue++) {
                cueLoopBuilder.append("/");
                cueLoopBuilder.append(mCueLoops[indexCue]);
            }

            String cueLoopStr = cueLoopBuilder.toString();

            ContentValues values = new ContentValues();

            values.put("cue_loops", cueLoopStr);

            addChangeToDatabase(values);
        }
    }

    @Override
    public void loadCueLoopsToDjMixEngine() {
        // Loads synchronously because the engine call below reads the cache immediately.
        if (mCueLoops == null)
            retrieveCueLoopsInternal(null, false);
        loadCueLoopsToDjMixEngineInternal();
    }

    /**
     * Cookie for an update, holding what onUpdateComplete needs to build an insert.
     */
    private static final class UpdateDatabaseContainer {

        public MediaInfo mediaInfo;
        public ContentValues values;

    }

    /**
     * Cookie for a cue-loop query, recording which save to apply once the record is loaded and the
     * values for it; the default operation of -1 matches no case.
     */
    private static final class CueLoopContainer {

        public static final int MAIN_CUE_OPERATION = 3;
        public static final int LOOP_OPERATION = 1;
        public static final int LOCATOR_OPERATION = 0;
        public static final int LOAD_CUE_TO_ENGINE_OPERATION = 4;

        public int currentOperation = -1;

        public int autoLoopId;
        public float autoLoopValue;

        public int locatorId;
        public float locatorValue;

        public float mainCuePos;

        public MediaInfo mediaInfo;

    }

    /**
     * Creates controllers for the base class's factory mechanism, one per player index.
     */
    public static class CrossCollectionControllerFactory implements MvCollectionControllerFactory {
        @Override
        public MvCollectionController create(int playerIdx, ContentResolver contentResolver) {
            return new CrossCollectionController(playerIdx, contentResolver);
        }
    }
}
