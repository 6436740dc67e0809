/*
 * Edits one recorded mix: onCreate fills the title, comment and cover from the "mix_infos" bundle,
 * and the buttons then save, cancel or delete. Picking a new cover goes through
 * CrossUtils.launchImagePickIntent, whose returned uri is kept in mUriAvailableForCover and saved
 * with the instance state. onActivityResult turns the chosen image into mCoverPath and shows it.
 * Saving writes the comment and cover path, plus the title and file path if a rename succeeded, to
 * the mix row whose id is mMixId. Deleting removes the mix's analysis, its own database row, its
 * media store row and its recorded file, then closes the activity.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.djmix.DjMixAbstractRecorder;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.utils.CrossUtils;
import com.squareup.picasso.Picasso;

import java.io.File;

import virtual.dj.mixer.circle.R;

public class EditMyMixActivity extends Activity implements View.OnClickListener {

    private ImageView mCoverView;
    /**
     * Either a URL, a uri string or a plain file path; onCreate, onActivityResult and the Picasso
     * calls branch on URLUtil.isValidUrl to tell these apart.
     */
    private String mCoverPath;
    /**
     * Uri returned when the image picker is launched; it is null until the cover is first clicked,
     * unless restored from saved state.
     */
    private Uri mUriAvailableForCover;
    /** Kept here so that it is not collected while it waits for the image file. */
    private FileObserver mCoverObserver;
    private EditText mTitleView;
    private EditText mCommentView;

    /**
     * Title as last stored; it names the recorder's file, so it changes only after a successful
     * rename.
     */
    private String mOriginalTitle;
    /**
     * Row id used in the update and delete selections; -1 when "mix_id" is missing from the
     * bundle.
     */
    private long mMixId;
    /**
     * Full file path of the mix, used to find its row in the audio media store when deleting.
     */
    private String mMixPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_my_mix_activity);

        mCoverView = findViewById(R.id.cover);
        mCoverView.setOnClickListener(this);


        mTitleView = findViewById(R.id.mixTitle);
        mCommentView = findViewById(R.id.mixComments);
        // The image app may outlive this activity; the uri it writes to is kept across recreation.
        if (savedInstanceState != null)
            mUriAvailableForCover = savedInstanceState.getParcelable("cover_uri");

        // The caller must pass "mix_infos"; every field below is read from it.
        Bundle mixInfos = getIntent().getBundleExtra("mix_infos");
        mCoverPath = mixInfos.getString("mix_cover");
        if (!TextUtils.isEmpty(mCoverPath)) {
            if (URLUtil.isValidUrl(mCoverPath))
                Picasso.with(this).load(mCoverPath).resizeDimen(R.dimen.cover_size_medium, R.dimen.cover_size_medium).centerCrop().into(mCoverView);
            else
                Picasso.with(this).load(new File(mCoverPath)).resizeDimen(R.dimen.cover_size_medium, R.dimen.cover_size_medium).centerCrop().into(mCoverView);
        }

        mOriginalTitle = mixInfos.getString("mix_title");
        String comment = mixInfos.getString("mix_comment");
        mMixId = mixInfos.getLong("mix_id", -1);
        mMixPath = mixInfos.getString("mix_path");


        mTitleView.setText(mOriginalTitle);
        mCommentView.setText(comment);

        (findViewById(R.id.confirmEditButton)).setOnClickListener(this);
        (findViewById(R.id.cancelEditButton)).setOnClickListener(this);
        (findViewById(R.id.deleteMixButton)).setOnClickListener(this);

        setTitle(getString(R.string.edit_stuff, mOriginalTitle));
    }

    /**
     * The comment and cover path are always written, even when the rename is rejected, so a bad
     * title does not lose other edits.
     */
    private void saveMix() {
        String newTitleMix = mTitleView.getText().toString();
        ContentValues valuesToUpdate = new ContentValues();

        // An unchanged title skips the rename, so no title or data column is written in that case.
        if (!newTitleMix.equals(mOriginalTitle)) {
            changeTitleName(newTitleMix, valuesToUpdate);
        }
        valuesToUpdate.put("comments", mCommentView.getText().toString());
        valuesToUpdate.put("cover_art", mCoverPath);

        // The selection is built by concatenating the numeric id, so only the single row with _ID
        // equal to mMixId is updated.
        getContentResolver().update(CrossMediaStore.MyMixes.CONTENT_URI, valuesToUpdate, MediaStore.MediaColumns._ID + " = " + mMixId, null);
    }

    /**
     * Renames through the recorder and, only on success, records the new title and path in
     * valuesToUpdate and moves mOriginalTitle forward.
     */
    private void changeTitleName(String newTitleMix, ContentValues valuesToUpdate) {
        DjMixAbstractRecorder recorder = MixSession.getDjMixInstance().recorder();
        // An empty title, a missing recorder or a failed renameTrack all fall to the else branch.
        if (recorder != null && newTitleMix != null && !newTitleMix.isEmpty() && recorder.renameTrack(mOriginalTitle, newTitleMix)) {
            String fileExtension = MixSession.getDjMixInstance().recorder().getRecordedFileExtension();
            // Paths are directory plus title plus extension; for a rename from "A" to "B" with
            // extension ext, the new file is dir/B+ext and the old one dir/A+ext.
            File fileRenamed = new File(MixSession.getDjMixInstance().recorder().getRecordDirectory(), newTitleMix.concat(fileExtension));
            File oldFile = new File(MixSession.getDjMixInstance().recorder().getRecordDirectory(), mOriginalTitle.concat(fileExtension));
            // Scanning both paths lets the media store pick up the new file and notice that the
            // old one is gone.
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{fileRenamed.getPath(), oldFile.getPath()}, null, null);
            valuesToUpdate.put("title", newTitleMix);
            valuesToUpdate.put(MediaStore.MediaColumns.DATA, fileRenamed.getPath());
            mOriginalTitle = newTitleMix;
        } else {
            Toast.makeText(EditMyMixActivity.this, R.string.the_mix_title_provided_was_not_valid, Toast.LENGTH_SHORT).show();
            // Puts the last stored title back in the field so the screen matches what will be
            // saved.
            mTitleView.setText(mOriginalTitle);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // image returned in the result intent or written to the prepared uri
                case 1:
                    final Bundle extras;

                    // A prepared uri takes priority; the result intent is read only when none was
                    // prepared.
                    if (data != null && mUriAvailableForCover == null) {
                        extras = data.getExtras();
                        Uri selectedImageUri = data.getData();
                        if (selectedImageUri == null && extras != null) {
                            // Some pickers return the image location in EXTRA_OUTPUT rather than
                            // in getData.
                            selectedImageUri = (Uri) extras.get(MediaStore.EXTRA_OUTPUT);
                        }
                        if (selectedImageUri != null) {
                            mCoverPath = selectedImageUri.getPath();
                        } else {
                            Toast.makeText(this, R.string.cannot_load_picture, Toast.LENGTH_SHORT).show();
                            break;
                        }
                    } else if (mUriAvailableForCover != null) {
                        // Stored as the full uri string, so the loader below sees a valid URL and
                        // parses it back to a Uri.
                        mCoverPath = mUriAvailableForCover.toString();
                    } else {
                        Toast.makeText(this, R.string.cannot_load_picture, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // A path from the picked Uri has no scheme, so it is loaded as a file.
                    if (!TextUtils.isEmpty(mCoverPath))
                        Picasso.with(this).load(URLUtil.isValidUrl(mCoverPath) ? Uri.parse(mCoverPath) : Uri.fromFile(new File(mCoverPath))).resizeDimen(R.dimen.cover_size_medium, R.dimen.cover_size_medium).centerCrop().into(mCoverView);
                    break;
                // picked image: resolve its file path
                case 0:
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    // Assumes a non-null result intent carrying the picked image's uri.
                    Cursor cursor = getContentResolver().query(data.getData(),
                            filePathColumn, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // getColumnIndexOrThrow fails if the provider gives no DATA column
                            // rather than returning -1.
                            mCoverPath = cursor.getString(cursor.getColumnIndexOrThrow(filePathColumn[0]));
                            if (!TextUtils.isEmpty(mCoverPath))
                                Picasso.with(this).load(new File(mCoverPath)).resizeDimen(R.dimen.cover_size_medium, R.dimen.cover_size_medium).centerCrop().into(mCoverView);

                        }
                        cursor.close();
                    } else {
                        Toast.makeText(this, R.string.failed_to_retrieve_picture_please_try_with_another_picture_chooser, Toast.LENGTH_LONG).show();
                    }
                    break;
                // the image file may not be written yet: wait for it
                case 2:

                    // Relies on the uri prepared when the picker was launched, so this case
                    // expects mUriAvailableForCover to be set.
                    final String newCoverPath = mUriAvailableForCover.getPath();
                    if (new File(newCoverPath).exists()) {
                        mCoverPath = newCoverPath;
                        if (!TextUtils.isEmpty(mCoverPath))
                            Picasso.with(this).load(new File(mCoverPath)).resizeDimen(R.dimen.cover_size_medium, R.dimen.cover_size_medium).centerCrop().into(mCoverView);

                    } else {
                        // Any event on the path counts as the file arriving; the observer stops
                        // itself after the first one. Events come on the observer's own thread, so
                        // the cover is set on the main thread.
                        mCoverObserver = new FileObserver(newCoverPath) {
                            @Override
                            public void onEvent(int event, String path) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCoverPath = newCoverPath;
                                        if (!TextUtils.isEmpty(mCoverPath))
                                            Picasso.with(EditMyMixActivity.this).load(new File(mCoverPath)).resizeDimen(R.dimen.cover_size_medium, R.dimen.cover_size_medium).centerCrop().into(mCoverView);
                                    }
                                });
                                stopWatching();
                            }
                        };
                        mCoverObserver.startWatching();
                    }


                    break;

            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the prepared uri so a result that arrives after recreation can still find the
        // image.
        outState.putParcelable("cover_uri", mUriAvailableForCover);
    }

    /**
     * Shows a confirmation dialog; only the confirm button deletes anything.
     */
    private void generateDeleteProcess() {
        final Dialog confirmDialog = new Dialog(this, R.style.CrossDJDialogSpecial);
        confirmDialog.setContentView(R.layout.dialog_confirm_operation);
        confirmDialog.setTitle(R.string.remove_mix);

        ((TextView) confirmDialog.findViewById(R.id.operationComments)).
                setText(getString(R.string.remove_stuff_question, mOriginalTitle));

        Button confirmDeletion = confirmDialog.findViewById(R.id.buttonConfirmOperation);
        Button cancelDeletion = confirmDialog.findViewById(R.id.buttonCancelOperation);
        cancelDeletion.setText(R.string.cancel);
        cancelDeletion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDeletion.setText(R.string.remove);
        confirmDeletion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up the audio media store row by exact file path to get its id, which keys
                // the stored analysis.
                Cursor mediaCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null, MediaStore.MediaColumns.DATA + " = ?",
                        new String[]{mMixPath}, null);
                if (mediaCursor != null) {
                    // If no media row matches the path, nothing is deleted and only the dialog
                    // closes.
                    if (mediaCursor.moveToFirst()) {
                        long trackID = mediaCursor.getLong(mediaCursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                        // Closed before the deletes, since the id is all that is needed from the
                        // row.
                        mediaCursor.close();
                        // remove analysis
                        MixSession.getDjMixInstance().analyser().removeAnalysis(String.valueOf(trackID));

                        //delete database entry
                        getContentResolver().delete(CrossMediaStore.MyMixes.CONTENT_URI,
                                MediaStore.MediaColumns._ID + " = " + mMixId, null);

                        // remove entry in mediastore
                        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.MediaColumns.DATA + " = ?", new String[]{mMixPath});


                        //delete actual files
                        DjMixAbstractRecorder recorder = MixSession.getDjMixInstance().recorder();
                        // The row entries are already removed at this point even if no recorder
                        // exists to delete the file.
                        if (recorder != null)
                            recorder.deleteTrack(mOriginalTitle);
                        // Finishing here ends the screen for the deleted mix; the dialog is then
                        // dismissed below.
                        EditMyMixActivity.this.finish();
                    } else {
                        mediaCursor.close();
                    }
                }
                confirmDialog.dismiss();
            }
        });

        confirmDialog.show();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirmEditButton:
                // Saves synchronously on the main thread before the activity closes.
                saveMix();
                finish();
                break;
            case R.id.cancelEditButton:
                finish();
                break;
            case R.id.deleteMixButton:
                generateDeleteProcess();
                break;
            case R.id.cover:
                // Whatever uri the launcher returns, null included, replaces any previous one.
                mUriAvailableForCover = CrossUtils.launchImagePickIntent(this, mMixId, null);
                break;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A key down that matches mightCrash is consumed here so that only the key up acts on it.
        return mightCrash(keyCode) || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (!mightCrash(keyCode))
            return super.onKeyUp(keyCode, event);
        else {
            // The matched menu key opens the options menu directly instead of going through the
            // default handling.
            openOptionsMenu();
            return true;
        }
    }

    /**
     * True only for the menu key on devices whose brand is "LGE" in any case, running Jelly Bean
     * or older.
     */
    private boolean mightCrash(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MENU &&
                "LGE".equalsIgnoreCase(Build.BRAND) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
    }
}
