/*
 * Answers two questions about a media file: whether it is DRM-protected, and whether its rights
 * allow use. The file can be given as a path or a Uri. Each String check first asks a DRM manager,
 * taken from one of two lazily filled static caches (or from MtkDrmManager.getInstance for
 * isRightValidFile). When no manager is available, it falls back to the IS_DRM column of the
 * external audio MediaStore row whose DATA equals the path. The Uri overloads turn the Uri into a
 * path through convertUriToPath and then delegate to the String versions.
 */
package com.evlevan.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.mtk.drm.frameworks.MtkDrmManager;
import com.tct.drm.api.TctDrmManager;

public class DRMUtils {
	private static final String TAG = DRMUtils.class.getSimpleName();
	/**
	 * Cache for getDrmInstance. It stays null while the class lookup fails, so every call retries
	 * the lookup.
	 */
	private static TctDrmManager mDRMQualcommManager;
	/**
	 * Global switch read only by isRightValid and isDRM. When it is false they skip all checks and
	 * return true and false respectively; isDRMFile and isRightValidFile ignore it.
	 */
	public static boolean sShouldUseDRMUtils = true;

	/**
	 * Builds the manager only once the class lookup succeeds. A ClassNotFoundException returns
	 * null without caching anything, which sends callers to the MediaStore fallback.
	 */
	private static TctDrmManager getDrmInstance(Context context){
		if(mDRMQualcommManager==null){
			try{
				// Probing for the client class first turns its absence into a caught
				// ClassNotFoundException and a null result.
				Class.forName("com.tct.drm.TctDrmManagerClient");
				mDRMQualcommManager=  new TctDrmManager(context);
			}catch (ClassNotFoundException e){
				return null;
			}
		}
		return mDRMQualcommManager;
	}


	public static boolean isRightValid(Context context, Uri uri){
		return isRightValid(context, convertUriToPath(context, uri));
	}

