package com.evlevan.crossdj.utils;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;

import java.util.HashMap;

/**
 * Reads the requested properties of the account a token belongs to, off the UI thread, showing
 * the progress view (if any) meanwhile. The map holds every requested key when the token is the
 * service's current one, and is empty otherwise; it is never null.
 */
public class RetrieveUserInfoTask extends AsyncTask<String, Void, HashMap<String, String>> {

    public interface UserInfoRetrievalListener {
        void userInfoRetrieved(HashMap<String, String> userInfos);
    }

    private final View mProgressView;
    private final DjMixRemoteMedia.RemoteServices mService;
    private final String[] mKeys;
    private final UserInfoRetrievalListener mListener;

    public RetrieveUserInfoTask(View progressView, DjMixRemoteMedia.RemoteServices service, String[] keys, UserInfoRetrievalListener listener) {
        mProgressView = progressView;
        mService = service;
        mKeys = keys;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected HashMap<String, String> doInBackground(String... tokens) {
        HashMap<String, String> userInfos = new HashMap<>();
        MixSession session = MixSession.getDjMixInstance();
        if (session != null && tokens.length > 0 && !TextUtils.isEmpty(tokens[0])
                && tokens[0].equals(session.remoteMedia().getAuthToken(mService))) {
            for (String key : mKeys) {
                userInfos.put(key, session.remoteMedia().getRemoteMediaUserProperty(mService, key));
            }
        }
        return userInfos;
    }

    @Override
    protected void onPostExecute(HashMap<String, String> userInfos) {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
        if (mListener != null) {
            mListener.userInfoRetrieved(userInfos);
        }
    }
}
