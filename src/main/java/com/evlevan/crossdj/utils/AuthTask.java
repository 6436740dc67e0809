/*
 * Logs in to a remote media service in the background and hands the resulting access token to the
 * current mix session. NORMAL mode expects a username and password in the execute parameters, and
 * FACEBOOK mode expects an authorization code. Both need an ApiWrapper passed to the constructor.
 * On failure, errorMsgId is set during the background work and shown as a toast in onPostExecute.
 * A progress dialog appears only when an Activity context is given, and dismissing it cancels the
 * task.
 */
package com.evlevan.crossdj.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.soundcloud.api.ApiWrapper;
import com.soundcloud.api.CloudAPI;
import com.soundcloud.api.Token;

import java.io.IOException;

import virtual.dj.mixer.circle.R;

public class AuthTask extends AsyncTask<String, Void, String>
{
    public static final String client_id = "YOUR_CLIENT_ID";
    public static final String client_secret = "YOUR_CLIENT_SECRET";
    public static String AUTH_MIXCLOUD_KEY = "mixcloud_access";
    public static String AUTH_SOUNDCLOUD_KEY = "soundcloud_access";

    public enum AuthentificationMode {NORMAL, FACEBOOK}

    /**
     * Chooses which login path doInBackground takes.
     */
    private AuthentificationMode mAuthMode;
    private DjMixRemoteMedia.RemoteServices mAuthToService;
    private ApiWrapper mAuthWrapper;
    ProgressDialog mProgress;
    /**
     * Stays null unless the given context is an Activity, which turns off both the dialog and the
     * handling of the result.
     */
    private Context mActivityContext;
    /**
     * Shown when login fails without a more specific reason, for example when the wrapper is null
     * or too few parameters are passed.
     */
    int errorMsgId = R.string.log_in;

    public AuthTask(Context activityContext, AuthentificationMode authMode, DjMixRemoteMedia.RemoteServices authToService) {
        this(activityContext, authMode, authToService, null);
    }

    public AuthTask(Context activityContext, AuthentificationMode authMode, DjMixRemoteMedia.RemoteServices authToService, ApiWrapper autoWrapper) {
        this.mAuthMode = authMode;
        this.mAuthToService = authToService;
        this.mAuthWrapper = autoWrapper;
        // A dialog needs an Activity window, so any other context is not kept.
        if ( activityContext instanceof Activity ) {
            this.mActivityContext = activityContext;
        }
    }


    @Override
    protected void onPreExecute() {
        if ( mActivityContext != null ) {
            mProgress = new ProgressDialog(mActivityContext);
            mProgress.setMessage(mActivityContext.getString(R.string.loading));
            mProgress.setCanceledOnTouchOutside(false);
            mProgress.show();
            // Dismissing the dialog, including the dismiss in onPostExecute, calls cancel(true); a
            // dismissal before completion makes AsyncTask skip onPostExecute.
            mProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    cancel(true);
                }
            });
        }
    }


    /**
     * Exchanges params[0] as an authorization code for a token; any exception yields null and
     * leaves the default error message in place.
     */
    private String doFacebookLogin(String... params) {
        String accessToken = null;
        if ( params.length > 0 && mAuthWrapper instanceof ApiWrapper ) {
            Token token = null;
            try {
                token = mAuthWrapper.authorizationCode(params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            accessToken = (token != null) ? token.access : null;
        }
        return accessToken;
    }

    /**
     * Uses params[0] as the username and params[1] as the password; a missing or empty value sets
     * the fill-in message without contacting the service.
     */
    private String doNormalLogin(String... params) {
        String accessToken = null;
        if ( params.length > 1 && mAuthWrapper instanceof ApiWrapper ) {
            ApiWrapper api = (ApiWrapper) mAuthWrapper;
            if ( params[0] == null || params[0].isEmpty() || params[1] == null || params[1].isEmpty() ) {
                errorMsgId = R.string.need_to_fill_email_password_to_log_in_to_soundcloud;
            } else {

                Token token = null;
                try {
                    // The "non-expiring" scope requests a token with no expiry.
                    token = api.login(params[0], params[1], "non-expiring");
                } catch (CloudAPI.InvalidTokenException e) {
                    errorMsgId = R.string.wrong_username_or_password;
                } catch (IOException e) {
                    errorMsgId = R.string.cannot_log_in_to_your_soundcloud_account_try_again;
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    errorMsgId = R.string.cannot_log_in_to_your_soundcloud_account_try_again;
                }

                if ( token != null ) {
                    Log.i("SoundCloud Connect", "Successfully retrieve Token");
                }

                accessToken = (token != null) ? token.access : null;
            }
        }
        return accessToken;
    }


    @Override
    protected String doInBackground(String... params) {
        String result = null;
        // A null mode would throw here, since switching on a null enum fails.
        switch (mAuthMode) {
            case NORMAL:
                result = doNormalLogin(params);
                break;
            case FACEBOOK:
                result = doFacebookLogin(params);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * When no session exists the token is not stored anywhere.
     */
    public static void saveTokenSetting(DjMixRemoteMedia.RemoteServices service, String tokenStr, SharedPreferences sharedPrefs) {
        if ( MixSession.getDjMixInstance() != null ) {
            MixSession.getDjMixInstance().remoteMedia().setRemoteMediaAccessToken(service, tokenStr);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if ( mProgress != null ) {
            mProgress.dismiss();
        }

        if ( mActivityContext != null ) {
            // A null result means login failed or was not attempted; errorMsgId then holds the
            // reason.
            if ( result != null ) {
                SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(mActivityContext);
                saveTokenSetting(mAuthToService, result, shared);
            } else {
                Toast.makeText(mActivityContext, errorMsgId, Toast.LENGTH_SHORT).show();
            }
        }

    }
}
