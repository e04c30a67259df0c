/*
 * Shows a Playlist in a RecyclerView, with one row per track. Clicks and long presses pass the
 * row's position at the moment of the event to the two listener interfaces, which the screen
 * supplies. A null playlist shows no rows. Changing the playlist, or its current index, shows up
 * only after the screen tells the adapter to rebind.
 */
package com.cyrevik.souratealbaqarah;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** A row per track of a playlist: title, description and a mark on the current track. */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {
    public interface OnTrackActionListener {
        void onTrackSelected(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView playing;

        RowHolder(final View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            playing = (ImageView) row.findViewById(R.id.row_playing_indicator);
        }
    }

    private final Context context;
    private final OnTrackActionListener actionListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports zero rows, so onBindViewHolder is never reached.
     */
    private Playlist playlist;

    public AudioListAdapter(final Context context, final OnTrackActionListener actionListener,
            final OnTrackMenuListener menuListener, final Playlist playlist, final int rowLayout) {
        this.context = context;
        this.actionListener = actionListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * The whole list is rebound, because the old and new playlists are not compared.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The item at position, or null for a bad position or no playlist. */
    public Object getItem(final int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The parent is passed so the row's layout params apply, but attachToRoot is false because
        // RecyclerView attaches the row itself.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The position is read when the click happens, not when the row was bound, so it
                // is still right after rows move. RecyclerView gives NO_POSITION (-1) for a row
                // that is being removed.
                actionListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        // Only positions below getItemCount reach here, so playlist is non-null.
        final AudioItem item = playlist.getItem(position);
        String title = item.title;
        if (title == null || title.isEmpty()) {
            // Without a title, the last segment of the uri names the row: "audio/03.mp3" shows
            // "03.mp3". A uri with no slash gives lastIndexOf -1, so the whole uri is shown.
            title = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        }
        holder.title.setText(title);
        final boolean hasDescription = item.description != null && !item.description.isEmpty();
        holder.description.setText(hasDescription ? item.description : "");
        // GONE frees the description's space, so rows without one are shorter.
        holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the indicator's space, so titles line up whether or not their row is the
        // current one.
        holder.playing.setVisibility(playlist.getCurrentIndex() == position ? View.VISIBLE : View.INVISIBLE);
    }
}
