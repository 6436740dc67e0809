/*
 * Reads the e-mail and password fields when the login button is pressed and runs an AuthTask for
 * SoundCloud with them. When the task ends with a token while the fragment is still attached,
 * onLoggedIn moves on. The default onLoggedIn swaps in the account page through
 * CollectionActivity, so the host must be that activity unless a subclass overrides it.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.CollectionActivity;
import com.evlevan.crossdj.utils.AuthTask;
import com.soundcloud.api.ApiWrapper;

import virtual.dj.mixer.circle.R;

/**
 * E-mail and password form signing in to SoundCloud through AuthTask, which keeps the token. Once
 * a token is got, the account page replaces this form, restoring "parent_saved_state" if given.
 */
public class SoundCloudLoginFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.soundcloud_login_layout, container, false);

        rootView.findViewById(R.id.soundcloudLoginBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = ((TextView) rootView.findViewById(R.id.soundcloudEmail)).getText().toString();
                String password = ((TextView) rootView.findViewById(R.id.soundcloudPassword)).getText().toString();
                // The ApiWrapper gets the app's client id and secret, with null for its last two
                // arguments. The task receives the e-mail and password as its two parameters.
                new AuthTask(getActivity(), AuthTask.AuthentificationMode.NORMAL, DjMixRemoteMedia.RemoteServices.SOUNDCLOUD,
                        new ApiWrapper(AuthTask.client_id, AuthTask.client_secret, null, null)) {
                    @Override
                    protected void onPostExecute(String token) {
                        super.onPostExecute(token);
                        // A null token means sign-in gave nothing. isAdded keeps getActivity from
                        // being used after the fragment has left its activity.
                        if (token != null && isAdded()) {
                            onLoggedIn();
                        }
                    }
                }.execute(email, password);
            }
        });

        return rootView;
    }

    protected void onLoggedIn() {
        SoundCloudLoggedFragment accountFragment = new SoundCloudLoggedFragment();
        // Arguments are optional; without them or without the saved state, the account page starts
        // fresh.
        Fragment.SavedState parentState = (getArguments() == null) ? null
                : (Fragment.SavedState) getArguments().getParcelable("parent_saved_state");
        if (parentState != null) {
            accountFragment.setInitialSavedState(parentState);
        }
        ((CollectionActivity) getActivity()).replaceFragment(accountFragment);
    }
}
