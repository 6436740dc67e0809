/*
 * Loads one page of remote media entries for a chosen service in the background and returns them
 * as a list of RemoteMediaDesc. loadInBackground registers this loader as a REMOTE_ITEM listener
 * on the session's remote media component, runs a query tagged with this loader's hash code, then
 * unregisters. Each delivered item reaches remoteMediaItemReceived, which reads the current result
 * properties and appends a descriptor to the shared list. onStartLoading decides whether that list
 * starts empty or keeps earlier pages before forcing the load.
 */
package com.evlevan.common.loaders;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.objects.RemoteMediaDesc;
import com.evlevan.common.utils.Connectivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteMediaLoader extends AsyncTaskLoader<List<RemoteMediaDesc>> {

    /**
     * Page size: passed as the limit of every query and used by onStartLoading to decide whether
     * earlier items are kept.
     */
    public static final int TRACK_LIMIT = 100;

    final DjMixRemoteMedia.RemoteServices mService;
    /**
     * Index of the first item the query asks for; it also selects between a fresh and a continued
     * list.
     */
    int mIndexOffset;
    boolean mShouldLoadForwardItems;
    String mPath;
    String mSearchQuery;

    /**
     * Filled by remoteMediaItemReceived and returned by loadInBackground; onStartLoading swaps in
     * a new instance before each load.
     */
    private List<RemoteMediaDesc> mRemoteMediaDescList = new ArrayList<>();

    public RemoteMediaLoader(Context context, DjMixRemoteMedia.RemoteServices serviceToLoad, Uri url, String searchQuery
            , int indexOffset, boolean shouldLoadForwardItems)
    {
        super(context);
        mService = serviceToLoad;
        mIndexOffset = indexOffset;
        mShouldLoadForwardItems = shouldLoadForwardItems;
        // The Uri is stored as its string form, so both constructors leave mPath as a plain
        // string.
        mPath = url.toString();
        mSearchQuery = searchQuery;
    }

    public RemoteMediaLoader(Context context, DjMixRemoteMedia.RemoteServices serviceToLoad, String  urlString, String searchQuery
            , int indexOffset, boolean shouldLoadForwardItems)
    {
        super(context);
        mService = serviceToLoad;
        mIndexOffset = indexOffset;
        mShouldLoadForwardItems = shouldLoadForwardItems;
        mPath = urlString;
        mSearchQuery = searchQuery;
    }

    @Override
    public List<RemoteMediaDesc> loadInBackground() {
        // Without a connection no query runs, and whatever the list already holds is returned,
        // which may be earlier items rather than an empty list.
        if(!Connectivity.isConnected(getContext())){
            return mRemoteMediaDescList;
        }
        // With no session there is no remote media component to query, so the list is returned
        // unchanged.
        if(MixSession.getInstance() == null){
            return mRemoteMediaDescList;
        } else {
            /// Callback registration ///
            MixSession.getInstance().remoteMedia().registerListener(DjMixRemoteMedia.ListenableParam.REMOTE_ITEM,
                    "remoteMediaItemReceived", RemoteMediaLoader.this);
            // The hash code tags this query, letting the callback ignore items meant for other
            // loaders; the list is returned right after this call, so it holds only items
            // delivered before query returns.
            MixSession.getInstance().remoteMedia().query(mService, mPath, mSearchQuery, mIndexOffset, TRACK_LIMIT,
                    RemoteMediaLoader.this.hashCode());
            MixSession.getInstance().remoteMedia().unRegisterListener(RemoteMediaLoader.this);
            return mRemoteMediaDescList;
        }
    }

    @Override
    protected void onStartLoading() {
        // With offset 0 or offset 100 or more, the list starts empty; with offset 50, the earlier
        // items are copied into a new list and the new page is appended after them.
        if(mIndexOffset == 0 ||
                mIndexOffset >= TRACK_LIMIT)
            mRemoteMediaDescList = new ArrayList<>();
        else
            mRemoteMediaDescList = new ArrayList<>(mRemoteMediaDescList);
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // Cancels a pending background load when the loader is stopped.
        cancelLoad();
    }

    @SuppressWarnings("unused")
    private void remoteMediaItemReceived(int loaderHashCode){
        // Items tagged with another loader's hash code are dropped here.
        if(loaderHashCode == RemoteMediaLoader.this.hashCode()) {
            DjMixRemoteMedia remoteMedia = MixSession.getInstance().remoteMedia();
            String name = remoteMedia.getQueryResultProperty("name");
            String downloadID = remoteMedia.getQueryResultProperty("downloadID");
            String trackUniqueID = remoteMedia.getQueryResultProperty("trackUniqueID");
            String fullpath = remoteMedia.getQueryResultProperty("fullpath");
            // parseBoolean yields false for null or any text other than "true" in any case, so
            // missing flags read as false.
            boolean mightContainSubItems = Boolean.parseBoolean(remoteMedia.getQueryResultProperty("mightContainSubItems"));
            boolean mightContainSubFolders = Boolean.parseBoolean(remoteMedia.getQueryResultProperty("mightContainSubFolders"));

            Map<String, String> properties = new HashMap<>();
            // Extra properties differ per service; any other service gets an empty map.
            switch (mService) {
                case SOUNDCLOUD:
                    properties.put("artist", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("artist"));
                    properties.put("title", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("title"));
                    properties.put("duration", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("duration"));
                    properties.put("bpm", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("bpm"));
                    properties.put("key", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("key"));
                    properties.put("genre", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("genre"));
                    properties.put("id", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("id"));
                    properties.put("permalink", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("permalink"));
                    properties.put("artworkUrl", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("artworkUrl"));
                    properties.put("year", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("year"));
                    properties.put("label", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("label"));
                    properties.put("dateCreated", MixSession.getDjMixInstance().remoteMedia().getQueryResultProperty("dateCreated"));
                    break;
                case RDIO:
                    properties.put("artist", remoteMedia.getQueryResultProperty("artist"));
                    properties.put("title", remoteMedia.getQueryResultProperty("title"));
                    properties.put("album", remoteMedia.getQueryResultProperty("album"));
                    properties.put("albumID", remoteMedia.getQueryResultProperty("albumID"));
                    properties.put("duration", remoteMedia.getQueryResultProperty("duration"));
                    properties.put("permalink", remoteMedia.getQueryResultProperty("permalink"));
                    properties.put("artworkUrl", remoteMedia.getQueryResultProperty("artworkUrl"));
                    properties.put("artworkUrl-big", remoteMedia.getQueryResultProperty("artworkUrl-big"));
                    properties.put("content_description", remoteMedia.getQueryResultProperty("content_description"));
                    break;
            }
            // Entries are appended in the order the callbacks arrive.
            mRemoteMediaDescList.add(new RemoteMediaDesc(name, downloadID, trackUniqueID, fullpath,
                    mightContainSubItems, mightContainSubFolders, properties));
        }
    }

    /**
     * Lets callers see which offset this loader requested.
     */
    public int getIndexOffset() {
        return mIndexOffset;
    }
}
