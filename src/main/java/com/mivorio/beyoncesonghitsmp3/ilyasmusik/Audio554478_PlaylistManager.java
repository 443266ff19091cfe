/*
 * Runs playlist LOAD, EXPAND and SAVE requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome with a local broadcast. Each step records a PlaylistStatus in the
 * status field and under the STATUS key of a private preferences file, so the static readStatus
 * helpers can report progress from any ContextWrapper. The static currentPlaylist links the
 * actions: a successful load sets it, an expansion reads it and replaces it with the expanded
 * list, and a save writes it out. A CANCEL intent is acted on in onStartCommand on the calling
 * thread, which sets flags that onHandleIntent checks after each load or expansion.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio554478_PlaylistManager extends IntentService {
	
	/**
	 * Both are volatile because the worker thread creates them while onStartCommand, on the main
	 * thread, may reach in to cancel them.
	 */
	private volatile Playlist.PlaylistStorage store;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent and never cleared here, so once it is true, later LOAD and
	 * EXPAND requests on this instance that pass their input checks report a cancellation.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Holds the last status passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio554478_PlaylistManager() {
		super("Audio554478_PlaylistManager");
	}
	
	/**
	 * Builds an explicit LOAD intent for this service. A max age of 0 makes loadPlaylist accept
	 * the file whatever its timestamp, whereas an intent without that extra gets the 86400000 ms
	 * default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent;
		intent = new Intent(
				"com.mivorio.beyoncesonghitsmp3.exampleapps.Audio554478.PlaylistManager.action.LOAD", 
				null, context, Audio554478_PlaylistManager.class);
		intent.putExtra("com.mivorio.beyoncesonghitsmp3.exampleapps.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.beyoncesonghitsmp3.exampleapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Opens the named file into a new storage and reads it only when the store neither failed nor
	 * was cancelled and its timestamp is recent enough. With maxAgeMillis 86400000 and a file
	 * saved two hours ago, age is 7200000 and the playlist is read as FRESH. A timestamp in the
	 * future gives a negative age and STALE, and a maxAgeMillis of 0 or less skips the age test.
	 * Returns null for STALE, NOT_FOUND and ERROR_LOADING, and also for a failed or cancelled
	 * store, in which case the status is left untouched.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {		
		Playlist playlist = null;
		PlaylistStatus stat;
		
		// Kept in the field before open so that a CANCEL arriving during the read can mark it
		// cancelled.
		store = new Playlist.PlaylistStorage();
		if (store != null) {
			try {
			    long now, age;

			    now = System.currentTimeMillis();
				store.open(this, filename);
				if ((store.isCancelled() == false) && (store.isFailed() == false)) {
					age = now - store.timestamp;
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
				        playlist = store.read(this);
				        stat = PlaylistStatus.FRESH;
						setStatus(stat);
						
				        // AudioService hears of the playlist before onHandleIntent checks for
				        // cancellation, so it is told even when the load is then reported as
				        // cancelled.
				        AudioService.onPlaylistLoaded(playlist);
					} else {
						stat = PlaylistStatus.STALE;
						setStatus(stat);
					}						
				}
			} catch (FileNotFoundException notFound) {
				stat = PlaylistStatus.NOT_FOUND;
				setStatus(stat);
			} catch (IOException e) {
				e.printStackTrace();
				stat = PlaylistStatus.ERROR_LOADING;
				setStatus(stat);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus last committed to the same preferences file, giving UNKNOWN
	 * when none was stored; valueOf throws IllegalArgumentException if the stored text names no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		String nameOfStatus;
		
		prefs = wrapper.getSharedPreferences("com.mivorio.beyoncesonghitsmp3.exampleapps.Audio554478.PlaylistManager",  Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
			{
				nameOfStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(nameOfStatus);
			} 
		} 
		return status;
	}

	/**
	 * Each of these helpers takes one fresh reading from preferences, so it can be called from
	 * outside the service with any ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		
		return (status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
		return("com.mivorio.beyoncesonghitsmp3.exampleapps.Audio554478.PlaylistManager.");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio554478_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it marks SAVING and writes through a new storage held in the store
	 * field, where a CANCEL can reach it. On success it commits SAVED before broadcasting
	 * PLAYLIST_SAVED with the filename; an IOException ends in ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
    		setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStorage(playlist);
			if (store != null) {
				try {
					store.write(this, filename);
		        	setStatus(PlaylistStatus.SAVED);						
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.beyoncesonghitsmp3.exampleapps.Audio554478.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.beyoncesonghitsmp3.exampleapps.PlaylistManager.extra.FILENAME", filename);
				    broadcaster.sendBroadcast(broadcastIntent);	
				} catch (IOException e) {
					e.printStackTrace();
		    		setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}						
			}																					
		}
	}

	/**
	 * Updates the field first, then commit writes the preference synchronously, so readStatus in
	 * another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		
		this.status = status;
		prefs = this.getSharedPreferences("com.mivorio.beyoncesonghitsmp3.exampleapps.Audio554478.PlaylistManager",  Context.MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so each caller sets the failure status first; a null
	 * filename or playlistId leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.beyoncesonghitsmp3.exampleapps.Audio554478.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.beyoncesonghitsmp3.exampleapps.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.beyoncesonghitsmp3.exampleapps.PlaylistManager.extra.FILENAME", filename);				    	
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.beyoncesonghitsmp3.exampleapps.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);						    	
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast in this class goes through this instance, and Android runs onCreate
		// before any intent reaches onStartCommand.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While a save is running, the store is left alone so the write can finish. Otherwise a store
	 * that is still reading or writing is marked cancelled, and a pending or running expansion is
	 * cancelled before the service goes away.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING)
		{
			if ((store != null) && ((store.isReading()) || (store.isWriting()))) {
				store.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
			}
		}
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Dispatches on the action: LOAD, EXPAND and SAVE each set their in-progress status before
	 * doing any work, and CANCEL is passed over here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename, action, playlistId;
		Playlist playlist, newPlaylist;
		Resources resources;
		long maxAgeMillis;
		int filesResourceId, titlesResourceId, descriptionsResourceId, 
			trackTypesResourceId;
		String[] filePaths, trackNames, trackDescriptions, trackTypes;
		boolean saveAfterwards;
		Intent broadcastIntent;
				
		if (intent != null) {
			action = intent.getAction();
			if ("com.mivorio.beyoncesonghitsmp3.exampleapps.Audio554478.PlaylistManager.action.LOAD".equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.exampleapps.PlaylistManager.extra.FILENAME");
				// When the extra is absent, the limit is 86400000 ms, which is 24 hours.
				maxAgeMillis = intent.getLongExtra("com.mivorio.beyoncesonghitsmp3.exampleapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || ("".equals(filename))) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = this.loadPlaylist(filename, maxAgeMillis);
					// Cancellation is tested before the result, so a playlist loaded just before a
					// CANCEL is dropped and CANCELLED_LOADING is reported; the expander test sees
					// one left by an earlier EXPAND on this instance.
					if ((cancelled)
						|| ((store != null) && (store.isCancelled()))
						|| ((expander != null) && (expander.isCancelled())))
					{
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
					    	broadcastIntent = new Intent();
					    	broadcastIntent.setAction("com.mivorio.beyoncesonghitsmp3.exampleapps.Audio554478.PlaylistManager.broadcast.PLAYLIST_LOADED");
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so a receiver that
							// calls getCurrentPlaylist already gets the new list.
							Audio554478_PlaylistManager.currentPlaylist = playlist;
					    	broadcastIntent.putExtra("com.mivorio.beyoncesonghitsmp3.exampleapps.PlaylistManager.extra.FILENAME", filename);				    	
					    	broadcastIntent.putExtra("com.mivorio.beyoncesonghitsmp3.exampleapps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					    	broadcaster.sendBroadcast(broadcastIntent);						    	
						} 
					}
					else {
				    	// The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
				    	// ERROR_LOADING, or still LOADING when the store reported failure.
				    	broadcastIntent = new Intent();
				    	broadcastIntent.setAction("com.mivorio.beyoncesonghitsmp3.exampleapps.Audio554478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	broadcastIntent.putExtra("com.mivorio.beyoncesonghitsmp3.exampleapps.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.beyoncesonghitsmp3.exampleapps.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.mivorio.beyoncesonghitsmp3.exampleapps.Audio554478.PlaylistManager.action.EXPAND".equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the playlist already in currentPlaylist, so without an
				// earlier successful load or setCurrentPlaylist it ends with ERROR_EXPANDING and
				// no ids.
				playlist = Audio554478_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each of the four ids must name a string array resource; the default 0 names
					// none, and getStringArray then throws Resources.NotFoundException, which is
					// not caught here.
					filesResourceId = intent.getIntExtra("com.mivorio.beyoncesonghitsmp3.exampleapps.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResourceId = intent.getIntExtra("com.mivorio.beyoncesonghitsmp3.exampleapps.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResourceId = intent.getIntExtra("com.mivorio.beyoncesonghitsmp3.exampleapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResourceId = intent.getIntExtra("com.mivorio.beyoncesonghitsmp3.exampleapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					saveAfterwards = false;
					newPlaylist = null;
					filename = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.exampleapps.PlaylistManager.extra.FILENAME");
					// A null filename also passes this test; if SAVE_AFTER_EXPANDING is true,
					// savePlaylist then rejects it with ERROR_SAVING after the expansion succeeds.
					if (!"".equals(filename)) {
						saveAfterwards = intent.getBooleanExtra("com.mivorio.beyoncesonghitsmp3.exampleapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);						
					}
					if (!cancelled && playlist != null) {
						resources = this.getResources();
						if (resources != null) {
							// Kept in the field so that a CANCEL can stop it; it receives the
							// source playlist's id, name and other metadata plus the four track
							// arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								filePaths = resources.getStringArray(filesResourceId);
								trackNames = resources.getStringArray(titlesResourceId);
								trackDescriptions = resources.getStringArray(descriptionsResourceId);
								trackTypes = resources.getStringArray(trackTypesResourceId);
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.category = playlist.category;
								newPlaylist = expander.setTrackData(filePaths, trackNames, trackDescriptions, 
									trackTypes).expand();
							}
						}
					}
					
					// && binds tighter than ||, so this reads as cancelled || (expander != null &&
					// expander.isCancelled()).
					if (cancelled || (expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
							// After EXPANDED is recorded, AudioService is told, currentPlaylist is
							// replaced and PLAYLIST_EXPANDED is sent; an optional save then moves
							// the status on to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);						
							AudioService.onPlaylistExpanded(newPlaylist);
							if (newPlaylist != null) {
						    	broadcastIntent = new Intent();
						    	broadcastIntent.setAction("com.mivorio.beyoncesonghitsmp3.exampleapps.Audio554478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio554478_PlaylistManager.currentPlaylist = newPlaylist;
						    	broadcastIntent.putExtra("com.mivorio.beyoncesonghitsmp3.exampleapps.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);				    	
						    	broadcaster.sendBroadcast(broadcastIntent);						    	
							}
							if (saveAfterwards) {
								savePlaylist(newPlaylist, filename);
							}
						} else 
						{
				    		setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}								
				} else 
				{
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} 
			} else if ("com.mivorio.beyoncesonghitsmp3.exampleapps.Audio554478.PlaylistManager.action.SAVE".equals(action)) {
	    		// SAVING is set here and again in savePlaylist; a null currentPlaylist, or a null
	    		// or empty filename, ends in ERROR_SAVING.
	    		setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio554478_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.exampleapps.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.beyoncesonghitsmp3.exampleapps.Audio554478.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued for the worker,
	 * so a CANCEL takes effect while an earlier request is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;
		
		if ((intent != null)
			&& ("com.mivorio.beyoncesonghitsmp3.exampleapps.Audio554478.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			cancelled = true;
			// Ask a running load or save to stop
			if (store != null) {
				store.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
			}
			// Ask a running expansion to stop
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
			// The onHandleIntent(Intent) method will now detect cancelled
			// and behave accordingly.
		}
		// The CANCEL intent is still queued for the worker, where onHandleIntent passes over it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
