package com.evlevan.crossdj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.crossdj.services.MusicService;

import virtual.dj.mixer.circle.R;

/**
 * The launcher: starts MusicService, which creates the mix session, and opens the DJ screen as
 * soon as the session has its mode (modeHasChanged, sent at once if the session already exists).
 */
public class SplashScreenActivity extends Activity implements MixSession.ModeListener {

    private boolean mDjScreenStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        startService(new Intent(this, MusicService.class));
        MixSession.registerModeListener(this);
    }

    @Override
    public void modeHasChanged() {
        // Called while MixSession walks its listeners: unregistering waits for onDestroy.
        if (!mDjScreenStarted && MixSession.getDjMixInstance() != null) {
            mDjScreenStarted = true;
            startActivity(new Intent(this, CrossDJActivity.class));
            finish();
        }
    }

    @Override
    public void modeWillChange() {
    }

    @Override
    protected void onDestroy() {
        MixSession.unRegisterModeListener(this);
        super.onDestroy();
    }
}
