/*
 * Shows a Playlist in a RecyclerView. Rows are built from rowLayoutResId and must have title and
 * description views. The adapter reads items and the current index straight from the playlist it
 * holds, so whatever changes the playlist must call setPlaylist or a notify method for rows to
 * redraw. Taps and context menus go out to the two listeners with the row's position.
 */
package com.mivorio.dev665279.app946753;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist with its title and description; the row of the track the
 * playlist is playing, preparing or paused on has its title in bold. A tap reaches the click
 * listener and a long press builds the row's context menu through the context menu listener,
 * both with the row position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    /**
     * May be null; every read checks it, and getItemCount then gives 0, so no rows are bound.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
                            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    /**
     * Null for a position outside the playlist or when there is no playlist.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The playlist is non-null here: with none, getItemCount is 0 and RecyclerView binds
        // nothing.
        AudioItem item = getItem(position);
        // Bold while preparing or paused too; only Stopped clears it. playlist.state is the copy
        // AudioService keeps up to date.
        boolean playing = playlist.isCurrentIndex(position) && playlist.state != AudioService.State.Stopped;

        // A null item from an out-of-range position still gets cleared text, so a recycled row
        // never keeps another track's title.
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, playing ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : "");
        // Activated lets the row layout's state list style the current track, matching the bold
        // title.
        holder.itemView.setActivated(playing);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is between
            // layout passes, and that value is passed on as is.
            if (clickListener != null)
                clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu is built by the listener, which gets the position because the menu info
            // carries none.
            if (contextMenuListener != null)
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
