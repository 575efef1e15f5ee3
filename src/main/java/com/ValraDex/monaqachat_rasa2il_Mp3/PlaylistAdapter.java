/*
 * Binds a Playlist to RecyclerView rows. The item count and each bound row are read straight from
 * the playlist, so after replacing the playlist or cache controller the host calls setPlaylist or
 * setCacheController, and each of these rebinds every row. Each RowHolder looks up its three
 * TextViews once. It registers itself as the row's click and context-menu handler and passes its
 * adapter position on to the two listener interfaces. A row layout without row_description or
 * row_status still works, and a blank value hides its view.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A playlist's rows in a screen's RecyclerView. Each row (the screen's row layout) shows the track's
 * title (bold for the current track) in row_title, its description in row_description and, when a
 * cache controller is given, the track's cache state in row_status. A tap on a row goes to the
 * OnItemClickListener, a long press opens the context menu the OnItemContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;
    private AudioCacheController cacheController;

    /**
     * Leaves the cache controller null, so row_status stays hidden until setCacheController
     * supplies one.
     */
    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this(context, clickListener, contextMenuListener, playlist, null, rowLayout);
    }

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener,
                           Playlist playlist, AudioCacheController cacheController, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cacheController = cacheController;
        this.rowLayout = rowLayout;
    }

    /** The AudioItem at that position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row because no finer change is tracked; a null
        // playlist yields zero rows.
        notifyDataSetChanged();
    }

    public void setCacheController(AudioCacheController cacheController) {
        this.cacheController = cacheController;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist counts as empty, which also keeps onBindViewHolder from running while
        // playlist is null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The typeface is set on every bind because rows are recycled; without this, a row that
        // once showed the current track would stay bold.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        show(holder.description, item.description);
        // Without a controller the status text is null, which show turns into a hidden view.
        show(holder.status, cacheController != null ? cacheController.getState(item.uri).getLabel(context) : null);
    }

    private static void show(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            // GONE rather than INVISIBLE, so an empty description or status takes no space; both
            // null and "" hide the view.
            view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            status = (TextView) row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) during layout changes;
                // the listener receives it unchanged, which is why Podcast28936.onItemClick checks
                // position >= 0.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
