package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a playlist: its title, and on the current track a highlight with a marker
 * (play sign while playing or preparing, pause sign while paused). A tap reports the row to
 * OnItemClickListener, a long press builds the row's context menu through OnContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface OnItemClickListener
    {
        void onItemClick(int trackIndex);
    }

    public interface OnContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener menuListener;
    private final int rowLayoutId;
    private final int currentRowColor;
    private Playlist playlist;

    /**
     * rowLayoutId names a row layout holding the ids row_title and row_marker.
     */
    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener menuListener, Playlist playlist, int rowLayoutId)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
        this.currentRowColor = ContextCompat.getColor(context, R.color.current_row);
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track of a row, or null when there is no such row.
     */
    public AudioItem getItem(int trackIndex)
    {
        return playlist != null ? playlist.getItem(trackIndex) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);

        boolean current = playlist.isCurrent(position);
        holder.itemView.setBackgroundColor(current ? currentRowColor : Color.TRANSPARENT);
        int marker = 0;
        if (current)
        {
            switch (playlist.playbackState)
            {
                case Playing:
                case Preparing:
                    marker = R.drawable.ic_play_arrow_black_24dp;
                    break;
                case Paused:
                    marker = R.drawable.ic_pause_black_24dp;
                    break;
                default:
                    break;
            }
        }
        if (marker != 0)
        {
            holder.marker.setImageResource(marker);
            holder.marker.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.marker.setVisibility(View.INVISIBLE);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final ImageView marker;

        RowHolder(View row)
        {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            marker = (ImageView) row.findViewById(R.id.row_marker);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // NO_POSITION (-1) while the row is being removed; the screens ignore it.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            menuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
