package com.evlevan.crossdj.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.evlevan.crossdj.SongsSynchronizer;
import com.evlevan.crossdj.loaders.FileLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import virtual.dj.mixer.circle.R;

/**
 * Hands every audio file under the given folders to the media scanner. Once the last one is scanned, the
 * collection is synchronized with the media store, so the folder lists show the new tracks.
 */
public class ScanFoldersTask extends AsyncTask<File, Void, Integer> {

    private final Context mContext;

    public ScanFoldersTask(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    protected Integer doInBackground(File... folders) {
        List<String> paths = new ArrayList<>();
        for (File folder : folders) {
            addAudioFiles(folder, paths);
        }
        if (paths.isEmpty()) {
            new SongsSynchronizer(mContext).execute();
        } else {
            final AtomicInteger remaining = new AtomicInteger(paths.size());
            MediaScannerConnection.scanFile(mContext, paths.toArray(new String[0]), null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            if (remaining.decrementAndGet() == 0) {
                                new SongsSynchronizer(mContext).execute();
                            }
                        }
                    });
        }
        return paths.size();
    }

    /**
     * Audio files of the folder and its sub folders, hidden folders left out.
     */
    private static void addAudioFiles(File folder, List<String> paths) {
        File[] files = folder.listFiles(new FileLoader.SoundtrackFilter());
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                addAudioFiles(file, paths);
            } else {
                paths.add(file.getPath());
            }
        }
    }

    @Override
    protected void onPostExecute(Integer numFiles) {
        Toast.makeText(mContext, mContext.getResources().getQuantityString(R.plurals.audio_file_quantity, numFiles, numFiles),
                Toast.LENGTH_SHORT).show();
    }
}
