package com.evlevan.crossdj;

import android.app.Activity;
import android.content.res.Resources;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import virtual.dj.mixer.circle.R;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = TestMedia.Scanner.class)
public class CollectionScreensTest {

    @Test
    public void explore() throws Exception {
        TestMedia.install();
        long b = TestMedia.addTrack("Bravo", "Zed", "Second", 128, 20);
        AppHost host = AppHost.launch();
        String recDir = com.evlevan.common.djmix.MixSession.getDjMixInstance().recorder().getRecordDirectory();
        java.io.File mix = TestMedia.writeAudio(new java.io.File(recDir, "Mix.mp4"), 120, 20);
        android.media.MediaScannerConnection.scanFile(host.app, new String[]{mix.getPath()}, null, null);
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("title", "Mix"); v.put("duration", 20000); v.put("_data", mix.getPath()); v.put("comments", "Bravo");
        host.app.getContentResolver().insert(CrossMediaStore.MyMixes.CONTENT_URI, v);
        host.current().findViewById(R.id.deck_b).findViewById(R.id.collection_btn).performClick();
        host.settle();
        Activity a = host.current();
        NavigationView nav = a.findViewById(R.id.nav_view);
        try {
        nav.getMenu().performIdentifierAction(R.id.nav_mymixes, 0);
        host.runFor(500);
        rows(a);
        row(a, "Mix").findViewById(R.id.playMixButton).performClick();
        host.runFor(500);
        System.out.println("PREVIEW " + a.findViewById(R.id.myMixBottomLayout).getVisibility() + " " + ((TextView) a.findViewById(R.id.selectedMix)).getText() + " sel " + row(a, "Mix").findViewById(R.id.playMixButton).isSelected());
        row(a, "Mix").findViewById(R.id.playMixButton).performClick();
        host.runFor(300);
        System.out.println("PREVIEW " + a.findViewById(R.id.myMixBottomLayout).getVisibility() + " sel " + row(a, "Mix").findViewById(R.id.playMixButton).isSelected());
        row(a, "Mix").findViewById(R.id.editMixButton).performClick();
        host.runFor(300);
        Activity ed = host.current();
        System.out.println("TOP " + ed);
        ((TextView) ed.findViewById(R.id.mixTitle)).setText("Night");
        ((TextView) ed.findViewById(R.id.mixComments)).setText("Great");
        ed.findViewById(R.id.cover).performClick();
        host.settle();
        android.app.AlertDialog ad = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ad.getListView().performItemClick(null, 1, 1);
        host.settle();
        android.content.Intent cam = host.outside.get(host.outside.size() - 1);
        System.out.println("CAM " + cam);
        android.net.Uri out = cam.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        org.robolectric.Shadows.shadowOf(ed).receiveResult(cam, Activity.RESULT_OK, null);
        host.settle();
        ed.findViewById(R.id.confirmEditButton).performClick();
        host.runFor(500);
        System.out.println("TOP " + host.current());
        rows(a);
        System.out.println(android.database.DatabaseUtils.dumpCursorToString(host.app.getContentResolver().query(CrossMediaStore.MyMixes.CONTENT_URI, null, null, null, null)));
        row(a, "Night").performClick();
        host.runFor(800);
        System.out.println("TOP " + host.current());
        System.out.println("DECK B " + ((TextView) host.current().findViewById(R.id.deck_b).findViewById(R.id.deck_title)).getText());
        host.current().findViewById(R.id.deck_b).findViewById(R.id.collection_btn).performClick();
        host.runFor(500);
        a = host.current();
        rows(a);
        row(a, "Night").findViewById(R.id.editMixButton).performClick();
        host.runFor(300);
        ed = host.current();
        ed.findViewById(R.id.deleteMixButton).performClick();
        host.settle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.buttonConfirmOperation).performClick();
        host.runFor(500);
        System.out.println("TOP " + host.current());
        rows(a);
        System.out.println("FILE " + new java.io.File(recDir, "Night.mp4").exists());
        } catch (Throwable t) { t.printStackTrace(System.out); }
    }

    static View row(Activity a, String title) {
        android.support.v7.widget.RecyclerView rv = recycler(a);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.song_title_text_view);
            if (t == null) t = rv.getChildAt(i).findViewById(R.id.title_text_view);
            if (t.getText().toString().equals(title)) return rv.getChildAt(i);
        }
        throw new AssertionError("no row " + title);
    }

    static android.support.v7.widget.RecyclerView recycler(Activity a) {
        android.support.v4.app.Fragment f = ((android.support.v7.app.AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (f == null) return a.findViewById(R.id.recycler_view);
        if (f instanceof com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment) {
            com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment p = (com.evlevan.crossdj.fragments.concrete.LocalLibraryPagerFragment) f;
            f = p.getPagerAdapter().getItem(p.getViewPager().getCurrentItem());
        }
        return f.getView().findViewById(R.id.recycler_view);
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    static void rows(Activity a) {
        android.support.v7.widget.RecyclerView rv = recycler(a);
        StringBuilder b = new StringBuilder("ROWS:");
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.song_title_text_view);
            if (t == null) t = rv.getChildAt(i).findViewById(R.id.title_text_view);
            b.append(" ").append(t.getText());
        }
        System.out.println(b);
    }

    static void print(View view, String indent) {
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
        System.out.println(line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
