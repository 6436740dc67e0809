/*
 * Lets the user pick an upload service from a list, which is a drawer on phones, and shows in
 * share_frame_layout either that service's login fragment or a ShareFragment, depending on whether
 * remote media holds auth info for it. onCreate builds the list and reads the "mix_infos" extra.
 * Without that extra it relaunches the app's launcher activity and finishes. onStart restores the
 * saved list index and replays it through onItemClick into manageFragmentBehaviour, and onStop
 * saves the index. Fragment tags "<SERVICE>::logged" and "<SERVICE>::login" record which fragment
 * is showing. onNewIntent hands the incoming URI to remote media in the background, then re-checks
 * the current service.
 */
package com.evlevan.crossdj;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.adapters.UploadServiceAdapter;
import com.evlevan.crossdj.fragments.concrete.MixCloudLoginFragment;
import com.evlevan.crossdj.fragments.concrete.SoundCloudUploadLoginFragment;

import virtual.dj.mixer.circle.R;

public class ShareActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    public static final String UPLOAD_SERVICE_KEY = "upload_service";
    public static final String UPLOAD_SERVICE_INDEX_KEY = "upload_service_index";

    private ActionBarDrawerToggle mDrawerToggle;

    private UploadServiceAdapter mUploadAdapter;
    private Bundle mMixInfos;
    private String mCurrentFragmentTag;
    /**
     * Fallback index when no index is stored under UPLOAD_SERVICE_INDEX_KEY; onStart passes it to
     * onItemClick as an adapter position.
     */
    private int mCurrentIndex = 1;
    /**
     * Kept in step by manageFragmentBehaviour so that onNewIntent can re-check the service that is
     * showing.
     */
    private DjMixRemoteMedia.RemoteServices mCurrentService = DjMixRemoteMedia.RemoteServices.MIXCLOUD;
    /**
     * True between onStop and onStart; the onNewIntent callback reads it to skip fragment
     * transactions while the activity is stopped.
     */
    private boolean mStopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_activity);

        // Only the phone layout gets a drawer toggle. On tablets mDrawerToggle stays null, which
        // is why every later use checks it for null.
        if (!getResources().getBoolean(R.bool.isLayoutTablet)) {
            constructPhoneLayout();
        }

        // Set up the drawer.
        ListView listUploadServices = findViewById(R.id.listUploadServices);
        listUploadServices.setOnItemClickListener(this);
        // Set up the adapter
        mUploadAdapter = new UploadServiceAdapter(this);
        listUploadServices.setAdapter(mUploadAdapter);

        // This bundle later becomes the ShareFragment arguments, and manageFragmentBehaviour adds
        // UPLOAD_SERVICE_KEY to it.
        mMixInfos = getIntent().getBundleExtra("mix_infos");

        if (mMixInfos != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            String lastUploadServiceName = prefs.getString("last_upload_service", DjMixRemoteMedia.RemoteServices.MIXCLOUD.name());

            for (int i = 0; i < mUploadAdapter.getCount(); i++) {
                // Compares enum names, so the first adapter item whose service matches the stored
                // name is highlighted. If none matches, nothing is selected here, and onStart then
                // selects the stored index anyway.
                if (lastUploadServiceName.equals(mUploadAdapter.getItem(i).uploadService.name())) {
                    mUploadAdapter.setSelected(i);
                    break;
                }
            }
        } else {//No mix infos: come back to the home activity
            // Starts the app's own launcher activity with FLAG_ACTIVITY_CLEAR_TASK added, then
            // finishes this activity.
            Intent launchIntent = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launchIntent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStopped = true;
        // commit() writes synchronously, so the index is on disk before the next onStart reads it
        // back.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(ShareActivity.UPLOAD_SERVICE_INDEX_KEY, mCurrentIndex).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mStopped = false;
        // Uses the in-memory index as the default, so the first run keeps the field's initial
        // value of 1.
        mCurrentIndex = PreferenceManager.getDefaultSharedPreferences(this).getInt(ShareActivity.UPLOAD_SERVICE_INDEX_KEY, mCurrentIndex);
        // onItemClick reads only position, so it can be called with null parent and view to
        // rebuild the fragment for the restored index.
        onItemClick(null, null, mCurrentIndex, 0);
    }

    private void constructPhoneLayout() {
        //phone layout
        final DrawerLayout uploadServiceDrawerLayout = findViewById(R.id.uploadServiceDrawerLayout);
        uploadServiceDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        mDrawerToggle = new ActionBarDrawerToggle(this, uploadServiceDrawerLayout, R.string.open_drawer, R.string.close_drawer);

        // The toggle listens to drawer open and close events to keep the action-bar icon in step.
        uploadServiceDrawerLayout.setDrawerListener(mDrawerToggle);

        // Shows the home button that ActionBarDrawerToggle uses to open and close the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Activate the navigation drawer toggle
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        final Uri uri = intent.getData();
        // Without a live DjMix instance the new intent is ignored.
        if (MixSession.getDjMixInstance() != null) {
            final ProgressDialog dialog = ProgressDialog.show(this, null, getString(R.string.loading), true);
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // Runs off the main thread. The result decides whether onPostExecute re-checks
                    // the fragment for the current service.
                    return MixSession.getDjMixInstance().remoteMedia().anotherInstanceStarted(uri.toString());
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    if (dialog != null) dialog.dismiss();
                    // A true result re-checks the current service, so a service that now has auth
                    // info swaps its login fragment for the share form. While stopped, onStart
                    // re-checks the current service instead.
                    if (aBoolean && !mStopped) {
                        manageFragmentBehaviour(mCurrentService);
                    }
                }
            }.execute();
        }
    }

    /**
     * Shows the correct fragment for a service, reusing earlier ones by tag. Example: if the tag
     * is "MIXCLOUD::login" and auth info now exists, the wanted tag is "MIXCLOUD::logged". The old
     * fragment is detached, and the ShareFragment with that tag is reattached, or added if none
     * exists. If the old tag already equals the wanted one, nothing changes.
     */
    public void manageFragmentBehaviour(DjMixRemoteMedia.RemoteServices service) {
        boolean loggedIn = MixSession.getDjMixInstance().remoteMedia().hasAuthInfo(service);
        FragmentManager fm = getSupportFragmentManager();

        final String oldFragmentTag = mCurrentFragmentTag;
        if (!TextUtils.isEmpty(oldFragmentTag)) {
            // Here "logged" means the fragment already on screen matches the current login state,
            // so there is nothing to swap.
            boolean logged = (loggedIn ? TextUtils.equals(oldFragmentTag, service.name() + "::logged") : TextUtils.equals(oldFragmentTag, service.name() + "::login"));
            if (logged) return;
            else {
                final Fragment fragmentFound = fm.findFragmentByTag(oldFragmentTag);
                if (fragmentFound != null) {
                    // Detach instead of remove keeps the fragment in the manager, so it can be
                    // reattached by tag later without being rebuilt.
                    fm.beginTransaction().detach(fragmentFound).commit();
                }
            }
        }

        Fragment fragmentFound;
        if (loggedIn) {
            mCurrentFragmentTag = service.name() + "::logged";
            fragmentFound = fm.findFragmentByTag(mCurrentFragmentTag);
            if (fragmentFound == null) {
                // Writes into the shared mix bundle so ShareFragment.onCreate can parse the
                // service name back with valueOf.
                mMixInfos.putString(UPLOAD_SERVICE_KEY, service.name());
                fm.beginTransaction().add(R.id.share_frame_layout,
                        Fragment.instantiate(this, ShareFragment.class.getName(), mMixInfos), mCurrentFragmentTag).commit();
            } else if (fragmentFound.isDetached()) fm.beginTransaction().attach(fragmentFound).commit();
        } else {
            Class fragmentClass = null;
            mCurrentFragmentTag = service.name() + "::login";

            // Picks the login fragment class for the MIXCLOUD and SOUNDCLOUD constants.
            switch (service) {
                case MIXCLOUD:
                    fragmentClass = MixCloudLoginFragment.class;
                    break;
                case SOUNDCLOUD:
                    fragmentClass = SoundCloudUploadLoginFragment.class;
                    break;
            }

            fragmentFound = fm.findFragmentByTag(mCurrentFragmentTag);
            // Login fragments get no arguments, unlike ShareFragment.
            if (fragmentFound == null)
                fm.beginTransaction().add(R.id.share_frame_layout, Fragment.instantiate(this, fragmentClass.getName(), null), mCurrentFragmentTag).commit();
            else if (fragmentFound.isDetached()) fm.beginTransaction().attach(fragmentFound).commit();
        }
        mCurrentService = service;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the adapter, and its item carries the service enum that decides
        // which fragment is shown.
        final DjMixRemoteMedia.RemoteServices service = mUploadAdapter.getItem(position).uploadService;
        mCurrentIndex = position;
        manageFragmentBehaviour(service);

        // Update selected item and title, then close the drawer
        mUploadAdapter.setSelected(position);
        // A non-null toggle means the phone layout is in use, so a DrawerLayout exists to close.
        if (mDrawerToggle != null) {
            ((DrawerLayout) findViewById(R.id.uploadServiceDrawerLayout)).closeDrawers();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mightCrash(keyCode)) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {

        if (mightCrash(keyCode)) {
            openOptionsMenu();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * True only for KEYCODE_MENU on devices whose Build.BRAND equals "LGE" ignoring case and whose
     * SDK is JELLY_BEAN or lower. onKeyDown then consumes the press, and onKeyUp opens the options
     * menu itself.
     */
    private boolean mightCrash(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_MENU &&
                "LGE".equalsIgnoreCase(Build.BRAND) &&
                Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
    }
}
