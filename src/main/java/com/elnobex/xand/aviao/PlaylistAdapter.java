/*
 * Binds a Playlist to RecyclerView rows. The row count and each row's content come from the
 * playlist held in a field, and taps and long-presses go back to the two listeners as adapter
 * positions. Replacing the playlist through setPlaylist rebinds every row.
 */
package com.elnobex.xand.aviao;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track: its title, and beside the current track the playlist's player state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * May be null, which shows no rows.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds all rows, since both the row count and the current track may differ in the new
        // playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        holder.titleView.setText(playlist.getItem(position).title);
        // Only the row at currentIndex shows the state, e.g. "Stopped" for a new playlist. Other
        // rows set the view to GONE because a recycled holder may still be showing it.
        if (playlist.isCurrentIndex(position)) {
            holder.stateView.setText(playlist.playerState.name());
            holder.stateView.setVisibility(View.VISIBLE);
        }
        else
            holder.stateView.setVisibility(View.GONE);
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView stateView;

        TrackHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.row_title);
            stateView = (TextView)itemView.findViewById(R.id.row_state);
            // The holder itself is the row's click and context-menu listener, so each event
            // reports the row's current adapter position.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) for a row being removed or
            // before a data change is laid out; the listener receives that value as it is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
