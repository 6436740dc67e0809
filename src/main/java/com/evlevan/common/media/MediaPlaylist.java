/*
 * Wraps one playlist URI and forwards each read or change to the PlaylistManager singleton,
 * passing that URI along. The track counts are cached at construction and refreshed only by
 * updateNumTracksFromDB, while getNumTracksForSource queries again on every call. createPlaylist
 * checks the name before asking the manager to create the playlist.
 */
package com.evlevan.common.media;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.evlevan.common.db.PlaylistManager;

import virtual.dj.mixer.circle.R;

/*
Class to manage a set of MediaInfos added to playlist.
Contains specific calls to sets of MediaInfos from the same playlist
 */
public class MediaPlaylist
{
	protected Context mContext;
	protected Uri	  mPlaylistUri;
	protected int	  mNumTracks;
	protected int     mNumOnlineTracks;

	public MediaPlaylist(Context context, Uri playlistUri)
	{
		// Every later PlaylistManager call uses this application context, not the one passed in.
		mContext = context.getApplicationContext();
		mPlaylistUri = playlistUri;
		updateNumTracksFromDB();
	}

	/**
	 * Returns null and shows a toast in three cases: an empty or null name, a name already present
	 * under playlistContainerUri, or a creation that yields null or the container URI itself. Only
	 * a new, distinct URI produces a playlist object.
	 */
	public static MediaPlaylist createPlaylist(Context context, String expectedPlaylistName, ContentValues values, Uri playlistContainerUri)
	{
        MediaPlaylist result = null;
        if (TextUtils.isEmpty(expectedPlaylistName))
        {
            Toast.makeText(context, R.string.cannot_specify_an_empty_name_for_playlist, Toast.LENGTH_LONG).show();
        }
        else if (PlaylistManager.getInstance(context).doesPlaylistExist(expectedPlaylistName, playlistContainerUri))
        {
            Toast.makeText(context, R.string.playlist_name_already_exists_, Toast.LENGTH_LONG).show();
        }
        else
        {
            Uri playlistUri = PlaylistManager.getInstance(context).createNewPlaylist(values, playlistContainerUri);
            if (playlistUri != null && !playlistUri.equals(playlistContainerUri))
            {
                result = new MediaPlaylist(context, playlistUri);
            }
            else
            {
                Toast.makeText(context, R.string.there_was_an_issue_during_playlist_creation, Toast.LENGTH_LONG).show();
            }
        }
        return result;
    }

	/**
	 * Runs two queries, one for all tracks and one for a single online source type; getCount and
	 * getNumOnlineTracks return these cached values, so call this again after adding or removing
	 * tracks.
	 */
	public void updateNumTracksFromDB()
	{
		mNumTracks = PlaylistManager.getInstance(mContext).getNumTracks(mPlaylistUri);
		mNumOnlineTracks = PlaylistManager.getInstance(mContext).getNumTracks(mPlaylistUri, MediaInfo.srcType_Rdio);
	}

	public final Uri getPlaylistUri()
	{
		return mPlaylistUri;
	}

	public int getCount()
	{
		return mNumTracks;
	}

	public int getNumOnlineTracks()
	{
		return mNumOnlineTracks;
	}

	public int getNumTracksForSource( int mediaInfoSourceType)
	{
		return PlaylistManager.getInstance(mContext).getNumTracks(mPlaylistUri, mediaInfoSourceType);
	}

	// playlist positions are one-based
	MediaInfo getMediaInfo(int zeroBasedIndex)
	{
		// Converts the zero-based index to the one-based position the manager expects: index 0
		// becomes 1, index 4 becomes 5.
		return PlaylistManager.getInstance(mContext).getTrackFromPlaylist(mPlaylistUri, zeroBasedIndex+1);
	}

	public void callSpecificAction(int actionType, Bundle actionBundle)
	{
		PlaylistManager.getInstance(mContext).callSpecificAction(mPlaylistUri, actionType, actionBundle);
	}

	/**
	 * Positions are passed through unchanged; unlike getMediaInfo, no one-based shift is applied
	 * here or in swap.
	 */
	public void move(int from, int to)
	{
		PlaylistManager.getInstance(mContext).moveWithinPlaylist(mPlaylistUri, from, to);
	}

	public void swap(int pos1, int pos2)
	{
		PlaylistManager.getInstance(mContext).swapWithinPlaylist(mPlaylistUri, pos1, pos2);
	}

	public void add(PlaylistManager.AddPlaylistParameter parameters)
	{
		PlaylistManager.getInstance(mContext).addTo(mPlaylistUri, parameters);
	}

	/**
	 * removeMedia and removeAllTracksWithMediaId both take a long id but call different manager
	 * methods; each boolean result comes straight from the manager.
	 */
	public boolean removeMedia(long mediaStoreId)
	{
		return PlaylistManager.getInstance(mContext).removeFromPlaylist(mediaStoreId, mPlaylistUri);
	}

    public boolean removeMediaWithSelection(String selection, String[] selectionArgs) {
        return PlaylistManager.getInstance(mContext).removeFromPlaylist(mPlaylistUri, selection, selectionArgs);
    }

	public boolean removeAllTracksWithMediaId(long mediaId)
	{
		return PlaylistManager.getInstance(mContext).removeMediaIdFromPlaylist(mediaId, mPlaylistUri);
	}
}
