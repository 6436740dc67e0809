/*
 * Immutable description of one entry from a remote media query: its name, two identifiers, path,
 * whether it may hold child items or child folders, and a map of extra properties read by key.
 * Every value is set once in the constructor and is only exposed through getters.
 */
package com.evlevan.common.objects;

import java.util.Map;

/*
	One item (track or folder) of a remote media service query
 */
public class RemoteMediaDesc {

    private final String mName;
    private final String mDownloadID;
    private final String mTrackUniqueID;
    private final String mFullpath;
    private final boolean mMightContainSubItems;
    private final boolean mMightContainSubFolders;
    /**
     * Stored as passed, not copied. getProperty returns null for an absent key, as Map.get does,
     * and throws if a null map was passed in.
     */
    private final Map<String, String> mProperties;

    public RemoteMediaDesc(String name, String downloadID, String trackUniqueID, String fullpath,
                           boolean mightContainSubItems, boolean mightContainSubFolders, Map<String, String> props) {
        mName = name;
        mDownloadID = downloadID;
        mTrackUniqueID = trackUniqueID;
        mFullpath = fullpath;
        mMightContainSubItems = mightContainSubItems;
        mMightContainSubFolders = mightContainSubFolders;
        mProperties = props;
    }

    public String getName() {
        return mName;
    }

    public String getDownloadID() {
        return mDownloadID;
    }

    public String getTrackUniqueID() {
        return mTrackUniqueID;
    }

    public String getFullpath() {
        return mFullpath;
    }

    public boolean mightContainSubItems() {
        return mMightContainSubItems;
    }

    public boolean mightContainSubFolders() {
        return mMightContainSubFolders;
    }

    public String getProperty(String key) {
        return mProperties.get(key);
    }
}
