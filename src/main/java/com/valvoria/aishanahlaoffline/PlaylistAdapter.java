/*
 * Binds a Playlist to a RecyclerView as one TextView row per track, finding each row's track by
 * position in the playlist most recently set. Rows at the playlist's current index are shown
 * activated and in bold. A tap passes the row's adapter position to the click listener. A long
 * press lets the context menu listener add its entries first, then addPlaybackEntries appends
 * playback and download entries, each keyed by a menu group per action and the row position as
 * item id. A null playlist yields zero rows.
 */
package com.valvoria.aishanahlaoffline;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track, showing its title; the current track's row is marked. A tap selects the
 * track and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Replaced by setPlaylist and may be null, in which case getItemCount is 0 and getItem returns
     * null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, so the current-track marking and titles follow the new playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, since RecyclerView adds the view itself; the row layout's
        // root must be a TextView or this cast throws.
        return new TrackViewHolder((TextView) inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Only reached while a playlist is set, because with none getItemCount is 0 and no row is
        // bound.
        boolean current = playlist.isCurrentIndex(position);
        // An empty title is shown when the playlist has no item at this position, so a recycled
        // row never keeps another track's text.
        holder.titleView.setText(item != null ? item.title : "");
        // Both activated state and typeface are set on every bind, because a recycled row may
        // still carry the marking of an earlier current track.
        holder.titleView.setActivated(current);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * The activity's entries come first; the playback entries follow, then the download entries
     * for a downloadable file. Each entry's id is the track position and its group the action.
     */
    void addPlaybackEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // No entries are added for a position with no item, which includes the case of no playlist
        // being set.
        if (item == null) {
            return;
        }
        // Entries depend on whether this row is current and on the playlist's state; for example
        // the current row while Paused gets resume (15), stop (17) and rewind (18), while any
        // other row gets play (14) and rewind.
        boolean current = playlist.isCurrentIndex(position);
        if (current && playlist.state == AudioService.State.Paused) {
            menu.add(15, position, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (current && playlist.state == AudioService.State.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (current && playlist.state != AudioService.State.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        // The four download entries come only for downloadable items that are not live streams,
        // and all four are added together whatever the item's cache state.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, 0, R.string.audio_context_menu_remove_from_cache);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleView;

        TrackViewHolder(TextView titleView) {
            super(titleView);
            this.titleView = titleView;
            titleView.setOnClickListener(this);
            titleView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is updating;
            // the listener receives it unchanged.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The listener runs before addPlaybackEntries so the activity's entries come first in
            // the menu.
            contextMenuListener.onCreateTrackContextMenu(menu, position);
            addPlaybackEntries(menu, position);
        }
    }
}
