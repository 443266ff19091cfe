/*
 * Shows a playlist of audio tracks and drives a bound playback service from it. onCreate builds
 * the playlist from resource arrays or asks a playlist manager service to load it. onStart binds
 * the playback and cache services and registers local broadcast receivers, and onStop undoes all
 * of this. Playback state returns through onServiceConnected and AudioServiceReceiver into the
 * seek bar, time labels, title and play/pause buttons, while PlaylistManagerReceiver swaps in
 * loaded or expanded playlists. Row context menus start ringtone setting, sharing, caching and
 * track-info lookups, and CacheSyncTask reconciles cache state with files on disk after each cache
 * bind or playlist load.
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
 * Implements the button, row-click and row-context-menu callbacks itself, so the adapter and every
 * control route back into this one object; most state lives in fields read by the inner listeners,
 * receivers and CacheSyncTask.
 */
public class Audio554480 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener
{
  /**
   * Inflated by onCreateDialog(2); onPrepareDialog fills its sections and onSaveInstanceState
   * reads its scroll view, and both skip that work while it is null.
   */
  private View trackInfoView;
  
  /**
   * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it outlives an
   * unbind; handlers test it for null because clicks and broadcasts may arrive before the first
   * connection.
   */
  private AudioService audioService;
  
  /**
   * Set while the cache service is connected; where it is null, most cache actions fall back to
   * intents sent to AudioCacheService.
   */
  private AudioCacheService cacheService;
  
  private AudioServiceReceiver audioReceiver;
  
  private SetRingtoneReceiver ringtoneReceiver;
  
  private PlaylistManagerReceiver playlistReceiver;
  
  private LocalBroadcastManager broadcastManager;
  
  /**
   * True between onServiceConnected and onServiceDisconnected or onStop; playTrack and onStart
   * read it to decide whether a new bind is needed.
   */
  private boolean serviceBound;
  
  private boolean cacheBound;
  
  /**
   * When set, the first track is played as soon as both the playlist and the service exist, in
   * onServiceConnected or refreshPlaylistView, and the flag is then cleared.
   */
  private boolean autoPlayPending;
  
  /**
   * True when the track resources describe a playlist that the manager service loads, expands and
   * saves; restored from instance state and read by onRestart and onStop.
   */
  private boolean playlistExpandable;
  
  /**
   * Set when a non-configuration instance is retained, and reset in onPause.
   */
  private boolean retainingConfig;
  
  private TextView titleView;
  
  private TextView currentTimeView;
  
  private TextView totalTimeView;
  
  private SeekBar seekBar;
  
  private ImageButton playButton;
  
  private ImageButton pauseButton;
  
  protected RecyclerView recyclerView;
  
  protected LinearLayoutManager layoutManager;
  
  /**
   * Refresh action from the options menu; null before the menu exists and whenever refreshNeeded
   * is false.
   */
  private MenuItem refreshItem;
  
  /**
   * Remembers that the refresh indicator was asked for before refreshItem existed; saved under
   * StartProgressWhenActionReady.
   */
  private boolean refreshPending;
  
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
   * playlistExpandable.
   */
  private boolean refreshNeeded;
  
  /**
   * Last text given to the title label, kept even when the label is missing so onSaveInstanceState
   * can store it; compared with the no_track string before it is replaced.
   */
  private String trackTitle;
  
  private Playlist playlist;
  
  /**
   * Dropped when the cache service disconnects.
   */
  private AudioCacheApi pendingCacheTask;
  
  /**
   * Action waiting on a permission or the write-settings screen: 1 ringtone, 2 notification, 3
   * alarm, and -1 for nothing pending. Every cancel path clears it together with
   * pendingTrackIndex.
   */
  private int pendingRequestType = -1;
  
  /**
   * Playlist row the pending action applies to, -1 when none.
   */
  private int pendingTrackIndex = -1;
  
  private boolean shareMenuEnabled = true;
  
  /**
   * Vertical scroll of the track-info dialog, saved across recreation and applied after the
   * description is set in onPrepareDialog.
   */
  int trackInfoScrollY;
  
  /**
   * These trackInfo strings hold what dialog 2 shows; applyTrackInfo fills them and they travel
   * through instance state, so a recreated dialog shows the same text.
   */
  String trackInfoTitle;
  
  String trackInfoAlbum;
  
  String trackInfoArtist;
  
  String trackInfoYear;
  
  String trackInfoShoutcast;
  
  String trackInfoDescription;
  
  /**
   * True while dialog 2 should be on screen; its OK button or a cancel clears it.
   */
  boolean showingTrackInfo;
  
  /**
   * Row whose info is being fetched while dialog 3 is open; onPrepareDialog reads it, and it is
   * parcelled on save so the fetch starts again after recreation.
   */
  AudioItem pendingItem;
  
  /**
   * Running info loader, cancelled when dialog 3 is cancelled or the activity is destroyed.
   */
  InfoTask infoTask;
  
  /**
   * URL checked by isNewErrorHtml; a live item with this URL skips the online lookup. volatile
   * makes each write visible to every thread that reads it.
   */
  volatile String lastBadHtml;
  
  /**
   * String id of the app label, resolved in onCreate while still -1; used for the share text when
   * a track gives none.
   */
  int appLabelId = -1;
  
  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  
  /**
   * One Toast reused by showToast, so a new message replaces the text of the visible one instead
   * of queueing another.
   */
  private Toast toast = null;
  
  private int toolbarColor;
  
  /**
   * Tint for the active controls; applyToolbarTheme replaces this starting value with a
   * theme-derived or toolbar-supplied color.
   */
  private int accentColor = -536870913;
  
  /**
   * Dimmed tint for shuffle and repeat in their off state; applyToolbarTheme derives it from
   * accentColor.
   */
  private int inactiveColor = -536870913;
  
  /**
   * True from a bindService call until onStop; keeps onStart from binding a second time before
   * onServiceConnected arrives.
   */
  private boolean serviceBinding = false;
  
