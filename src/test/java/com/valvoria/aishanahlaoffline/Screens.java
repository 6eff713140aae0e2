/*
 * Helpers that read the audio screen's views and drive its rows the way a user would. Tests call
 * savePlaylist before starting the screen so that the start finds a saved playlist. row forces a
 * layout before it reads a bound row. contextMenu long-presses that row and reads the newest
 * dialog as an AlertDialog whose list items are MenuItems. choose builds on contextMenu and then
 * clicks an entry in that same dialog.
 */
package com.valvoria.aishanahlaoffline;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the audio screen and works its rows as a user would.
 */
final class Screens {
    private Screens() {
    }

    /**
     * Saves the screen's playlist as its manager would, fresh, with one track per uri, so that a
     * start with a network shows these tracks.
     */
    static void savePlaylist(Context context, String type, String... uris) throws IOException {
        // Titles count from one, so with two uris the tracks are "Saved 1" and "Saved 2".
        // TrackInfoTest relies on "Saved 1".
        String[] titles = new String[uris.length];
        for (int index = 0; index < uris.length; index++) {
            titles[index] = "Saved " + (index + 1);
        }
        String[] types = new String[uris.length];
        // Every track gets the same type, for example REMOTE or LIVE_STREAM.
        Arrays.fill(types, type);
        Playlist playlist = new Playlist.PlaylistExpander("Audio591412/playlist_0", null)
                .expand(uris, titles, new String[uris.length], types).build();
        new Playlist.PlaylistLoader(playlist).save(context, "Audio591412_playlist.json");
    }

    /**
     * Adds CATEGORY_DEFAULT because implicit intents passed to startActivity match only filters
     * that list that category.
     */
    static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    static String text(Audio591412 activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * Reads only the children now attached, not every adapter item. Each row view must itself be a
     * TextView, or the cast fails.
     */
    static List<String> rows(Audio591412 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int index = 0; index < list.getChildCount(); index++) {
            rows.add(((TextView) list.getChildAt(index)).getText().toString());
        }
        return rows;
    }

    /**
     * The row as now bound: the list is laid out first, as the next frame would.
     */
    static TextView row(Audio591412 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measures at the list's current size, EXACTLY, and lays it out at its current bounds.
        // Pending adapter changes are then bound without resizing the list.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so an
        // off-screen row ends in a NullPointerException.
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Long-presses the row and returns the entries of the context menu it opens.
     */
    static List<String> contextMenu(Audio591412 activity, int position) {
        row(activity, position).performLongClick();
        // Relies on the long-press having shown the latest dialog as an AlertDialog.
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int index = 0; index < entries.getCount(); index++) {
            titles.add(((MenuItem) entries.getItem(index)).getTitle().toString());
        }
        return titles;
    }

    /**
     * Long-presses the row and taps the context menu entry with that title.
     */
    static void choose(Audio591412 activity, int position, int titleId) {
        // Matches the entry by its resolved string and takes the first match. A title that is
        // absent gives -1 and fails the test with the title named.
        int index = contextMenu(activity, position).indexOf(activity.getString(titleId));
        if (index < 0) {
            throw new AssertionError("No entry " + activity.getString(titleId));
        }
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The child at index stands for the entry at position index only while the dialog list
        // starts unscrolled. The index is passed as both the position and the id.
        entries.performItemClick(entries.getChildAt(index), index, index);
    }
}
