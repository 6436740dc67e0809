package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.net.Uri;

/**
 * Loads the genres of the media store (_id, name).
 */
public class GenresLoader extends IndexedCursorLoader {

    public GenresLoader(Context context, Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }
}