	/**
	 * Defaults to true, so an empty path, a MediaStore miss and a non-DRM file all count as valid.
	 */
	public static boolean isRightValid(Context context, String filepath){
		boolean isRight = true;

		if (!sShouldUseDRMUtils) {
			return isRight;
		}

		if (!TextUtils.isEmpty(filepath)) {
			final TctDrmManager drmManager = getDrmInstance(context);
			// Without a manager only the IS_DRM flag is known. A row with IS_DRM 1 yields false;
			// any other value, a missing column or no matching row keeps true.
			if (drmManager == null) {
				Cursor cursor = null;
				try {
					cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA+"=?", new String[]{filepath}, null);
					if (cursor != null && cursor.moveToFirst()) {
						final int is_drmColumnIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_DRM);
						if (is_drmColumnIndex >= 0) {
							final boolean isDRM = cursor.getInt(is_drmColumnIndex) == 1;
							if (isDRM) {
								isRight = false;
							}
						}
					}
				} finally {
					if (cursor != null) cursor.close();
				}
			} else {
				// Rights are consulted only for files the manager calls DRM; other files keep the
				// default true.
				if (drmManager.isDrm(filepath)) {
					isRight = drmManager.isRightValid(filepath);
				}
			}
		}
		return isRight;
	}

	public static boolean isDRM(Context context, String filePath){
		// Stays false when the switch is off, the row is missing, the column is absent or reading
		// fails; only the manager or an IS_DRM value of 1 yields true.
		boolean isDRM = false;
		if (!sShouldUseDRMUtils) {
			return isDRM;
		}
		// If Qualcomm device try to get QualcommDRMManager instance
		final TctDrmManager drmQualcommInstance = getDrmInstance(context);
		if (drmQualcommInstance != null) {
			isDRM =  drmQualcommInstance.isDrm(filePath);
		} else {
			final ContentResolver resolver = context.getContentResolver();
			String where = MediaStore.Audio.Media.DATA+"=?";
			Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, new String[]{filePath}, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					final int drmColIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_DRM);
					if (drmColIndex >= 0) {
						isDRM = cursor.getInt(drmColIndex) == 1;
					} else {
						Log.w(TAG, "Couldn't find colum "+ MediaStore.Audio.AudioColumns.IS_DRM+" in system media database.");
					}
				} else {
					Log.w(TAG, "File "+filePath+" is not found is system media database.");
				}
			} catch (Throwable e) {
				// A failed read is reported like a missing entry
				Log.w(TAG, "File "+filePath+" is not found is system media database.");
			}
			finally {
				if (cursor != null) cursor.close();
			}
		}

		return isDRM;
	}

	private static Object mDRMManager;
	/**
	 * Separate cache from getDrmInstance, used only by isDRMFile. When
	 * TctDrmManager.isDrmEnabled() is true the manager is built without the class probe. Otherwise
	 * the probe runs, and a failure leaves the cache null so the next call tries again.
	 */
	private static Object getDRMInstance(Context context){
		if (TctDrmManager.isDrmEnabled()) {
			if (mDRMManager == null) {
				mDRMManager = new TctDrmManager(context);
			}
		} else {
			if (mDRMManager == null) {
				try {
					Class.forName("com.tct.drm.TctDrmManagerClient");
					mDRMManager = new TctDrmManager(context);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		return mDRMManager;
	}

	public static boolean isDRMFile(Context context, String path){
		boolean isDRM = false;

		// The manager is held as an Object, so both branches below cast it to TctDrmManager before
		// asking isDrm.
		Object drmInstance = getDRMInstance(context);

		// Same MediaStore fallback as isDRM: only an IS_DRM value of 1 gives true.
		if (drmInstance == null) {
			final ContentResolver resolver = context.getContentResolver();
			String where = MediaStore.Audio.Media.DATA+"=?";
			Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, where, new String[]{path}, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					final int drmColIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_DRM);
					if (drmColIndex >= 0) {
						isDRM = cursor.getInt(drmColIndex) == 1;
					} else {
						Log.w(TAG, "Couldn't find colum "+ MediaStore.Audio.AudioColumns.IS_DRM+" in system media database.");
					}
				} else {
					Log.w(TAG, "File "+path+" is not found is system media database.");
				}
			} catch (Throwable e) {
				// A failed read is reported like a missing entry
				Log.w(TAG, "File "+path+" is not found is system media database.");
			}
			finally {
				if (cursor != null) cursor.close();
			}
		} else {
			if (drmInstance instanceof MtkDrmManager) {
				isDRM = ((TctDrmManager) drmInstance).isDrm(path);
			} else {
				isDRM = ((TctDrmManager) drmInstance).isDrm(path);
			}
		}

		return isDRM;
	}

	public static boolean isRightValidFile(Context context, Uri uri){
		return isRightValidFile(context, convertUriToPath(context, uri));
	}

	/**
	 * Uses MtkDrmManager.getInstance rather than either cached TctDrmManager, and does not read
	 * sShouldUseDRMUtils.
	 */
	public static boolean isRightValidFile(Context context, String filepath){
		boolean isRight = true;
		if (!TextUtils.isEmpty(filepath)) {
			final MtkDrmManager drmManager = MtkDrmManager.getInstance(context);
			// With no instance, the IS_DRM fallback matches isRightValid: a flagged row gives
			// false and everything else keeps true.
			if (drmManager == null) {
				Cursor cursor = null;
				try {
					cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.DATA+"=?", new String[]{filepath}, null);
					if (cursor != null && cursor.moveToFirst()) {
						final int is_drmColumnIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.IS_DRM);
						if (is_drmColumnIndex >= 0) {
							final boolean isDRM = cursor.getInt(is_drmColumnIndex) == 1;
							if (isDRM) {
								isRight = false;
							}
						}
					}
				} finally {
					if (cursor != null) cursor.close();
				}
			} else {
				if (drmManager instanceof MtkDrmManager) {
					isRight = true;
				} else {
					isRight = drmManager.isRightValid(filepath);
				}
			}
		}
		return isRight;
	}


	/**
	 * Converts an uri to its equivalent path.
	 * If the uri has no scheme or a file scheme the result will be the path of the uri.
	 * @return the path converted from the uri, or the path of the uri.
	 */
	private static String convertUriToPath(Context context, Uri targetUri){
		String filepath = null;
		// A null Uri yields null, which both String overloads treat as an empty path and answer
		// true.
		if (targetUri != null) {
			final String scheme = targetUri.getScheme();
			if (scheme == null || scheme.equals("") || scheme.equals(ContentResolver.SCHEME_FILE)) { // It's a file!
				filepath = targetUri.getPath();
			} else if (scheme.equals("http")) {
				filepath = targetUri.toString();
			} else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) { // It's a local Uri.
				Cursor cursor = null;
				try {
					final ContentResolver resolver = context.getContentResolver();
					// Reads the DATA column of the row the content Uri points at, and the first
					// row's value becomes the path.
					cursor = resolver.query(targetUri, new String[]{MediaStore.Files.FileColumns.DATA}, null/*selection*/, null/*selectionArgs*/, null/*sortOrder*/);
					if (cursor == null || cursor.getCount() == 0 || !cursor.moveToFirst()) {
						throw new IllegalArgumentException("Given Uri could not be found in media store");
					}
					filepath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
					cursor.close();
				} catch (SQLiteException e) {
					throw new IllegalArgumentException("Given Uri is not formatted in a way so that it can be found in media store.");
				} catch (Throwable e) {
					// Any other failure falls back to the scheme
					if (cursor != null) {
						cursor.close();
					}
					filepath = scheme;
				}
			} else {
				throw new IllegalArgumentException("Given Uri scheme is not supported");
			}
		}
		return filepath;
	}
}
