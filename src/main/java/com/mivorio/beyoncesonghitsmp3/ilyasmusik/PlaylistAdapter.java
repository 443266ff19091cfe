/*
 * Binds a Playlist to a RecyclerView and keeps the rows in step with the download cache. While the
 * RecyclerView is attached to a window, cacheReceiver is registered and every cache broadcast
 * rebinds all rows. windowListener, onAttachedToRecyclerView and onDetachedFromRecyclerView drive
 * that registration through setReceiving, whose receiving flag ensures the receiver is registered
 * at most once. onBindViewHolder and addCacheItems read the same state: the playlist's current
 * index and playback state, and the cache map's entry for the track. Because of that, what a row
 * shows and what its long-press menu offers always agree. setPlaylist swaps the whole list and
 * redraws it.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of a playlist: its title, and on the current track a highlight with a marker
 * (play sign while playing or preparing, pause sign while paused), and the track's download state
 * in the cache ("Cached", "Downloading"). A tap reports the row to OnItemClickListener; a long
 * press builds the row's context menu through OnContextMenuListener, then adds the cache and
 * playback items (groups 11 to 19) that the screen's handler can act on for that row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /**
     * Receives the tapped row's adapter position, which is also the track's index in the playlist,
     * because rows and tracks map one to one.
     */
    public interface OnItemClickListener
    {
        void onItemClick(int trackIndex);
    }

    /**
     * Called first on a long press, so the screen's own items come before the cache and playback
     * items that addCacheItems adds.
     */
    public interface OnContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int trackIndex);
    }

    /** The cache file both screens hand AudioCacheService; its map holds each track's state. */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * Resolved once in the constructor and kept, so later resource changes are not picked up by
     * this adapter.
     */
    private final int currentRowColor;
    /**
     * May be null. getItem and getItemCount then treat the list as empty, so onBindViewHolder is
     * not reached with a null playlist.
     */
    private Playlist playlist;
    private final LocalBroadcastManager broadcastManager;
    /**
     * Whether cacheReceiver is registered right now; setReceiving reads and updates it so that
     * register and unregister are never doubled.
     */
    private boolean receiving;

    /** Redraws the rows on every change of the cache while the list is on screen. */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The intent is not inspected for which track changed, so every visible row is
            // rebound.
            notifyDataSetChanged();
        }
    };

    /**
     * Follows the RecyclerView into and out of its window, so cache broadcasts are only handled
     * while the list can be seen.
     */
    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener()
    {
        @Override
        public void onViewAttachedToWindow(View view)
        {
            setReceiving(true);
        }

        @Override
        public void onViewDetachedFromWindow(View view)
        {
            setReceiving(false);
        }
    };

    /**
     * rowLayoutId names a row layout holding the ids row_title, row_marker and row_status.
     */
    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener menuListener, Playlist playlist, int rowLayoutId)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
        this.currentRowColor = ContextCompat.getColor(context, R.color.current_row);
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Acts only on a real change: turning on while already on, or off while already off, does
     * nothing. For example, attach, attach, detach registers once and unregisters once.
     */
    private void setReceiving(boolean on)
    {
        if (on && !receiving)
        {
            // Listens for a status change, a finished download, a deleted file and a loaded map.
            // An intent only matches when each of its categories is in the filter, and the senders
            // in this document add CATEGORY_DEFAULT.
            String prefix = "com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.broadcast.";
            IntentFilter filter = new IntentFilter(prefix + "STATUS_CHANGE");
            filter.addAction(prefix + "DOWNLOADED");
            filter.addAction(prefix + "DELETED");
            filter.addAction(prefix + "LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        else if (!on && receiving)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
        }
        receiving = on;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        recyclerView.addOnAttachStateChangeListener(windowListener);
        // The RecyclerView may already be in a window when the adapter is set, and then no attach
        // callback arrives. Asking directly covers that case.
        setReceiving(ViewCompat.isAttachedToWindow(recyclerView));
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        // Unregisters even if the view stays on screen, since this adapter no longer draws it.
        setReceiving(false);
    }

    /**
     * The cache's entry for a track: the shared empty item when the cache holds no map yet.
     */
    private static CacheItem getCacheItem(AudioItem item)
    {
        // Looked up by file name on every call, so a map loaded or replaced later is seen at the
        // next bind.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        return cacheMap != null ? cacheMap.getItem(item.url) : CacheItem.empty();
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The whole list is redrawn, because the new playlist may differ in length and order.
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
        // position is used directly as the playlist index.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);

        // Non-current rows are set back to transparent, because a recycled holder may still carry
        // the highlight from another position.
        boolean current = playlist.isCurrent(position);
        holder.itemView.setBackgroundColor(current ? currentRowColor : Color.TRANSPARENT);
        // 0 means no marker. Stopped, and any state other than the three named ones, leaves it at
        // 0.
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
            // INVISIBLE keeps the marker's space, so titles line up whether or not a row has a
            // marker.
            holder.marker.setVisibility(View.INVISIBLE);
        }
        CacheItem cacheItem = getCacheItem(item);
        // 0 means no status text. A downloaded copy wins over any download state, and a queued
        // download already reads as Downloading.
        int status = 0;
        if (cacheItem.downloaded)
        {
            status = R.string.cache_status_cached;
        }
        else if (cacheItem.status == CacheItem.CacheState.QUEUED || cacheItem.status == CacheItem.CacheState.DOWNLOADING)
        {
            status = R.string.status_downloading;
        }
        holder.status.setText(status != 0 ? holder.itemView.getContext().getString(status) : "");
        // GONE, unlike the marker, frees the space on rows that have no status.
        holder.status.setVisibility(status != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Adds the row's cache and playback items after the screen's own, each only where the
     * screen's handler acts on it: the item id is the track index, the group the action.
     */
    private void addCacheItems(ContextMenu menu, int trackIndex)
    {
        // Null when the playlist is missing or the position has no track, for instance NO_POSITION
        // during a removal; the menu then keeps only the screen's items.
        AudioItem item = getItem(trackIndex);
        if (item == null)
        {
            return;
        }
        CacheItem cacheItem = getCacheItem(item);
        // Queued counts as downloading, which matches the row's status text.
        boolean downloading = cacheItem.status == CacheItem.CacheState.QUEUED || cacheItem.status == CacheItem.CacheState.DOWNLOADING;
        boolean current = playlist.isCurrent(trackIndex);
        // Every row but the current one is treated as Stopped, so only the current row can offer
        // pause, stop or the not-stopped case of mark-as-unplayed.
        AudioService.PlaybackState state = current ? playlist.playbackState : AudioService.PlaybackState.Stopped;
        boolean playing = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing;
        boolean storage = CachePreferences.isStorageAvailable();

        // Offered only for a remote, non-live track that has no copy and no download under way.
        // After an error or a cancel the status is neither QUEUED nor DOWNLOADING, so both items
        // come back.
        if (storage && item.isRemote() && !item.streamInfo.isLive() && !cacheItem.downloaded && !downloading)
        {
            menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
        }
        if (downloading)
        {
            menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
        }
        // Play is offered on every row except the current one while it is Playing or Preparing, so
        // a paused current row offers it too.
        if (!playing)
        {
            menu.add(14, trackIndex, 0, R.string.control_play);
        }
        // Pause appears only while Playing; a track that is still Preparing offers stop but not
        // pause.
        if (state == AudioService.PlaybackState.Playing)
        {
            menu.add(16, trackIndex, 0, R.string.control_pause);
        }
        if (state != AudioService.PlaybackState.Stopped)
        {
            menu.add(17, trackIndex, 0, R.string.menu_stop);
        }
        // Shown when a position is stored or the track is current and not stopped. Example: a
        // stored progress of 4000 on a stopped row shows it, and after a reset to 0 it is gone.
        if (cacheItem.progress > 0 || state != AudioService.PlaybackState.Stopped)
        {
            menu.add(18, trackIndex, 0, R.string.audio_context_menu_mark_as_unplayed);
        }
        // Delete needs storage as well as a downloaded copy.
        if (storage && cacheItem.downloaded)
        {
            menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_cached_file);
        }
    }

    /**
     * Holds a row's three views and is its own click and menu listener, so the adapter position is
     * read when the event happens, not when the row was bound.
     */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final ImageView marker;
        final TextView status;

        RowHolder(View row)
        {
            super(row);
            // The casts require the row layout to use a TextView, an ImageView and a TextView for
            // these ids.
            title = (TextView) row.findViewById(R.id.row_title);
            marker = (ImageView) row.findViewById(R.id.row_marker);
            status = (TextView) row.findViewById(R.id.row_status);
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
            // Read when the menu is built, so it matches the row's current place after inserts or
            // moves.
            int trackIndex = getAdapterPosition();
            menuListener.onCreateContextMenu(menu, trackIndex);
            // Runs after the screen's listener, so these items follow the screen's own in the
            // menu.
            addCacheItems(menu, trackIndex);
        }
    }
}
