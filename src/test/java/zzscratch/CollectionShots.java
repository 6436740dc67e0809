package zzscratch;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.evlevan.crossdj.AppHost;
import com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import virtual.dj.mixer.circle.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = com.evlevan.crossdj.TestMedia.Scanner.class)
public class CollectionShots {
    @Test
    public void shots() {
        AppHost host = Shots.start(0);
        host.current().findViewById(R.id.deck_a).findViewById(R.id.collection_btn).performClick();
        host.runFor(500);
        Activity c = host.current();
        Shots.save(c, "c_open");
        DrawerLayout drawer = c.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        host.runFor(300);
        Shots.save(c, "c_drawer");
        drawer.closeDrawer(GravityCompat.START, false);
        Shots.nav(c, R.id.nav_library, host);
        LocalLibraryPagerFragment pager = (LocalLibraryPagerFragment) ((android.support.v7.app.AppCompatActivity) c).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        int n = pager.getPagerAdapter().getCount();
        for (int i = 0; i < n; i++) {
            pager.getViewPager().setCurrentItem(i, false);
            host.runFor(500);
            Shots.save(c, "c_tab" + i);
        }
        pager.getViewPager().setCurrentItem(0, false);
        host.runFor(300);
        try {
            View sort = c.findViewById(R.id.sort_item);
            System.out.println("SORT view " + sort);
            if (sort != null) { sort.performClick(); host.settle(); Shots.save(ShadowDialog.getLatestDialog(), "c_sort_popup"); ShadowDialog.getLatestDialog().dismiss(); host.settle(); }
        } catch (Throwable t) { t.printStackTrace(System.out); }
        try {
            android.support.v7.widget.RecyclerView songs = Shots.songs(c);
            songs.getChildAt(0).findViewById(R.id.item_menu_image_button).performClick();
            host.settle();
            android.widget.PopupWindow pw = org.robolectric.Shadows.shadowOf(host.app).getLatestPopupWindow();
            Shots.save(pw.getContentView().getRootView(), "c_row_popup");
            ListView plv = find(pw.getContentView(), ListView.class);
            plv.performItemClick(plv.getChildAt(0), 0, 0);
            host.settle();
            Shots.save(ShadowDialog.getLatestDialog(), "c_add_to_playlist");
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            host.settle();
            Shots.save(ShadowDialog.getLatestDialog(), "c_create_playlist");
            ShadowDialog.getLatestDialog().dismiss();
            host.settle();
        } catch (Throwable t) { t.printStackTrace(System.out); }
        int[] items = {R.id.nav_folders, R.id.nav_history, R.id.nav_mymixes, R.id.nav_soundcloud};
        String[] names = {"folders", "history", "mymixes", "soundcloud"};
        for (int i = 0; i < items.length; i++) {
            Shots.nav(c, items[i], host);
            Shots.save(c, "c_" + names[i]);
        }
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }
}
