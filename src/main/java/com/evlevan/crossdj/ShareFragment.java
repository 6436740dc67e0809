/*
 * Builds the upload form for one mix and one remote service, and sends the filled-in details to
 * SessionManager to start an upload. onCreate reads the mix title, comment, path, cover, id and
 * service name from the arguments. onCreateView builds the cover, text fields, service extras and
 * logged-in user info, fetching the user info asynchronously only when online. Confirming calls
 * preparedUpload, then any service-specific details, then launchUpload, and closes the activity.
 * Tapping the cover starts a picker through CrossUtils, and onActivityResult handles request codes
 * 0, 1 and 2 by updating mCoverPath and the image. Logging out clears the service's auth and asks
 * ShareActivity to swap in its login fragment.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.crossdj.services.UploadService;
import com.evlevan.crossdj.utils.CrossUtils;
import com.evlevan.crossdj.utils.RetrieveUserInfoTask;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import virtual.dj.mixer.circle.R;

public class ShareFragment extends Fragment implements RetrieveUserInfoTask.UserInfoRetrievalListener{

    /**
     * Filled from the arguments; the title and comment only seed the editable views, whose text is
     * read again at confirm time.
     */
    private String mMixTitle, mMixComments, mMixPath;
    private long mMixId;
    DjMixRemoteMedia.RemoteServices mUploadService;
    int mShareServiceIndex;
    /**
     * Starts as the "mix_cover" argument, may be replaced by the default artwork or a picked
     * image, and is the cover path handed to preparedUpload.
     */
    private String mCoverPath;
    ImageView mCoverImageView;

    /**
     * Uri returned by launchImagePickIntent; request codes 1 and 2 of onActivityResult read it.
     */
    private Uri mUriAvailableForCover;
    private ViewGroup mUploadFrame;
    /**
     * Created only when a cropped cover file does not exist yet; onDestroy stops it.
     */
    private FileObserver mCoverObserver;

    public ShareFragment() {
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle infos = getArguments();
        mCoverPath = infos.getString("mix_cover");
        mMixComments = infos.getString("mix_comment");
        mMixTitle = infos.getString("mix_title");
        mMixPath = infos.getString("mix_path");

        mMixId = infos.getLong("mix_id");
        // Enum.valueOf throws if the key is missing or names no constant, so the host must put a
        // valid service name in the arguments.
        mUploadService = DjMixRemoteMedia.RemoteServices.valueOf(infos.getString(ShareActivity.UPLOAD_SERVICE_KEY));
        // Uploads start from this form: the service shows their progress and lets them be cancelled.
        getActivity().startService(new Intent(getActivity(), UploadService.class));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.share_fragment_layout, container, false);
        // Runs before any service-specific layout, so the cover, title, comment and tag views are
        // set up first.
        constructUploadDetails(v);
        mUploadFrame = v.findViewById(R.id.uploadFrame);

        // Shows the no-internet banner when offline; the same flag later gates the user-info
        // request.
        boolean internetAvailable = CrossUtils.doWeHaveInternet(getActivity());
        final View noInternetLayout = v.findViewById(R.id.noInternetLayout);

        if (internetAvailable) {
            noInternetLayout.setVisibility(View.GONE);
        } else {
            noInternetLayout.setVisibility(View.VISIBLE);
        }

        // This token is the single parameter passed to RetrieveUserInfoTask when it executes.
        String authToken = MixSession.getDjMixInstance().remoteMedia().getAuthToken(mUploadService);
        // Keys that userInfoRetrieved reads back from the result map.
        String[] userInformations = new String[]{"UserName", "UserImageUrl"};

        switch (mUploadService) {
            case SOUNDCLOUD:
                getActivity().setTitle("SoundCloud");
                // Only SOUNDCLOUD gets extra fields, and manageSpecificUploadDetails reads only
                // that service's extras.
                constructSpecificLayoutForSouncloud(inflater, v);
                break;
            case MIXCLOUD:
                getActivity().setTitle("MixCloud");
                break;
        }

        mUploadFrame.setVisibility(View.VISIBLE);

        if(internetAvailable){
            // THREAD_POOL_EXECUTOR lets this fetch run in parallel instead of waiting in the
            // default serial AsyncTask queue.
            new RetrieveUserInfoTask(v.findViewById(R.id.userInfoProgress),mUploadService, userInformations, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, authToken);
        }
        v.findViewById(R.id.logoutBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateLogoutConfirmDialog();
            }
        });

        return v;

    }

    /**
     * After logout, manageFragmentBehaviour finds no auth info for the service. It detaches this
     * fragment and shows the login fragment for the same service. The cast requires the host to be
     * ShareActivity.
     */
    private void generateLogoutConfirmDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.ask_log_out);
        builder.setPositiveButton(R.string.log_out, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                MixSession.getInstance().remoteMedia().setRemoteMediaLogout(mUploadService);
                dialogInterface.dismiss();
                ((ShareActivity) getActivity()).manageFragmentBehaviour(mUploadService);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    @Override
    public void onDestroy() {
        // Stops directory watching so no cover event arrives after the fragment is destroyed.
        if (mCoverObserver != null) {
            mCoverObserver.stopWatching();
        }
        super.onDestroy();
    }

    /**
     * Inflates the service extras into extraFields with attachToRoot set to true. The privacy
     * group and track-list checkbox are later found through getView().
     */
    private void constructSpecificLayoutForSouncloud(LayoutInflater inflater, ViewGroup v) {
        inflater.inflate(R.layout.soundcloud_extra_upload_details, (ViewGroup) v.findViewById(R.id.extraFields), true);
        // Connect with another service
        v.findViewById(R.id.shareAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the service's connection settings page in a browser.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://soundcloud.com/settings/connections")));
            }
        });
    }

    public DjMixRemoteMedia.RemoteServices getRemoteService() {
        return mUploadService;
    }

    /**
     * Copies the bundled artwork into the external "upload" directory on first use and reuses that
     * file afterwards. Returns null when no external directory is available or when the copy
     * throws.
     */
    private String getDefaultArtworkUploadFile() {
        AssetManager asset = getActivity().getAssets();
        String path = null;
        String extFileStr = FileUtils.getDirExternal(getActivity(), "upload");
        if (extFileStr != null) {

            final File defArtworkFile = new File(extFileStr, "defaultArtwork.png");

            if (defArtworkFile.exists()) {
                path = defArtworkFile.getPath();
            } else {
                try {
                    FileUtils.copyFile(asset.open("upload/defaultArtwork.png"), defArtworkFile);
                    path = defArtworkFile.getPath();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Deletes a partly copied file, because the exists() check above would
                    // otherwise reuse a broken artwork on the next call.
                    defArtworkFile.delete();
                }
            }

        }
        return path;
    }

    private void constructUploadDetails(View v) {
        mCoverImageView = v.findViewById(R.id.cover);
        // With no cover, only the upload path falls back to the default artwork; the image view is
        // left unloaded here.
        if (TextUtils.isEmpty(mCoverPath)) {
            mCoverPath = getDefaultArtworkUploadFile();
        } else if (URLUtil.isValidUrl(mCoverPath)) {
            Picasso.with(getActivity()).load(mCoverPath).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);
        } else {
            Picasso.with(getActivity()).load(new File(mCoverPath)).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);
        }
        mCoverImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The returned Uri is where a camera or crop result is expected; onActivityResult
                // reads it for request codes 1 and 2.
                mUriAvailableForCover = CrossUtils.launchImagePickIntent(getActivity(), mMixId, ShareFragment.this);
            }
        });

        final TextView titleView = v.findViewById(R.id.mixTitle);
        titleView.setText(mMixTitle);

        final EditText mixCommentsView = v.findViewById(R.id.mixComments);
        mixCommentsView.setText(mMixComments);
        mixCommentsView.setVerticalScrollBarEnabled(true);

        TextView mixTagsLabel = v.findViewById(R.id.mixTagsLabel);
        String textTagsLabel = getResources().getString(R.string.tags_comma_separated);
        if(mUploadService == DjMixRemoteMedia.RemoteServices.MIXCLOUD){
            // Only the label text changes; the tag field itself is not limited here.
            textTagsLabel += " / Only 4 tags allowed.";
        }
        mixTagsLabel.setText(textTagsLabel);
        final TextView mixTagsView = v.findViewById(R.id.mixTags);


        Button okButton = v.findViewById(R.id.confirmPublishButton);
        View cancelButton = v.findViewById(R.id.cancelPublishButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads every field at click time so user edits are sent. preparedUpload must come
                // first, the service extras are added next, and only then does launchUpload start
                // the upload before the activity closes.
                SessionManager.getInstance(getActivity().getApplicationContext()).preparedUpload(mUploadService, mMixId, titleView.getText().toString(), mixCommentsView.getText().toString(), mMixPath, mCoverPath,mixTagsView.getText().toString());
                manageSpecificUploadDetails();
                SessionManager.getInstance(getActivity().getApplicationContext()).launchUpload(mUploadService);
                getActivity().finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * Adds details only for SOUNDCLOUD: an empty first value, the tag of the checked privacy radio
     * button as a string, and the track-list checkbox state. Other services add nothing.
     */
    private void manageSpecificUploadDetails() {
        switch (mUploadService) {
            case SOUNDCLOUD:
                SessionManager.getInstance(getActivity().getApplicationContext()).fillExtraDetailsForSoundcloud("",
                        ((RadioButton) getView().findViewById(((RadioGroup) getView().findViewById(R.id.privacyField)).getCheckedRadioButtonId())).getTag().toString(),
                        ((CheckBox) getView().findViewById(R.id.postTrackListCheckBox)).isChecked());
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored, so the current cover stays.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 2: // cover cropped from camera
                    //set file inputed and check if file exists at same time
                    final String newCoverPath = mUriAvailableForCover.getPath();
                    if (!TextUtils.isEmpty(newCoverPath)) {
                        if (new File(newCoverPath).exists()) {
                            mCoverPath = newCoverPath;
                            if (!TextUtils.isEmpty(mCoverPath)) {
                                Picasso.with(getActivity()).load(new File(mCoverPath)).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);
                            }
                        } else {
                            // Wait for the file to be written, then show it
                            final File newCoverFile = new File(newCoverPath);
                            // The crop may still be writing when this result arrives, so the
                            // parent directory is watched for a finished write or a move-in.
                            mCoverObserver = new FileObserver(newCoverFile.getParent(), FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
                                @Override
                                public void onEvent(int event, String path) {
                                    // FileObserver reports names relative to the watched
                                    // directory, so only the cropped file's own name counts. Other
                                    // files in the same directory are ignored.
                                    if (!newCoverFile.getName().equals(path)) {
                                        return;
                                    }
                                    // Stops after the cropped file is first written, so the cover
                                    // is loaded at most once per crop.
                                    stopWatching();
                                    // FileObserver calls back on its own thread; the fragment may
                                    // already be detached, so the activity is checked first.
                                    final Activity activity = getActivity();
                                    if (activity != null) {
                                        mCoverPath = newCoverPath;
                                        // Picasso must be called from the main thread
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!TextUtils.isEmpty(mCoverPath)) {
                                                    Picasso.with(activity).load(new File(mCoverPath)).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);
                                                }
                                            }
                                        });
                                    }
                                }
                            };
                            mCoverObserver.startWatching(); //START OBSERVING
                        }
                    }
                    break;
                case 0: // cover picked from gallery
                    // The DATA column turns the gallery's content Uri into a file path.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Uri selectedImageUri = data.getData();
                    final Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                    if (cursor == null) {
                        // A null cursor means the picker's Uri cannot be resolved, so the user is
                        // asked to try another chooser.
                        Toast.makeText(getActivity(), R.string.failed_to_retrieve_picture_please_try_with_another_picture_chooser, Toast.LENGTH_LONG).show();
                    } else {
                        // An empty cursor leaves the cover unchanged.
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                            mCoverPath = cursor.getString(columnIndex);
                            if (!TextUtils.isEmpty(mCoverPath)) {
                                if (URLUtil.isValidUrl(mCoverPath)) {
                                    Picasso.with(getActivity()).load(mCoverPath).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);
                                } else {
                                    Picasso.with(getActivity()).load(new File(mCoverPath)).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);
                                }
                            }
                        }
                        // Closed on every path after a non-null query.
                        cursor.close();
                    }
                    break;
                case 1: // cover picked from chooser
                    // A result Uri is used only when launchImagePickIntent returned none. It is
                    // taken from data or, failing that, from the EXTRA_OUTPUT extra.
                    if (data != null && mUriAvailableForCover == null) {
                        Bundle extras = data.getExtras();
                        Uri selectedPicUri = data.getData();
                        if (selectedPicUri == null && extras != null) {
                            // Some pickers return no data Uri but put the Uri in the extras
                            selectedPicUri = (Uri) extras.get(MediaStore.EXTRA_OUTPUT);
                        }
                        if (selectedPicUri == null) {
                            Toast.makeText(getActivity(), R.string.cannot_load_picture, Toast.LENGTH_SHORT).show();
                            break;
                        } else {
                            // getPath() drops the scheme, so the cover is then loaded as a plain
                            // file.
                            mCoverPath = selectedPicUri.getPath();
                        }
                    } else if (mUriAvailableForCover == null) {
                        Toast.makeText(getActivity(), R.string.cannot_load_picture, Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        mCoverPath = mUriAvailableForCover.toString();
                    }
                    if (!TextUtils.isEmpty(mCoverPath)) {
                        if (URLUtil.isValidUrl(mCoverPath)) {
                            Picasso.with(getActivity()).load(mCoverPath).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);
                        } else {
                            Picasso.with(getActivity()).load(new File(mCoverPath)).resizeDimen(R.dimen.cover_size_big, R.dimen.cover_size_medium).centerCrop().into(mCoverImageView);
                        }
                    }
                    break;
            }
        }
    }

    //Callback of RetrieveUserInfo task
    @Override
    public void userInfoRetrieved(HashMap<String,String> userInfos) {
        // The view may be gone by the time the async task returns. At least two entries are
        // required before the UserName and UserImageUrl keys requested in onCreateView are read.
        if (getView() != null && userInfos != null && userInfos.size() >= 2) {
            ((TextView) (getView().findViewById(R.id.loggedName))).setText(userInfos.get("UserName"));
            Picasso.with(getActivity()).load(userInfos.get("UserImageUrl")).into(((ImageView) getView().findViewById(R.id.loggedAvatar)));
        }
    }
}
