package com.evlevan.crossdj;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import virtual.dj.mixer.circle.R;

@RunWith(RobolectricTestRunner.class)
public class Dj7ScratchTest {
    @Test
    public void portraitTuto() {
        AppHost host = MoreViewTest.openMoreView();
        CrossDJActivity dj = (CrossDJActivity) host.current();
        View tb = dj.findViewById(R.id.tutoButton);
        System.out.println("TUTOBTN " + (tb == null ? null : tb.getVisibility()));
        tb.performClick();
        host.settle();
        View tuto = dj.findViewById(R.id.dynamic_tuto_view);
        for (int i = 0; i < 15 && tuto.getVisibility() == View.VISIBLE; i++) {
            System.out.println("STEP " + i + " " + ((android.widget.TextView) tuto).getText());
            MoreViewTest.tap(tuto);
            host.settle();
        }
    }
}
