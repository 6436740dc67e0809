/*
 * Robolectric tests drive the collection screens through their views the way a user does, using
 * static helpers that CollectionHistoryTest also imports. start() installs three tracks and
 * launches the app. It stores the AppHost both here and in DeckTest.host, so the @After quit
 * through DeckTest closes this same app. Each view helper acts on host.current() and then runs the
 * app for 300 ms. until() polls a condition while the app runs, and assertRows, row and assertDeck
 * wait through it before they assert, so a timeout fails with the values actually on screen.
 * rows() reads titles from the visible list, which list() resolves through the library pager's
 * current page when there is one.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.fragments.RecyclerViewFragment;
import com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import virtual.dj.mixer.circle.R;

/**
 * The collection screens, from the DJ screen's collection buttons, on tracks made for the run:
 * Alpha (Cid, One), Bravo (Ann, Two), Charlie (Bob, Two).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestMedia.Scanner.class, qualifiers = "+h900dp")
public class CollectionScreensTest {

    /**
     * This is shared state: start() sets it, and every helper and CollectionHistoryTest read it,
     * so start() must run before any helper is used.
     */
    static AppHost host;
    /**
     * These are media store ids from addTrack. genresToSongs uses them to add Alpha and Charlie to
     * a genre.
     */
    static long alpha, bravo, charlie;

    /** Quits the app the way the user does, so the next test starts it afresh. */
    @After
    public void quit() {
        // DeckTest's quit works on DeckTest.host, which start() points at this class's host.
        new DeckTest().quit();
    }

    static void start() {
        TestMedia.install();
        alpha = TestMedia.addTrack("Alpha", "Cid", "One", 120, 30);
        bravo = TestMedia.addTrack("Bravo", "Ann", "Two", 128, 20);
        charlie = TestMedia.addTrack("Charlie", "Bob", "Two", 90, 10);
        // The two assignments keep this class's helpers and DeckTest's helpers on the same running
        // app.
        host = DeckTest.host = AppHost.launch();
    }

    /** Opens the deck's collection with its button, then that drawer item. */
    static void open(int deck, int navItem) {
        deck(deck).findViewById(R.id.collection_btn).performClick();
        // settle brings the collection screen up before its drawer is used; without it,
        // host.current() could still be the DJ screen.
        host.settle();
        ((NavigationView) host.current().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navItem, 0);
        host.runFor(300);
    }

    static View deck(int deck) {
        // 0 selects deck A; any other number selects deck B.
        return host.current().findViewById(deck == 0 ? R.id.deck_a : R.id.deck_b);
    }

    static String deckTitle(int deck) {
        return ((TextView) deck(deck).findViewById(R.id.deck_title)).getText().toString();
    }

    static void tab(int page) {
        ((ViewGroup) ((ViewGroup) host.current().findViewById(R.id.pager_header)).getChildAt(0)).getChildAt(page).performClick();
        // Page indices as the tests use them: 0 shows playlists, 2 albums, 3 artists and 4 genres.
        host.runFor(300);
    }

    static void click(View v) {
        v.performClick();
        host.runFor(300);
    }

    static void menu(int item) {
        ((Toolbar) host.current().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        host.runFor(300);
    }

    static CharSequence title() {
        return ((AppCompatActivity) host.current()).getSupportActionBar().getTitle();
    }

    /** The list on screen: the shown page of the library pager, else the screen's list. */
    static RecyclerView list() {
        Fragment f = ((AppCompatActivity) host.current()).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // On the library pager, the fragment that holds the recycler view is the current page, not
        // the pager itself.
        if (f instanceof LocalLibraryPagerFragment)
            f = page(((LocalLibraryPagerFragment) f).getViewPager().getCurrentItem());
        return f.getView().findViewById(R.id.recycler_view);
    }

    /** A page of the library pager. */
    static Fragment page(int page) {
        // The page comes from the pager's adapter, so a page that is not shown, such as the genres
        // page in genresToSongs, can be inspected too.
        return ((LocalLibraryPagerFragment) ((AppCompatActivity) host.current()).getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).getPagerAdapter().getItem(page);
    }

    static TextView rowTitle(View row) {
        TextView t = row.findViewById(R.id.song_title_text_view);
        // Song rows carry song_title_text_view; other rows, such as albums, artists, folders,
        // playlists and mixes, are read through title_text_view.
        return t != null ? t : (TextView) row.findViewById(R.id.title_text_view);
    }

    static List<String> rows() {
        // Only rows laid out as child views are counted, so rows scrolled out of view would be
        // missing; the class's +h900dp qualifier gives a tall screen.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++)
            titles.add(rowTitle(list().getChildAt(i)).getText().toString());
        return titles;
    }

    /** Lets the app run until the condition holds (lists load in the background), at most 10 s. */
    static void until(BooleanSupplier condition) {
        // The condition is checked before each 50 ms run, and the deadline is 10 s of wall-clock
        // time. A timeout returns silently, so callers assert afterwards to get a failure message.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; host.runFor(50)) {
            try {
                // Exceptions thrown while views are swapped, such as a missing fragment or a null
                // view, count as "not yet" instead of failing the test.
                if (condition.getAsBoolean())
                    return;
            } catch (RuntimeException notYetOnScreen) {
                // the screen is still changing
            }
        }
    }

    /** The rows on screen, once loaded, are those titles. */
    static void assertRows(String... titles) {
        until(() -> rows().equals(Arrays.asList(titles)));
        // After the wait, assertEquals reports the rows actually shown if they never matched;
        // called with no titles, it checks for an empty list.
        assertEquals(Arrays.asList(titles), rows());
    }

    static View row(String title) {
        // Waiting first lets a row that is still loading be found; if it never appears, the error
        // names the rows that were there.
        until(() -> rows().contains(title));
        for (int i = 0; i < list().getChildCount(); i++)
            if (rowTitle(list().getChildAt(i)).getText().toString().equals(title))
                return list().getChildAt(i);
        throw new AssertionError(title + " not in " + rows());
    }

    static void assertDeck(int deck, String title) {
        // The deck title is set after the track loads, so the test polls before it compares.
        until(() -> deckTitle(deck).equals(title));
        assertEquals(title, deckTitle(deck));
    }

    /** Opens the row's popup menu with its button and picks that item. */
    static void popup(String row, int item) {
        // The popup opens from the row's own menu button; Robolectric then exposes it as the
        // application's latest popup window.
        click(row(row).findViewById(R.id.item_menu_image_button));
        ListView items = find(shadowOf(host.app).getLatestPopupWindow().getContentView(), ListView.class);
        // The item number serves as position and id, and the click goes to the laid-out child at
        // that position, so it follows the menu's order.
        items.performItemClick(items.getChildAt(item), item, item);
        host.runFor(300);
    }

    static Dialog dialog() {
        // This is the last dialog shown, which may already be dismissed; the save step in the
        // playlist test checks isShowing for that reason.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first, with the root checked first; it returns the first view of the type or null.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null)
                return t;
        }
        return null;
    }

    /** A finger on the list, frame by frame. */
    static void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // x and y are relative to the list. Down time and event time are both the current uptime,
        // and meta state is 0.
        list().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Settling after each event lets the list handle every frame before the next one is sent.
        host.settle();
    }

    @Test
    public void songsSortAndSearch() {
        start();
        open(0, R.id.nav_library);
        // The library opens on the Songs page, sorted by title.
        assertEquals("Songs", title());
        assertRows("Alpha", "Bravo", "Charlie");
        click(host.current().findViewById(R.id.sort_item));
        ListView columns = dialog().findViewById(R.id.sortChoice);
        // Sort column 1 orders by artist: Ann (Bravo), Bob (Charlie), Cid (Alpha).
        columns.performItemClick(null, 1, 1);
        assertRows("Bravo", "Charlie", "Alpha");
        // The same column again turns the order round; the choice outlives the screen.
        columns.performItemClick(null, 1, 1);
        dialog().dismiss();
        host.back();
        open(0, R.id.nav_library);
        // After the second pick of the same column, reopening the screen shows Cid, Bob, Ann, so
        // both the reversal and the column persisted.
        assertRows("Alpha", "Charlie", "Bravo");
        assertEquals("Artists \u2193", ((TextView) host.current().findViewById(R.id.sort_item)).getText().toString());
        SearchView search = (SearchView) ((Toolbar) host.current().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("an", false);
        assertRows("Bravo");
        // Clearing the query brings back every track in the saved reversed artist order.
        search.setQuery("", false);
        assertRows("Alpha", "Charlie", "Bravo");
    }

    @Test
    public void albumsToSongs() {
        start();
        open(0, R.id.nav_library);
        tab(2);
        // Bravo and Charlie share album Two, so three tracks give two album rows.
        assertRows("One", "Two");
        click(row("Two"));
        assertEquals("Two", title());
        assertRows("Bravo", "Charlie");
    }

    @Test
    public void artistsToAlbumsToSongs() {
        start();
        // Delta is added after launch, so Bob's albums show it only if the collection picks up the
        // new track.
        TestMedia.addTrack("Delta", "Bob", "Three", 100, 10);
        open(0, R.id.nav_library);
        tab(3);
        assertRows("Ann", "Bob", "Cid");
        click(row("Bob"));
        assertEquals("Bob", title());
        // Albums sort by name, and "Three" comes before "Two" because 'h' sorts before 'w'.
        assertRows("Three", "Two");
        click(row("Three"));
        assertRows("Delta");
        // Back goes up a list at a time, then to the DJ screen; the collection opens again where the user left it.
        host.back();
        assertRows("Three", "Two");
        host.back();
        assertRows("Ann", "Bob", "Cid");
        host.back();
        assertTrue(host.current() instanceof CrossDJActivity);
        // This time only the collection button is clicked, with no drawer pick, so the screen must
        // reopen on the last page shown.
        deck(0).findViewById(R.id.collection_btn).performClick();
        host.runFor(300);
        assertEquals("Artists", title());
        assertRows("Ann", "Bob", "Cid");
    }

    @Test
    public void genresToSongs() {
        start();
        open(0, R.id.nav_library);
        tab(3);
        assertRows("Ann", "Bob", "Cid");
        // A genre comes while the artists page shows: the genres page beside it reloads, and
        // leaves the artists' subtitle alone.
        ContentValues v = new ContentValues();
        v.put("name", "Rock");
        // The genre is created in the media store itself, not through the app.
        long rock = ContentUris.parseId(host.app.getContentResolver().insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, v));
        for (long track : new long[]{alpha, charlie}) {
            v = new ContentValues();
            v.put("audio_id", track);
            host.app.getContentResolver().insert(MediaStore.Audio.Genres.Members.getContentUri("external", rock), v);
        }
        // Page 4 is polled through its adapter while the artists page is still the one on screen.
        until(() -> ((RecyclerViewFragment) page(4)).getRecyclerViewAdapter().getItemCount() == 1);
        // The subtitle still counts the 3 artists, so the genres reload did not overwrite it.
        assertEquals("3 artists", ((AppCompatActivity) host.current()).getSupportActionBar().getSubtitle());
        tab(4);
        assertRows("Rock");
        click(row("Rock"));
        assertRows("Alpha", "Charlie");
    }

    @Test
    public void playlistsCreateAddReorderRemoveOpen() {
        start();
        open(0, R.id.nav_library);
        // One song from its row's menu, into a new playlist
        popup("Bravo", 0);
        ((AlertDialog) dialog()).getListView().performItemClick(null, 0, 0);
        // settle lets the name prompt appear before SamplerTest.name fills it.
        host.settle();
        SamplerTest.name(host, "Mine");
        tab(0);
        click(host.current().findViewById(R.id.create_playlist_btn));
        // The support-library AlertDialog class is needed for the cast below, because this screen
        // builds that kind of dialog, not android.app.AlertDialog.
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Other");
        click(((android.support.v7.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertRows("Mine", "Other");
        click(row("Mine"));
        assertRows("Bravo");
        // Several songs: a tap on a row and one on a box tick both
        menu(R.id.action_add_to_playlist);
        until(() -> host.current() instanceof AddPlaylistSongsActivity);
        // A plain performClick without a run is enough because the OK click that follows runs the
        // app.
        row("Alpha").performClick();
        row("Charlie").findViewById(R.id.song_to_add_check_box).performClick();
        click(host.current().findViewById(R.id.ok_btn));
        // New songs are added after the existing ones, in list order: Alpha, then Charlie.
        assertRows("Bravo", "Alpha", "Charlie");
        menu(R.id.action_edit_playlist);
        until(() -> host.current() instanceof EditPlaylistSongsActivity);
        // Drag Charlie by its handle to the top, then swipe Bravo away
        View handle = row("Charlie").findViewById(R.id.moveSongsButton);
        // Both positions are taken in window coordinates so their difference gives the handle's
        // centre in the list's own coordinates.
        int[] at = new int[2], listAt = new int[2];
        handle.getLocationInWindow(at);
        list().getLocationInWindow(listAt);
        float x = at[0] - listAt[0] + handle.getWidth() / 2f, y = at[1] - listAt[1] + handle.getHeight() / 2f;
        // Targets are read before the drag starts, since rows move during it; +5 places the finger
        // just inside each row's top edge.
        float alphaY = row("Alpha").getTop() + 5, bravoY = row("Bravo").getTop() + 5;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x, alphaY);
        touch(MotionEvent.ACTION_MOVE, x, bravoY);
        // Dragging Charlie up over Alpha's row and then Bravo's row drops it first: Charlie,
        // Bravo, Alpha.
        touch(MotionEvent.ACTION_UP, x, bravoY);
        assertRows("Charlie", "Bravo", "Alpha");
        y = row("Bravo").getTop() + 5;
        // A horizontal move from x 100 to 300 on Bravo's row, away from the handle, is a swipe,
        // and the swipe removes the row.
        touch(MotionEvent.ACTION_DOWN, 100, y);
        touch(MotionEvent.ACTION_MOVE, 150, y);
        touch(MotionEvent.ACTION_MOVE, 300, y);
        touch(MotionEvent.ACTION_UP, 300, y);
        assertRows("Charlie", "Alpha");
        // Back twice while the save runs (held till then): each press goes to the window on top, so
        // the save dialog takes both and the copy isn't discarded while it is being saved.
        final List<Runnable> save = new ArrayList<>();
        // While this executor is set, AsyncTasks started by the OK click are stored instead of
        // run, so the save stays pending while back is pressed.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                save.add(task);
            }
        });
        host.current().findViewById(R.id.ok_btn).performClick();
        // The default executor comes back at once, so only the save started by this click is held.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (int i = 0; i < 2; i++) {
            if (dialog().isShowing())
                dialog().onBackPressed();
            else
                host.current().onBackPressed();
        }
        // The first held task is the save; running it lets the screen finish and return to the
        // collection.
        save.get(0).run();
        until(() -> host.current() instanceof CollectionActivity);
        assertRows("Charlie", "Alpha");
        Cursor c = host.app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[]{"name"}, null, null, "name");
        // Still two playlists, Mine and Other: saving the edit did not add another.
        assertEquals(2, c.getCount());
        c.close();
    }

    @Test
    public void foldersBrowseScanAndPick() {
        start();
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        new File(music, "New").mkdirs();
        // Delta.wav is written to disk but not added to the media store, so the New folder starts
        // empty.
        TestMedia.writeAudio(new File(music, "New/Delta.wav"), 100, 5);
        open(0, R.id.nav_folders);
        // A track whose bpm came back empty is listed all the same.
        ContentValues v = new ContentValues();
        v.put("bpm", "");
        // One row changed confirms that Alpha's bpm is now stored as an empty string before the
        // folder list is drawn.
        assertEquals(1, host.app.getContentResolver().update(CrossMediaStore.Collection.CONTENT_URI, v, "title=?", new String[]{"Alpha"}));
        click(row("Music"));
        // Subfolders are listed before the track files in the Music folder.
        assertRows("CrossDJRecords", "New", "Alpha", "Bravo", "Charlie");
        click(row("New"));
        assertEquals(new File(music, "New").getPath(), ((TextView) host.current().findViewById(R.id.current_path_text_view)).getText().toString());
        assertRows();
        menu(R.id.action_scan_folder);
        // The scan reports through a toast, so the test waits for one to appear.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("1 audio file", ShadowToast.getTextOfLatestToast());
        // The back button climbs to the parent folder, and reopening New lists what the scan
        // added.
        click(host.current().findViewById(R.id.FAB_back_btn));
        click(row("New"));
        assertRows("Delta");
        // The folders screen was opened from deck 0, so the tap loads Delta there.
        click(row("Delta"));
        assertDeck(0, "Delta");
    }

    @Test
    public void myMixesPreviewEditLoadDelete() {
        start();
        // The mix is written to the recorder's directory, where the rename below is expected to
        // move the file.
        String records = MixSession.getDjMixInstance().recorder().getRecordDirectory();
        File mix = TestMedia.writeAudio(new File(records, "Mix.mp4"), 120, 20);
        // The scan runs through the TestMedia.Scanner shadow named in the class config.
        MediaScannerConnection.scanFile(host.app, new String[]{mix.getPath()}, null, null);
        ContentValues v = new ContentValues();
        v.put("title", "Mix");
        v.put("duration", 20000);
        v.put("_data", mix.getPath());
        // The row id is kept because the cover file name must contain it.
        long id = ContentUris.parseId(host.app.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, v));
        open(1, R.id.nav_mymixes);
        assertRows("Mix");
        click(row("Mix").findViewById(R.id.playMixButton));
        // Playing a mix shows the bottom bar with its title and marks its play button selected; a
        // second tap hides the bar again.
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.myMixBottomLayout).getVisibility());
        assertEquals("Mix", ((TextView) host.current().findViewById(R.id.selectedMix)).getText().toString());
        assertTrue(row("Mix").findViewById(R.id.playMixButton).isSelected());
        click(row("Mix").findViewById(R.id.playMixButton));
        assertEquals(View.GONE, host.current().findViewById(R.id.myMixBottomLayout).getVisibility());
        click(row("Mix").findViewById(R.id.editMixButton));
        Activity edit = host.current();
        ((TextView) edit.findViewById(R.id.mixTitle)).setText("Night");
        ((TextView) edit.findViewById(R.id.mixComments)).setText("Alpha, Bravo");
        // The cover from the camera, which writes where the app asked
        click(edit.findViewById(R.id.cover));
        ((AlertDialog) dialog()).getListView().performItemClick(null, 1, 1);
        // Entry 1 of the cover dialog starts the camera, which the host records as an outgoing
        // intent.
        host.settle();
        Intent camera = host.outside.get(host.outside.size() - 1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Android may rebuild the screen while the camera is in front; the result goes to the new one.
        edit.recreate();
        // The test rebuilds the edit screen while the camera is in front and then sends the result
        // to the new instance.
        host.settle();
        edit = host.current();
        // The result has request code 1, RESULT_OK and no data, because the camera writes to the
        // location the app asked for.
        shadowOf(edit).callOnActivityResult(1, Activity.RESULT_OK, null);
        click(edit.findViewById(R.id.confirmEditButton));
        assertRows("Night");
        Cursor c = host.app.getContentResolver().query(CrossMediaStore.MyMixes.CONTENT_URI, new String[]{"_data", "comments", "cover_art"}, null, null, null);
        c.moveToFirst();
        // Renaming the mix to "Night" also renames its file, keeping the .mp4 extension.
        assertEquals(new File(records, "Night.mp4").getPath(), c.getString(0));
        assertEquals("Alpha, Bravo", c.getString(1));
        assertTrue(c.getString(2).endsWith("cover_" + id + ".jpg"));
        c.close();
        assertTrue(new File(records, "Night.mp4").exists());
        click(row("Night"));
        // Deck 1 shows mixes with the "Personal mix - " prefix.
        assertDeck(1, "Personal mix - Night");
        deck(1).findViewById(R.id.collection_btn).performClick();
        // The collection button reopens on My Mixes, where the Night row can be edited again.
        host.runFor(300);
        click(row("Night").findViewById(R.id.editMixButton));
        click(host.current().findViewById(R.id.deleteMixButton));
        click(dialog().findViewById(R.id.buttonConfirmOperation));
        assertRows();
        // Deleting the mix removes its file from storage as well as its row.
        assertFalse(new File(records, "Night.mp4").exists());
        // A mix whose file is gone from storage: its play button leaves the list as it was.
        v.put("title", "Gone");
        // This reuses v, which still holds the 20000 duration, with a path that was never written.
        v.put("_data", new File(records, "Gone.mp4").getPath());
        host.app.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, v);
        click(row("Gone").findViewById(R.id.playMixButton));
        // Tapping play on a mix whose file is missing leaves the row where it was.
        assertRows("Gone");
    }
}
