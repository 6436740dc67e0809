/*
 * Launches the app through AppHost, waits 1000 ms, and reports which activity is in front. If
 * there is one, its decor view is drawn with native graphics into an ARGB bitmap of the window's
 * size, saved as a PNG and then printed as a tree of visible views.
 */
package com.evlevan.crossdj;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way its host runs it (README: the start command), on a phone held in
 * landscape: the launcher activity starts MusicService and opens the DJ screen. Saves a PNG of the window under target/ and prints
 * what is on screen. The normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w731dp-h411dp-land-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.launch();
        // One second of run time lets the launcher hand over to the DJ screen before it is read.
        host.runFor(1000);
        Activity screen = host.current();
        System.out.println("On screen: " + (screen == null ? "nothing" : screen.getClass().getName()));
        if (screen == null)
            return;
        View root = screen.getWindow().getDecorView();
        // Uses the laid-out size of the decor view; a zero width or height would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The system property start.png can set the output path; the default is target/screen.png.
        File png = new File(System.getProperty("start.png", "target/screen.png"));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
        print(root, "");
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Prints the id's resource name, or the raw number when no resource name is found.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            line.append(" \"").append(((TextView) view).getText()).append('"');
        // Each line ends with the view's laid-out size in pixels, and children are indented two
        // spaces deeper.
        line.append(" [").append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        System.out.println(line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
