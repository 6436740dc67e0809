package com.evlevan.crossdj.loaders;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

/**
 * The cursor loader the collection loaders build on; the query keeps the caller's projection.
 */
public class IndexedCursorLoader extends CursorLoader {

    public IndexedCursorLoader(Context context) {
        super(context);
    }

    public IndexedCursorLoader(Context context, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }
}
