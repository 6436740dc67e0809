/*
 * Static helpers for the media library screens: a natural-order string comparator, a MediaStore
 * selection builder that limits a query to one folder and optionally a text filter, time and
 * track-count formatting, and album-art loading. Both image loaders decode twice: first they read
 * only the bounds into BitmapFactory.Options, then they pass those through calculateInSampleSize
 * before the real decode. ImageUrlRetrieverTask runs getArtworkFromUri off the main thread and
 * hands the result to an ImageView. A shared comparator instance, a mutable free-track count and
 * the song column projection are exposed as public static fields.
 */
package com.evlevan.crossdj.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.widget.ImageView;

import com.evlevan.common.objects.LocalQueryMediaInfo;
import com.evlevan.crossdj.CrossMediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import virtual.dj.mixer.circle.R;

public final class CollectionUtils {

	/**
	 * Orders strings in natural order. Each string is upper-cased and split into alternating runs
	 * of digits and non-digits, and the runs are compared pairwise, with digit runs compared by
	 * numeric value. For example, "Track2" and "Track10" both start with the run "TRACK", then 2
	 * is less than 10, so "Track2" sorts first, where plain string order would put it after.
	 */
	public static class AlphaNumericComparator implements Comparator<String> {
		@Override
		public int compare(String str1, String str2) {
			// Stays 0 when either argument is null, so null compares equal to everything.
			int result = 0;
			if (str1 != null && str2 != null) {
				String s1 = str1.toUpperCase(Locale.ENGLISH);
				String s2 = str2.toUpperCase(Locale.ENGLISH);
				int thisMarker = 0;
				int thatMarker = 0;
				int s1Length = s1.length();
				int s2Length = s2.length();

				// Each pass takes one run from each string, starting at its marker, and the first
				// differing pair of runs decides the result.
				while (thisMarker < s1Length && thatMarker < s2Length) {
					String thisChunk;
					String thatChunk;
					char thisCharAt = s1.charAt(thisMarker);
					char thatCharAt = s2.charAt(thatMarker);
					// Buffers are sized to the whole string so any run fits. The unused tail stays
					// '\0' and is left out of each chunk.
					char[] thisChunkChars = new char[s1Length];
					char[] thatChunkChars = new char[s2Length];

					int thisChunkLength = 0;
					int thatChunkLength;
					// Collects characters while their digit-ness matches the run's first
					// character; the break stops at the end of the string before charAt would go
					// out of range.
					do {
						thisChunkChars[thisChunkLength++] = thisCharAt;

						thisMarker++;

						if (thisMarker >= s1Length) {
							break;
						}
						thisCharAt = s1.charAt(thisMarker);
					} while (Character.isDigit(thisCharAt) == Character.isDigit(thisChunkChars[0]));

					thatChunkLength = 0;
					do {
						thatChunkChars[thatChunkLength++] = thatCharAt;
						thatMarker++;

						if (thatMarker >= s2Length) {
							break;
						}
						thatCharAt = s2.charAt(thatMarker);
					} while (Character.isDigit(thatCharAt) == Character.isDigit(thatChunkChars[0]));

					thisChunk = new String(thisChunkChars, 0, thisChunkLength);
					thatChunk = new String(thatChunkChars, 0, thatChunkLength);

					if (Character.isDigit(thisChunkChars[0]) && Character.isDigit(thatChunkChars[0])) {
						// Digit runs of any length compare by value.
						BigInteger thisChunkInteger = new BigInteger(thisChunk.trim());
						BigInteger thatChunkInteger = new BigInteger(thatChunk.trim());
						result = thisChunkInteger.compareTo(thatChunkInteger);
					} else {
						// A digit run against a letter run, or two letter runs, fall back to plain
						// String order.
						result = thisChunk.compareTo(thatChunk);
					}

					if (result != 0) {
						return result;
					}
				}
				// Every compared run was equal, so the shorter upper-cased string sorts first;
				// e.g. "A01" and "A1" match run by run because 01 equals 1, and the length
				// difference 3 - 2 gives a positive result.
				result = s1Length - s2Length;
			}
			return result;
		}
	}

