/*
 * Runs a music player screen that lists tracks in a RecyclerView and drives a separately bound
 * playback service through direct calls and start intents. onStart binds the playback and cache
 * services and registers three local broadcast receivers, and onStop undoes each of these, so the
 * two calls must stay paired. The track list either comes back by broadcast from a playlist
 * manager service, which loads, expands and saves it, or is built at once from resource arrays. In
 * both cases the playlist field is the list that the adapter, the service hand-off and the menus
 * share. Playback broadcasts drive the seek bar, time labels, title and play/pause buttons, while
 * a background task matches cache states to each list item. Context menu entries set a track as a
 * ringtone, notification or alarm sound after a chain of permission requests, show track info
 * through dialogs filled by async loaders, or share text.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the listener for the player buttons and for the adapter's item-click and context-menu
 * callbacks, so list events reach this activity directly and are handled by onItemClick and
 * onCreateContextMenu.
 */
public class Audio554485 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
{
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    /**
     * Asks the shared static helper whether a parent screen can be reached, passing the fixed key
     * "material"; the helper is static, so every instance of this screen asks the same object.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected void setContentView()
    {
        setContentView(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.layout.audio_main);
    }
    /**
     * The parent class names come from a string array resource, so the set of parents is decided
     * by resources rather than by this class.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    /**
     * The analytics title reuses the same string resource that onCreate puts on the toolbar, so
     * both always read alike.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.string.Audio554485_activity_title);
    }

    /**
     * Static, so one helper is shared by every instance of this activity and outlives any single
     * one.
     */
    private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();

    /**
     * Process-local broadcast bus. All three receivers register on it in onStart and unregister in
     * onStop, so they only hear broadcasts sent through the same manager while the screen is
     * started.
     */
    protected LocalBroadcastManager localBroadcastManager;

	/**
	 * Cached view references, filled lazily through findViewById by the setter methods below.
	 * onStop clears seekBar and trackTitleView, so they are looked up again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
    /**
     * Resource id of the app label. Both share paths use it for a fallback text when no track text
     * can be built.
     */
    int appLabelId = -1;
    /**
     * Last toolbar background colour from onToolbarSwatchReady; the same colour is painted behind
     * the music controls.
     */
    private int toolbarColor;
	
	// Pending track info
	boolean showingTrackInfo;
	/**
	 * trackInfoScrollY is the scroll offset of the info dialog's ScrollView. onSaveInstanceState
	 * refreshes and saves it, and onPrepareDialog restores it with a posted scrollTo.
	 * showingTrackInfo, just above, is true while the info dialog should be visible and is cleared
	 * by the dialog's OK and cancel handlers.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the sections of the info dialog. setTrackInfo fills them, onSaveInstanceState saves
	 * them, and onPrepareDialog hides any section whose string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. A non-null value is saved across recreation, and onCreate
	 * then treats it like restored dialog state when choosing the list's max age.
	 */
	AudioItem pendingItem;
	/**
	 * The running info loader, held so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	InfoTask pendingTask;
	/**
	 * volatile, so a value written on another thread is seen here. It is saved and restored with
	 * the instance state, and isNewTrackHtml skips the network fetch for a live url equal to it.
	 */
	volatile String lastBadHtml;

    /**
     * Copy of the last text passed to setTrackTitle. The receivers compare it with the no_track
     * string to decide whether a stop or a late text broadcast should blank the title.
     */
    private String statusText;

    /**
     * audioService is set only in onServiceConnected and cleared in onDestroy, so it can outlive a
     * disconnect. bindRequested marks a bindService call whose connection has not arrived yet; it
     * stops onStart from binding twice and lets onStop unbind a binding that is still pending.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Set when the cache binding connects. RefreshTask, cachedFileExists and several context menu
     * actions check it for null and either skip their work or fall back to start intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi serviceWatcher;

    /**
     * True when Playlist.isExpandable reports that the resource track list needs the manager
     * service. It decides whether onStop saves the list and whether onRestart reloads or rebuilds
     * it, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Only the most recent task is held here, and onStop cancels it.
     */
    private RefreshTask refreshTask;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * refreshNeeded keeps the refresh item in the options menu. refreshMenuItem is that item once
     * the menu exists. refreshPending records a start of the refresh animation that was asked for
     * before the menu existed; onCreateOptionsMenu replays it.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;
    private boolean refreshPending;

    /**
     * autoPlayTrack comes from the AutoPlayTrack extra of the launching intent, with -1 meaning
     * none. It is consumed once, by the service connection or by refreshPlaylistAdapter.
     * retainingConfig is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean retainingConfig;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list the adapter shows. It can be a different object from the service's list, so
     * matches(), not identity, decides whether this screen's list is the one playing.
     */
    private Playlist playlist;
    /**
     * Starting tints, replaced by applyThemeColors from onCreate and onToolbarSwatchReady.
     * selectedTint colours the active controls and defaultTint the inactive mode icons.
     */
    private int selectedTint = 0xdfffffff;
    private int defaultTint = 0xdfffffff;
    /**
     * -1 means no ringtone-type request is waiting for a permission answer.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Reused by showToast, so a new message replaces the text of the toast on screen instead of
     * queueing another one.
     */
    private Toast toast = null;
    /**
     * Content view of the info dialog. It is inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Feature switches for the menus. They start out true here, and onStart reads playerType from
     * preferences; the boolean flags gate the context menu entries and the share item in the
     * options menu.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * looper. The track info paths use it to remove and show dialogs from callbacks.
     */
    private final Handler uiHandler = new Handler();

