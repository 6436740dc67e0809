package com.evlevan.crossdj.fragments.concrete;

import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.ShareActivity;

/**
 * The SoundCloud sign-in of the share screen: once logged in, the share form takes its place.
 */
public class SoundCloudUploadLoginFragment extends SoundCloudLoginFragment {

    @Override
    protected void onLoggedIn() {
        ((ShareActivity) getActivity()).manageFragmentBehaviour(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD);
    }
}
