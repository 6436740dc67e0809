package com.evlevan.crossdj;

import static com.evlevan.crossdj.DeckTest.load;
import static com.evlevan.crossdj.CollectionDataTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evlevan.common.db.SessionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import virtual.dj.mixer.circle.R;

/** Playing tracks on the decks writes the history (its own class: the session manager is a process singleton). */
@RunWith(RobolectricTestRunner.class)
public class HistoryDataTest {

    @Test
    public void playingTracksWritesHistorySessions() {
        TestMedia.install();
        TestMedia.addTrack("Alpha", "Ann", "First", 120, 20);
        TestMedia.addTrack("Beta", "Bob", "Second", 100, 20);
        AppHost host = AppHost.launch();
        load(host, 0, "Alpha");
        ((CrossDJActivity) host.current()).getPlayerFragment(0).getView().findViewById(R.id.playBtn).performClick();
        host.runFor(1500);
        load(host, 0, "Beta");

        List<String> sessions = rows(CrossMediaStore.History.CONTENT_URI, new String[]{"_id", "name"}, null, null);
        assertEquals(1, sessions.size());
        assertTrue(sessions.get(0), sessions.get(0).startsWith("1|DJ Session ( "));
        // As the session's songs list reads it: the tracks in play order with their start times.
        List<String> tracks = rows(CrossMediaStore.HistoryTracks.getContentUri(1), new String[]{"track_number", "ref_id", "start_time"}, null, null);
        assertEquals(2, tracks.size());
        assertTrue(tracks.get(0), tracks.get(0).startsWith("1|1|Alpha|collection|Ann|") && tracks.get(0).endsWith("|0"));
        assertTrue(tracks.get(1), tracks.get(1).startsWith("2|2|Beta|collection|Bob|"));
        // Alpha played from the session's start until Beta replaced it; Beta is still on the deck.
        List<String> times = rows(CrossMediaStore.HistoryTracks.getContentUri(1), new String[]{"start_time", "end_time", "_id"}, null, "_id");
        String[] alpha = times.get(0).split("\\|"), beta = times.get(1).split("\\|");
        assertTrue(times.toString(), Long.parseLong(alpha[1]) > Long.parseLong(alpha[0]));
        assertTrue(times.toString(), Long.parseLong(beta[0]) >= Long.parseLong(alpha[1]));
        assertEquals("-1", beta[1]);

        // A track loaded once the session is older than the time limit opens a new session.
        long limit = SessionManager.LIMIT_SESSION_TIME;
        SessionManager.LIMIT_SESSION_TIME = 0;
        try {
            load(host, 1, "Alpha");
        } finally {
            SessionManager.LIMIT_SESSION_TIME = limit;
        }
        assertEquals(2, rows(CrossMediaStore.History.CONTENT_URI, new String[]{"_id"}, null, null).size());
        assertEquals("[1|1|0|collection]", rows(CrossMediaStore.HistoryTracks.getContentUri(2),
                new String[]{"track_number", "ref_id", "start_time", "ref_table"}, null, null).toString());
    }
}
