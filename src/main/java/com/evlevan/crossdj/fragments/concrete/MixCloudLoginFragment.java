/*
 * Shows the generic simple_login_layout branded for Mixcloud with its logo and gray button
 * background. Tapping the button asks the shared MixSession's remote-media object to ensure a
 * Mixcloud login.
 */
package com.evlevan.crossdj.fragments.concrete;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;

import virtual.dj.mixer.circle.R;

public class MixCloudLoginFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.simple_login_layout, container, false);

        ImageView logoService = rootView.findViewById(R.id.logoService);
        logoService.setImageResource(R.drawable.mixcloud_logo);

        View loginBtn = rootView.findViewById(R.id.loginBtn);
        loginBtn.setBackgroundResource(R.drawable.btn_mixcloud_gray);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on every tap and reads no result back, so whatever the login produces is
                // handled outside this fragment.
                MixSession.getInstance().remoteMedia().ensureLogin(DjMixRemoteMedia.RemoteServices.MIXCLOUD);
            }
        });

        return rootView;
    }
}
