/*
 * Binds a Playlist to a RecyclerView, one TextView row per track. Each holder gets its click and
 * context-menu listeners once, at creation. The listeners read the holder's adapter position when
 * they fire, so a recycled row reports the row it shows now. setPlaylist swaps the data and
 * rebinds every row.
 */
package com.tallatra.onlinecollege;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's track titles, the current track in bold. A row click and a row's context
 * menu go to the listeners with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface PlaylistItemClickListener {
        void onPlaylistItemClick(int index);
    }

    public interface PlaylistContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /**
     * The playlist may be null; the adapter then reports no rows, so onBindViewHolder never reads
     * it.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistContextMenuListener menuListener;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener,
            PlaylistContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinding every row also redraws which track is bold.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The root of the audio_list_item layout must be a TextView, or this cast throws.
        final RowHolder holder = new RowHolder((TextView) inflater.inflate(R.layout.audio_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row's
                // position is unknown, for example during its removal; the listener receives that
                // value as it is.
                clickListener.onPlaylistItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                // The same position lookup applies here, so the menu listener can also receive -1.
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The current track is bold and its row is activated, which lets a state-list background
        // mark it as well.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(playlist.getItem(position).title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }

    static class RowHolder extends RecyclerView.ViewHolder {

        final TextView title;

        RowHolder(TextView view) {
            super(view);
            title = view;
        }
    }
}
