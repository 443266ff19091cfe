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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio554480_PlaylistManager extends IntentService
{

	/**
	 * Shared across the app through the static accessors. Replaced only after a load or an expand
	 * finishes without being cancelled.
	 */
	private static Playlist currentPlaylist;

	/**
	 * setStatus mirrors this into shared preferences, so other components can read it through
	 * readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStorage store;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. Once
	 * true, it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	public Audio554480_PlaylistManager()
	{
		super("Audio554480_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.beyoncesonghitsmp3.demostudio.Audio554480.PlaylistManager.";
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so a cached playlist of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(Context callerContext, String filename)
	{
		Intent i = new Intent(getActionPrefix() + "action.LOAD",
				null, callerContext, Audio554480_PlaylistManager.class);
		i.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Retrieves the current status of the playlist manager.
	 * @return the current status (UNKNOWN if it cannot be retrieved)
	 */
	static PlaylistStatus readStatus(ContextWrapper caller)
	{
		// The preference file name is the action prefix without its trailing dot. It must match
		// the name used in setStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = caller.getSharedPreferences(Audio554480_PlaylistManager.getActionPrefix()
				.replaceAll("\\.$", ""), MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
		{
			// valueOf throws for stored text that is not an enum constant name, so only setStatus
			// should write this key.
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Checks if the playlist manager is currently loading or expanding a playlist.
	 * @param caller the caller attempting to check the status
	 * @return true if the playlist manager is loading a playlist (FALSE otherwise or if the status cannot be determined)
	 */
	static boolean isLoading(ContextWrapper caller)
	{
		PlaylistStatus status = readStatus(caller);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the playlist manager is currently saving or expanding a playlist.
	 * @param caller the caller attempting to check the status
	 * @return true if the playlist manager is saving a playlist (FALSE otherwise or if the status cannot be determined)
	 */
	static boolean isSaving(ContextWrapper caller)
	{
		PlaylistStatus status = readStatus(caller);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the playlist manager is currently expanding a playlist.
	 * @param caller the caller attempting to check the status
	 * @return true if the playlist manager is expand a playlist (FALSE otherwise or if the status cannot be determined)
	 */
	static boolean isExpanding(ContextWrapper caller)
	{
		PlaylistStatus status = readStatus(caller);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sets the specified status in both the shared preferences and the status field.
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences sp = this.getSharedPreferences(Audio554480_PlaylistManager.getActionPrefix()
				.replaceAll("\\.$", ""), MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor e = sp.edit();
			if (e != null)
			{
				e.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus right after this returns the new
				// value.
				e.commit();
			}
		}
	}

	/**
	 * Gets the current (shared memory) playlist.
	 * @return the current playlist (NULL if none has been set)
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Sets the current (shared memory) playlist.
	 * @param currentPlaylist the playlist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio554480_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel any active store operations
		if (status != PlaylistStatus.SAVING && store != null && (store.isReading() || store.isWriting()))
		{
			store.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}

		// Cancel any active expanding operations
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Broadcasts the current status of the playlist manager as an ERROR action with the specified filename
	 * and/or playlist_id attached as extras.
	 * @param filename	the filename to attach (NULL if none)
	 * @param playlistId	the playlist id to attach (NULL if none)
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Runs on the worker thread, one intent at a time. CANCEL therefore has to act earlier, in
	 * onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = null;

				// Obtain the filename from the caller
				filename = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAge = intent.getLongExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// A missing or empty file name skips the store and is reported as ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					// Load the playlist and check if loading has been cancelled
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns, so a cancel during the load discards the
					// result instead of publishing it.
					final boolean cancelledLoading = cancelled || (store != null && store.isCancelled()) ||
							(expander != null && expander.isCancelled());

					// Broadcast the loaded playlist
					if (!cancelledLoading)
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so a receiver calling
								// getCurrentPlaylist gets this playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.FILENAME",
										filename);
								broadcastIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
							// ERROR_LOADING, or still LOADING when the store was stopped or
							// invalid.
							broadcastIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.FILENAME",
									filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;

				final Playlist source = currentPlaylist;
				if (source != null)
				{

					String playlistId = source.id;
					// Zero is not a valid resource id, so getStringArray throws unless the caller
					// supplies all four ids.
					final int fileNameResId = intent.getIntExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int trackNameResId = intent.getIntExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typeResId = intent.getIntExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING. An empty filename skips saving.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// do a quick check if operation was previously cancelled (reported below)
					if (!cancelled)
					{
						Resources r = source != null ? getResources() : null;
						if (r != null)
						{
							// Held in a field so onStartCommand and onDestroy can cancel it from
							// another thread.
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							if (expander != null)
							{
								// Extract the data from the resources
								final String[] files = r.getStringArray(fileNameResId);
								final String[] names = r.getStringArray(trackNameResId);
								final String[] descs = r.getStringArray(descResId);
								final String[] types = r.getStringArray(typeResId);
								// The expanded playlist keeps the source's cache location, URL and
								// metadata.
								expander.cacheDir = source.cacheDir;
								expander.cacheFile = source.cacheFile;
								expander.sourceUrl = source.sourceUrl;
								expander.metadata = source.metadata;

								// Expand the playlist
								playlist = expander.setTrackData(files, names, descs, types).expand();
							}
						}
					}

					// Broadcast the expanded playlist
					if (cancelled || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Save the playlist (overwriting the old playlist if applicable)
						if (saveAfterExpanding)
						{
							// Runs after the expanded broadcast, moving the status from EXPANDED
							// to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);

			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}

	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the store and
	 * expander while the worker is still busy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;

				// change the state variable if needed
				if (store != null)
				{
					store.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}

				// cancel the expander if running
				if (expander != null)
				{
					expander.cancel();
				}

				// Stopping the service also runs onDestroy, which repeats the cancellation on the
				// store and expander.
				this.stopSelf();
			}
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from the write all end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			store = new Playlist.PlaylistStorage(playlist);
			if (store != null)
			{
				try
				{
					store.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast success
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Returns so the success path does not fall through to the error broadcast
					// below.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Broadcast error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null for stale, missing, unreadable, stopped or invalid stores. The status tells
	 * which, except that stopped or invalid stores leave it at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		store = new Playlist.PlaylistStorage();

		if (store != null)
		{

			try
			{
				// Taken before the load so time spent reading does not count toward the playlist's
				// age.
				long now = System.currentTimeMillis();
				store.open(Audio554480_PlaylistManager.this, filename);
				if (!store.isCancelled() && !store.isFailed())
				{
					// Only check staleness if max age is greater than 0 milliseconds
					long age = now - store.timestamp;
					// A negative age, from a timestamp later than now, also counts as stale.
					// With maxAge 86,400,000 and timestamp 25 hours ago, age is 90,000,000, so
					// the result is STALE.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = store.read(Audio554480_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
}
