package zzscratch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evlevan.crossdj.AppHost;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import virtual.dj.mixer.circle.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = com.evlevan.crossdj.TestMedia.Scanner.class)
public class CollectionShots2 {
    AppHost host;

    void step(String name, Runnable r) {
        try { r.run(); } catch (Throwable t) { System.out.println("STEP FAIL " + name); t.printStackTrace(System.out); }
    }

    @Test
    public void shots() {
        host = Shots.start(0);
        ContentValues mix = new ContentValues();
        mix.put("title", "Mix One");
        mix.put("duration", 10000);
        mix.put("_data", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Alpha.wav").getPath());
        host.app.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, mix);
        host.current().findViewById(R.id.deck_a).findViewById(R.id.collection_btn).performClick();
        host.runFor(500);
        final Activity c = host.current();
        step("login", () -> { shadowOf(c).clickMenuItem(R.id.cloud_login); host.runFor(300); Shots.save(c, "c2_sc_login"); });
        step("library", () -> {
            Shots.nav(c, R.id.nav_library, host);
            LocalLibraryPagerFragment pager = (LocalLibraryPagerFragment) ((android.support.v7.app.AppCompatActivity) c).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            pager.getViewPager().setCurrentItem(1, false);
            host.runFor(400);
            RecyclerView songs = Shots.songs(c);
            songs.getChildAt(0).findViewById(R.id.item_menu_image_button).performClick();
            host.settle();
            android.widget.PopupWindow pw = shadowOf(host.app).getLatestPopupWindow();
            Shots.save(pw.getContentView().getRootView(), "c2_row_popup");
            ListView plv = CollectionShots.find(pw.getContentView(), ListView.class);
            plv.performItemClick(plv.getChildAt(0), 0, 0);
            host.settle();
            Shots.save(ShadowDialog.getLatestDialog(), "c2_add_to_playlist");
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            host.settle();
            Dialog d = ShadowDialog.getLatestDialog();
            ((TextView) d.findViewById(R.id.playlistNameField)).setText("Party");
            Shots.save(d, "c2_create_playlist");
            d.findViewById(R.id.buttonOkCreatePlaylist).performClick();
            host.runFor(400);
        });
        step("analysis", () -> { shadowOf(c).clickMenuItem(R.id.action_analysis); host.runFor(800); Shots.save(host.current(), "c2_analysis"); if (host.current() != c) host.back(); });
        step("playlists", () -> {
            LocalLibraryPagerFragment pager = (LocalLibraryPagerFragment) ((android.support.v7.app.AppCompatActivity) c).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            pager.getViewPager().setCurrentItem(0, false);
            host.runFor(400);
            Shots.save(c, "c2_playlists");
            RecyclerView rv = (RecyclerView) pager.getPagerAdapter().getItem(0).getView().findViewById(R.id.recycler_view);
            rv.getChildAt(0).performClick();
            host.runFor(400);
            Shots.save(c, "c2_playlist_songs");
            shadowOf(c).clickMenuItem(R.id.action_add_to_playlist);
            host.runFor(500);
            Shots.save(host.current(), "c2_add_playlist_songs");
            host.back();
            shadowOf(c).clickMenuItem(R.id.action_edit_playlist);
            host.runFor(500);
            Shots.save(host.current(), "c2_edit_playlist_songs");
            host.back();
        });
        step("history", () -> {
            Shots.nav(c, R.id.nav_history, host);
            shadowOf(c).clickMenuItem(R.id.history_new_session);
            host.settle();
            Dialog d = ShadowDialog.getLatestDialog();
            ((TextView) d.findViewById(R.id.playlistNameField)).setText("Friday");
            Shots.save(d, "c2_new_session");
            d.findViewById(R.id.buttonOkCreatePlaylist).performClick();
            host.runFor(400);
            Shots.save(c, "c2_history");
            ((RecyclerView) c.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
            host.runFor(400);
            Shots.save(c, "c2_history_tracks");
        });
        step("mymixes", () -> {
            Shots.nav(c, R.id.nav_mymixes, host);
            Shots.save(c, "c2_mymixes");
            ((RecyclerView) c.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.editMixButton).performClick();
            host.runFor(400);
            Shots.save(host.current(), "c2_edit_mix");
            host.back();
        });
        step("account", () -> {
            com.evlevan.crossdj.utils.AuthTask.saveTokenSetting(com.evlevan.common.djmix.api.DjMixRemoteMedia.RemoteServices.SOUNDCLOUD, "token-1", null);
            host.app.getSharedPreferences("remote_media", 0).edit().putString("SOUNDCLOUD.UserName", "djsam")
                    .putString("SOUNDCLOUD.followers_count", "12").putString("SOUNDCLOUD.track_count", "3")
                    .putString("SOUNDCLOUD.public_favorites_count", "7").commit();
            Shots.nav(c, R.id.nav_soundcloud, host);
            host.runFor(500);
            Shots.save(c, "c2_sc_account");
        });
    }
}
