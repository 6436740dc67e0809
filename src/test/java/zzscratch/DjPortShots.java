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
public class DjPortShots {
    @Test
    public void shots() {
        AppHost host = Shots.start(0);
        Activity dj = host.current();
        Shots.save(dj, "p_dj_empty");
        Shots.load(host, 2);
        Shots.save(dj, "p_dj_loaded");
        dj.findViewById(R.id.deck_a).findViewById(R.id.playBtn).performClick();
        host.runFor(500);
        Shots.save(dj, "p_dj_playing");
        int[] panes = {R.id.switch_loc_loop_btn, R.id.switch_eq_btn, R.id.switch_fx_btn, R.id.switch_sampler_btn};
        String[] names = {"loop", "eq", "fx", "sampler"};
        for (int i = 0; i < panes.length; i++) {
            Shots.tap(dj.findViewById(panes[i]));
            host.runFor(600);
            Shots.save(dj, "p_pane_" + names[i]);
        }
        View a = dj.findViewById(R.id.deck_a);
        a.findViewById(R.id.sampler_combo_box).performClick();
        host.runFor(500);
        Shots.save(dj, "p_bank_list");
        a.findViewById(R.id.sampler_combo_box).performClick();
        host.runFor(300);
        a.findViewById(R.id.sampler_edit_btn).performClick();
        host.runFor(500);
        Shots.save(dj, "p_sampler_edit");
        a.findViewById(R.id.sampler_edit_btn).performClick();
        a.findViewById(R.id.sampler_rec_btn).performClick();
        host.runFor(500);
        Shots.save(dj, "p_sampler_rec");
        a.findViewById(R.id.sampler_rec_btn).performClick();
        host.runFor(300);
        Shots.tap(dj.findViewById(R.id.toggle_waveform_btn));
        host.runFor(600);
        Shots.save(dj, "p_waveforms");
        dj.findViewById(R.id.toggle_more_view_btn).performClick();
        host.runFor(600);
        Shots.save(dj, "p_more");
    }
}
