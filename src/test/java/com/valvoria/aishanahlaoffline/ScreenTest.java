/*
 * Runs the audio screen under Robolectric and checks what a user first sees, what tapping a row
 * sends, and which long-press menu entries appear. Each test starts its own screen through the
 * host field. JUnit 4 makes a new instance of the class for every test, so no host state carries
 * from one test to the next.
 */
package com.valvoria.aishanahlaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Host host = new Host();

    @Test
    public void startShowsTheBundledTracksAndNoTrack() {
        Audio591412 activity = host.start().get();
        assertEquals("Audio", activity.getSupportActionBar().getTitle());
        // Screens.rows reads only the rows that are laid out, so this equality holds only while
        // every bundled title fits on the screen.
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio591412_track_titles)),
                Screens.rows(activity));
        // Before anything plays, the title shows the no_track string and both times read 0:00.
        assertEquals(activity.getString(R.string.no_track), Screens.text(activity, R.id.track_title));
        assertEquals("0:00", Screens.text(activity, R.id.time_current));
        assertEquals("0:00", Screens.text(activity, R.id.time_total));
        // Play is shown and pause is gone, so the screen starts in the stopped state.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void tappingARowStartsAudioServiceWithItsIndex() {
        Audio591412 activity = host.start().get();
        Screens.row(activity, 2).performClick();
        // The shadow application records started services in order, and getNextStartedService
        // takes the oldest one. The tap must therefore start AudioService rather than play in the
        // activity.
        Intent play = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
        // The default of -1 makes the test fail if the extra is missing. The value must equal the
        // adapter position that was tapped, here 2.
        assertEquals(2, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
    }

    @Test
    public void longPressOpensTheTrackMenuWithRingtoneOnlyWhereAPhoneIs() {
        Audio591412 activity = host.start().get();
        List<String> entries = Screens.contextMenu(activity, 1);
        // Only the first five entries are pinned, so more entries may follow them.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), entries.subList(0, 5));

        // The menu is read again after the phone type changes, so the check only passes if the
        // ringtone entry is decided anew on each long-press.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        entries = Screens.contextMenu(activity, 1);
        assertFalse(entries.contains("Set as ringtone"));
        assertTrue(entries.contains("Set as alarm sound"));
    }
}
