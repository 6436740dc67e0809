package com.evlevan.crossdj;

import static com.evlevan.crossdj.CollectionScreensTest.*;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import virtual.dj.mixer.circle.R;

/**
 * The history screens, on the session that playing a track writes. A class of its own: the
 * session in progress lives as long as the app's process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+h900dp")
public class CollectionHistoryTest {

    @Test
    public void historySessionsOpenRenameDelete() {
        start();
        open(0, R.id.nav_library);
        click(row("Alpha"));
        assertDeck(0, "Cid - Alpha");
        click(deck(0).findViewById(R.id.playBtn));
        host.runFor(1000);
        // The track's duration came back empty: its row still shows, and a tap warns that it is 0.
        ContentValues v = new ContentValues();
        v.put("duration", "");
        assertEquals(1, host.app.getContentResolver().update(CrossMediaStore.Collection.CONTENT_URI, v, "title=?", new String[]{"Alpha"}));
        open(0, R.id.nav_history);
        until(() -> rows().size() == 1);
        String session = rows().get(0);
        click(row(session));
        assertEquals(session, title());
        assertRows("Alpha");
        click(row("Alpha"));
        assertEquals(host.app.getString(R.string.invalid_track_the_duration_is_0), SamplerTest.message());
        dialog().dismiss();
        host.back();
        popup(session, 1);
        SamplerTest.name(host, "Club");
        assertRows("Club");
        popup("Club", 0);
        assertEquals("Club", title());
        assertRows("Alpha");
        host.back();
        popup("Club", 2);
        click(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertRows();
        Cursor c = host.app.getContentResolver().query(CrossMediaStore.History.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
