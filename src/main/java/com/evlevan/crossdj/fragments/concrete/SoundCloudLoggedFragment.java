/*
 * Shows the signed-in SoundCloud account above that user's library, rooted at the account URI, and
 * reacts to session mode changes. While started it is registered as a MixSession mode listener.
 * When the mode changes, it switches to the welcome fragment if no SoundCloud token is stored.
 * Otherwise it starts RetrieveUserInfoTask with the token, whose callback fills the name, counters
 * and avatar. The account panel is hidden while a filter is active, and logout clears auth and
 * opens the login fragment.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.objects.RemoteMediaDesc;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.utils.RetrieveUserInfoTask;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;

import virtual.dj.mixer.circle.R;

public final class SoundCloudLoggedFragment extends SoundCloudLibraryFragment implements MixSession.ModeListener, RetrieveUserInfoTask.UserInfoRetrievalListener {

    /**
     * Both views come from onViewCreated; the progress view is handed to RetrieveUserInfoTask.
     */
    private View mLoggedAccountLayout, mProgressView;
    private DjMixRemoteMedia.RemoteServices mUploadService;

    @Override
    protected Uri getDefaultContentUri() {
        return Uri.parse("remote-track://SoundCloud/");
    }

    @Override
    protected View createMainView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.soundcloud_account_layout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is undone in onStop, so mode callbacks only reach a started fragment.
        MixSession.registerModeListener(this);
    }

    @Override
    public void onStop() {
        MixSession.unRegisterModeListener(this);
        super.onStop();
    }

    @Override
    public void modeWillChange() {

    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The information of the logged account in soundcloud is represented by this layout.
        mLoggedAccountLayout = v.findViewById(R.id.soundcloudLoggedAccount);
        mProgressView = v.findViewById(R.id.userInfoProgress);
    }

    @Override
    public Loader<List<RemoteMediaDesc>> onCreateLoader(int id, Bundle args) {

        // Each new load re-checks visibility, so starting or clearing a search toggles the account
        // panel.
        if (mLoggedAccountLayout != null) {
            // We want the logged user account to be visible only when the filter text is empty.
            mLoggedAccountLayout.setVisibility(TextUtils.isEmpty(mFilterText) ? View.VISIBLE : View.GONE);
        }

        return super.onCreateLoader(id, args);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // Unlike the parent, logout here opens the login fragment without passing saved state.
            // Login and all other items fall through to the parent.
            case R.id.cloud_logout:
                if (MixSession.getDjMixInstance() != null) {
                    // log out option
                    MixSession.getDjMixInstance().remoteMedia().setRemoteMediaLogout(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD);
                }
                // log in option
                ((CollectionActivity) getActivity()).replaceFragment(new SoundCloudLoginFragment());
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void modeHasChanged() {
        if (TextUtils.isEmpty(MixSession.getDjMixInstance().remoteMedia().getAuthToken(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD))) {
            ((CollectionActivity) getActivity()).replaceFragment(new SoundCloudWelcomeFragment());
        } else {
            // retrieving the logged user info.
            mUploadService = DjMixRemoteMedia.RemoteServices.SOUNDCLOUD;
            String token = MixSession.getDjMixInstance().remoteMedia().getAuthToken(mUploadService);
            // Five fields are requested, which userInfoRetrieved checks by count. The task runs on
            // the thread-pool executor rather than AsyncTask's default serial one, so it is not
            // queued behind other tasks.
            new RetrieveUserInfoTask(mProgressView, DjMixRemoteMedia.RemoteServices.SOUNDCLOUD, new String[]{
                    "UserName", "UserImageUrl",
                    "followers_count", "track_count", "public_favorites_count"
            }, SoundCloudLoggedFragment.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
        }
    }

    @Override
    public void userInfoRetrieved(HashMap<String, String> userInfos) {

        // Fewer than the five requested entries, or a detached fragment, leaves the panel
        // unchanged. The counters are shown as the raw strings from the map.
        if (userInfos.size() < 5 || getActivity() == null)
            return;

        View v = getView();
        ((TextView) v.findViewById(R.id.loggedName)).setText(userInfos.get("UserName"));
        ((TextView) v.findViewById(R.id.loggedFollowers)).setText(userInfos.get("followers_count"));
        ((TextView) v.findViewById(R.id.loggedStreams)).setText(userInfos.get("track_count"));
        ((TextView) v.findViewById(R.id.loggedFavorites)).setText(userInfos.get("public_favorites_count"));
        // Picasso loads the avatar URL, resized to avatar_size on both sides and center-cropped.
        Picasso.with(getActivity())
                .load(userInfos.get("UserImageUrl"))
                .resizeDimen(R.dimen.avatar_size, R.dimen.avatar_size)
                .centerCrop()
                .into((ImageView) v.findViewById(R.id.loggedAvatar));
    }
}
