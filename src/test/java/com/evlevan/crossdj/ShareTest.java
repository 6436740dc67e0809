/*
 * Drives the app under Robolectric to share a mix to MixCloud and SoundCloud, follow the upload's
 * notification, and use the collection's SoundCloud login, account and library screens. Before
 * each test, start() gives My Mixes one playable mix and launches the app into the shared host
 * field, which every helper reads. The helpers chain: openCollection opens the collection from
 * deck A, openShare goes from there to the mix's share form, and publish fills and confirms that
 * form. Results are read back from the notification on the "upload_key" channel and from the
 * .properties files a service keeps under files/remote_media/<service>. SlowNetwork hooks the
 * upload-started listener to hold an upload while a test acts.
 */
package com.evlevan.crossdj;

import static com.evlevan.crossdj.DeckTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.utils.AuthTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import virtual.dj.mixer.circle.R;

/** Sharing a mix to SoundCloud and MixCloud, the upload's notification, and the SoundCloud screens of the collection. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Shorthand for the SoundCloud key passed to the auth and remote-media calls below.
     */
    private static final DjMixRemoteMedia.RemoteServices SOUNDCLOUD = DjMixRemoteMedia.RemoteServices.SOUNDCLOUD;
    /**
     * Set anew in start() before each test.
     */
    private AppHost host;

    /** A 10 s mix in My Mixes, inserted as the recorder's finish does, then the app started. */
    @Before
    public void start() {
        // The media store provider is registered before launch so that the app's first queries
        // reach it.
        TestMedia.install();
        // Writes a 10 s "Mix One.wav" at 120 bpm into the Music folder and lets the extractor and
        // player read it; the My Mixes row below points at that same file.
        TestMedia.addTrack("Mix One", "Me", "Mixes", 120, 10);
        host = AppHost.launch();
        ContentValues mix = new ContentValues();
        mix.put("title", "Mix One");
        mix.put("duration", 10000);
        // Same path that addTrack wrote: the Music folder plus title + ".wav".
        mix.put("_data", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Mix One.wav").getPath());
        host.app.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, mix);
    }

    /**
     * The login button signs in to MixCloud with no credential entry, and the form then shows the
     * mix title.
     */
    @Test
    public void mixCloudLogInAndOut() {
        Activity share = openShare();
        share.findViewById(R.id.loginBtn).performClick();
        host.settle();
        assertTrue(remoteMedia().hasAuthInfo(DjMixRemoteMedia.RemoteServices.MIXCLOUD));
        assertEquals("Mix One", text(share, R.id.mixTitle));
        // Logging out asks for confirmation; the positive button confirms, after which the form is
        // gone and the login button is back.
        share.findViewById(R.id.logoutBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(remoteMedia().hasAuthInfo(DjMixRemoteMedia.RemoteServices.MIXCLOUD));
        assertNotNull(share.findViewById(R.id.loginBtn));
        assertNull(share.findViewById(R.id.mixTitle));
    }

    @Test
    public void shareToMixCloud() throws IOException {
        Activity share = openShare();
        share.findViewById(R.id.loginBtn).performClick();
        host.settle();
        // The share screen opens on MixCloud, whose tags label ends with the MixCloud limit.
        assertTrue(text(share, R.id.mixTagsLabel).endsWith("Only 4 tags allowed."));
        ((TextView) share.findViewById(R.id.mixTitle)).setText("Sunday Set");
        // The cover opens a chooser; item 1 is the camera, as the action checked below shows.
        share.findViewById(R.id.cover).performClick();
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        host.settle();
        // The last intent the app sent outside itself.
        Intent camera = host.outside.get(host.outside.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes the picture to the file the covers provider granted.
        Uri picture = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(host.app.getExternalFilesDir("upload"), picture.getLastPathSegment()).toPath(), new byte[]{1, 2, 3});
        // The result carries no data, so the app has to read the picture from the file it asked
        // the camera to fill.
        shadowOf(share).receiveResult(camera, Activity.RESULT_OK, null);
        publish(share);
        // Publishing closes the share screen at once while the upload goes on.
        assertTrue(share.isDestroyed());
        waitFor(host, () -> host.app.getString(R.string.upload_file_to_service_terminated, "Sunday Set", "Mixcloud").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Upload finished", notificationText());
        // With the ongoing flag cleared, the finished notification can be dismissed.
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
        Properties up = uploaded("MIXCLOUD");
        assertEquals("Sunday Set", up.getProperty("title"));
        assertEquals("Live at home", up.getProperty("description"));
        // The tags text set in publish() arrives as the genre.
        assertEquals("house,live", up.getProperty("genre"));
        assertEquals(3, new File(URI.create(up.getProperty("artworkUrl"))).length());
    }

    /** The uploaded mix then shows in the collection's SoundCloud library and loads on a deck. */
    @Test
    public void shareToSoundCloud() throws IOException {
        // A stored token makes the SoundCloud form open already logged in.
        AuthTask.saveTokenSetting(SOUNDCLOUD, "token-1", null);
        Activity share = shareToSoundCloudForm();
        // The private option and the track-list box come back below as privacy "private" and
        // trackListAsComments "true".
        share.findViewById(R.id.privacyPrivate).performClick();
        share.findViewById(R.id.postTrackListCheckBox).performClick();
        publish(share);
        waitFor(host, () -> "Upload finished".equals(notificationText()));
        Properties up = uploaded("SOUNDCLOUD");
        assertEquals("Mix One", up.getProperty("title"));
        assertEquals("house,live", up.getProperty("genre"));
        assertEquals("private", up.getProperty("privacy"));
        assertEquals("true", up.getProperty("trackListAsComments"));
        // No cover was chosen, so the default artwork is sent.
        assertTrue(up.getProperty("artworkUrl").endsWith("/upload/defaultArtwork.png"));
        // Registers each .wav the service keeps with the media extractor so that a deck can load
        // it.
        for (File f : new File(host.app.getFilesDir(), "remote_media/SOUNDCLOUD").listFiles())
            if (f.getName().endsWith(".wav"))
                TestMedia.addCopy(f);
        Activity collection = host.current();
        ((NavigationView) collection.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_soundcloud, 0);
        host.settle();
        RecyclerView list = collection.findViewById(R.id.recycler_view);
        // Waits until the SoundCloud list has bound its first row to the uploaded mix.
        waitFor(host, () -> list.getChildCount() > 0 && "Mix One".equals(text(list.getChildAt(0), R.id.song_title_text_view)));
        // Clicking the row opens the DJ screen with the mix on deck A.
        list.getChildAt(0).performClick();
        waitFor(host, () -> host.current() instanceof CrossDJActivity);
        assertEquals("Mix One", text(host.current().findViewById(R.id.deck_a), R.id.deck_title));
    }

    /**
     * The upload is held at its first progress report (a slow network) while the notification's Cancel is pressed;
     * that Cancel stops no later upload.
     */
    @Test
    public void cancelUploadFromNotification() throws Exception {
        Activity share = openShare();
        share.findViewById(R.id.loginBtn).performClick();
        host.settle();
        // registerListener names the callback by method, so SlowNetwork.started runs when an
        // upload starts.
        SlowNetwork network = new SlowNetwork();
        remoteMedia().registerListener(DjMixRemoteMedia.ListenableParam.GLOBAL_UPLOAD_STARTED, "started", network);
        publish(share);
        waitFor(host, () -> host.app.getString(R.string.upload_in_progress).equals(notificationText()));
        // At least one progress report reached the notification before the upload was held.
        assertTrue(notification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // Sends the notification's first action, its Cancel.
        notification().actions[0].actionIntent.send();
        host.settle();
        // The hold ends only after Cancel has been handled, so the upload's next step finds itself
        // cancelled.
        network.release.countDown();
        waitFor(host, () -> host.app.getString(R.string.upload_file_to_service_cancelled, "Mix One", "Mixcloud").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(host.app.getString(R.string.upload_canceled), notificationText());
        // The cancelled upload leaves the MIXCLOUD folder empty.
        assertEquals(0, new File(host.app.getFilesDir(), "remote_media/MIXCLOUD").list().length);
        // A second upload, under another title (uploads run one at a time): the Cancel still shown on the
        // first one's notification does not stop it.
        Notification first = notification();
        SlowNetwork second = new SlowNetwork();
        remoteMedia().registerListener(DjMixRemoteMedia.ListenableParam.GLOBAL_UPLOAD_STARTED, "started", second);
        ((RecyclerView) host.current().findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.shareMixButton).performClick();
        host.settle();
        ((TextView) host.current().findViewById(R.id.mixTitle)).setText("Take Two");
        publish(host.current());
        final String started = host.app.getString(R.string.upload_file_to_service_started, "Take Two", "Mixcloud");
        // The started toast means the second upload is under way.
        waitFor(host, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return started.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // The stale Cancel from the first notification is sent while the second upload is held.
        first.actions[0].actionIntent.send();
        host.settle();
        second.release.countDown();
        // Waits for any later toast, which must then be the finished one and not a cancelled one.
        waitFor(host, new BooleanSupplier() {
            public boolean getAsBoolean() {
                return !started.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(host.app.getString(R.string.upload_file_to_service_terminated, "Take Two", "Mixcloud"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareFormCancelAndOffline() {
        // A token and a stored user name, with no active network, open the form offline.
        AuthTask.saveTokenSetting(SOUNDCLOUD, "token-1", null);
        host.app.getSharedPreferences("remote_media", 0).edit().putString("SOUNDCLOUD.UserName", "djsam").commit();
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity share = shareToSoundCloudForm();
        // Offline, the form shows its no-internet layout and leaves the stored name "djsam"
        // unshown.
        assertEquals(View.VISIBLE, share.findViewById(R.id.noInternetLayout).getVisibility());
        assertEquals("", text(share, R.id.loggedName));
        // The form's Cancel closes the screen within 300 ms and posts no upload notification.
        share.findViewById(R.id.cancelPublishButton).performClick();
        host.runFor(300);
        assertTrue(share.isDestroyed());
        assertNull(notification());
    }

    /** The password grant goes to SoundCloud's own server, unreachable here: sockets go to a closed proxy port. */
    @Test
    public void soundCloudLogInErrors() {
        // Every URI gets a SOCKS proxy on local port 1, so each connection fails and the login
        // request cannot succeed.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1)));
            }

            // Failed connections are ignored here; the app sees the error.
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        Activity collection = openCollection();
        collection.findViewById(R.id.cloud_login).performClick();
        host.settle();
        ((TextView) collection.findViewById(R.id.soundcloudEmail)).setText("dj@example.com");
        collection.findViewById(R.id.soundcloudLoginBtn).performClick();
        waitFor(host, () -> host.app.getString(R.string.need_to_fill_email_password_to_log_in_to_soundcloud).equals(ShadowToast.getTextOfLatestToast()));
        ((TextView) collection.findViewById(R.id.soundcloudPassword)).setText("secret");
        // With both fields filled, the unreachable server gives the login-failed toast and leaves
        // no auth info.
        collection.findViewById(R.id.soundcloudLoginBtn).performClick();
        waitFor(host, () -> host.app.getString(R.string.cannot_log_in_to_your_soundcloud_account_try_again).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(remoteMedia().hasAuthInfo(SOUNDCLOUD));
        assertNotNull(collection.findViewById(R.id.soundcloudLoginBtn));
    }

    @Test
    public void soundCloudAccountPageAndLogOut() {
        AuthTask.saveTokenSetting(SOUNDCLOUD, "token-1", null);
        // Account details are read from "remote_media" preferences under keys of the form
        // "SOUNDCLOUD.<field>".
        host.app.getSharedPreferences("remote_media", 0).edit().putString("SOUNDCLOUD.UserName", "djsam")
                .putString("SOUNDCLOUD.followers_count", "12").putString("SOUNDCLOUD.track_count", "3")
                .putString("SOUNDCLOUD.public_favorites_count", "7").commit();
        Activity collection = openCollection();
        assertEquals("djsam", text(collection, R.id.loggedName));
        // Joins the three counts so that one assertion checks followers, streams and favorites.
        assertEquals("12 3 7", text(collection, R.id.loggedFollowers) + " " + text(collection, R.id.loggedStreams) + " " + text(collection, R.id.loggedFavorites));
        // Turned, the page reads the account again and shows its progress until it is read.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        collection.recreate();
        host.settle();
        // recreate() makes a new activity instance, so the page is looked up again.
        collection = host.current();
        assertEquals(View.VISIBLE, collection.findViewById(R.id.userInfoProgress).getVisibility());
        // The default executor is restored before the held tasks run, so later tasks run as usual.
        ShadowPausedAsyncTask.overrideExecutor(null);
        background.runAll();
        host.settle();
        assertEquals(View.GONE, collection.findViewById(R.id.userInfoProgress).getVisibility());
        assertEquals("djsam", text(collection, R.id.loggedName));
        // The menu's logout clears the SoundCloud auth and brings back the login form.
        shadowOf(collection).clickMenuItem(R.id.cloud_logout);
        host.settle();
        assertFalse(remoteMedia().hasAuthInfo(SOUNDCLOUD));
        assertNotNull(collection.findViewById(R.id.soundcloudLoginBtn));
    }

    /** Holds an upload at its first progress report until released. */
    static class SlowNetwork {
        /**
         * Counted down once, by the test, to let the held upload go on.
         */
        final CountDownLatch release = new CountDownLatch(1);

        /**
         * Receives the started task's id and registers progress on that task by method name with
         * the JVM descriptor "(F)V": one float, no result.
         */
        void started(String task) {
            MixSession.getDjMixInstance().remoteMedia().registerListenerToUploadTask(task, "upload_progress", null, "progress", "(F)V", this);
        }

        void progress(float percent) throws InterruptedException {
            // Blocks the thread reporting progress until released, or for at most 20 s; the await
            // result is ignored, so a timeout simply lets the upload go on.
            release.await(20, TimeUnit.SECONDS);
        }
    }

    /**
     * Goes through the MixSession singleton, the same one that SlowNetwork registers with.
     */
    private DjMixRemoteMedia remoteMedia() {
        return MixSession.getDjMixInstance().remoteMedia();
    }

    private Activity openCollection() {
        // The collection button of deck A; the screen is given 300 ms to open.
        host.current().findViewById(R.id.deck_a).findViewById(R.id.collection_btn).performClick();
        host.runFor(300);
        return host.current();
    }

    /** From the collection's My Mixes, the share button of the mix. */
    private Activity openShare() {
        Activity collection = openCollection();
        ((NavigationView) collection.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_mymixes, 0);
        host.runFor(300);
        ((RecyclerView) collection.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.shareMixButton).performClick();
        host.settle();
        return host.current();
    }

    private Activity shareToSoundCloudForm() {
        Activity share = openShare();
        ListView services = share.findViewById(R.id.listUploadServices);
        // Item 0 of the services list is SoundCloud, which shareToSoundCloud confirms by finding
        // the upload under SOUNDCLOUD.
        services.performItemClick(services.getChildAt(0), 0, 0);
        host.settle();
        return share;
    }

    /**
     * Always sets the same comments and tags, which the tests then find as description and genre.
     */
    private void publish(Activity share) {
        ((TextView) share.findViewById(R.id.mixComments)).setText("Live at home");
        ((TextView) share.findViewById(R.id.mixTags)).setText("house,live");
        share.findViewById(R.id.confirmPublishButton).performClick();
        host.settle();
    }

    private Notification notification() {
        // Only the first notification on the "upload_key" channel counts; null means no upload was
        // posted.
        for (Notification n : shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if ("upload_key".equals(n.getChannelId()))
                return n;
        return null;
    }

    private String notificationText() {
        Notification n = notification();
        // If the notification has no EXTRA_TEXT, String.valueOf gives "null" and not null.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The details the service keeps for the one mix uploaded to it. */
    private Properties uploaded(String service) throws IOException {
        // Loads every .properties file into one Properties, so a later file overwrites equal keys;
        // it expects one upload per service.
        Properties details = new Properties();
        for (File f : new File(host.app.getFilesDir(), "remote_media/" + service).listFiles())
            if (f.getName().endsWith(".properties"))
                try (FileInputStream in = new FileInputStream(f)) {
                    details.load(in);
                }
        return details;
    }

    private static String text(Object parent, int id) {
        // Takes an Activity or a View; any other parent, or a found view that is not a TextView,
        // throws ClassCastException.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

}