	/**
	 * Integer ids for context-menu entries, numbered 0 to 6.
	 */
	public static class ContextMenuItems {
		public static final int PLAY_SONG_ID = 0;
		public static final int ADD_TO_PLAYLIST_ID = 1;
		public static final int PLAYLIST_SELECTED_ID = 2;
		public static final int CREATE_NEW_PLAYLIST_ID = 3;
		public static final int REMOVE_FROM_PLAYLIST_ID = 4;
		public static final int DELETE_SONG_ID = 5;
		public static final int DELETE_PLAYLIST_ID = 6;
	}

	/**
	 * Writes a MediaStore selection and its arguments into localQueryMediaInfo. Without a filter
	 * it selects files directly inside parentFile whose name contains a dot, and excludes anything
	 * in subfolders. With a filter it selects everything under the folder at any depth whose
	 * title, album or artist contains the filter.
	 */
	public static void generateFilterForDataPath(LocalQueryMediaInfo localQueryMediaInfo, File parentFile, String filter) {
		String dataPath = parentFile.getPath();
		try {
			// The canonical path resolves symlinks so that it can match the _data column; on
			// failure the plain path is kept.
			dataPath = parentFile.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String selectionStr = "_data LIKE ? AND _data NOT LIKE ?";
		String selectionArgs[] = new String[]{dataPath + "/%.%", dataPath + "/%/%"};

		//check if storage emulated too
		String mpStr = "nothing";
		try {
			mpStr = Environment.getExternalStorageDirectory().getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String emulatedPath = null;
		// If the external storage path is /storage/emulated/0, emulated becomes "emulated/0", and
		// a data path under it is also tried under emulated/legacy, or the other way round. When
		// the canonical path fails, mpStr stays "nothing", has no slash, and no alternate path is
		// built.
		int index = mpStr.lastIndexOf("/");
		if (index >= 0) {
			String emulated = "emulated" + mpStr.substring(index);
			String legacyEmulated = "emulated/legacy";
			if (dataPath.contains(emulated)) {
				emulatedPath = dataPath.replace(emulated, legacyEmulated);
			} else if (dataPath.contains(legacyEmulated)) {
				emulatedPath = dataPath.replace(legacyEmulated, emulated);
			}
		}
		if (emulatedPath != null) {
			// Doubling gives "A AND B OR A AND B"; since AND binds tighter than OR in SQL, this
			// reads as either folder, and the four arguments follow the placeholders in order.
			selectionStr += " OR " + selectionStr;
			selectionArgs = new String[]{
					dataPath + "/%.%", dataPath + "/%/%",
					emulatedPath + "/%.%", emulatedPath + "/%/%"
			};
		}

		//Add filter to selectionStr if needed
		if (!TextUtils.isEmpty(filter)) {
			// Match both the accent-decomposed and the original form of the filter
			String filterDecomposed = Normalizer.normalize(filter, Normalizer.Form.NFD);
			// The filter replaces the earlier selection entirely, so the no-subfolder rule does
			// not apply here.
			selectionStr = " (_data LIKE ? ";
			String[] selectionPath = new String[]{dataPath + "%"};
			if (emulatedPath != null) {
				selectionStr += " OR _data LIKE ? ";
				selectionPath = new String[]{dataPath + "%", emulatedPath + "%",};
			}
			selectionStr += ") AND (title LIKE ? OR title LIKE ? OR album LIKE ? OR album LIKE ? OR artist LIKE ? OR artist LIKE ?)";
			String[] filterArg = new String[]{
					"%" + filterDecomposed + "%", "%" + filter + "%",
					"%" + filterDecomposed + "%", "%" + filter + "%",
					"%" + filterDecomposed + "%", "%" + filter + "%"
			};
			// Path arguments come first, then the six filter arguments, matching the order of the
			// ? placeholders.
			selectionArgs = new String[selectionPath.length + filterArg.length];
			System.arraycopy(selectionPath, 0, selectionArgs, 0, selectionPath.length);
			System.arraycopy(filterArg, 0, selectionArgs, selectionPath.length, filterArg.length);
		}

		localQueryMediaInfo.selectionAndFilterStr = selectionStr;
		localQueryMediaInfo.selectionAndFilterArgs = selectionArgs;
	}

	public static <T> T[] concat(T[] first, T[] second) {
		// Copies first, padded to the combined length, then fills the tail from second; the result
		// keeps first's runtime array type.
		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	public static boolean isNumeric(String str) {
		return str != null && str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
	}

	/**
	 * Formats milliseconds as [h:]m:ss. For 3725000 ms: secs 5, mins 2, hrs 1, giving "1:02:05"
	 * with the flag set and "1:2:05" without it. Minutes are padded only when the flag is set;
	 * seconds are always padded.
	 */
	public static String convertTimeToPresentableString(long duration, boolean showZeroIfMinutesTooSmall) {
		String timePresentable = "", seconds = "", minutes = "", hours = "";
		int secs = (int) duration / 1000 % 60;
		int mins = (int) duration / 1000 / 60 % 60;
		int hrs = (int) duration / 1000 / 60 / 60;

		if (hrs > 0) {
			hours = hrs + ":";
		}
		if (mins < 10) {
			minutes = (showZeroIfMinutesTooSmall) ? "0" + mins + ":" : mins + ":";
		} else {
			minutes = mins + ":";
		}
		if (secs < 10) {
			seconds = "0" + secs;
		} else {
			seconds = secs + "";
		}
		timePresentable = hours + minutes + seconds;

		return timePresentable;
	}

	/**
	 * Maps a CrossMediaStore content URI string to its table name; null input or any other URI
	 * gives null.
	 */
	public static String getTableNameFromUri(String uriPath) {
		String tableName = null;
		if (uriPath != null) {
			if (uriPath.equals(CrossMediaStore.Collection.CONTENT_URI.toString())) {
				tableName = "collection";
			} else if (uriPath.equals(CrossMediaStore.CollectionCloud.CONTENT_URI.toString())) {
				tableName = "collectionCloud";
			} else if (uriPath.equals(CrossMediaStore.MyMixes.CONTENT_URI.toString())) {
				tableName = "myMixes";
			}
		}
		return tableName;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			int power = 1;
			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while (((height >> power) > reqHeight) && ((width >> power) > reqWidth)) {
				power++;
			}

			// power has gone one step past the last halving that stayed above the target, hence
			// power - 1. For a 4000x3000 image and a 500x500 request: power 1 gives 2000x1500 and
			// power 2 gives 1000x750, but at power 3 the height of 500 is not above 500, so
			// inSampleSize is 1 << 2 = 4 and the decode is 1000x750.
			inSampleSize = 1 << (power - 1);
		}
		return inSampleSize;
	}

	/**
	 * Sums the char codes of str, so strings with the same characters in any order share an id;
	 * e.g. "ab" and "ba" both give 97 + 98 = 195. A null str throws.
	 */
	public static long computeFakeTrackId(String str) {
		long id = 0;
		for (int i = 0; i < str.length(); i++) {
			id += str.charAt(i);
		}
		return id;
	}

	/**
	 * Reads the MediaStore album-art file for album_id and decodes it subsampled to the requested
	 * size. With a non-positive width or height, the target is 100 dp square scaled by screen
	 * density. Any failure, including a missing art entry, returns null.
	 */
	public static Bitmap getAlbumArt(long album_id, Context context, int width, int height) {
		Bitmap bm = null;
		try {
			Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");

			Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);

			ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, "r");
			if (fd != null) {
				FileDescriptor fileDescriptor = fd.getFileDescriptor();

				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// This pass only fills outWidth and outHeight for calculateInSampleSize.
				BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

				// Calculate inSampleSize
				if (width > 0 && height > 0) {
					options.inSampleSize = CollectionUtils.calculateInSampleSize(options, width, height);
				} else {
					float scale = context.getResources().getDisplayMetrics().density;
					options.inSampleSize = CollectionUtils.calculateInSampleSize(options, (int) (100 * scale), (int) (100 * scale));
				}

				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
				bm = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
				fd.close();
			}
		} catch (Exception e) {
			bm = null;
		}
		return bm;
	}

