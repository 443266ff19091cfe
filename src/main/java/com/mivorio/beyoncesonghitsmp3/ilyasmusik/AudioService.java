/*
 * Plays one playlist at a time with a single MediaPlayer, all on the main thread. Play requests
 * arrive as start intents or through the binder, and playlist managers report loaded or expanded
 * playlists through static calls that post to the main handler. startTrack picks the source and
 * prepares it asynchronously, onPrepared starts playback, and completion advances the playlist by
 * its repeat and shuffle rules. Every state change goes through setState, which copies it onto the
 * playlist, updates the foreground notification and broadcasts it; stop also ends the service.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The one player of the app, started and bound by the screens. It plays the playlist a screen
 * hands it with MediaPlayer: asset files through the playlist folder, a copy the download cache
 * holds from its path, and anything else (an http file or a live stream) from its URL. Changes
 * go out as local broadcasts, and the service stays in the foreground with a notification until
 * playback stops.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
    public enum PlaybackState
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Actions and extras share this prefix; screens get the action names from the get...Action
     * methods, since the constants are private.
     */
    private static final String PREFIX = "com.mivorio.beyoncesonghitsmp3.ilyasmusik.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";

    /**
     * The cache file both screens hand AudioCacheService; its map tells which tracks have a copy.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Created in onCreate on Android 8 and later, before any notification uses it.
     */
    private static final String CHANNEL_ID = "audio_player";
    /**
     * The id of the foreground notification, which each setState replaces.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the playlist managers' static calls.
     */
    private static volatile AudioService instance;

    /**
     * The PLAYER_TYPE code of the last play request; it goes out with every state change.
     */
    public int playerType = PlayerType.STREAM.code;

    /**
     * The static playlist callbacks post through this handler, so every service field is changed
     * on the main thread only.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True from onPrepared until releasePlayer; position, duration and seeking depend on it.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Set when focus is lost briefly during playback; cleared on any focus gain or by
     * setAutoPlay(false).
     */
    private boolean autoPlay;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Used while no playlist is held; once one is, its own mode is what getRepeatMode reports.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * A PLAY request that waits for its playlist to be loaded by the manager.
     */
    private String pendingPlaylistId;
    /**
     * A value of -1 asks play for the playlist's current track.
     */
    private int pendingTrackIndex = -1;

    /**
     * Another app's short interruption (a call, a notification sound) pauses playback and sets
     * autoPlay, so it goes on when the focus comes back. A long loss pauses for good.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener()
    {
        @Override
        public void onAudioFocusChange(int focusChange)
        {
            // E.g. a call: a transient loss while Playing pauses with autoPlay true, and the gain
            // that follows resumes if the state is still Paused; a stop or a new track in between
            // leaves it not Paused, so nothing resumes.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
            {
                if (autoPlay && state == PlaybackState.Paused)
                {
                    resume();
                }
                autoPlay = false;
            }
            else if (state == PlaybackState.Playing)
            {
                pause();
                // AUDIOFOCUS_LOSS is the permanent loss; every transient loss, ducking included,
                // pauses and leaves autoPlay set.
                autoPlay = focusChange != AudioManager.AUDIOFOCUS_LOSS;
            }
        }
    };

    /**
     * Called by a playlist manager, on any thread, when it has read a playlist. A PLAY request
     * waiting for this playlist is played now.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        final AudioService service = instance;
        // Calls made with null, or while no service is running, are dropped.
        if (service != null && loaded != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked on the main thread, so when a newer PLAY for another playlist has
                    // overwritten pendingPlaylistId, the older load is ignored.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId))
                    {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        // pendingTrackIndex may be -1, which plays the playlist's current track or
                        // its first.
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager, on any thread, when it has expanded a playlist. A held playlist
     * with the same id is replaced; the track being played stays current in the new one.
     */
    public static void onPlaylistExpanded(final Playlist expanded)
    {
        final AudioService service = instance;
        if (service != null && expanded != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Playlist held = service.playlist;
                    // Only a different object for the same list, as matches decides, is swapped
                    // in; the same object or another list is left alone.
                    if (held != null && held != expanded && held.matches(expanded))
                    {
                        AudioItem item = service.currentItem;
                        // The track is looked up by identity first and by url second, with the
                        // held list's index as the fallback; e.g. a track at 3 that moved to 5
                        // after expansion stays current at 5.
                        int index = item != null ? expanded.indexOf(item) : -1;
                        if (index == -1 && item != null)
                        {
                            index = expanded.indexOfUrl(item.url);
                        }
                        expanded.setCurrentIndex(index != -1 ? index : held.getCurrentIndex());
                        // The new list takes over the playback state before setPlaylist marks the
                        // old one Stopped.
                        expanded.playbackState = service.state;
                        service.setPlaylist(expanded);
                    }
                }
            });
        }
    }

    /**
     * The path of the download cache's copy of a URL, or null when the cache holds no file for it.
     */
    static String getCachedFilePath(String url)
    {
        // Only the map AudioCacheService holds in memory is consulted; while none is loaded, every
        // track plays from its URL.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cacheMap != null && cacheMap.isDownloaded(url))
        {
            String path = cacheMap.getFilePath(url);
            // A downloaded flag with no file on disk also gives null, so the URL is used instead.
            if (path.length() > 0 && new File(path).exists())
            {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Notification channels exist only from Android 8 (O) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action))
        {
            // A request without PLAYER_TYPE keeps the previous type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // -1 when missing, meaning the current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // A request for a playlist the service does not hold (the download-and-play row
            // action) has the manager load it first; onPlaylistLoaded then plays the track.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try
                {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    // When the load intent cannot be sent, the request is dropped and nothing
                    // plays.
                    pendingPlaylistId = null;
                }
            }
            else
            {
                // With no playlist held, play returns without doing anything.
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            pause();
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
        }
        else if (ACTION_NEXT.equals(action))
        {
            // The playlist decides whether a manual step is possible; when it declines, nothing
            // changes.
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL))
            {
                startTrack(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            if (playlist != null && playlist.previous())
            {
                startTrack(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: a service the system kills is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        stopForeground(true);
        if (instance == this)
        {
            instance = null;
        }
        super.onDestroy();
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPrevAction()
    {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * A list that is no longer the service's one stops showing as playing.
     */
    public void setPlaylist(Playlist newPlaylist)
    {
        if (playlist != null && playlist != newPlaylist)
        {
            playlist.playbackState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
    }

    /**
     * False clears a pending resume after an interruption: the screens call it when the user
     * takes over.
     */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isBuffering()
    {
        return state == PlaybackState.Preparing;
    }

    /**
     * True while a track is prepared, so its position and duration are known.
     */
    public boolean hasTrack()
    {
        return prepared;
    }

    /**
     * True when the current track is played from its URL rather than an asset or a cached file.
     */
    public boolean isStreaming()
    {
        return streaming;
    }

    /**
     * The track being played or last played; null before the first one.
     */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    /**
     * The current track's title, its URL when it has none, "" without a track.
     */
    public String getTrackTitle()
    {
        if (currentItem == null)
        {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /**
     * Milliseconds into the track, -1 without a prepared track.
     */
    public int getPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, -1 without a prepared track.
     */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position)
    {
        if (prepared)
        {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // The playlist's own mode is read first, since it can differ from the stored fallback
        // after a list swap.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    /**
     * The repeat mode lives on the playlist, whose advance follows it at the end of a track.
     */
    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        repeatMode = mode;
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        // Shuffle is read only from the playlist; without one, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays a track of the playlist; -1 means its current track, or the first. A paused track
     * that is asked for again resumes, and one already playing or preparing goes on.
     */
    private void play(int index)
    {
        if (playlist == null || playlist.size() == 0)
        {
            return;
        }
        if (index == -1)
        {
            // E.g. a current index of 4 in a 3-track list is not valid, so track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // A request for the track already loaded keeps the player rather than restarting it; only
        // the index is updated, since the same track may sit at another index.
        if (state != PlaybackState.Stopped && AudioItem.areSame(currentItem, playlist.getItem(index)))
        {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused)
            {
                resume();
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index)
    {
        // The old player is released first, so at most one MediaPlayer exists and prepared stays
        // false until the new one is ready.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        if (currentItem == null)
        {
            // When the playlist gives no item for the index, playback stops and the service ends.
            stop();
            return;
        }
        player = new MediaPlayer();
        // Set before prepareAsync, since MediaPlayer applies the stream type only then.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try
        {
            if (currentItem.isAsset())
            {
                String folder = playlist.folder;
                // Asset paths are relative to the playlist's folder; e.g. folder "hits" and url
                // "a.mp3" open "hits/a.mp3", and an empty folder opens "a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.url : currentItem.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player gets the descriptor in setDataSource, so it is closed right after
                // that call.
                afd.close();
                streaming = false;
            }
            else
            {
                // Live streams never look in the cache; other remote files play from their cached
                // copy when one exists.
                String cachedPath = currentItem.streamInfo.isLive() ? null : getCachedFilePath(currentItem.url);
                // streaming is true whenever the URL itself is played, including a podcast with no
                // cached copy.
                streaming = cachedPath == null;
                player.setDataSource(streaming ? currentItem.url : cachedPath);
            }
            // Requested each time a track starts, and again by resume.
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // Preparing is announced, and TRACK_CHANGED and the title are sent, before
            // prepareAsync, so screens update while the track buffers.
            setState(PlaybackState.Preparing);
            broadcast("TRACK_CHANGED", EXTRA_TRACK_INDEX, index);
            sendNowPlayingText();
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // Any failure to open or configure the source, e.g. a missing asset, ends here.
            failTrack();
        }
    }

    private void resume()
    {
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // Only reached for a paused, prepared player: play and the focus listener call it only in
        // the Paused state.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause()
    {
        // In any other state, e.g. while Preparing, pausing does nothing.
        if (state == PlaybackState.Playing)
        {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop()
    {
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        setState(PlaybackState.Stopped);
        // stopSelf ends the service only once no screen is bound; the static instance stays set
        // until onDestroy.
        stopSelf();
    }

    /**
     * The track could not be opened or played: playback stops and the screens get the message.
     */
    private void failTrack()
    {
        String message = getString(R.string.unable_to_play_track, getTrackTitle());
        // The ERROR broadcast follows the Stopped STATE_CHANGED broadcast that stop sends.
        stop();
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so position and duration read -1 after any release.
        prepared = false;
    }

    /**
     * Every state change is kept on the playlist (its rows show it), goes out as STATE_CHANGED and
     * puts the service in or out of the foreground.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null)
        {
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Stopped)
        {
            stopForeground(true);
        }
        else
        {
            // The notification is rebuilt on each change, and setOnlyAlertOnce keeps every update
            // after the first silent.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(newState == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                    .setContentTitle(getTrackTitle())
                    .setContentText(playlist != null ? playlist.name : "")
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false);
            // Calling startForeground again with the same id updates the one notification in
            // place.
            startForeground(NOTIFICATION_ID, builder.build());
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // Carries the type of the last PLAY request, so receivers can tell which player type the
        // change belongs to.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText()
    {
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTrackTitle());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcast(String name, String extra, int value)
    {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra, value);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        // Playback starts as soon as preparation ends; the Paused state is reached only through
        // pause.
        player.start();
        setState(PlaybackState.Playing);
    }

    /**
     * The playlist's automatic advance follows the repeat mode and the shuffled order: OFF stops
     * after the last track, ONE_TRACK plays the same one again, ALL_TRACKS wraps.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC))
        {
            // startTrack builds a new MediaPlayer even when ONE_TRACK repeats the same item.
            startTrack(playlist.getCurrentIndex());
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        failTrack();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would otherwise advance to the next track after the failure.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        // Reports where the seek actually landed, which may differ from the requested position.
        broadcast("POSITION_CHANGED", PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
    }
}
