/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, and reports each outcome through in-process broadcasts. Every phase change goes through
 * setStatus, which also writes the status to SharedPreferences so other components can poll it
 * through the static readStatus helpers. The playlist being worked on is kept in the static
 * currentPlaylist: a successful load or expand replaces it, and expand and save start from it, so
 * a playlist must be loaded or set before either of them runs. Cancel intents are handled on the
 * main thread in onStartCommand, which flags the in-flight storage or expander.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio554485_PlaylistManager extends IntentService {

    /**
     * Name of the private SharedPreferences file; the status is stored in it under the key
     * PREF_STATUS as an enum constant name.
     */
    private static final String PREFS = "com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager";

    public static final String ACTION_LOAD = "com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.action.CANCEL";
    /**
     * The extra keys use a shorter prefix than the action and broadcast strings, so they do not
     * start with the value returned by getActionPrefix.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.beyoncesonghitsmp3.demoapp.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.beyoncesonghitsmp3.demoapp.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.beyoncesonghitsmp3.demoapp.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.beyoncesonghitsmp3.demoapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.beyoncesonghitsmp3.demoapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less means no age limit; when the extra is absent, the load path uses one
     * day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.beyoncesonghitsmp3.demoapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.beyoncesonghitsmp3.demoapp.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.beyoncesonghitsmp3.demoapp.PlaylistManager.extra.STATUS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.beyoncesonghitsmp3.demoapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86400000 milliseconds.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    // Broadcast actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.broadcast.ERROR";

    /**
     * In-memory copy of the persisted status, read when building EXTRA_STATUS. It is volatile
     * because it is written on the worker thread and read in onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so that onStartCommand and onDestroy, on the main thread, see the storage or
     * expander that the worker thread is currently using and can cancel it.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never reset in this class, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives the service instance and is shared with other classes in
     * the package through the accessors below.
     */
    private static Playlist currentPlaylist;

    public Audio554485_PlaylistManager() {
        super(Audio554485_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 disables the age check in loadPlaylist, so the file is read however old it
     * is.
     */
    static Intent buildLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio554485_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving because an expand can end in savePlaylist.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus result = readStatus(context);
        return result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so callers see the service as busy for the whole expand.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus result = readStatus(context);
        return result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has ever been written. valueOf throws if the stored string is
     * not the name of a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    // Loads a saved playlist
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {

        Playlist result = null;
        storage = new Playlist.PlaylistStorage();

        if (storage != null) {
            try {
                // The current time is taken before open, so the time spent opening does not add to
                // the file's age.
                final long now = System.currentTimeMillis();
                storage.open(this, fileName);

                // open can leave the storage cancelled or failed without throwing. In that case no
                // status is set here, the status stays LOADING and null is returned.
                if (!storage.isCancelled() && !storage.isFailed()) {
                    // Check age of file
                    final long age = now - storage.timestamp;

                    // Example: with a limit of 86400000 ms and a file stamped 172800000 ms ago,
                    // age exceeds the limit, so the result is STALE and null. A timestamp in the
                    // future gives a negative age, which is also STALE whenever a limit is set.
                    if ((maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs)) {
                        result = storage.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist, a null file name and an empty file name are all rejected before any
        // storage is created.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistStorage(playlist);

            if (storage != null) {
                try {
                    storage.write(this, fileName);
                    // SAVED is set only after write returns without throwing, and the SAVED
                    // broadcast follows it.
                    setStatus(PlaylistStatus.SAVED);

                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }


    /**
     * commit writes synchronously, so readStatus called from any component sees the new value as
     * soon as this returns. The blocking write runs on the worker thread.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(PREF_STATUS, newStatus.name());
                spe.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers must call setStatus first; the receiver can then
     * tell which phase failed, such as ERROR_SAVING or CANCELLED_EXPANDING.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        return "com.mivorio.beyoncesonghitsmp3.demoapp.Audio554485.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every result path sends through it.
        // Its broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read or write in progress is marked cancelled unless the status is SAVING, so a save
        // under way is left to finish.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isReading() || storage.isWriting())) {
            storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService calls this serially on a single worker thread, so only one load, expand or
        // save runs at a time.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing, whereas buildLoadIntent always
                // sends 0.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    final Playlist p = loadPlaylist(fileName, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // still reported as CANCELLED_LOADING if any cancel flag is set.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (p != null) {
                        if (p != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful load.
                            currentPlaylist = p;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or it is
                        // still LOADING when open left the storage failed without throwing.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                // The playlist is read once, so a call to setCurrentPlaylist during the expansion
                // does not change the source.
                final Playlist priorPlaylist = currentPlaylist;
                String priorPlaylistId = null;

                if (priorPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    priorPlaylistId = priorPlaylist.id;
                    // Each ID defaults to 0 when absent. Each one is passed to getStringArray, so
                    // it must name a string-array resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag to be true and a file name that is not empty. A
                    // missing (null) file name passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!cancelled && priorPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(priorPlaylist.id, priorPlaylist.name);
                            if (expander != null) {
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                                // Reapply settings from old playlist
                                expander.playMode = priorPlaylist.playMode;
                                expander.repeat = priorPlaylist.repeat;
                                expander.shuffle = priorPlaylist.shuffle;
                                expander.startPosition = priorPlaylist.startPosition;

                                newPlaylist = expander.setTrackData(filesArray, titlesArray, descriptionsArray, trackTypesArray).expand();
                            }
                        }
                    }
                    // As with loading, cancellation takes precedence over a null or non-null
                    // result.
                    if (cancelled || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, priorPlaylistId);
                    } else if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, priorPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Order here: notify AudioService, replace currentPlaylist, broadcast
                        // EXPANDED, then save if requested. A save sends its own SAVED or ERROR
                        // broadcast afterwards.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, fileName);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // This status is visible to readStatus even before savePlaylist validates its
                // inputs.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread when the intent arrives, before it is queued. A
        // cancel therefore takes effect while the worker is still busy with an earlier intent.
        // stopSelf then stops the service, and onDestroy repeats the cancellation checks.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