  /**
   * Each of these flags gates one context-menu entry, both when the menu is built and again when
   * an entry is chosen.
   */
  private boolean ringtoneEnabled = true;
  
  private boolean notificationEnabled = true;
  
  private boolean alarmEnabled = true;
  
  private boolean shareEnabled = true;
  
  /**
   * Latest cache reconciliation task, cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  
  /**
   * Visibility the blink runnable applies on its next tick, flipped after each tick.
   */
  private boolean timeVisible = false;
  
  /**
   * Created while the activity is constructed on the main thread, so runnables posted to it run
   * there; info-loader results use it to reach the dialogs.
   */
  private final Handler handler = new Handler();
  
  /**
   * Display rotation recorded in onCreate.
   */
  private int lastRotation = -1;
  
  /**
   * Row to start, from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
   * to -1 after one attempt.
   */
  private int autoPlayTrack = -1;
  
  private static boolean enabled = true;
  
  /**
   * Shared by all instances; isParentReachable consults it.
   */
  private static MivorioActivity.ParentHelper parentHelper = new MivorioActivity.ParentHelper();
  
  /**
   * Connection to the playback service; onStart binds it with the START action and playTrack may
   * bind it with a play action.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder carries a reference to the service instance; get() may yield null, which the
      // null checks below allow for.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      // Controls are redrawn from the service before the playlists are reconciled, so a paused
      // track starts its blinking clock right away.
      refreshPlaybackUi();
      if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        startBlinking();
      }
      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no playlist or an empty one takes this screen's list; a service holding a
        // list that matches this one gives its instance back, so activity and service share one
        // current index and order.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (playlist.matches(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            // The adapter is pointed at the adopted instance so the highlighted row follows the
            // service.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setAutoPlay(false);
        }
        // A row from the launching intent wins over autoPlayPending; both are cleared once used,
        // so a later reconnect does not replay.
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The indicators show the stored modes, since getShuffleMode and getRepeatMode read
      // preferences before the service.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // audioService itself is kept; only the flag changes, so onStart will bind again.
      serviceBound = false;
    }
  };
  
  /**
   * Connection to AudioCacheService, bound on each onStart and unbound in onStop.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      // The cache file names are set before the sync task starts, because CacheSyncTask reads all
      // cache state through cacheService and does nothing while it is null.
      cacheService.setCache("audio_cache.dat");
      cacheService.loadCacheFile("Audio554480_cache.dat");
      startCacheSync();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // A pending cache task is meaningless without the service, so it is dropped with the
      // connection.
      pendingCacheTask = null;
    }
  };
  
  // Toggles the current time label on each tick so it blinks while playback is paused
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        // INVISIBLE keeps the label's space, so the controls do not shift while it blinks.
        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });
  
  /**
   * Updates the seek bar and current time once a second; it posts itself again only while the
   * service reports playing, so it stops after a pause or stop with no explicit removal.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // -1 means the service has no position yet; the label then shows 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds the share line for one track. Title "Song" with artist "A", album "B" and year "1999"
   * gives "Song (A, B, 1999)"; with only the year it gives "Song (1999)". For items that include
   * their URL, the URI follows after a space. Without a title the URI alone is used; with neither
   * the text is empty.
   */
  private String describeNowPlaying(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            String withArtist = details + artist;
            details = hasAlbum ? withArtist + ", " + album : withArtist;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
      }
      else
      {
        String uri = item.url;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.url;
        }
      }
    }
    // Only non-empty text is wrapped in the listening_to string, so callers can still test for
    // length 0 and substitute the app label.
    return text.length() > 0 ? getString(R.string.listening_to, text) : text;
  }
  
  /**
   * Records the action first so a dialog or permission callback can finish it later. Without
   * storage write permission it asks, directly or after a rationale dialog, using the request type
   * as the permission request code, and onRequestPermissionsResult then runs the action; with
   * permission it runs now.
   */
  private void beginSetAsAction(int requestType, int trackIndex)
  {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;
    // Any result other than PERMISSION_GRANTED means storage write access is still missing.
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // When a rationale is due, the user confirms first. The same listener serves both buttons,
      // so which tells them apart.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_NEGATIVE: 
              pendingRequestType = -1;
              pendingTrackIndex = -1;
              return;
            case DialogInterface.BUTTON_POSITIVE: 
              // pendingRequestType still holds the type set above, so the same code reaches
              // onRequestPermissionsResult as on the direct path.
              ActivityCompat.requestPermissions(Audio554480.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
              return;
            default: 
              pendingRequestType = -1;
              pendingTrackIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
        // The dialog does not block; this returns while the request waits on the user.
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
      return;
    }
    // Request types 1, 2 and 3 map to the RingtoneManager types for ringtone, notification and
    // alarm. Any other type does nothing but still clears the pending state.
    switch (requestType)
    {
    case 1: 
      setItemAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      setItemAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: 
      setItemAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
      break;
    default: 
      break;
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }
  
  /**
   * Asks the playlist manager service to load the playlist saved as Audio554480_playlist.json,
   * passing the age limit unchanged; onCreate passes one day (86400000) or 0, onRestart one day.
   * PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts.
   */
  private void requestPlaylistLoad(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.beyoncesonghitsmp3.demostudio.Audio554480.PlaylistManager.action.LOAD", null, this, Audio554480_PlaylistManager.class);
    
    intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.FILENAME", "Audio554480_playlist.json");
    
    intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Fills the track-info fields for dialog 2. Only the shared ShoutcastInfo.empty() instance counts
   * as no result, since it is compared by reference. A stream song title is added below the item
   * title after a blank line, for example "Radio" then "Artist - Song".
   */
  private void applyTrackInfo(AudioItem item, ShoutcastInfo result)
  {
    if ((result != null) && (result != ShoutcastInfo.empty()))
    {
      String separator = System.getProperty("line.separator");
      trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
      // The status text reads online for any non-zero streamStatus, then current and unique
      // listeners, peak listeners, maximum listeners and bitrate, one per line.
      trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
          + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator
          + getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
          + getString(R.string.metadata_max_listeners, result.maxListeners) + separator
          + getString(R.string.metadata_bitrate, result.bitrate);
    }
    else
    {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Artist, album and year are cleared here, so onPrepareDialog hides those three sections for
    // every item shown through this path.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }
  
  /**
   * Clears the loader state at once, then posts the dialog work to handler so it runs on the main
   * thread whatever thread delivered the result; removeDialog(3) drops the progress dialog before
   * dialog 2 opens scrolled to the top.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo result)
  {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          applyTrackInfo(item, result);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewErrorHtml(item.url);
        }
      });
    }
  }
  
  /**
   * Entry point for info-loader results: a null result means the lookup failed, which clears the
   * pending state and posts TrackInfoFailedRunnable instead of opening dialog 2.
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
      if (handler != null) {
        handler.post(new TrackInfoFailedRunnable(this));
      }
    }
  }
  
  void clearPendingTrackInfo()
  {
    infoTask = null;
    pendingItem = null;
  }
  
  void resetTrackInfoScroll()
  {
    trackInfoScrollY = 0;
  }
  
  /**
   * Tints the shuffle button: accent for SHUFFLE, the dimmed inactiveColor with the plain icon for
   * SEQUENTIAL or any other mode.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = inactiveColor;
        break;
      case SHUFFLE: 
        color = accentColor;
        break;
      default: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies the mode to this playlist and to the service's, redraws the indicator, stores the name
   * under PLAYLIST_MODE and toasts the message when one is given; menu callers pass null to stay
   * silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // When the service holds the list just shuffled above, its content already equals ours and a
      // second shuffle is skipped; with no local playlist the service's list is shuffled on its
      // own.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (playlist != null ? !servicePlaylist.contentEquals(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes the change before returning, so the next getShuffleMode sees it.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Tints the repeat indicator: OFF with the plain icon and inactiveColor, ONE_TRACK with the
   * repeat-one icon and accent, ALL_TRACKS with the plain icon and accent.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = inactiveColor;
        break;
      case ONE_TRACK: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = accentColor;
        break;
      case ALL_TRACKS: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = accentColor;
        break;
      default: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Same order as setShuffleMode: service and playlist first, then the indicator, then the
   * REPEAT_MODE preference, then the optional toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Shows an OK/Cancel dialog; both buttons go to clickListener, and cancelListener covers the
   * back key or a touch outside.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Pause is shown only when playing and the service holds this screen's playlist; otherwise play
   * is shown. GONE leaves the hidden one no space, so exactly one of the two takes space.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * True only when the cache service is bound and a file exists at the path it maps fileName to;
   * CacheSyncTask uses it to check downloaded entries against the disk.
   */
  private boolean isCachedFileAvailable(String fileName)
  {
    return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(cacheService.getFilePath(fileName)).exists());
  }
  
  /**
   * True for any non-null URL other than lastBadHtml; a null URL gives false.
   */
  private boolean isNewErrorHtml(String uri)
  {
    return (uri != null) && (!uri.equals(lastBadHtml));
  }
  
  /**
   * Asks the user for system-settings write access, which canWriteSettings reported missing; OK
   * opens the system screen for this package with request code 50, and onActivityResult resumes
   * the pending action from there.
   */
  private void requestWriteSettingsAction(int requestType, int trackIndex)
  {
    pendingRequestType = requestType;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_NEGATIVE: 
          pendingRequestType = -1;
          pendingTrackIndex = -1;
          return;
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          intent.setData(Uri.parse("package:com.mivorio.beyoncesonghitsmp3.ilyasmusik"));
          startActivityForResult(intent, 50);
          return;
        default: 
          pendingRequestType = -1;
          pendingTrackIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    });
  }
  
  /**
   * Hands a freshly loaded playlist to the service while keeping the track it is on. If the
   * service holds the activity's playlist instance, only the playback state is copied. Otherwise
   * the service's list must match the new one or nothing changes; the current index is reused when
   * that row still holds the service's current item, else the item is searched by identity and
   * then by URL, so a track that moved from row 2 to row 5 is found at 5.
   */
  private void syncPlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.checkState();
        if (!servicePlaylist.isSameInstance(playlist))
        {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
          {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
            {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUrl(current.url);
              }
            }
            else
            {
              index = -1;
            }
          }
          // -1 or an out-of-range index leaves the new list's own current index.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's Playing, Paused or Stopped state.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // A service with no playlist gets the new one directly.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 0;
    }
  }
  
  /**
   * The toast is created lazily with empty text and then reused; null or empty messages show
   * nothing.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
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
   * -1 asks for a color from the toolbar theme's text color, and any other value is used as is; if
   * no toolbar theme resolves, -1 leaves accentColor unchanged. The accent tints play, pause,
   * prev, next and the title and time text, while shuffle and repeat start in the inactive color
   * that their indicator methods adjust later.
   */
  private void applyToolbarTheme(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
        accentColor = color;
      }
    }
    else
    {
      accentColor = color;
    }
    // Without a toolbar theme the inactive color equals the accent; with one it is a dimmed
    // accent.
    inactiveColor = accentColor;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.wrapTheme(this, themeId), accentColor);
    }
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(accentColor);
    }
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(accentColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = (TextView) findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(accentColor);
    }
  }
  
  /**
   * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
   * item is not a live stream, and for ringtones that a telephony radio exists; each failure shows
   * its own long toast. On success SetRingtoneService receives the item, the playlist folder and
   * the RingtoneManager type.
   */
  private void setItemAsRingtone(int trackIndex, int ringtoneType)
  {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.streamInfo.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
  }
  
  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView) findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  
  /**
   * Moves the playlist cursor, then, if the adapter has a row at that index and the service
   * exists, hands the service the playlist and starts its play action with the index; with no
   * service the cursor still moves but nothing plays.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (((adapter != null ? adapter.getItem(trackIndex) : null) != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Clearing titleView makes refreshPlaylistUi-style redraws in refreshPlaybackUi take the new
      // track's title from the service instead of keeping the old label text.
      titleView = null;
      // While unbound, the UI refresh waits for onServiceConnected;
      // serviceBinding stops onStart from issuing a second bind in the meantime.
      if (!serviceBound)
      {
        serviceBinding = true;
        // The play intent doubles as the bind intent; refreshPlaybackUi then runs from
        // onServiceConnected.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }
  
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView) findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }
  
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Accepts only the RingtoneManager types used by setItemAsRingtone; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeLabel(int ringtoneType)
  {
    int labelId;
    if (ringtoneType != RingtoneManager.TYPE_ALARM)
    {
      switch (ringtoneType)
      {
      case RingtoneManager.TYPE_RINGTONE: 
        labelId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION: 
        labelId = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    else
    {
      labelId = R.string.alarm_sound;
    }
    return getString(labelId);
  }
  
  /**
   * The text is stored even when the label is missing, so instance state keeps it; the label is
   * looked up again after onStop clears it.
   */
  private void setTrackTitle(String text)
  {
    trackTitle = text;
    if (titleView == null) {
      titleView = ((TextView) findViewById(R.id.track_title));
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }
  
  /**
   * Returns the seek bar and current time to zero; the seek bar is looked up again if onStop
   * cleared it.
   */
  private void resetProgress()
  {
    if (seekBar == null) {
      seekBar = ((SeekBar) findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  
  /**
   * Rebuilds the playlist from the track resource arrays: an empty automatic playlist carrying the
   * current shuffle and repeat modes is placed in the manager, then the EXPAND action names the
   * file, title, description and type arrays and asks for a save afterwards. The refresh indicator
   * is shown; the receiver's EXPANDED and ERROR_EXPANDING branches hide it.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.beyoncesonghitsmp3.demostudio.Audio554480.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio554480_PlaylistManager.class);
    
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    
    expander.key = "Audio554480/playlist_997420_781143_554480";
    expander.kind = Playlist.PlaylistKind.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.owner = getClass().getName();
    Audio554480_PlaylistManager.setCurrentPlaylist(expander.build());
    
    intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio554480_track_files);
    
    intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio554480_track_titles);
    
    intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio554480_track_descriptions);
    
    intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio554480_track_types);
    
    intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.FILENAME", "Audio554480_playlist.json");
    
    intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshIndicator();
  }
  
  // Reconciles the cache with this screen's playlist in the background; onStop cancels it.
  private void startCacheSync()
  {
    // A new task is created per call, since an AsyncTask instance can execute only once.
    cacheSyncTask = new CacheSyncTask();
    // The task reads the playlist, both services and the list view through this reference on its
    // worker thread.
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }
  
  /**
   * Creates the adapter on first use and otherwise points it at the current playlist, then scrolls
   * to the row saved under listIndex by savePlaybackPosition.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio554480));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((playlist != null) && (audioService != null))
    {
      // A requested row plays only if the service is stopped, or paused on a different playlist,
      // so playback of this list is not restarted; the request is consumed either way.
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        if (!autoPlayPending) {
          return;
        }
        boolean samePlaylist = playlist.matches(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }
  
  /**
   * Named preferences holding the shuffle and repeat modes, separate from getPreferences, which
   * holds the list position and player state.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.beyoncesonghitsmp3.ilyasmusik.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * Reads REPEAT_MODE, defaulting to OFF when unset; valueOf throws IllegalArgumentException for a
   * stored name that is no constant. The playlist, service and OFF fallbacks are reached only when
   * no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.RepeatMode repeatMode;
    if (preferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    } else {
      repeatMode = null;
    }
    if (repeatMode == null)
    {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }
  
  /**
   * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    Playlist.ShuffleMode shuffleMode;
    if (preferences != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    } else {
      shuffleMode = null;
    }
    if (shuffleMode == null)
    {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }
  
  /**
   * Saves the scroll position, and the playlist state and current track when there is a playlist.
   * With no fully visible row, NO_POSITION is stored as row 0.
   */
  private void savePlaybackPosition()
  {
    if (layoutManager != null)
    {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == RecyclerView.NO_POSITION) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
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
  
  /**
   * Central test for whether service state belongs to this screen: the service is bound and its
   * playlist matches ours. Controls, broadcasts and the seek listener act on the service only
   * while it holds.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
  }
  
  /**
   * Before API 23 there is no runtime grant for system settings, so access counts as given.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts
   * as a device without calling.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * When the refresh item exists it is updated now. Otherwise refreshPending is set so
   * onCreateOptionsMenu calls this again once the item exists.
   */
  private void updateRefreshIndicator()
  {
    if (refreshItem != null)
    {
      MenuItemCompat.expandActionView(refreshItem);
      refreshPending = false;
    }
    else
    {
      refreshPending = true;
    }
  }
  
  /**
   * Clearing refreshPending as well keeps a menu built later from showing the indicator again.
   */
  private void hideRefreshIndicator()
  {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshPending = false;
  }
  
  /**
   * Redraws the playback controls, looking the seek bar up each time because onStop clears it.
   * When the service plays this playlist and has a track, the bar's range is the duration,
   * position and both times are shown, the title comes from the service if the label is missing or
   * shows no_track, and progressUpdater runs while playing. Otherwise the bar is disabled, times
   * and title reset, blinking stops and rows redraw.
   */
  private void refreshPlaybackUi()
  {
    seekBar = ((SeekBar) findViewById(R.id.seekbar));
    if (seekBar != null)
    {
      if ((audioService != null) && (isPlayingCurrentPlaylist()))
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          if ((titleView == null) || (trackTitle == null) || (trackTitle.equals(getString(R.string.no_track)))) {
            setTrackTitle(audioService.getTrackTitle());
          }
          int position = audioService.getPosition();
          String positionText;
          if (position != -1)
          {
            seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // Only drags by the user seek, and only while this playlist is in the service; the time
        // label follows the thumb even when no seek is sent.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      showCurrentTimeView();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * The playlist is placed in the manager's static slot before the SAVE intent for
   * Audio554480_playlist.json is sent.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.beyoncesonghitsmp3.demostudio.Audio554480.PlaylistManager.action.SAVE", null, this, Audio554480_PlaylistManager.class);
    
    intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.FILENAME", "Audio554480_playlist.json");
    
    Audio554480_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  
  private void startBlinking()
  {
    if (blinkHelper != null) {
      blinkHelper.start();
    }
  }
  
  /**
   * Stops blinking and forces the label visible, since a blink tick may have left it INVISIBLE.
   */
  private void showCurrentTimeView()
  {
    if ((blinkHelper != null) && (currentTimeView != null))
    {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  public final void onItemClick(int trackIndex)
  {
    // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Builds the row menu with the track index as each item id and the action as its group: 6 track
   * info (only for a non-null item), 1 ringtone (also needs a telephony radio), 2 notification, 3
   * alarm, 4 share. onContextItemSelected dispatches on these groups.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
  {
    if ((playlist != null) && (playlist.isValidIndex(trackIndex)))
    {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((ringtoneEnabled) && (hasTelephony())) {
        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio554480_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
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
  
  /**
   * Request code 50 comes from requestWriteSettingsAction. If write access is now granted and an
   * action is pending, it resumes through beginSetAsAction, which may still ask for storage
   * permission; otherwise the pending action is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      if (canWriteSettings())
      {
        if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
          beginSetAsAction(pendingRequestType, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Dispatches the control bar buttons by view id.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // Play hands the service this playlist and starts its play action at the current row, or
          // row 0 with no playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // When the service plays this list, prev and next move its track; otherwise only the local
        // cursor moves and the rows redraw to show it.
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast at each step; from
        // OFF, three taps give ONE_TRACK, ALL_TRACKS, then OFF.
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
      }
    }
  }
  
  /**
   * The item id is the track index and the group id the action. Group 6 opens track info; 1 to 4
   * are the actions added by onCreateContextMenu; 11 to 19 are cache and playback row
   * actions. An item id of -1 is passed on to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId != -1)
    {
      int groupId = menuItem.getGroupId();
      if (groupId != 6)
      {
        Intent intent = null;
        boolean reset = false;
        groups:
        switch (groupId)
        {
        case 1: 
          // Ringtone, notification and alarm first need system-settings write access, then storage
          // permission inside beginSetAsAction; both paths report the item as handled.
          if (ringtoneEnabled)
          {
            if (canWriteSettings())
            {
              beginSetAsAction(1, itemId);
              return true;
            }
            requestWriteSettingsAction(1, itemId);
            return true;
          }
          break;
        case 2: 
          if (notificationEnabled)
          {
            if (canWriteSettings())
            {
              beginSetAsAction(2, itemId);
              return true;
            }
            requestWriteSettingsAction(2, itemId);
            return true;
          }
          break;
        case 3: 
          if (alarmEnabled)
          {
            if (canWriteSettings())
            {
              beginSetAsAction(3, itemId);
              return true;
            }
            requestWriteSettingsAction(3, itemId);
            return true;
          }
          break;
        case 4: 
          if (shareEnabled)
          {
            // Share uses describeNowPlaying for the row, or the listening_to text with the app
            // label when that is empty.
            if (playlist != null)
            {
              AudioItem selected = playlist.getItem(itemId);
              if (selected != null)
              {
                String text = describeNowPlaying(selected);
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId)) : text;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            if (intent != null)
            {
              startActivity(intent);
              return true;
            }
          }
          break;
        default: 
          switch (groupId)
          {
          // Download then play: a play intent for this row, with playlist id, manager prefix,
          // optional title and a PendingIntent that reloads the playlist file, is wrapped in a
          // PendingIntent sent as the download's autoplay intent. Fresh request codes keep these
          // PendingIntents from replacing each other. Only remote items that are not live streams
          // qualify.
          case 11: 
            if (playlist != null)
            {
              AudioItem selected = playlist.getItem(itemId);
              if ((selected != null) && (selected.isRemote()) && (!selected.streamInfo.isLive()))
              {
                int requestCode = RequestCodeGenerator.next();
                String title = selected.title;
                Intent playIntent = new Intent("com.mivorio.beyoncesonghitsmp3.ilyasmusik.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                  playIntent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.PLAYLIST_MANAGER_PREFIX", Audio554480_PlaylistManager.getActionPrefix());
                if ((title != null) && (!title.isEmpty())) {
                  playIntent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.TITLE", title);
                }
                Intent loadIntent = Audio554480_PlaylistManager.createLoadIntent(this, "Audio554480_playlist.json");
                playIntent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (autoplayIntent != null)
                {
                  // A bound cache service takes the request directly; otherwise an intent with the
                  // same data starts AudioCacheService.
                  if (cacheService != null)
                  {
                    cacheService.downloadFile(selected.url, false, true, autoplayIntent);
                    // This break leaves only the inner switch, so the analytics calls run and true
                    // is returned.
                    break;
                  }
                  Intent downloadIntent = new Intent("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  
                  downloadIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FROM_URI", selected.url);
                  downloadIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(downloadIntent);
                  break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            // break groups leaves the outer switch, and control reaches the final return true, so
            // an unsuitable row still counts as handled.
            break groups;
          case 12: 
            if (playlist != null)
            {
              AudioItem selected = playlist.getItem(itemId);
              if ((selected != null) && (selected.isRemote()) && (!selected.streamInfo.isLive()))
              {
                // Queues the download without autoplay, directly or through AudioCacheService.
                if (cacheService != null)
                {
                  cacheService.queueDownload(selected.url);
                  return true;
                }
                Intent downloadIntent = new Intent("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                
                downloadIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FROM_URI", selected.url);
                downloadIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            break groups;
          // Cancelling needs a bound cache service; there is no intent fallback.
          case 13: 
            if ((playlist != null) && (cacheService != null))
            {
              AudioItem selected = playlist.getItem(itemId);
              if (selected != null)
              {
                cacheService.cancelDownload(selected.url);
                return true;
              }
            }
            break groups;
          case 14: 
          // Groups 14 and 15 both play the row.
          case 15: 
            playTrack(itemId);
            break;
          case 16: 
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds.
            if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(itemId)))
            {
              audioService.playerType = 0;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
              return true;
            }
            break groups;
          case 17: 
            if ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(itemId)))
            {
              audioService.playerType = 0;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
              return true;
            }
            break groups;
          case 18: 
            if ((audioService != null) && (playlist != null))
            {
              // Restart rewinds the service when this row is playing and resets the row's saved
              // progress in the cache; for any other row only the cache progress is reset, which
              // needs a bound cache service. Rows redraw when something was reset.
              if ((playlist.matches(audioService.getPlaylist())) && (playlist.isCurrent(itemId)))
              {
                audioService.playerType = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                  cacheService.setItemProgress(playlist.getUrl(itemId), 0);
                }
                reset = true;
              }
              else if (cacheService != null)
              {
                cacheService.setItemProgress(playlist.getUrl(itemId), 0);
                reset = true;
              }
              if (reset)
              {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break groups;
          case 19: 
            if (playlist != null)
            {
              AudioItem selected = playlist.getItem(itemId);
              if (selected != null)
              {
                // Deletes the cached file directly when bound, otherwise through a DELETE intent.
                if (cacheService != null)
                {
                  cacheService.deleteCachedFile(selected.url);
                  return true;
                }
                Intent deleteIntent = new Intent("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                
                deleteIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FROM_URI", selected.url);
                startService(deleteIntent);
                return true;
              }
            }
            break groups;
          default: 
            return super.onContextItemSelected(menuItem);
          }
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          return true;
        }
      }
      else if (playlist != null)
      {
        // Track info: the row becomes pendingItem and dialog 3 opens; onPrepareDialog starts the
        // matching loader.
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null)
        {
          selected.streamInfo.isLive();
          pendingItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }
  
  /**
   * Wires the controls and list, restores saved dialog and refresh state, then builds the playlist
   * from resources or asks the manager for it, and finally themes the controls.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio554480_activity_title);
    // The control bar is inflated from its stub; if inflation yields nothing the stub is hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated layout keeps its own id instead of taking one from the stub.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton) findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton) findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = ((RecyclerView) findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (appLabelId == -1) {
      appLabelId = AppInfo.getLabelId(this);
    }
    boolean restoringTrackInfo;
    if (savedInstanceState != null)
    {
      // Track info counts as being restored when dialog 2 was showing or a lookup was in progress;
      // either case requests the playlist below with age 0.
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // The saved title goes back on the label before any service state arrives.
      trackTitle = savedInstanceState.getString("StatusText");
      if (trackTitle != null) {
        setTrackTitle(trackTitle);
      }
      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // -1 when the extra is absent; consumed by onServiceConnected or refreshPlaylistView.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // Unless the manager is already loading, an expandable playlist is loaded in the background,
    // with a max age of one day (86400000 ms) unless track info is being restored. A fixed playlist
    // is built right away from the resource arrays.
    if (!Audio554480_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio554480_track_types, R.array.Audio554480_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;
        requestPlaylistLoad((!showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio554480/playlist_997420_781143_554480";
        Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio554480_track_files, R.array.Audio554480_track_titles, R.array.Audio554480_track_descriptions, R.array.Audio554480_track_types);
        
        // The modes come from preferences, not from the resources.
        loaded.kind = Playlist.PlaylistKind.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.owner = getClass().getName();
        playlist = loaded.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // The manager is loading or expanding, and its broadcast brings the playlist. Expandability
      // is recomputed only on a fresh start, since a restored state already carries it.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio554480_track_types, R.array.Audio554480_track_files);
      }
      if (Audio554480_PlaylistManager.isExpanding(this)) {
        updateRefreshIndicator();
      }
    }
    // Volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
    // one.
    applyToolbarTheme(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Dialog 2 shows track info in an inflated layout whose content onPrepareDialog sets on each
    // opening; dialog 3 is an indeterminate progress dialog shown while info loads.
    switch (id)
    {
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling stops the loader and removes the dialog, so the next showDialog(3) builds
          // and prepares a new one.
          if (infoTask != null)
          {
            infoTask.cancel(true);
            infoTask = null;
            pendingItem = null;
            removeDialog(3);
          }
        }
      });
      return dialog;
    default: 
      return super.onCreateDialog(id);
    }
  }
  
  /**
   * Pins share to the action bar or removes it, and keeps refresh only when refreshNeeded; a
   * refresh requested before the menu existed is shown now through refreshPending.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        updateRefreshIndicator();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Cancels any info loader and drops the pending item and the service reference before the
   * superclass teardown.
   */
  @Override
  protected void onDestroy()
  {
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      // Refresh saves the list position first, then rebuilds the playlist from resources through
      // expandPlaylist.
      savePlaybackPosition();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      // Share text comes from the service's track title and URL when it has a track, else from the
      // playlist's current row, else the app label.
      String text = "";
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String nowPlaying = audioService.getTrackTitle();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem current = audioService.getCurrentItem();
        if ((current != null) && (current.hasUrl()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + current.url;
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        text = describeNowPlaying(playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getLabel(this, appLabelId)) : text;
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      // handled stays false, so after the mode changes the item still reaches
      // super.onOptionsItemSelected.
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    if (!handled)
    {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // The saved row is the one refreshPlaylistView scrolls to next time.
    savePlaybackPosition();
    retainingConfig = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each section, artist, album, year, stream status and description, is shown with its
      // heading and divider only when its text is non-empty and set GONE otherwise, so empty
      // sections take no space.
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or null title shows the track_has_no_title string.
          titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted, so the saved scroll is applied after this prepare call has returned and
              // the description text is in place.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      // Dialog 3 picks a loader by item kind: live streams use LiveInfoTask unless their URL
      // equals lastBadHtml, in which case dialog 2 opens with empty info; packaged assets are read
      // through an asset file descriptor; anything else goes to StreamInfoTask by URL.
      final AudioItem item = pendingItem;
      if (item != null)
      {
        if (item.streamInfo.isLive())
        {
          if (isNewErrorHtml(item.url))
          {
            pendingItem = item;
            LiveInfoTask loader = new LiveInfoTask(new TrackInfoLoadCallback(this, item));
            infoTask = loader;
            loader.execute(new String[] { item.url });
            return;
          }
          showTrackInfo(item, ShoutcastInfo.empty());
          return;
        }
        pendingItem = item;
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(new TrackInfoReadyCallback(this, item));
          infoTask = assetTask;
          try
          {
            String uri = item.url;
            String folder = playlist.folder;
            // The asset path is the playlist folder, a slash and the URL, so folder "music" and
            // URL "a.mp3" give "music/a.mp3"; a null or empty folder leaves the URL alone.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened the loader state is cleared and ShowTrackInfoRunnable
            // is posted for the item.
            e.printStackTrace();
            infoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new ShowTrackInfoRunnable(this, item));
            }
            return;
          }
        }
        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoReadyCallback(this, item));
        infoTask = streamTask;
        streamTask.execute(new String[] { item.url });
        return;
      }
      // With no pending item the progress dialog is removed on a later handler turn, after this
      // prepare call returns.
      if (handler != null) {
        handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            removeDialog(3);
          }
        });
      }
    }
  }
  
  /**
   * Checks the shuffle and repeat submenu entries matching the stored modes each time the menu
   * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK: 
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          checkedId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes are the request types passed from beginSetAsAction, mapped to RingtoneManager
    // types as there. An empty grantResults array means the request was interrupted and counts as
    // a refusal. The pending state is cleared in every case.
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        // The row comes from pendingTrackIndex, since the request code carries only the action.
        setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setItemAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
  protected void onRestart()
  {
    // Acts only for an expandable playlist: a manager status of EXPANDED starts a new expansion
    // and SAVED a reload with a one-day age limit; other statuses do nothing here.
    super.onRestart();
    if (playlistExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus status = Audio554480_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(86400000L);
      }
    }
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
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Keys match those read in onCreate. The dialog scroll is read from the live view only while
   * dialog 2 is showing; otherwise TrackInfoScrollY is not written and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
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
    outState.putString("StatusText", trackTitle);
  }
  
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // serviceBinding covers the gap between bindService and onServiceConnected, so no second bind
    // is issued meanwhile; onStop ends a pending binding too.
    if ((!serviceBound) && (!serviceBinding))
    {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.beyoncesonghitsmp3.ilyasmusik.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.PLAYER_TYPE", 0);
      bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start and unbound in onStop.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    // Each receiver is registered with the local broadcast manager only if not already registered,
    // and onStop unregisters and clears it.
    if (audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.beyoncesonghitsmp3.ilyasmusik.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.beyoncesonghitsmp3.ilyasmusik.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.beyoncesonghitsmp3.ilyasmusik.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.beyoncesonghitsmp3.ilyasmusik.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.beyoncesonghitsmp3.ilyasmusik.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.beyoncesonghitsmp3.ilyasmusik.SetRingtoneService.RINGTONE_SET");
      
      filter.addAction("com.mivorio.beyoncesonghitsmp3.ilyasmusik.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.beyoncesonghitsmp3.demostudio.Audio554480.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      filter.addAction("com.mivorio.beyoncesonghitsmp3.demostudio.Audio554480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      
      filter.addAction("com.mivorio.beyoncesonghitsmp3.demostudio.Audio554480.PlaylistManager.broadcast.PLAYLIST_SAVED");
      
      filter.addAction("com.mivorio.beyoncesonghitsmp3.demostudio.Audio554480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      
      filter.addAction("com.mivorio.beyoncesonghitsmp3.demostudio.Audio554480.PlaylistManager.broadcast.ERROR");
      
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Controls are redrawn from whatever service state is known, even before the bind completes.
    refreshPlaybackUi();
  }
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // An expandable playlist is saved on each stop unless the manager is already saving.
    if ((playlistExpandable) && (!Audio554480_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A bound or still pending connection is unbound; both flags are reset so onStart binds again.
    if ((serviceBound) || (serviceBinding))
    {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    unbindService(cacheConnection);
    if (audioReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so later lookups find the current views.
    titleView = null;
    seekBar = null;
    hideRefreshIndicator();
  }
  
  /**
   * A background of -1 leaves the control bar as is; the text color goes to applyToolbarTheme,
   * where -1 falls back to the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.beyoncesonghitsmp3.ilyasmusik.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.beyoncesonghitsmp3.ilyasmusik.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Applies playlist manager broadcasts: swaps in loaded or expanded playlists, rebuilds after a
   * failed load, and hides the refresh indicator when an expansion ends.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.beyoncesonghitsmp3.demostudio.Audio554480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean attachToService = true;
      // Whether to hand the playlist to the service is decided against the old playlist, before it
      // is replaced below. With no service, or a service holding some other non-null playlist,
      // attachToService is false and the service is left alone.
      if (loaded)
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
          attachToService = false;
        }
        // The loaded playlist carries whatever modes were saved with it, so the stored user modes
        // are applied over them before it is synced and shown.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio554480_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshPlaylistView();
          startCacheSync();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The loaded playlist is sent back to the manager to be saved right away.
          savePlaylist();
          if (attachToService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
          refreshPlaybackUi();
          if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
        return;
      }
      // NOT_LOADED: no usable saved playlist, so one is built from the resources.
      if ("com.mivorio.beyoncesonghitsmp3.demostudio.Audio554480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      // EXPANDED: same steps as LOADED, except no save here, since the expand request asked for
      // one, and the refresh indicator is hidden instead of the controls being redrawn.
      if ("com.mivorio.beyoncesonghitsmp3.demostudio.Audio554480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().matches(playlist)))) {
          attachToService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio554480_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(playlist);
          refreshPlaylistView();
          startCacheSync();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (attachToService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }
        hideRefreshIndicator();
        return;
      }
      // Of the ERROR statuses only ERROR_EXPANDING has an effect: it hides the refresh indicator.
      if ((!"com.mivorio.beyoncesonghitsmp3.demostudio.Audio554480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.beyoncesonghitsmp3.demostudio.Audio554480.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            hideRefreshIndicator();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Mirrors playback broadcasts into the controls; every broadcast is ignored unless the service
   * holds this screen's playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.beyoncesonghitsmp3.ilyasmusik.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.STATE");
        intent.getIntExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.PLAYER_TYPE", 0);
        // valueOf throws for a null or unknown state name.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing: title from the service, pause button shown, clock steady at 0:00.
        case Preparing: 
          if (audioService != null) {
            setTrackTitle(audioService.getTrackTitle());
          }
          updatePlayPauseButtons(true);
          showCurrentTimeView();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;
        // Stopped: progress reset and play button shown; a real title is blanked while no_track
        // stays.
        case Stopped: 
          resetProgress();
          updatePlayPauseButtons(false);
          showCurrentTimeView();
          if ((trackTitle != null) && (!trackTitle.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        // Playing redraws the full controls, which restarts progressUpdater.
        case Playing: 
          refreshPlaybackUi();
          updatePlayPauseButtons(true);
          showCurrentTimeView();
          break;
        // Paused shows the play button and blinks the clock.
        case Paused: 
          updatePlayPauseButtons(false);
          startBlinking();
          break;
        default: 
          break;
        }
        // Rows redraw after any state change so the current row shows its new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.beyoncesonghitsmp3.ilyasmusik.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // A missing extra gives position 0.
          int position = intent.getIntExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivorio.beyoncesonghitsmp3.ilyasmusik.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.NOW_PLAYING_TEXT");
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          // While stopped, a new now-playing text blanks a real title instead of replacing it; an
          // empty or missing text shows no_track.
          if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (trackTitle != null) && (!trackTitle.equals(getString(R.string.no_track)))) {
            nowPlaying = "";
          }
        }
        else
        {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
        return;
      }
      // ERROR puts the message in the title label; TRACK_CHANGED does nothing here.
      if ((!"com.mivorio.beyoncesonghitsmp3.ilyasmusik.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.beyoncesonghitsmp3.ilyasmusik.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.ilyasmusik.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  // Reconciles the cache state of every playlist item with the files on disk and the player state
  final class CacheSyncTask
    extends AsyncTask
  {
    /**
     * Set by startCacheSync before execute; doInBackground reads every field through it.
     */
    Audio554480 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      boolean changed = false;
      if ((activity.playlist != null) && (activity.cacheService != null))
      {
        // The keep-cached and auto-cache settings are read once per run.
        boolean keepCached = CachePreferences.isKeepCached();
        boolean autoCache = CachePreferences.isAutoCache();
        if (activity.audioService != null)
        {
          boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // When another playlist is playing, rows are compared with AudioItem.empty() instead of
          // the service's current item.
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          // isCancelled is checked each row, so the cancel in onStop ends the loop early.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.url;
              boolean isCurrentItem = item.isSame(currentItem);
              if (activity.cacheService.isTracked(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  // A downloaded flag survives only while cached files are kept and the file still
                  // exists.
                  if (!((keepCached) && (activity.isCachedFileAvailable(cacheItem.fileName))))
                  {
                    activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.status == CacheItem.CacheState.DOWNLOADED)
                {
                  // Status DOWNLOADED without the flag: the flag is set when the file is kept and
                  // present, otherwise the status drops to NONE.
                  if ((keepCached) && (activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.status;
                // Queued items are re-queued only when auto-cache is on and the item is
                // downloadable and not a live stream.
                if ((autoCache) && (status == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isRemote()) && (!item.streamInfo.isLive())) {
                    activity.cacheService.queueDownload(item.url);
                  }
                }
                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentItem)))
                {
                  // PLAYING or STREAMING on a row that is not the service's current item becomes
                  // STOPPED.
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current row mirrors the service: STREAMING or PLAYING while playing, PAUSED
              // while paused; in any other service state it keeps its status and changed is not
              // set.
              if ((isCurrentPlaylist) && (isCurrentItem))
              {
                CacheItem.CacheState newStatus;
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    newStatus = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setItemStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without the service only the downloaded flags and DOWNLOADED statuses are reconciled
          // against the files on disk.
          int count = activity.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.url;
              if (activity.cacheService.isTracked(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if ((keepCached) && (activity.isCachedFileAvailable(cacheItem.fileName))) {
                    continue;
                  }
                  activity.cacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.status != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((keepCached) && (activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.cacheService.setItemFlag(uri, true);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                // Reached only by a tracked row whose flag or status was just changed.
                changed = true;
              }
            }
          }
        }
      }
      // The flag is boxed because the raw AsyncTask passes Object to onPostExecute.
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // onPostExecute runs on the main thread; the list redraws only when the run changed
      // something and was not cancelled.
      if ((!isCancelled()) && (changed) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