	/**
	 * Flipped by every blink tick, so the current time alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean timeVisible = false;
    /**
     * Its runnable toggles the current time view each time it runs. startBlinking starts it when
     * playback pauses, and showCurrentTimeView stops it and leaves the time visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The view is found lazily by setCurrentTimeText, so ticks that arrive before the
			// first time update do nothing.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

    /**
     * Screen rotation, read once in onCreate from the default display; -1 means it was not read.
     */
    private int displayRotation = -1;

    private static boolean firstRun = true;

    /**
     * Connection for the playback service. On connect it refreshes the controls, shares or adopts
     * the playlist, and consumes any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service. audioService can still be null after
            // get(), and the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed before the list hand-off, so a service that is already
            // playing this list shows its position at once.
            updatePlayerControls();

            // A paused service starts the time blinking again when the activity comes back to it.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist existing = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this screen's list with auto-play
                // off, so later play intents find the right items without playback starting on its
                // own.
                if (existing == null || existing.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(existing))
                {
                    playlist = existing;
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(existing);
                    }
                }

                // A launch with AutoPlayTrack plays that index once, and autoPlayPending alone
                // plays from the top. Both flags are reset afterwards, so a later rebind does not
                // start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps its last value until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. Once it is bound, the cache files are chosen and the
     * reconciling task starts, since that task does nothing while cacheService is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The cache must be set up before RefreshTask reads tracked items from it, so these
            // two calls come first.
            cacheService.setCache("audio_cache.dat");
            cacheService.loadCacheFile("Audio554485_cache.dat");
            startRefreshTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            serviceWatcher = null;
        }
    };

    /**
     * Polls the service position once a second. It posts itself again only while the service is
     * playing, so a pause or stop ends the loop, and updatePlayerControls starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null || seekBar == null)
            {
                return;
            }

            int seekPosition = audioService.getPosition();
            // -1 means no position is known. The bar still receives -1, which SeekBar clamps to
            // its minimum, and the label shows 0:00.
            if (seekPosition != -1)
            {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            else
            {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Builds share text from the title, then any metadata in parentheses, then the url, wrapped in
     * the listening_to string. Example: title "Song", empty album, artist "A", year "2000" and url
     * "u" give "Song (A, 2000) u" before wrapping. When nothing could be built it returns an
     * empty, unwrapped string, so callers can test the length and fall back to the app label.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0)
        {
            String album = item.album, artist = item.artist, year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            boolean hasMetadata = hasAlbum || hasArtist || hasYear;

            StringBuilder sb = new StringBuilder(item.title);

            if (hasMetadata)
            {
                sb.append(" (");
                // Album leads when present, with artist and year following after commas. Without
                // an album the artist leads, and with only a year the year stands alone. Example:
                // artist empty, album "X" and year "1999" give " (X, 1999)".
                if (hasAlbum)
                {
                    sb.append(album);
                    if (hasArtist)
                    {
                        sb.append(", ").append(artist);
                    }
                    if (hasYear)
                    {
                        sb.append(", ").append(year);
                    }
                }
                else if (hasArtist)
                {
                    sb.append(artist);
                    if (hasYear)
                    {
                        sb.append(", ").append(year);
                    }
                }
                else if (hasYear)
                {
                    sb.append(year);
                }
                sb.append(")");
            }

            if (item.hasUrl())
            {
                // The builder already holds the non-empty title here, so a space always separates
                // it from the url.
                if (sb.length() > 0)
                {
                    sb.append(" ");
                }
                sb.append(item.url);
            }

            text = sb.toString();
        }
        else
        {
            // Without a title only the url is used. With neither, the text stays empty and the
            // callers name the app instead.
            if (item != null && item.url != null && item.url.length() > 0)
            {
                text = item.url;
            }
        }

        // The wrapping is done only for non-empty text, so the empty result stays detectable by
        // callers.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions, and unregistered
     * in onStop; neither branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.beyoncesonghitsmp3.ilyasmusik.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.beyoncesonghitsmp3.ilyasmusik.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Turns playback service broadcasts into UI updates. It is registered in onStart for five
     * actions and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another list are ignored, so playback started from another screen
            // never changes this screen's controls.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.mivorio.beyoncesonghitsmp3.ilyasmusik.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.STATE");
                intent.getIntExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name, so
                // the service must always send a valid state name.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // A new track is starting: show its title and the pause button, stop any
                    // blink, and zero the bar and the label.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        setPlayPauseVisible(true);
                        showCurrentTimeView();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Clears the title unless it already shows no_track, so the placeholder
                    // survives a stop while a finished track's title does not.
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        showCurrentTimeView();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    // updatePlayerControls sets the bar's max from the new duration and starts the
                    // one-second position poll.
                    case Playing:
                        updatePlayerControls();
                        setPlayPauseVisible(true);
                        showCurrentTimeView();
                        break;
                    // The play button comes back and the time starts blinking; Preparing, Stopped
                    // and Playing each stop the blink through showCurrentTimeView.
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the whole list, so rows that show the playing item
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.beyoncesonghitsmp3.ilyasmusik.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The broadcast position is in the same unit as the bar's max, which
                    // updatePlayerControls sets from getDuration.
                    int seekPosition = intent.getIntExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.beyoncesonghitsmp3.ilyasmusik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the title is not already no_track, which matches the Stopped case,
                // so a late text broadcast cannot bring a stopped track's title back.
                String text = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.beyoncesonghitsmp3.ilyasmusik.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.beyoncesonghitsmp3.ilyasmusik.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title only when present, and they also update
                // statusText through setTrackTitle.
                String error = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to the playlist manager's load, expand and error results. It is registered in onStart
     * for five actions and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // If we're playing from a cloned playlist, we must be playing a playlist that
                // hadn't been loaded.  Switch over to "official" playlist instance.
                boolean switchSourcePlaylist = true;
                if (audioService == null)
                {
                    switchSourcePlaylist = false;
                }
                else
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.matches(playlist))
                    {
                        switchSourcePlaylist = false;
                    }
                }

                // Modes are read from preferences before the new list replaces the field, then
                // copied onto it, so the user's choices survive a reload even when the saved list
                // carries other modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded list over through its static current-playlist slot;
                // a null there leaves the screen unchanged.
                Playlist newPlaylist = Audio554485_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs first so the new list picks up the service's
                    // current index and play state. Then come the adapter, a new cache pass, the
                    // icons and a save of the loaded list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    startRefreshTask();
                    updateModeIcons();
                    savePlaylist();
                    if (switchSourcePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlayerControls();

                    // A list that loads while the service is paused on it starts the time
                    // blinking, as after a fresh bind.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be used, so the list is built by expansion instead.
                // expandPlaylist asks the manager to save it afterwards, and the result comes back
                // as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // If we're playing from a cloned playlist, we must be playing a playlist that
                // hadn't been loaded.  Switch over to "official" playlist instance.
                boolean switchSourcePlaylist = true;
                // Same service check as for PLAYLIST_LOADED: a service playing another list keeps
                // it.
                if (audioService == null)
                {
                    switchSourcePlaylist = false;
                }
                else
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.matches(playlist))
                    {
                        switchSourcePlaylist = false;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same hand-off as PLAYLIST_LOADED, without the explicit save, since the expand
                // request already asked the manager to save.
                Playlist newPlaylist = Audio554485_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    startRefreshTask();
                    updateModeIcons();
                    if (switchSourcePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Runs even when no list came back, so the refresh item never keeps spinning after
                // an expansion finishes.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS holds a PlaylistStatus name, and valueOf throws on any other string. Only
                // an expansion error needs the refresh animation stopped; load and save errors
                // change nothing here.
                String stat = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demoapp.PlaylistManager.extra.STATUS");
                if (stat != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(stat);
                    switch(status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Moves the playback position over to the matching item of a reloaded playlist before
    // handing the new list to the service.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // The cases are: no service list, so the new list is installed as is; the service still
        // holds this screen's old list object, so only the play state is copied; a different list
        // that does not match, so nothing changes at all; a matching different list, so its
        // current item is carried over to the new list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.checkState();
                // Index carrying is needed only when the service's list is another object, such as
                // a copy the service started from.
                if (!current.isSameInstance(playlist))
                {
                    if (!current.matches(newPlaylist))
                    {
                        return;
                    }

                    // The service list's index is trusted only if its item is the one the service
                    // is actually playing. Otherwise the playing item is searched for in the new
                    // list, first as an item and then by url. Example: the service index is -1 but
                    // the playing item sits at 5 in the new list, so indexOf returns 5 and the new
                    // list starts there.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // -1 or an out-of-range index leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The play state is copied as well, so the adapter and savePlaybackState see what
                // the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no list at all. The new list becomes the service's
            // list with its player type code (playerType) reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Both icons follow the stored modes, not the list's fields, so they agree with what the menus
     * check.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void startBlinking()
    {
        if (blinkHelper != null)
        {
            blinkHelper.start();
        }
    }

    /**
     * Used by the Stopped broadcast. It finds the bar if onStop had cleared it, zeroes it and
     * resets the label to 0:00.
     */
    private void resetSeekBar()
    {
        if (seekBar == null) seekBar = (SeekBar) findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * False when the cache is unbound or the name is null or empty; otherwise it tests whether the
     * file exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with selectedTint; SEQUENTIAL restores
     * the shuffle drawable and tints it with defaultTint. The icon is looked up each time, so a
     * missing view just skips the update.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        int tint;

        ImageButton v = (ImageButton)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.indicator_shuffle);
        if (v != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    tint = selectedTint;
                    break;
                case SEQUENTIAL:
                    tint = defaultTint;
                    v.setImageDrawable(getResources().getDrawable(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    tint = defaultTint;
                    v.setImageDrawable(getResources().getDrawable(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.drawable.ic_shuffle_black_24dp));
                    v.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            v.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the screen list and to the service's list, updates the icon, and
     * stores the mode under PLAYLIST_MODE, which getShuffleMode reads back. A null or empty
     * message skips the toast, as the options menu paths do.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Shuffling happens only when the mode becomes SHUFFLE; going back to SEQUENTIAL only
            // changes the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled separately only when there is no screen list or
                // contentEquals reports the two differ.
                if (playlist == null || !servicePlaylist.contentEquals(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences pref = getPrefs();
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the icon and the
                // menus read it again.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain one, both with
     * selectedTint; OFF shows the plain drawable with defaultTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        int tint;

        ImageView v = (ImageView)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.indicator_repeat);
        if (v != null)
        {
            switch (mode)
            {
                case ONE_TRACK:
                    tint = selectedTint;
                    v.setImageDrawable(getResources().getDrawable(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    tint = selectedTint;
                    v.setImageDrawable(getResources().getDrawable(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                case OFF:
                    tint = defaultTint;
                    v.setImageDrawable(getResources().getDrawable(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.drawable.ic_repeat_black_24dp));
                    break;
                default:
                    tint = defaultTint;
                    v.setImageDrawable(getResources().getDrawable(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            v.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the screen list, updates the icon, and stores it
     * under REPEAT_MODE for getRepeatMode. A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences pref = getPrefs();
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click handler, which tells them apart by its which argument. The
     * cancel handler covers a dismissal without a button, so callers reset their pending state in
     * both.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler)
    {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create().show();
    }

    /**
     * pendingRequestType holds the request code, which is the ringtone kind from 1 to 3.
     * pendingTrackIndex holds the playlist index. This matches how the context menu calls the
     * method. Both go back to -1 whenever the user declines or cancels.
     */
    private void requestWriteSettingsPermission(final int requestType, final int trackIndex)
    {
        // The pending values outlive this call, because the answer comes back later in
        // onActivityResult.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Opens the system screen for this package's write-settings access. Its
                        // result returns to onActivityResult under REQUEST_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.beyoncesonghitsmp3.ilyasmusik"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of the sound-setting chain. With storage access already held it sets the sound
     * at once; otherwise it asks for it, showing a rationale dialog first when the platform says
     * to. The answer arrives in onRequestPermissionsResult with requestType as the request code.
     */
    private void requestStoragePermission(final int requestType, final int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType is used as the request code here, so
                                // onRequestPermissionsResult maps it back to the sound type.
                                ActivityCompat.requestPermissions(Audio554485.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
        else
        {
            // The permission is already held. The request type maps to the RingtoneManager type.
            switch (requestType)
            {
                case REQUEST_STORAGE_PERMISSION_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_PERMISSION_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after the immediate call, so a later result callback cannot reuse the index.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 map to the ringtone, notification and alarm types. An empty
     * grantResults, as for an interrupted request, sets nothing. The pending values are reset
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_STORAGE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_STORAGE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Access is read from canWriteSettings rather than from resultCode, so the decision
        // follows the actual system setting.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Call requestStoragePermission() to see if we also have permission to write to
                // the external storage.
                if (pendingRequestType != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                // Don't have permission. Clean up.
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Checks everything before handing the work to SetRingtoneService: mounted external storage, a
     * list, a valid index, a non-live item, and telephony when the type is a ringtone. Each failed
     * check shows a long toast instead.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            String s = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
            {
                item = playlist.getItem(trackIndex);
            }

            if (item != null)
            {
                if (!item.streamInfo.isLive())
                {
                    // Notification and alarm sounds are allowed on devices without a phone radio;
                    // only the ringtone type needs one.
                    if (hasPhoneSupport() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // The service gets the item, the list's folder and the RingtoneManager
                        // type. Its outcome comes back as a RINGTONE_SET or ERROR broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this,getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws, so callers must
     * pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // This guard sits in front of most UI updates: broadcasts, controls and seeking act only
        // when the bound service's list matches this screen's list.
        return audioService != null && (playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    private void setPlayPauseVisible(boolean playing)
    {
        // Shows exactly one of the two buttons. Pause appears only when playing is true and this
        // screen's list is the one the service holds; in every other case play appears.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks the view up once and reuses it; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Also makes the view available to the blink runnable, which skips its tick until this has
     * found it.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String title)
    {
	    // statusText is recorded even when the view is missing, so saved state and the receivers'
	    // no_track checks still see the text.
	    statusText = title;
	    
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * -1 asks for the toolbar theme's text colour; any other value is used as is. defaultTint is a
     * dimmed form of selectedTint from the same theme, or equal to it when there is no theme. With
     * -1 and no toolbar theme, selectedTint keeps its previous value.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
                selectedTint = color;
            }
        }
        else
        {
            selectedTint = color;
        }

        defaultTint = selectedTint;
        int themeId = ThemeUtils.getThemeResId(this, com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.attr.toolbar_theme);
        if (themeId != 0)
        {
            defaultTint = ThemeUtils.getDimmedColor(ThemeUtils.wrapTheme(this, themeId), selectedTint);
        }

        // Playback buttons, the title and both time labels take selectedTint, while the two mode
        // icons take the dimmer defaultTint.
        ImageView imageView = (ImageView)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.play);
        if (imageView != null) imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.pause);
        if (imageView != null) imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.track_title);
        if (textView != null) textView.setTextColor(selectedTint);
        textView = (TextView)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.time_current);
        if (textView != null) textView.setTextColor(selectedTint);
        imageView = (ImageView)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.prev);
        if (imageView != null) imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.next);
        if (imageView != null) imageView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.time_total);
        if (textView != null) textView.setTextColor(selectedTint);
    }

    private void savePlaylist()
    {
        // The list travels to the manager through its static current-playlist slot, not in the
        // intent, so the slot is set before the service is started.
        Intent intent = new Intent("com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.action.SAVE", null, this, Audio554485_PlaylistManager.class);
        intent.putExtra("com.mivorio.beyoncesonghitsmp3.demoapp.PlaylistManager.extra.FILENAME", "Audio554485_playlist.json");
        Audio554485_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a list built from the key, kind, modes and owner, then asks it to
     * fill the list from the four resource arrays and save it afterwards. The result comes back as
     * PLAYLIST_EXPANDED or as an ERROR with an expanding status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554485_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio554485/playlist_997420_781143_554485";
        expander.kind = Playlist.PlaylistKind.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.owner = this.getClass().getName();
        Audio554485_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.beyoncesonghitsmp3.demoapp.PlaylistManager.extra.FILES_RES_ID", com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.array.Audio554485_track_files);
        intent.putExtra("com.mivorio.beyoncesonghitsmp3.demoapp.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.array.Audio554485_track_titles);
        intent.putExtra("com.mivorio.beyoncesonghitsmp3.demoapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.array.Audio554485_track_descriptions);
        intent.putExtra("com.mivorio.beyoncesonghitsmp3.demoapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.array.Audio554485_track_types);
        intent.putExtra("com.mivorio.beyoncesonghitsmp3.demoapp.PlaylistManager.extra.FILENAME", "Audio554485_playlist.json");
        intent.putExtra("com.mivorio.beyoncesonghitsmp3.demoapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh item spins until EXPANDED or an expansion error stops it; without a menu
        // yet, the start is remembered in refreshPending.
        startRefreshAnimation();
    }

    // Reconciles the cache with this screen's playlist in the background; onStop cancels it.
    private void startRefreshTask()
    {
        // Each call makes a new task. Only the latest one is kept in the field, so it is the one
        // onStop can cancel.
        refreshTask = new RefreshTask();
        refreshTask.activity = this;
        refreshTask.execute();
    }

    /**
     * Creates the adapter on first use and later just swaps its list, then scrolls to the row that
     * savePlaybackState stored under listIndex, which defaults to 0.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.layout.audio_list_row_audio554485));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null)
        {
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // With a bound service, a pending auto-play plays only if the service is buffering or is
        // paused on another list, so it does not interrupt a list that is already playing.
        // autoPlayTrack is cleared either way, and autoPlayPending is cleared when either request
        // was handled.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matchSource = playlist.matches(servicePlaylist);
                if (audioService.isBuffering() || (audioService.isPaused() && !matchSource))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matchSource = playlist.matches(servicePlaylist);
                if (audioService.isBuffering() || (audioService.isPaused() && !matchSource))
                {
                    playTrackAt(0);
                }
            }
            else
            {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Plays an index of this screen's list by handing the list to the service and sending a play
     * intent. The item is fetched from the adapter, so nothing plays before the adapter exists or
     * when the index yields no item.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null)
        {
            // The service gets this list with player type 0 and auto-play off. The track to play is
            // named by the TRACK_INDEX extra.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio554485.this, audioService.getClass());
            intent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;      // Force refresh of track title
            // An unbound service is bound with the same intent, and the connection callback then
            // refreshes the controls; a bound one is refreshed at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerControls();
            }
        }
    }

    /**
     * Named preferences that hold the repeat and shuffle modes. savePlaybackState uses
     * getPreferences instead, which is a file private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.beyoncesonghitsmp3.ilyasmusik.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences pref = getPrefs();
        // The stored name wins, with OFF as the default when nothing is stored. valueOf throws on
        // an unknown stored name.
        Playlist.RepeatMode mode = pref != null
                ? Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences pref = getPrefs();
        // Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
        Playlist.ShuffleMode mode = pref != null
                ? Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * list's play state name and current index in this activity's own preferences.
     * refreshPlaylistAdapter scrolls back to listIndex.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The ad is attached to the same container that onCreate uses, once the delayed load is
        // ready.
        AdHelper.attach(this, (LinearLayout)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.contentAdLayout));
    }

    /**
     * Builds the controls, restores saved dialog and menu state, and then gets the list one of
     * three ways: wait for a manager already busy, ask it to load an expandable list, or build a
     * fixed list at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio554485_activity_title);

	    // Include the audio control buttons layout
    	ViewStub stub = (ViewStub)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.music_controls);
        if (stub != null)
        {
            // With the inflated id set to NO_ID, the inflated layout keeps its own root id, so the
            // ids inside music_controls can be found as usual.
            stub.setLayoutResource(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
    		View v = stub.inflate();
    		if (v == null)
		    {
		    	stub.setVisibility(View.GONE);
		    }
        }

        // All six control buttons route to onClick; any that the layout lacks are skipped.
        if (playButton == null) playButton = (ImageButton)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
    	ImageButton button;
        button = (ImageButton)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.prev);
		if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.next);
		if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.recycler);
        // Fixed size is declared because row count changes do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label id as not yet looked up.
        if (appLabelId == -1)
        {
            appLabelId = AppInfo.getLabelId(this);
        }

        // Restored dialog state, shown or pending, makes the list load below use a max age of 0
        // instead of one day.
        boolean restoredInfo = false;
        if (savedInstanceState != null)
        {
            restoredInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        if (pendingItem != null) restoredInfo = true;
	
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            // Menu and list flags are restored, so a recreated screen keeps its refresh item and
            // any animation that was running.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is busy, this screen only waits for its broadcasts. A fresh start
        // still works out whether the list is expandable, so the refresh item appears.
        if (Audio554485_PlaylistManager.isLoading(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.array.Audio554485_track_types, com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.array.Audio554485_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio554485_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.array.Audio554485_track_types, com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.array.Audio554485_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;

                long maxAge = 24 * 3600 * 1000;   // One day in milliseconds
                if (showingTrackInfo || restoredInfo)
                {
                    maxAge = 0;
                }
                // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
                // leads to an expansion.
                startPlaylistLoad(maxAge);
            }
            else
            {
                // A list that Playlist.isExpandable does not report is built synchronously from the
                // resource arrays, without going through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio554485/playlist_997420_781143_554485";
                Playlist.PlaylistExpander listBuilder = expander.fromResources(this,
                        com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.array.Audio554485_track_files,
                        com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.array.Audio554485_track_titles,
                        com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.array.Audio554485_track_descriptions,
                        com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.array.Audio554485_track_types);
                listBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                listBuilder.shuffleMode = getShuffleMode();
                listBuilder.repeatMode = getRepeatMode();
                listBuilder.owner = this.getClass().getName();
                // The fixed list is shown at once and reaches the service when it binds.
                playlist = listBuilder.build();
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.attach(this, (LinearLayout)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Saves the dialog text, the pending item and the menu flags under the same keys that onCreate
     * reads. The scroll offset is refreshed from the live view only while the info dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Coming back from a stop, an expandable list is rebuilt if the manager last reported
        // EXPANDED, or reloaded with a one-day max age if it reported SAVED; other statuses change
        // nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio554485_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Stops the blink and leaves the time visible. If the view has not been found yet, the blink
     * is left running.
     */
    private void showCurrentTimeView()
    {
        if (blinkHelper != null && currentTimeView != null)
        {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the bar up again on every call. When this screen's list is active it sets max, title,
     * position and duration, starts the one-second poll while playing and installs the seek
     * listener; otherwise it disables the bar, zeroes both times, shows no_track and redraws the
     * list.
     */
    private void updatePlayerControls()
    {
	    seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown text only when there is none or it is
                    // the placeholder, so an error message set by a broadcast stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int seekPosition = audioService.getPosition();
                    String progressText = "0:00";
                    // -1 from getPosition means the position is unknown; the bar then goes to 0
                    // and the label to 0:00. Duration -1 is handled the same way for the total
                    // label.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        progressText = TimeFormatter.format(seekPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(progressText);

                    int durationMs = audioService.getDuration();
                    String durationText = "0:00";
                    if (durationMs != -1)
                    {
                        durationText = TimeFormatter.format(durationMs);
                    }
                    setTotalTimeText(durationText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek; progress set by code arrives with fromUser false
                // and is ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // The seek reaches the service only for this screen's list, but the
                            // label follows the drag either way.
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                setPlayPauseVisible(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                showCurrentTimeView();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        switch(view.getId())
        {
            // The screen list is handed over first, then a play intent is sent for its current
            // index, or 0 when there is no list.
            case com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio554485.this, audioService.getClass());
                    intent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio554485.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio554485.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.prev:
                // With this screen's list playing, the service moves to the previous track.
                // Otherwise only the list's index moves and the rows redraw, so the next play
                // starts there.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, Audio554485.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.next:
                // Mirrors prev: the service advances when it plays this list; otherwise the list
                // advances by hand, as a MANUAL step.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio554485.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll position and play state every time the screen leaves the foreground,
        // before it may be destroyed.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The base class still supplies the object that is actually retained; only the flag is
        // added here.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads the player type, binds the playback service once (guarded by the two flags) and the
     * cache service, registers the three receivers and refreshes the controls. onStop undoes each
     * of these steps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The START action intent both binds the service and names player type 0.
            Intent intent = new Intent("com.mivorio.beyoncesonghitsmp3.ilyasmusik.audio.action.START", null, Audio554485.this, AudioService.class);
            intent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache binding is made on every start without a flag, and onStop always unbinds it,
        // so the two stay balanced.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // A null receiver field means that receiver is not registered; onStop sets the field back
        // to null after unregistering.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.beyoncesonghitsmp3.ilyasmusik.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.beyoncesonghitsmp3.ilyasmusik.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.beyoncesonghitsmp3.ilyasmusik.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.beyoncesonghitsmp3.ilyasmusik.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.beyoncesonghitsmp3.ilyasmusik.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.beyoncesonghitsmp3.ilyasmusik.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.beyoncesonghitsmp3.ilyasmusik.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving it.
        if (playlistExpandable && !Audio554485_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Cancelling stops the task's loop between items, and onPostExecute then skips the redraw.
        if (refreshTask != null)
        {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Only this binding, connected or still pending, ends here. A service also started with
        // startService keeps running.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Every onStart binds the cache service, so it is unbound here without any check.
        unbindService(cacheConnection);

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks these views up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no background colour was found. The text colour is still passed on, and -1
        // there falls back to the theme.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Runs in the background over the screen's list, fixing each item's cache state against the
     * files on disk and the service's current item. It returns whether anything changed, so
     * onPostExecute can redraw the rows.
     */
    final class RefreshTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Set by startRefreshTask before execute; the task reads the activity's fields directly
         * from its worker thread.
         */
        Audio554485 activity;

        @Override
        protected Object doInBackground(Object... params)
        {
            boolean dataChanged = false;

            // Nothing happens until both the list and the cache service exist; the cache
            // connection starts a new task once it binds.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean saveFiles = CachePreferences.isKeepCached();
                boolean cacheAfterPlay = CachePreferences.isAutoCache();

                if (activity.audioService != null)
                {
                    // The service's current item is used only when the service plays this screen's
                    // list; otherwise the empty item is compared instead.
                    boolean currentTrack = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentPlaybackItem = currentTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so onStop ends the pass early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.url;
                        boolean matchesPlaybackItem = item.isSame(currentPlaybackItem);

                        if (activity.cacheService.isTracked(url))
                        {
                            CacheItem ci = activity.cacheService.getItem(url);
                            // A downloaded item loses its flag when files are not kept or its file
                            // is missing; this counts as a change.
                            if (ci.downloaded)
                            {
                                if (!(saveFiles && activity.cachedFileExists(ci.fileName)))
                                {
                                    // File has been deleted
                                    activity.cacheService.setItemFlag(url, false);
                                    dataChanged = true;
                                }
                            }
                            else if (ci.status == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (saveFiles && activity.cachedFileExists(ci.fileName))
                                {
                                    // Pin items whose files exist
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    // Mark tracked item as no longer cached
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }

                                dataChanged = true;
                            }

                            CacheItem.CacheState status = ci.status;
                            // With auto-cache on, a queued remote item that is not live is sent to
                            // the download queue; this is not counted as a change.
                            if (cacheAfterPlay && status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isRemote() && !item.streamInfo.isLive())
                                {
                                    activity.cacheService.queueDownload(item.url);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!currentTrack || !matchesPlaybackItem))
                            {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                dataChanged = true;
                            }
                        }

                        // The current item gets STREAMING or PLAYING while playing, and PAUSED
                        // while paused. In any other state it is skipped and not counted.
                        if (currentTrack && matchesPlaybackItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                activity.cacheService.setItemStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            else
                            {
                                continue;
                            }
                            dataChanged = true;
                        }
                    }
                }
                else
                {
                    // Without the playback service only the download flags are checked; play
                    // states are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String url = item.url;
                        if (activity.cacheService.isTracked(url))
                        {
                            CacheItem ci = activity.cacheService.getItem(url);
                            if (ci.downloaded)
                            {
                                if (saveFiles && activity.cachedFileExists(ci.fileName))
                                {
                                    continue;
                                }
                                // File has been deleted
                                activity.cacheService.setItemFlag(url, false);
                            }
                            else
                            {
                                if (ci.status != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (saveFiles && activity.cachedFileExists(ci.fileName))
                                {
                                    // Pin items whose files exist
                                    activity.cacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    // Mark tracked item as no longer cached
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            dataChanged = true;
                        }
                    }
                }
            }

            // The result is boxed as an Object for the generic AsyncTask types and unboxed in
            // onPostExecute.
            return new Boolean(dataChanged);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean dataChanged = (Boolean) result;

            // A cancelled task or an unchanged cache skips the redraw.
            if (!isCancelled() && dataChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise refreshPending keeps
     * the request until onCreateOptionsMenu can replay it.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared in both cases, so a stop before the menu exists also cancels the
     * queued start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Managed dialogs: DIALOG_TRACK_INFO holds the info view, and DIALOG_GETTING_TRACK_INFO is the
     * progress shown while a loader runs. onPrepareDialog fills the first and starts the loader
     * for the second.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both ways out clear the flag, so the dialog is not shown again
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the loader, drops the pending item and removes the
                        // dialog, so it is not restored with stale state.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps or removes the share and refresh items. refreshMenuItem is set only when refreshNeeded
     * is true, and a refresh start requested earlier is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.menu.audio_list_options_menu, menu);

        if (shareInMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            // Keeping this reference is what lets startRefreshAnimation and stopRefreshAnimation
            // reach the item later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Items not handled here go to the base class. The shuffle items never mark the action
        // handled, so they also reach the base class.
        boolean actionHandled = false;

        switch (item.getItemId())
        {
            case com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionHandled = true;
                break;
            case com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.refresh:
                // Saves the scroll position first, then rebuilds the list through the manager,
                // which spins the refresh item.
                actionHandled = true;
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.share:
                actionHandled = true;
                // With a track in the service, the text is its title and its url; otherwise the
                // list's current item is formatted by buildNowPlayingText. If both give nothing,
                // the app label is used.
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl())
                    {
                        if (text.length() > 0) text = text + " ";
                        text = text + currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.stop:
                actionHandled = true;
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio554485.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.repeat_mode_off:
                // The repeat items need a list; without one they fall through to the base class.
                if (playlist != null)
                {
                    actionHandled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.repeat_mode_all:
                if (playlist != null)
                {
                    actionHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.repeat_mode_single:
                if (playlist != null)
                {
                    actionHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
        }

        if (!actionHandled)
        {
            if (super.onOptionsItemSelected(item))
            {
                actionHandled = true;
            }
        }

        return actionHandled;
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any repeat
     * mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.shuffle_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int menuId = com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    menuId = com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.repeat_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int menuId = com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ALL_TRACKS:
                        menuId = com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative indexes are ignored; any other index plays at once.
        if (trackIndex < 0)
        {
            return;
        }

        playTrackAt(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Asks the manager to load the saved list file, passing the max age in milliseconds. onCreate
     * passes one day, or 0 when dialog state was restored, and onRestart passes one day.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.action.LOAD", null, this, Audio554485_PlaylistManager.class);
        intent.putExtra("com.mivorio.beyoncesonghitsmp3.demoapp.PlaylistManager.extra.FILENAME", "Audio554485_playlist.json");
        intent.putExtra("com.mivorio.beyoncesonghitsmp3.demoapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Each entry carries its action as the group id and the track index as the item id, which
     * onContextItemSelected reads back. The ringtone entry also needs telephony, and an invalid
     * index leaves the menu empty.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneSupport())
            {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index; -1 is passed to the base class.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // loader that fits the item.
            case MENU_GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null)
                    {
                        currentItem.streamInfo.isLive();
                        pendingItem = currentItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            case MENU_GROUP_RINGTONE:
            {
                // Ringtone, notification and alarm share one path: write-settings access first,
                // then storage access, then setAsRingtone.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_RINGTONE, index);
                        return true;
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_RINGTONE, index);
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION_SOUND:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, index);
                        return true;
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, index);
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_ALARM_SOUND:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_ALARM, index);
                        return true;
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_ALARM, index);
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_SHARE:
            {
                if (shareEnabled)
                {
                    Intent intent = null;
                    int errorMessageId = 0;

                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null)
                        {
                            // Same text rules as the share item in the options menu, built from
                            // the selected row instead of the current track.
                            String text = buildNowPlayingText(currentItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        errorMessageId = R.string.error_no_playlist;
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                    else
                    {
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // For a remote item that is not live, builds a PendingIntent that plays the index with
            // a load intent for the saved list attached, then asks the cache to download the file
            // and fire it. The bound service is used when present, and a DOWNLOAD start intent
            // otherwise.
            case MENU_GROUP_PLAY_IMMEDIATELY:
            {
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null && currentItem.isRemote() && !currentItem.streamInfo.isLive())
                    {
                        // Fresh request codes keep these PendingIntents distinct from ones made
                        // earlier.
                        int requestCode = RequestCodeGenerator.next();
                        String title = currentItem.title;
                        Intent playIntent = new Intent("com.mivorio.beyoncesonghitsmp3.ilyasmusik.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.PLAYLIST_MANAGER_PREFIX", Audio554485_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio554485_PlaylistManager.buildLoadIntent(this, "Audio554485_playlist.json");
                        playIntent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(currentItem.url, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FROM_URI", currentItem.url);
                                downloadIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD_IMMEDIATELY:
            {
                // Queues a download without playing it; live or local items fall through.
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null && currentItem.isRemote() && !currentItem.streamInfo.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(currentItem.url);
                            return true;
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FROM_URI", currentItem.url);
                            downloadIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_REMOVE_FROM_QUEUE:
            {
                // Needs the bound cache service; when it is unbound the case falls through and
                // returns true without acting.
                if (playlist != null && cacheService != null)
                {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null)
                    {
                        cacheService.cancelDownload(currentItem.url);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the selected index at once.
            case 14:
            case 15:
            {
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case MENU_GROUP_PAUSE_IMMEDIATELY:
            {
                // Pause and stop act only when the index is the current item of the list the
                // service plays.
                if (audioService != null && playlist != null)
                {
                    boolean isPlayingCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
                    if (isPlayingCurrentTrack)
                    {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio554485.this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_STOP_IMMEDIATELY:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isPlayingCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);
                    if (isPlayingCurrentTrack)
                    {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio554485.this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;
            }
            case MENU_GROUP_MARK_AS_UNPLAYED:
            {
                // Resets saved progress to 0; for the playing track the service also seeks to 0.
                // It returns true here only when an adapter exists to redraw.
                boolean isChanged = false;
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index))
                    {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUrl(index), 0);
                        }
                        isChanged = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUrl(index), 0);
                        isChanged = true;
                    }

                    if (isChanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_REMOVE_CACHED_FILE:
            {
                // Deletes the item's cached file through the bound service, or through a DELETE
                // start intent when unbound.
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(index);
                    if (currentItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(currentItem.url);
                            return true;
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FROM_URI", currentItem.url);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Reached after a break: the group was known but its action could not run, and the item
        // still counts as consumed.
        return true;
    }

    /**
     * Shows only non-empty messages, reusing one toast object.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before Android 6.0 (API 23) writing settings needs no runtime grant, so it reports true
     * there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as phone support; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasPhoneSupport()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onDestroy()
    {
        // A loader still running is cancelled, so its callback finds no pending task.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * For DIALOG_TRACK_INFO it fills each section from the trackInfo strings and hides empty ones.
     * For DIALOG_GETTING_TRACK_INFO it starts the loader that fits pendingItem: live, asset, or
     * stream.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView) trackInfoView.findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.title_text);
                if (tv != null)
                {
                    // An empty or null title shows the track_has_no_title text instead.
                    tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title)));
                }

                // Each section is a heading, a line and a text view that are shown or hidden
                // together.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, once the text has its full
                        // height.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(com.mivorio.beyoncesonghitsmp3.ilyasmusik.R.id.scrollview);
                        if (sv != null)
                        {
                            sv.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = pendingItem;
            if (item != null)
            {
                // A live stream fetches its stream info unless its url equals lastBadHtml, in
                // which case empty info is shown at once.
                if (item.streamInfo.isLive())
                {
                    if (isNewTrackHtml(item.url))
                    {
                        pendingItem = item;
                        LiveInfoTask task = new LiveInfoTask(new Audio554485_TrackInfoLoadCallback(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    // Asset items are opened from the app's assets, under the list's folder when
                    // one is set. An IOException clears the pending state and posts the show-info
                    // runnable for the item.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(new Audio554485_TrackInfoReadyCallback(this, item));
                        pendingTask = task;
                        try
                        {
                            String url = item.url;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder))
                            {
                                url = folder + "/" + url;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler.post(new Audio554485_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Any other item is read as a stream from its url.
                        StreamInfoTask task = new StreamInfoTask(new Audio554485_TrackInfoReadyCallback(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            }
            else
            {
                // With no pending item the dialog removes itself; the removal is posted so it runs
                // after the dialog finishes preparing.
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * A null url never counts as new.
     */
    private boolean isNewTrackHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Callback for the live loader: info shows the dialog, while null clears the pending state and
     * posts the failure runnable.
     */
    void onShoutcastInfoLoaded(AudioItem item, ShoutcastInfo info)
    {
        if (info != null)
        {
            showTrackInfo(item, info);
        }
        else
        {
            clearPendingTrackInfo();
            if (uiHandler != null)
            {
                uiHandler.post(new Audio554485_TrackInfoFailedRunnable(this));
            }
        }
    }

    void clearPendingTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
    }

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the pending fields at once, then on the UI thread swaps the progress dialog for the
     * info dialog with its scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackHtml(item.url);
                }
            });
        }
    }

    /**
     * With real stream info, the title gains the stream's song title and a block of status lines
     * is built; otherwise only the item title is used. Artist, album and year are always emptied,
     * and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        if (info != null && info != ShoutcastInfo.empty())
        {
            String newLine = System.getProperty("line.separator");

            // Example: item title "Radio" with song title "Tune" gives "Radio", a blank line, then
            // "Tune".
            if (info.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            StringBuilder sb = new StringBuilder();
            // streamStatus 0 shows offline, and any other value shows online.
            sb.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine);
            sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newLine);
            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newLine);
            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newLine);
            sb.append(getString(R.string.metadata_bitrate, info.bitrate));
            trackInfoShoutcast = sb.toString();
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Permission request codes. Values 1 to 3 double as the pending request type and map to the
     * three RingtoneManager types.
     */
    private final static int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
    private final static int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
    private final static int REQUEST_STORAGE_PERMISSION_ALARM = 3;
    private final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids; onContextItemSelected switches on them, while the item id carries
     * the track index.
     */
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private final static int MENU_GROUP_ALARM_SOUND = 3;
    private final static int MENU_GROUP_SHARE = 4;

    private final static int MENU_GROUP_REMOVE_FROM_QUEUE = 13;
    private final static int MENU_GROUP_REMOVE_CACHED_FILE = 19;
    private final static int MENU_GROUP_MARK_AS_UNPLAYED = 18;
    private final static int MENU_GROUP_PLAY_IMMEDIATELY = 11;
    private final static int MENU_GROUP_DOWNLOAD_IMMEDIATELY = 12;
    private final static int MENU_GROUP_PAUSE_IMMEDIATELY = 16;
    private final static int MENU_GROUP_STOP_IMMEDIATELY = 17;
}
