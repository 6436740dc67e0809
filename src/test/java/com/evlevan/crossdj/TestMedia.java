package com.evlevan.crossdj;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's media store and music for a test run: a SQLite media store provider (Robolectric
 * has none), tracks written to the Music folder that the app's decoder can read, and a media
 * scanner for the test classes that declare {@code @Config(shadows = TestMedia.Scanner.class)}.
 */
public class TestMedia {

    private static final String AUDIO = "_data TEXT, _display_name TEXT, title TEXT, date_added INTEGER, date_modified INTEGER,"
            + " duration INTEGER, artist_id INTEGER, artist TEXT, composer TEXT, album_id INTEGER, album TEXT, year INTEGER,"
            + " track INTEGER, is_music INTEGER DEFAULT 1, is_drm INTEGER DEFAULT 0, mime_type TEXT";
    private static final String AUDIO_COLUMNS = AUDIO.replaceAll(" [A-Z]+( DEFAULT \\d)?", "").replace(",", ", a.");

    /** Registers the media store provider; call before AppHost.launch(). */
    public static void install() {
        Robolectric.setupContentProvider(Provider.class, MediaStore.AUTHORITY);
        // The storage root holds the Music folder, as on a device.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
    }

    /**
     * Writes a track of clicks at that bpm (16-bit stereo PCM, 44.1 kHz) in the Music folder, lets the media
     * extractor read it and adds it to the media store. Returns its media store id.
     */
    public static long addTrack(String title, String artist, String album, double bpm, int seconds) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        dir.mkdirs();
        File file = writeAudio(new File(dir, title + ".wav"), bpm, seconds);
        ContentValues v = new ContentValues();
        v.put("_data", file.getPath());
        v.put("_display_name", file.getName());
        v.put("title", title);
        v.put("artist", artist);
        v.put("artist_id", artist.hashCode() & 0xffff);
        v.put("album", album);
        v.put("album_id", album.hashCode() & 0xffff);
        v.put("duration", seconds * 1000);
        v.put("date_added", System.currentTimeMillis() / 1000);
        v.put("mime_type", "audio/x-wav");
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v));
    }

    /** Writes a track of clicks at that bpm (16-bit stereo PCM, 44.1 kHz) to the file and lets the media extractor read it. */
    public static File writeAudio(File file, double bpm, int seconds) {
        int frames = 44100 * seconds;
        ByteBuffer pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN);
        double beat = 44100 * 60 / bpm;
        for (int f = 0; f < frames; f++) {
            int inBeat = (int) (f % beat);
            short s = (short) (inBeat < 2000 ? 20000 * Math.sin(2 * Math.PI * 440 * inBeat / 44100) * (1 - inBeat / 2000.0) : 0);
            pcm.putShort(s).putShort(s);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            h.put("RIFF".getBytes()).putInt(36 + frames * 4).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                    .putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16)
                    .put("data".getBytes()).putInt(frames * 4);
            out.write(h.array());
            out.write(pcm.array());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 44100, 2);
        format.setLong(MediaFormat.KEY_DURATION, seconds * 1000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, pcm.array());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
        return file;
    }

    /** Lets the media extractor read a copy of a track written here (e.g. one a remote service keeps). */
    public static void addCopy(File wav) {
        try {
            addWav(wav.getPath(), Files.readAllBytes(wav.toPath()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the media extractor read, at that path, a 16-bit PCM WAV file made elsewhere (e.g. a sample the app ships). */
    public static void addWav(String path, byte[] b) {
        ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int channels = h.getShort(22), rate = h.getInt(24);
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, channels);
        format.setLong(MediaFormat.KEY_DURATION, (b.length - 44) / (2 * channels) * 1000000L / rate);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, Arrays.copyOfRange(b, 44, b.length));
    }

    /**
     * content://media/external/audio/ + media, albums, artists(/#/albums), genres(/#/members),
     * playlists(/#/members(/#)); an update of members/#?move=true moves that item to PLAY_ORDER.
     */
    public static class Provider extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String sql : new String[]{
                    "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + AUDIO + ")",
                    "CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist, artist_id, COUNT(*) AS numsongs"
                            + " FROM audio GROUP BY album_id",
                    // an artist's albums: each album with a track of theirs
                    "CREATE VIEW artists_albums AS SELECT album_id AS _id, album_id, album, artist, artist_id, COUNT(*) AS numsongs"
                            + " FROM audio GROUP BY artist_id, album_id",
                    "CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums,"
                            + " COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id",
                    "CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
                    "CREATE TABLE genres_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, genre_id INTEGER, audio_id INTEGER)",
                    "CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                            + " date_added INTEGER, date_modified INTEGER)",
                    "CREATE TABLE playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                            + " audio_id INTEGER, play_order INTEGER)",
                    // As Android's media provider does, a playlist's members go with the playlist.
                    "CREATE TRIGGER playlists_cleanup DELETE ON playlists BEGIN DELETE FROM playlists_map WHERE playlist_id = old._id; END",
                    "CREATE VIEW genres_members AS SELECT m.*, a." + AUDIO_COLUMNS + " FROM genres_map m JOIN audio a ON a._id = m.audio_id",
                    "CREATE VIEW playlists_members AS SELECT m.*, a." + AUDIO_COLUMNS + " FROM playlists_map m JOIN audio a ON a._id = m.audio_id"})
                db.execSQL(sql);
            return true;
        }

        /** {table read, table written, column of the id in the path or null, that id}. */
        private static String[] route(Uri uri) {
            List<String> s = uri.getPathSegments();
            String kind = s.get(2), id = s.size() > 3 ? s.get(3) : null;
            if (s.size() > 4)
                return new String[]{kind.equals("artists") ? "artists_albums" : kind + "_members", kind + "_map",
                        kind.equals("artists") ? "artist_id" : kind.substring(0, kind.length() - 1) + "_id", id};
            String table = kind.equals("media") ? "audio" : kind;
            return new String[]{table, table, id == null ? null : "_id", id};
        }

        private static String where(String[] r, String selection) {
            return r[2] == null ? selection : DatabaseUtils.concatenateWhere(selection, r[2] + "=" + Long.parseLong(r[3]));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String[] r = route(uri);
            Cursor c = db.query(r[0], projection, where(r, selection), args, null, null, sortOrder);
            c.setNotificationUri(getContext().getContentResolver(), uri);
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String[] r = route(uri);
            values = new ContentValues(values);
            if (r[2] != null)
                values.put(r[2], Long.parseLong(r[3]));
            long id = db.insert(r[1], null, values);
            changed(uri);
            return id < 0 ? null : ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            String[] r = route(uri);
            if (uri.getBooleanQueryParameter("move", false)) {
                // members/<from>?move=true: the item at position <from> goes to position PLAY_ORDER.
                List<Long> ids = new ArrayList<>(), orders = new ArrayList<>();
                try (Cursor c = db.query(r[1], new String[]{"_id", "play_order"}, where(r, null), null, null, null, "play_order")) {
                    while (c.moveToNext()) {
                        ids.add(c.getLong(0));
                        orders.add(c.getLong(1));
                    }
                }
                ids.add(values.getAsInteger("play_order"), ids.remove(Integer.parseInt(uri.getLastPathSegment())));
                for (int i = 0; i < ids.size(); i++)
                    db.execSQL("UPDATE " + r[1] + " SET play_order=" + orders.get(i) + " WHERE _id=" + ids.get(i));
                // The whole members list changed, as observers of the list hear it.
                changed(MediaStore.Audio.Playlists.Members.getContentUri("external", Long.parseLong(r[3])));
                return 1;
            }
            int n = db.update(r[1], values, where(r, selection), args);
            changed(uri);
            return n;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            String[] r = route(uri);
            int n = db.delete(r[1], where(r, selection), args);
            changed(uri);
            return n;
        }

        private void changed(Uri uri) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * The media scanner: adds each file to the media store (install() first) as Android adds an
     * untagged one (title from its name, album from its folder), then calls back with its uri.
     */
    @Implements(MediaScannerConnection.class)
    public static class Scanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, OnScanCompletedListener callback) {
            ContentResolver resolver = context.getContentResolver();
            for (String path : paths) {
                File file = new File(path);
                Uri uri = null;
                try (Cursor c = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=?", new String[]{path}, null)) {
                    if (c.moveToFirst())
                        uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
                }
                if (uri == null && file.isFile()) {
                    long durationMs;
                    MediaExtractor extractor = new MediaExtractor();
                    try {
                        extractor.setDataSource(path);
                        durationMs = extractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION) / 1000;
                    } catch (Exception e) {
                        // Not registered with the extractor: a WAV file's length from its header's byte rate.
                        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                            in.seek(28);
                            durationMs = (file.length() - 44) * 1000 / Integer.reverseBytes(in.readInt());
                        } catch (Exception notWav) {
                            durationMs = 0;
                        }
                    }
                    extractor.release();
                    String name = file.getName();
                    ContentValues v = new ContentValues();
                    v.put("_data", path);
                    v.put("_display_name", name);
                    v.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
                    v.put("album", file.getParentFile().getName());
                    v.put("duration", durationMs);
                    v.put("date_added", System.currentTimeMillis() / 1000);
                    uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
                }
                if (callback != null)
                    callback.onScanCompleted(path, uri);
            }
        }
    }
}
