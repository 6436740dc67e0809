// Stand-in for the native mix engine's remote media services (accounts, queries, uploads), kept on this machine.
package com.evlevan.common.djmix.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.evlevan.common.djmix.DjMixDroidDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each service is a folder of this app: an upload copies the mix there with its details, and a
 * query lists what that folder holds (newest first). Tokens and user properties are kept in the
 * preferences; a login issues a token and hands it back through the login redirect to the
 * current activity, as the service's web page would.
 */
public class DjMixRemoteMedia extends DjMixListening {

    public enum RemoteServices {SOUNDCLOUD, MIXCLOUD, RDIO}

    public enum ListenableParam {REMOTE_ITEM, GLOBAL_UPLOAD_STARTED, GLOBAL_UPLOAD_TERMINATED, GLOBAL_UPLOAD_CANCELLED}

    private static final String[] serviceNames = {"SoundCloud", "Mixcloud", "Rdio"};
    private static final String LOGIN_SCHEME = "djmix-login";

    private static final class Upload {
        final Properties details = new Properties();
        volatile boolean cancelled;
    }

    private Context context;
    private SharedPreferences accounts;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private Upload preparedUpload;
    private volatile Properties queryResult = new Properties();

    public void init(Context context) {
        this.context = context.getApplicationContext();
        accounts = context.getSharedPreferences("remote_media", Context.MODE_PRIVATE);
    }

    private File folder(RemoteServices service) {
        File folder = new File(new File(context.getFilesDir(), "remote_media"), service.name());
        folder.mkdirs();
        return folder;
    }

    public String getServiceName(RemoteServices service) {
        return serviceNames[service.ordinal()];
    }

    public String getRemoteMediaUserProperty(RemoteServices service, String property) {
        return accounts.getString(service.name() + "." + property, null);
    }

    public boolean hasAuthInfo(RemoteServices service) {
        return getAuthToken(service) != null;
    }

    public String getAuthToken(RemoteServices service) {
        return getRemoteMediaUserProperty(service, "token");
    }

    public void setRemoteMediaAccessToken(RemoteServices service, String token) {
        accounts.edit().putString(service.name() + ".token", token).apply();
    }

    public void setRemoteMediaLogout(RemoteServices service) {
        accounts.edit().remove(service.name() + ".token").apply();
    }

    /** Without a token, opens the login redirect on the current activity with a new token. */
    public void ensureLogin(RemoteServices service) {
        Activity activity = DjMixJuce.currentActivity;
        if (!hasAuthInfo(service) && activity != null) {
            activity.startActivity(new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .setData(Uri.parse(LOGIN_SCHEME + "://" + service.name() + "?access_token=" + UUID.randomUUID())));
        }
    }

    /** Takes the token of a login redirect; false for any other uri. */
    public boolean anotherInstanceStarted(String uri) {
        Uri parsed = Uri.parse(uri);
        String token = parsed.getQueryParameter("access_token");
        if (!LOGIN_SCHEME.equals(parsed.getScheme()) || token == null) {
            return false;
        }
        setRemoteMediaAccessToken(RemoteServices.valueOf(parsed.getHost()), token);
        return true;
    }

    /** The file of an item a query listed. */
    public String getUrl(RemoteServices service, String downloadId) {
        return new File(folder(service), downloadId).getAbsolutePath();
    }

    /** Sends REMOTE_ITEM with the tag for each item in turn, before returning. */
    public void query(RemoteServices service, String path, String search, int offset, int limit, int tag) {
        File[] details = folder(service).listFiles();
        Arrays.sort(details);
        int index = 0;
        for (int i = details.length - 1; i >= 0 && index < offset + limit; i--) {
            if (!details[i].getName().endsWith(".properties")) continue;
            Properties item = new Properties();
            try (InputStream in = new FileInputStream(details[i])) {
                item.load(in);
            } catch (IOException e) {
                continue;
            }
            if (search != null && !item.getProperty("title", "").toLowerCase().contains(search.toLowerCase())) continue;
            if (index++ < offset) continue;
            queryResult = item;
            call(CBTarget.REMOTE, 0, ListenableParam.REMOTE_ITEM.name(), tag);
        }
    }

    public String getQueryResultProperty(String property) {
        return queryResult.getProperty(property);
    }

    public boolean registerListener(ListenableParam param, String callbackName, Object listener) {
        return register(CBTarget.REMOTE, 0, param.name(), callbackName,
                param == ListenableParam.REMOTE_ITEM ? "(I)V" : "(Ljava/lang/String;)V", listener);
    }

