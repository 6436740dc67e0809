package com.evlevan.common.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.evlevan.crossdj.CrossDJApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: the app's directories, copies from the APK assets, naming and clearing.
 */
public class FileUtils {

    public static File getApplicationDataDir(Context context) {
        return CrossDJApplication.getApplicationDataDir(context);
    }

    /**
     * A folder of the app's external files directory, created if needed; null when external
     * storage is unavailable.
     */
    public static String getDirExternal(Context context, String dirName) {
        File dir = context.getExternalFilesDir(dirName);
        return dir != null ? dir.getPath() : null;
    }

    /**
     * A folder of the shared Music directory (where the media scanner finds the files), created if
     * needed.
     */
    public static String getMusicSubDir(Context context, String dirName) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), dirName);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e("FileUtils", "Directory not created: " + dir);
        }
        return dir.getPath();
    }

    /**
     * Copies all of in to out, then closes both.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Copies all of in to the file dest, then closes both; in is closed also when dest cannot be
     * opened.
     */
    public static void copyFile(InputStream in, File dest) throws IOException {
        OutputStream out;
        try {
            out = new FileOutputStream(dest);
        } catch (IOException e) {
            in.close();
            throw e;
        }
        copyFile(in, out);
    }

    /**
     * Copies the asset folder assetPath (with its sub-folders) into destDir, replacing files of
     * the same name. Returns false if a file could not be copied.
     */
    public static boolean updateFilesFromApk(Context context, String assetPath, File destDir) {
        AssetManager assetManager = context.getAssets();
        try {
            destDir.mkdirs();
            for (String name : assetManager.list(assetPath)) {
                String childPath = assetPath + "/" + name;
                String[] children = assetManager.list(childPath);
                if (children != null && children.length > 0) {
                    if (!updateFilesFromApk(context, childPath, new File(destDir, name))) {
                        return false;
                    }
                } else {
                    copyFile(assetManager.open(childPath), new File(destDir, name));
                }
            }
        } catch (IOException e) {
            Log.e("FileUtils", "Cannot copy " + assetPath, e);
            return false;
        }
        return true;
    }

    /**
     * Deletes everything inside dir (sub-folders included), and dir itself if deleteDir.
     */
    public static void clearContent(File dir, boolean deleteDir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                clearContent(child, true);
            }
        }
        if (deleteDir) {
            dir.delete();
        }
    }

    /**
     * The first of name+ext, name_1+ext, name_2+ext... that does not exist in dir (ext may be
     * null). At most maxSuffix numbered names are tried (a negative maxSuffix sets no limit);
     * null when all are taken.
     */
    public static String generateNonExistentFilename(File dir, String name, String ext, int maxSuffix) {
        String extension = ext != null ? ext : "";
        String fileName = name + extension;
        for (int i = 1; new File(dir, fileName).exists(); i++) {
            if (maxSuffix >= 0 && i > maxSuffix) {
                return null;
            }
            fileName = name + "_" + i + extension;
        }
        return fileName;
    }
}
