/*
 * Tests Playlist's cursor moves and its JSON save and load, run under Robolectric for the
 * Application that saving and loading take. threeTracks builds three items of three types with the
 * given repeat mode and the cursor at 0. next(reason) and previous() return whether the cursor
 * moved to a track to play; the tests trace how the repeat mode, the advance reason and the
 * shuffle order decide that.
 */
package com.valvoria.aishanahlaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist threeTracks(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
        expander.repeatMode = repeatMode;
        // The arrays are read in parallel by index; the last gives each item's type by enum name,
        // so item 2 is a LIVE_STREAM.
        return expander.expand(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"ASSET", "REMOTE", "LIVE_STREAM"}).build();
    }

    @Test
    public void nextFollowsTheRepeatMode() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(2);
        // Repeat off at the last index: next returns false and the cursor stays at 2.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, a finished track plays again at the same index.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(1);
        // A MANUAL advance still moves on under ONE_TRACK, from 1 to 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index, 2, to 0.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_FINISHED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void previousAtTheFirstTrackStaysUnlessAllTracksRepeat() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, previous wraps from 0 to the last index, 2.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsTheTracksInShuffleOrder() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Next follows the order 2 → 0 → 1, not index order.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        // 1 is last in the shuffle order, so with repeat off next returns false; previous steps
        // back within the order, to 0.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertTrue(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void jsonRoundTripKeepsItemsModesIndexAndShuffleOrder() throws Exception {
        Playlist playlist = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = Arrays.asList(1, 2, 0);
        playlist.setCurrentIndex(1);
        // Set after building, so the round trip shows that a field changed later is saved too.
        playlist.items.get(1).album = "Album";
        // Lower bound for the timestamp the save writes.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(RuntimeEnvironment.getApplication(), "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(RuntimeEnvironment.getApplication(), "list.json");
        Playlist loaded = new Playlist(loader, RuntimeEnvironment.getApplication());
        assertTrue(loader.timestamp >= before);
        assertEquals("list", loaded.id);
        // Items are compared with equals, so every compared field of each item must survive the
        // round trip.
        assertEquals(playlist.items, loaded.items);
        assertEquals(AudioItem.Type.LIVE_STREAM, loaded.getItem(2).type);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Arrays.asList(1, 2, 0), loaded.shuffleOrder);
    }
}