    public boolean unRegisterListener(Object listener) {
        unregister(CBTarget.REMOTE, null, listener);
        return true;
    }

    /** An upload task is named "service:file:title"; "service:file" finds it too. */
    private String taskName(String key) {
        for (String name : uploads.keySet()) {
            if (name.equals(key) || name.startsWith(key + ":")) return name;
        }
        return null;
    }

    public boolean registerListenerToUploadTask(String key, String param, String className, String callbackName, String sig, Object listener) {
        String name = taskName(key);
        return name != null && register(CBTarget.UPLOAD, name, param, callbackName, sig, listener);
    }

    public void unRegisterListenerFromUploadTask(String key, Object listener) {
        String name = taskName(key);
        unregister(CBTarget.UPLOAD, name != null ? name : key, listener);
    }

    public void cancelUpload(String key) {
        String name = taskName(key);
        if (name != null) {
            uploads.get(name).cancelled = true;
        }
    }

    public void createUploadDetails(RemoteServices service, String file, String title, String description, String artwork, String tags) {
        preparedUpload = new Upload();
        preparedUpload.details.setProperty("fullpath", file);
        preparedUpload.details.setProperty("title", title);
        preparedUpload.details.setProperty("description", description);
        preparedUpload.details.setProperty("genre", tags);
        preparedUpload.details.setProperty("artworkUrl", artwork == null ? "" : artwork.contains("://") ? artwork : Uri.fromFile(new File(artwork)).toString());
        preparedUpload.details.setProperty("trackList", "");
    }

    public void addTrackEntry(String first, String second, long startTime) {
        Properties details = preparedUpload.details;
        details.setProperty("trackList", details.getProperty("trackList") + startTime + " " + first + " - " + second + "\n");
    }

    public void fillSoundCloudExtraUploadDetails(String tags, String privacy, boolean postTrackListAsComments) {
        preparedUpload.details.setProperty("tagList", tags);
        preparedUpload.details.setProperty("privacy", privacy);
        preparedUpload.details.setProperty("trackListAsComments", String.valueOf(postTrackListAsComments));
    }

    /**
     * Copies the prepared mix into the service's folder on the calling thread, reporting the task
     * as started, its progress (0..100) and then terminated, or cancelled when cancelUpload was
     * called or the service has no login.
     */
    public void uploadTrack(RemoteServices service) {
        Upload upload = preparedUpload;
        preparedUpload = null;
        File source = new File(upload.details.getProperty("fullpath"));
        String name = getServiceName(service) + ":" + source.getPath() + ":" + upload.details.getProperty("title");
        uploads.put(name, upload);
        call(CBTarget.REMOTE, 0, ListenableParam.GLOBAL_UPLOAD_STARTED.name(), name);
        call(CBTarget.UPLOAD, name, "upload_started", name);
        String id = System.currentTimeMillis() + source.getName().replaceAll(".*(\\.[^.]*)$", "$1");
        File target = new File(folder(service), id);
        boolean done = hasAuthInfo(service);
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] chunk = new byte[64 * 1024];
            long copied = 0;
            for (int n; done && (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
                copied += n;
                call(CBTarget.UPLOAD, name, "upload_progress", 100f * copied / source.length());
                done = !upload.cancelled;
            }
        } catch (IOException e) {
            done = false;
        }
        if (done) {
            Properties details = upload.details;
            details.setProperty("name", details.getProperty("title"));
            details.setProperty("id", id);
            details.setProperty("downloadID", id);
            details.setProperty("trackUniqueID", id);
            details.setProperty("fullpath", target.getAbsolutePath());
            details.setProperty("permalink", Uri.fromFile(target).toString());
            details.setProperty("duration", String.valueOf(DjMixDroidDecoder.getTrackSize(source.getPath())));
            details.setProperty("dateCreated", String.valueOf(System.currentTimeMillis()));
            try (OutputStream out = new FileOutputStream(new File(folder(service), id + ".properties"))) {
                details.store(out, null);
            } catch (IOException e) {
                done = false;
            }
        }
        if (!done) {
            target.delete();
        }
        call(CBTarget.UPLOAD, name, done ? "upload_terminated" : "upload_cancelled", name);
        call(CBTarget.REMOTE, 0, (done ? ListenableParam.GLOBAL_UPLOAD_TERMINATED : ListenableParam.GLOBAL_UPLOAD_CANCELLED).name(), name);
        uploads.remove(name);
        unregisterAll(CBTarget.UPLOAD, name);
    }
}
