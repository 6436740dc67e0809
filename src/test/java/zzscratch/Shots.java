package zzscratch;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlevan.crossdj.AppHost;

import java.io.File;
import java.io.FileOutputStream;

import virtual.dj.mixer.circle.R;

public class Shots {
    public static void save(View root, String name) {
        try {
            if (root.getWidth() == 0) { System.out.println("SHOT " + name + " zero size"); return; }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFFFF00FF);
            root.draw(new Canvas(bitmap));
            File png = new File("/tmp/res2-shots/" + name + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("SHOT " + png);
            System.out.println("=== TREE " + name);
            print(root, "");
        } catch (Throwable t) {
            System.out.println("SHOT FAIL " + name + " " + t);
            t.printStackTrace(System.out);
        }
    }

    public static void save(Activity a, String name) {
        if (a == null) { System.out.println("SHOT " + name + " no activity"); return; }
        System.out.println("SHOT activity " + a.getClass().getName());
        save(a.getWindow().getDecorView(), name);
    }

    public static void save(Dialog d, String name) {
        if (d == null) { System.out.println("SHOT " + name + " no dialog"); return; }
        save(d.getWindow().getDecorView(), name);
    }

    public static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    public static void tap(View v) {
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_MOVE, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    public static void nav(Activity collection, int item, AppHost host) {
        ((NavigationView) collection.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        host.runFor(400);
    }

    public static AppHost start(int decks) {
        com.evlevan.crossdj.TestMedia.install();
        com.evlevan.crossdj.TestMedia.addTrack("Alpha", "Ann", "One", 120, 20);
        com.evlevan.crossdj.TestMedia.addTrack("Bravo", "Bob", "Two", 128, 30);
        com.evlevan.crossdj.TestMedia.addTrack("Charlie", "Cid", "Three", 100, 25);
        AppHost host = AppHost.launch();
        load(host, decks);
        return host;
    }

    public static void load(AppHost host, int decks) {
        for (int d = 0; d < decks; d++) {
            host.current().findViewById(d == 0 ? R.id.deck_a : R.id.deck_b).findViewById(R.id.collection_btn).performClick();
            host.settle();
            Activity c = host.current();
            nav(c, R.id.nav_library, host);
            android.support.v7.widget.RecyclerView songs = songs(c);
            for (int i = 0; i < songs.getChildCount(); i++)
                if ((d == 0 ? "Alpha" : "Bravo").contentEquals(((TextView) songs.getChildAt(i).findViewById(R.id.song_title_text_view)).getText()))
                    songs.getChildAt(i).performClick();
            host.runFor(1500);
        }
    }

    public static android.support.v7.widget.RecyclerView songs(Activity c) {
        com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment pager = (com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment)
                ((android.support.v7.app.AppCompatActivity) c).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return pager.getPagerAdapter().getItem(pager.getViewPager().getCurrentItem()).getView().findViewById(R.id.recycler_view);
    }

    public static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            line.append(" \"").append(((TextView) view).getText()).append('"');
        line.append(" [").append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        if (view.isSelected()) line.append(" SEL");
        System.out.println(line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
