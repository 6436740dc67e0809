package com.evlevan.crossdj;

import android.widget.TextView;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.MixSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import virtual.dj.mixer.circle.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class Dj7ScratchTest {
    static void st(AppHost host, String tag) {
        CrossDJActivity dj = host.activity(CrossDJActivity.class);
        System.out.println(tag + " xf=" + MixSession.getDjMixInstance().mixer().getMixerParameter(IMixMixer.Parameters.CROSS_FADER)
                + " A=" + ((TextView) dj.findViewById(R.id.deck_a).findViewById(R.id.deck_title)).getText() + "/" + MixSession.getDjMixInstance().player().getPlayerState(0)
                + " B=" + ((TextView) dj.findViewById(R.id.deck_b).findViewById(R.id.deck_title)).getText() + "/" + MixSession.getDjMixInstance().player().getPlayerState(1)
                + " label=" + ((TextView) dj.findViewById(R.id.automix_label)).getText() + "/" + dj.findViewById(R.id.automix_label).getVisibility()
                + " btn=" + dj.findViewById(R.id.autoMixButton).isSelected());
    }
    @Test
    public void automix() {
        TestMedia.install();
        TestMedia.addTrack("Alpha", "Ann", "First", 120, 6);
        TestMedia.addTrack("Bravo", "Bob", "Second", 128, 6);
        TestMedia.addTrack("Charlie", "Cid", "Third", 100, 6);
        AppHost host = AppHost.launch();
        DeckTest.load(host, 0, "Alpha");
        CrossDJActivity dj = (CrossDJActivity) host.current();
        dj.findViewById(R.id.toggle_more_view_btn).performClick();
        host.settle();
        st(host, "before");
        dj.findViewById(R.id.autoMixButton).performClick();
        for (int i = 0; i < 20; i++) { host.runFor(500); st(host, "t" + i); }
        dj.findViewById(R.id.autoMixButton).performClick();
        host.runFor(300);
        st(host, "stopped");
        dj.findViewById(R.id.autoMixShuffleButton).performClick();
        dj.findViewById(R.id.autoMixButton).performClick();
        for (int i = 0; i < 10; i++) { host.runFor(500); st(host, "u" + i); }
    }
}
