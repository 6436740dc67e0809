/*
 * Builds a FolderContainer for one directory in the background. Its non-hidden subfolders come
 * from a file system listing, and its audio tracks come from a filtered query on the
 * CrossMediaStore collection. loadInBackground runs both extraction steps on the same container,
 * and isAscendant decides whether folders or tracks are added first. SoundtrackFilter both selects
 * entries and counts what it accepted, so the folder step resets and reuses one instance per
 * subfolder to get that folder's child counts. Loading is forced on every start and cancelled on
 * stop.
 */
package com.evlevan.crossdj.loaders;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.objects.FolderContainer;
import com.evlevan.crossdj.utils.CollectionUtils;
import com.evlevan.crossdj.utils.KeyUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class FileLoader extends AsyncTaskLoader<FolderContainer> {

    /**
     * Directory to list; it must be set before loading, since new File(null) in loadInBackground
     * throws NullPointerException.
     */
    private String mFilePath;
    private String mOrderBy = null;
    /**
     * When non-empty, subfolders are left out entirely and the value is passed to the collection
     * query filter.
     */
    private String mTrackFilter = null;
    /**
     * True adds folders before tracks; false adds tracks first.
     */
    private boolean isAscendant;

    public FileLoader(Context con) {
        super(con);
    }

    public FileLoader(Context con, String filePath) {
        super(con);
        mFilePath = filePath;
    }

    public FileLoader(Context con, Uri uri, String trackFilter, String orderBy, boolean isAscendant) {
        super(con);
        mFilePath = uri.toString();
        mTrackFilter = trackFilter;
        mOrderBy = orderBy;
        this.isAscendant = isAscendant;
    }

    public FileLoader(Context con, String filePath, String trackFilter, String orderBy, boolean isAscendant) {
        super(con);
        mFilePath = filePath;
        mTrackFilter = trackFilter;
        mOrderBy = orderBy;
        this.isAscendant = isAscendant;
    }

    @Override
    public FolderContainer loadInBackground() {
        File folderToLoad = new File(mFilePath);
        FolderContainer folderContainer = null;
        // A missing path or a plain file yields null rather than an empty container.
        if (folderToLoad.exists() && folderToLoad.isDirectory()) {
            folderContainer = new FolderContainer();

            if (isAscendant) {
                extractFoldersFromListFiles(folderToLoad, folderContainer);
                extractFilesFromQuery(folderToLoad, folderContainer);
            } else {
                extractFilesFromQuery(folderToLoad, folderContainer);
                extractFoldersFromListFiles(folderToLoad, folderContainer);
            }

        }
        return folderContainer;
    }


    protected void extractFoldersFromListFiles(File folderToLoad, FolderContainer folderContainer) {
        // One filter instance serves both the outer listing and every child listing, and its
        // counts are cleared before each child.
        SoundtrackFilter fileFilterStd = new SoundtrackFilter();
        File[] arrayFile = folderToLoad.listFiles(fileFilterStd);
        if (arrayFile != null) {
            // Sorts by File's natural ordering, which compares path names.
            Arrays.sort(arrayFile);
            for (int i = 0; i < arrayFile.length; i++) {
                // Discards counts left over from the outer listing or the previous child, so the
                // getNum calls describe only this entry's children.
                fileFilterStd.clearFileAndFolderCount();
                // listFiles returns null for non-directories, so accepted audio files are skipped
                // and only folders are added, each with its counts of non-hidden subfolders and
                // audio files. With a track filter set, no folders are added.
                if (arrayFile[i].listFiles(fileFilterStd) != null && TextUtils.isEmpty(mTrackFilter)) {
                    folderContainer.addFolder(arrayFile[i], fileFilterStd.getNumFolders(), fileFilterStd.getNumFiles());
                }
            }
        }
    }

    protected void extractFilesFromQuery(File folderToLoad, FolderContainer folderContainer) {
        LocalQueryMediaInfo queryInfo = new LocalQueryMediaInfo();

        queryInfo.contentMediaUri = CrossMediaStore.Collection.CONTENT_URI;
        queryInfo.columnNames = CollectionUtils.songsColumnsProjection;
        // Fills the selection string and arguments from the folder and the track filter.
        CollectionUtils.generateFilterForDataPath(queryInfo, folderToLoad, mTrackFilter);
        queryInfo.sortOrder = mOrderBy;

        Cursor mediaCursor = getContext().getContentResolver()
                .query(queryInfo.contentMediaUri, queryInfo.columnNames, queryInfo.selectionAndFilterStr, queryInfo.selectionAndFilterArgs, queryInfo.sortOrder);

        if (mediaCursor != null) {
            // Base URI for album art; the album id in column 4 is appended as the last path
            // segment, so album id 42 ends in /42.
            Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
            while (mediaCursor.moveToNext()) {
                MediaInfo mediaInfoFile = new MediaInfo();
                // Column numbers are fixed positions in CollectionUtils.songsColumnsProjection, so
                // reordering that projection changes what each field receives.
                mediaInfoFile.filePath = mediaCursor.getString(7);
                mediaInfoFile.title = mediaCursor.getString(2);
                mediaInfoFile.album = mediaCursor.getString(3);
                mediaInfoFile.artist = mediaCursor.getString(5);
                mediaInfoFile.mvUniqueId = mediaCursor.getString(1);
                mediaInfoFile.Id = mediaCursor.getLong(0);
                // Initial BPM from column 10; it is overwritten below when that column's text is
                // all digits.
                mediaInfoFile.Bpm = mediaCursor.getLong(10);
                try {
                    // Column 11 holds a key index that is converted to a key name; an empty result
                    // leaves Key unset.
                    String keyStr = KeyUtils.getKeyFromIndex(mediaCursor.getInt(11));
                    if (!TextUtils.isEmpty(keyStr)) {
                        mediaInfoFile.Key = keyStr;
                    }
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                mediaInfoFile.artworkPath = ContentUris.withAppendedId(artworkUri, mediaCursor.getLong(4)).toString();
                try {
                    // Duration is stored as text; any parse failure leaves durationMs at its
                    // default, and the track is still added.
                    mediaInfoFile.durationMs = Long.parseLong(mediaCursor.getString(8));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                String bpmStr = mediaCursor.getString(10);
                // Example: the text "128" sets Bpm to 128, while "128.5" is not digits-only, so
                // the value from getLong stays.
                if (!TextUtils.isEmpty(bpmStr) && TextUtils.isDigitsOnly(bpmStr))
                    mediaInfoFile.Bpm = Long.parseLong(bpmStr);

                folderContainer.addMediaInfoFile(mediaInfoFile);
            }
            mediaCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Forces a fresh load on every start instead of delivering an earlier result.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    public static class SoundtrackFilter implements FileFilter {

        /**
         * Extensions are matched case-sensitively against the end of the name, so song.MP3 is
         * rejected.
         */
        private static final String[] audioFile = {".3gp", ".mp4", ".m4a", ".aac", ".flac", ".mp3", ".mid", ".xmf", ".mxmf", ".rtttl", ".rtx", ".ota", ".imy", ".ogg", ".wav"};
        /**
         * Counters keep growing across accept calls until clearFileAndFolderCount resets them.
         */
        private int numFiles = 0;
        private int numFolders = 0;

        @Override
        public boolean accept(File pathname) {
            String pathNameStr = pathname.getName();
            if (!pathname.isDirectory()) {
                for (String string : audioFile) {
                    if (pathNameStr.endsWith(string)) {
                        numFiles++;
                        return true;
                    }
                }
            } else {
                // Folders whose names start with a dot are rejected and not counted.
                if (pathNameStr.startsWith(".")) {
                    return false;
                } else {
                    numFolders++;
                    return true;
                }
            }
            return false;
        }

        public void clearFileAndFolderCount() {
            numFolders = 0;
            numFiles = 0;
        }

        public int getNumFolders() {
            return numFolders;
        }

        public int getNumFiles() {
            return numFiles;
        }
    }
}
