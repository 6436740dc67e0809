package com.evlevan.crossdj.fragments.concrete;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.CollectionActivity;

/**
 * First SoundCloud page without an account: the public explore listing, with the login entry of
 * the options menu. With an account, the account page is shown instead.
 */
public class SoundCloudWelcomeFragment extends SoundCloudLibraryFragment {

    @Override
    public void onStart() {
        super.onStart();
        if (MixSession.getDjMixInstance() != null
                && MixSession.getDjMixInstance().remoteMedia().hasAuthInfo(DjMixRemoteMedia.RemoteServices.SOUNDCLOUD)) {
            ((CollectionActivity) getActivity()).replaceFragment(new SoundCloudLoggedFragment());
        }
    }
}
