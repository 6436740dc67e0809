/*
 * Edits a playlist's songs by working on a temporary copy held in EditPlaylistSongsFragment,
 * leaving the original untouched until the user confirms. OK copies every member of the temporary
 * playlist, in play order, into the original after emptying it, on a background task behind a
 * progress dialog. Cancel, back and the up button discard the edits. Both paths delete the
 * playlist named temporaryPlaylistName and finish with RESULT_OK or RESULT_CANCELED.
 */
package com.evlevan.crossdj;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.evlevan.crossdj.fragments.concrete.EditPlaylistSongsFragment;

import virtual.dj.mixer.circle.R;

public class EditPlaylistSongsActivity extends AppCompatActivity {

    /**
     * Name by which the temporary playlist is deleted when editing ends, whichever way it ends.
     */
    public static final String temporaryPlaylistName = "Cross_Temp_Playlist";
    public static final String ORIGINAL_PLAYLIST_URI_KEY = "original_playlist_uri";
    public static final String TEMPORARY_PLAYLIST_URI_KEY = "temp_playlist_uri";
    private static final String FRAGMENT_TAG = "edit_playlist_fragment";
    private EditPlaylistSongsFragment mFragment;
    private Uri mTemporaryPlaylistUri;
    private Uri mOriginalPlaylistUri;

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.ok_btn:
                    finishPlaylistEditing(true);
                    break;
                case R.id.cancel_btn:
                    finishPlaylistEditing(false);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist_edit_add_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String playlistName = getIntent().getStringExtra("playlist_name");
        // Both uris come from the caller; the temporary playlist must already hold the songs to
        // edit.
        mTemporaryPlaylistUri = getIntent().getParcelableExtra(TEMPORARY_PLAYLIST_URI_KEY);
        mOriginalPlaylistUri = getIntent().getParcelableExtra(ORIGINAL_PLAYLIST_URI_KEY);

        if (mTemporaryPlaylistUri == null || mOriginalPlaylistUri == null)
            finish();

        // After recreation the fragment manager still holds the fragment under this tag, so a
        // second one is not added.
        mFragment = (EditPlaylistSongsFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);

        if (mFragment == null) {
            mFragment = new EditPlaylistSongsFragment();
            Bundle infos = new Bundle();
            infos.putParcelable("playlist_uri", mTemporaryPlaylistUri);
            // Both keys point at the temporary playlist, so the fragment only ever changes the
            // copy.
            infos.putParcelable("content_uri", mTemporaryPlaylistUri);
            infos.putString("playlist_name", playlistName);
            mFragment.setArguments(infos);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, mFragment, FRAGMENT_TAG);
            transaction.commit();
            // Runs the add now so the fragment is attached before the activity goes on.
            getSupportFragmentManager().executePendingTransactions();
        }
        View okBtn = findViewById(R.id.ok_btn);
        View cancelBtn = findViewById(R.id.cancel_btn);

        okBtn.setOnClickListener(mOnClickListener);
        cancelBtn.setOnClickListener(mOnClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrossDJActivity.displayNotification(this);
    }

    /**
     * Every path out of this screen comes through here; shouldSavePlaylist chooses between copying
     * the edits back and dropping them.
     */
    public void finishPlaylistEditing(boolean shouldSavePlaylist) {
        final ContentResolver currentContentResolver = getContentResolver();

        if(shouldSavePlaylist ){
            new AsyncTask<Void, Void, Void>() {
                // Shadows the outer resolver and is set again in onPreExecute, on the main thread.
                private ContentResolver currentContentResolver = null;
                private ProgressDialog progress = null;
                @Override
                protected void onPreExecute() {
                    currentContentResolver = getContentResolver();
                    progress = new ProgressDialog(EditPlaylistSongsActivity.this);
                    progress.setMessage(getString(R.string.loading));
                    progress.setCanceledOnTouchOutside(false);
                    // A dialog that cannot be cancelled keeps the user on the screen while the
                    // original is rewritten.
                    progress.setCancelable(false);
                    progress.show();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // A null selection removes every member of the original playlist before the
                    // copy is written.
                    currentContentResolver.delete(mOriginalPlaylistUri, null, null);
                    // Sorting by PLAY_ORDER keeps the order shown in the editor; for members with
                    // orders 1, 2 and 3, three values are built in that order.
                    Cursor cursorFromTempPlaylist = currentContentResolver.query(mTemporaryPlaylistUri, null, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER );
                    if (cursorFromTempPlaylist != null) {
                        // An empty temporary playlist skips the insert, so the original is left
                        // with no members.
                        if(cursorFromTempPlaylist.moveToFirst()){
                            // Sized from the cursor count, so every slot is filled by the loop,
                            // one per row.
                            ContentValues[] contents = new ContentValues[cursorFromTempPlaylist.getCount()];
                            int index = 0;

                            int columnIndexAudioId = cursorFromTempPlaylist.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
                            int columnPlayOrder = cursorFromTempPlaylist.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                            do {
                                contents[index] = new ContentValues();
                                // Only the audio id and play order are copied; the original
                                // playlist's uri supplies the rest.
                                contents[index].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, cursorFromTempPlaylist.getLong(columnIndexAudioId));
                                contents[index].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, cursorFromTempPlaylist.getInt(columnPlayOrder));
                                index++;

                            } while (cursorFromTempPlaylist.moveToNext());

                            currentContentResolver.bulkInsert(mOriginalPlaylistUri, contents);
                        }
                        cursorFromTempPlaylist.close();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if(progress != null){
                        progress.dismiss();
                    }
                    // The temporary playlist is removed by name only after the copy has finished.
                    currentContentResolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                            MediaStore.Audio.Playlists.NAME + " = ?", new String[]{temporaryPlaylistName});
                    setResult(RESULT_OK);
                    finish();
                }
            }.execute();
        }
        else {
            currentContentResolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    MediaStore.Audio.Playlists.NAME + " = ?", new String[]{temporaryPlaylistName});
            // Nothing is written back on cancel, so the original keeps its members as they were.
            setResult(RESULT_CANCELED);
            finish();
        }

    }

    @Override
    public void onBackPressed() {
        // Back discards the edits, the same as the cancel button.
        finishPlaylistEditing(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishPlaylistEditing(false);
                break;
            default:

        }
        // Returns the superclass result even after finishing for the home item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mightCrash(keyCode) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (!mightCrash(keyCode))
            return super.onKeyUp(keyCode, event);
        else {
            openOptionsMenu();
            return true;
        }
    }

    /**
     * True only for the menu key on devices whose brand is "LGE" in any case, running Jelly Bean
     * or older, where onKeyDown consumes the press and onKeyUp opens the options menu itself.
     */
    private boolean mightCrash(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MENU &&
                "LGE".equalsIgnoreCase(Build.BRAND) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
    }
}
