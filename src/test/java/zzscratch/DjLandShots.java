package zzscratch;

import android.app.Activity;
import android.view.View;

import com.evlevan.crossdj.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import virtual.dj.mixer.circle.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w731dp-h411dp-land-xhdpi")
public class DjLandShots {
    @Test
    public void shots() {
        AppHost host = Shots.start(2);
        Activity dj = host.current();
        Shots.save(dj, "l_dj_loaded");
        dj.findViewById(R.id.deck_a).findViewById(R.id.playBtn).performClick();
        host.runFor(500);
        Shots.save(dj, "l_dj_playing");
        int[] panes = {R.id.switch_loc_loop_btn, R.id.switch_eq_btn, R.id.switch_fx_btn, R.id.switch_sampler_btn};
        String[] names = {"loop", "eq", "fx", "sampler"};
        for (int i = 0; i < panes.length; i++) {
            Shots.tap(dj.findViewById(panes[i]));
            host.runFor(600);
            Shots.save(dj, "l_pane_" + names[i]);
            int[] toggles = {R.id.slipButton, R.id.cueMonitorButton, R.id.toggleHoldOn, R.id.sampler_combo_box};
            View t = dj.findViewById(R.id.deck_a).findViewById(toggles[i]);
            if (t != null) { t.performClick(); host.runFor(400); Shots.save(dj, "l_pane_" + names[i] + "_on"); }
            if (i == 2) { dj.findViewById(R.id.deck_a).findViewById(R.id.toggleFxList).performClick(); host.runFor(400); Shots.save(dj, "l_fx_list"); dj.findViewById(R.id.deck_a).findViewById(R.id.toggleFxList).performClick(); host.runFor(300); }
        }
        Shots.tap(dj.findViewById(R.id.toggle_waveform_btn));
        host.runFor(600);
        Shots.save(dj, "l_waveforms");
        dj.findViewById(R.id.toggle_more_view_btn).performClick();
        host.runFor(600);
        Shots.save(dj, "l_more");
        dj.findViewById(R.id.keylockButton).performClick();
        dj.findViewById(R.id.recordButton).performClick();
        host.runFor(600);
        Shots.save(dj, "l_more_on");
        dj.findViewById(R.id.tutoButton).performClick();
        host.runFor(600);
        Shots.save(dj, "l_tuto");
    }
}