	/**
	 * Holds the error from getArtworkFromUri until its finally block prints and clears it.
	 */
	private static Exception lastException;

	/**
	 * Downloads the image at path and decodes it subsampled in the same way as getAlbumArt;
	 * returns null on any error.
	 */
	public static Bitmap getArtworkFromUri(String path, final Context context, int width, int height) {
		Bitmap bm = null;
		HttpURLConnection conn = null;
		BufferedInputStream bis = null;
		try {
			URL aURL = new URL(path);
			conn = (HttpURLConnection) aURL.openConnection();
			conn.connect();
			try {
				bis = new BufferedInputStream(conn.getInputStream(), 8192);

				// First decode with inJustDecodeBounds=true to check dimensions
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// Reads only the header into options, so bm is null here. This consumes the
				// stream, which is why the connection is opened a second time below.
				bm = BitmapFactory.decodeStream(bis, null, options);

				// Calculate inSampleSize
				if (width > 0 && height > 0) {
					options.inSampleSize = CollectionUtils.calculateInSampleSize(options, width, height);
				} else {
					float scale = context.getResources().getDisplayMetrics().density;
					options.inSampleSize = CollectionUtils.calculateInSampleSize(options, (int) (100 * scale), (int) (100 * scale));
				}

				// Decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;

				// Refresh connection
				bis.close();
				conn.disconnect();

				conn = (HttpURLConnection) aURL.openConnection();
				conn.connect();

				bis = new BufferedInputStream(conn.getInputStream(), 8192);

				bm = BitmapFactory.decodeStream(bis, null, options);

			} catch (Exception e) {
				lastException = e;
			}
		} catch (Exception e) {
			lastException = e;
		} finally {
			// Runs on success and failure alike: prints any stored error, then releases the
			// connection and the stream.
			try {
				if (lastException != null) {
					lastException.printStackTrace();
					lastException = null;
				}
				if (conn != null) {
					conn.disconnect();
				}
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
					}
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		return bm;
	}

	/**
	 * Loads a cover image from a URL and displays it in the given ImageView.
	 */
	public static class ImageUrlRetrieverTask extends AsyncTask<Void, Void, Drawable> {
		Context mContext;
		String mCoverUrlStr;
		ImageView mCoverImageView;

		public ImageUrlRetrieverTask(Context context, ImageView coverImageView, String coverUrlStr) {
			mContext = context;
			mCoverImageView = coverImageView;
			mCoverUrlStr = coverUrlStr;
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			BitmapDrawable drawable = null;

			if (mContext != null && mCoverImageView != null && mCoverUrlStr != null) {
				// An ImageView not yet laid out reports 0 by 0, which makes getArtworkFromUri fall
				// back to its 100 dp default.
				Bitmap loadedImage = getArtworkFromUri(mCoverUrlStr, mContext, mCoverImageView.getWidth(), mCoverImageView.getHeight());
				if (loadedImage != null) {
					drawable = new BitmapDrawable(mContext.getResources(), loadedImage);
				}
			} else {
				// Cancelling means onCancelled runs instead of onPostExecute, so nothing is set on
				// the view.
				this.cancel(false);
			}
			return drawable;
		}

		@Override
		protected synchronized void onPostExecute(Drawable result) {
			if (result != null && mCoverImageView != null && mCoverUrlStr != null) {
				// Layer id 1 of the existing TransitionDrawable receives the new cover, then a 400
				// ms cross-fade runs.
				if (mCoverImageView.getDrawable() instanceof TransitionDrawable) {
					// There is an image already displayed, do fading transition
					TransitionDrawable fadedCover = (TransitionDrawable) mCoverImageView.getDrawable();
					fadedCover.setDrawableByLayerId(1, result);
					fadedCover.startTransition(400);
				} else {
					// There is no image already, normal settings
					mCoverImageView.setImageDrawable(result);
				}
				// The tag records which URL the view now shows.
				mCoverImageView.setTag(mCoverUrlStr);
			}
		}
	}

	/**
	 * Zero or negative counts use the no_tracks string; otherwise the plural form is chosen by
	 * nbTracks, and the count is also passed as the format argument.
	 */
	public static final String getNumberOfTracksString(int nbTracks, Resources resources) {
		String result;
		if (nbTracks <= 0)
			result = resources.getString(R.string.no_tracks);
		else
			result = resources.getQuantityString(R.plurals.number_of_tracks, nbTracks, nbTracks);
		return result;
	}

	public static final AlphaNumericComparator alphaNumericComparator = new AlphaNumericComparator();
	/** Number of free tracks available. */
	static public int numberOfFreeTracksAvailable = 20;

    /**
     * The trailing numbers give each column's cursor index in this projection.
     */
    public static String[] songsColumnsProjection = new String[]{
            "_id",//0
            "track_id",//1
            "title",//2
            "album",//3
            "album_id",//4
            "artist",//5
            "album_id",//6
            "_data",//7
            "duration",//8
            "cue_loops",//9
            "bpm",//10
            "harmonic_key"//11
    };
}
