/*
 * Keeps the current audio cache map, a record of downloaded audio files keyed by their source URI,
 * and drives separate loader, saver, downloader and updater services through explicit intents.
 * Their results come back as local broadcasts to four inner receivers, which update the map and
 * re-broadcast AudioCache events such as DOWNLOADED, DELETED, LOADED and ERROR to the rest of the
 * app. Cache maps pass between services through a static table keyed by cache filename: the map is
 * put there before a save starts, and setCurrentCache and mergeCacheFile read it back after a
 * load. A count of open downloads keeps the service in the foreground with a progress
 * notification; when the count reaches zero, unsaved changes are saved and the notification is
 * removed. Change and save timestamps decide whether a save is needed.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.beyoncesonghitsmp3.ilyasmusik.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Filename of the cache the service works on, empty until setCache picks one. Download intents
	 * carry it, so the receivers can tell whether a broadcast belongs to this cache.
	 */
	private String currentFilename = "";
	/**
	 * Cache file a load was last started for. startLoading skips a repeat request for the same
	 * name until a loader broadcast resets this to empty.
	 */
	private String loadingFilename;
	/**
	 * Cache file a save is running for. startSaving drops a repeat request for it, and the saver
	 * receiver acts only on broadcasts whose filename matches it.
	 */
	private String savingFilename;
	/**
	 * A load to start once the running save ends. Each saver result starts it when it is
	 * non-empty, and startLoading clears it when the names match.
	 */
	private String pendingLoadFilename = "";
	/**
	 * URIs whose download was requested here or reported as running. The set is created on the
	 * first add and reset to null when emptied, so null means none.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Open download requests. downloadFile raises it, and finishDownload lowers it once per
	 * request; the service stays in the foreground while it is above zero.
	 */
	private int activeDownloads;
	/**
	 * Wall-clock time of the last status change or loaded merge. hasUnsavedChanges compares it
	 * with lastSaveTime.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Start time of the running save, copied into lastSaveTime when the saver reports SAVED.
	 */
	private long savingTime;
	/**
	 * When non-null, it receives each status change after the STATUS_CHANGE broadcast has gone
	 * out.
	 */
	private StatusListener apiListener;

	/**
	 * Cache maps by cache filename, so the saver and loader can be handed a map while their
	 * intents carry only the name. The field is static, so its entries outlive any one service
	 * instance.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * The current cache. It is replaced on each cache switch or merge and set to null in
	 * onDestroy.
	 */
	AudioCacheMap cacheMap;

	private NotificationCompat.Builder notificationBuilder;

	private NotificationManager notificationManager;

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Returns the text after the last separator, trying '/' first and '\\' only when no '/'
	 * occurs. For example, "a/b\\c.mp3" gives "b\\c.mp3", a name with no separator comes back
	 * whole, and null gives "".
	 */
	private static String getFileName(String filepath) {
		if (filepath == null) {
			return "";
		} else {
			int separatorIndex = filepath.lastIndexOf('/');

			if (separatorIndex < 0) {
				separatorIndex = filepath.lastIndexOf('\\');
			}

			if (separatorIndex >= 0) {
				return filepath.substring(separatorIndex + 1);
			} else {
				return filepath;
			}
		}
	}

	/**
	 * Builds one shared builder on the "audio_cache" channel that onCreate creates. Callers change
	 * only its content text and progress, so the title, icon and ongoing flag persist across
	 * downloads, and only-alert-once keeps progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			Context context = getApplicationContext();
			String title = getString(R.string.status_downloading);

			notificationBuilder = new NotificationCompat.Builder(context, "audio_cache");
			notificationBuilder.setContentTitle(title)
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * An ArraySet holds each URI once, so adding a URI from both downloadFile and the DOWNLOADING
	 * broadcast still leaves a single entry.
	 */
	private void addPendingDownload(String fileUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fileUri);
	}

	/**
	 * Drops the set once it is empty, which lets isPendingDownload answer false from the null
	 * check alone.
	 */
	private void removePendingDownload(String fileUri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(fileUri);

			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	private boolean isPendingDownload(String fileUri) {
		// A null URI is never pending.
		return pendingDownloads != null && fileUri != null && pendingDownloads.contains(fileUri);
	}

	// Hands a file downloaded for another cache file over to the updater service.
	private void startUpdater(String fileName, String fileUri, String filePath, Intent intent) {
		// If the cache filename, URI or path is missing, no updater is started.
		if (fileName == null || fileName.isEmpty() || fileUri == null || fileUri.isEmpty() || filePath == null || filePath.isEmpty()) {
			return;
		}
		Intent updaterService = new Intent("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (intent != null) {
			// Copies every extra from the downloader broadcast first, so extras such as the
			// autoplay flag and pending intent go along. The three puts after it override any keys
			// of the same name.
			updaterService.putExtras(intent.getExtras());
		}
		updaterService.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.AUDIO_CACHE_FILENAME", fileName);
		updaterService.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.KEY", fileUri);
		updaterService.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.PATH", filePath);

		// Started as a foreground service. On Android 8 and later, the updater has to call
		// startForeground soon after it starts.
		ContextCompat.startForegroundService(this, updaterService);
	}

	/**
	 * Lowers the open-download count and clamps it at zero, so an extra call cannot drive it
	 * negative. At zero it saves pending changes and removes the notification. Example: two
	 * started downloads give 2; the first finish gives 1 and keeps the notification, and the
	 * second gives 0, saves and leaves the foreground.
	 */
	private void finishDownload() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	LocalBroadcastManager localBroadcastManager;

	/**
	 * Records in private preferences, under "notfound_" plus the filename, that a cache file is
	 * gone. loadCacheFile then never requests that file again, and nothing in this class clears
	 * the flag.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putBoolean("notfound_" + filename, true);
				edit.apply();
			}
		}
	}

	/**
	 * Tells the app that a URI's file is now at filePath. It is sent after a direct download and
	 * after an updater save.
	 */
	private void notifyDownloaded(String fileUri, String filePath) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FROM_URI", fileUri);
		intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.TO_PATH", filePath);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent when a cached file was deleted, either through deleteCachedFile or through a map delete
	 * result.
	 */
	private void notifyDeleted(String fileUri, String filePath) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FROM_URI", fileUri);
		intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.TO_PATH", filePath);

		localBroadcastManager.sendBroadcast(intent);
	}

	void notifyLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error without a message, with an empty FILE extra. It is used for failed loads and saves and
	 * for download errors that carry no message.
	 */
	void notifyError() {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILE", "");

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Error tied to one URI, with a readable message.
	 */
	void notifyErrorFor(String fileUri, String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILE", fileUri);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries a cache filename, not a URI; it is sent when a load or a save is cancelled.
	 */
	void notifyCancelled(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILENAME", filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Turns the map's delete results into DELETED or ERROR broadcasts. It is attached to every map
	 * the service adopts.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(String fileUri, String toPath, boolean deleted) {
			if (deleted) {
				notifyDeleted(fileUri, toPath);
			} else {
				notifyErrorFor(fileUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String fileUri, CacheState status) {
			// This timestamp is what makes hasUnsavedChanges true, so every status change leads to
			// a save on the next saveIfChanged.
			lastChangeTime = System.currentTimeMillis();

			final Intent intent = new Intent();
			intent.setAction("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status travels as its enum name, so receivers have to map it back with
			// CacheState.valueOf.
			intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILE", fileUri);

			localBroadcastManager.sendBroadcast(intent);

			if (apiListener != null) {
				apiListener.onStatusChanged(fileUri, status);
			}
		}
	};

	/**
	 * Stores the map for a filename, or removes the entry when the cache is null. A null or empty
	 * filename is ignored, and the shared table is created on first use.
	 */
	public static void putCacheMap(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) {
			return;
		}
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheMaps != null) {
			if (cache != null) {
				cacheMaps.put(filename, cache);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	public static AudioCacheMap getCacheMap(String filename) {
		// Returns null before any map has been stored, and for a null or empty name.
		if (filename == null || filename.length() <= 0 || cacheMaps == null) {
			return null;
		}
		return cacheMaps.get(filename);
	}

	/**
	 * Saves the current cache only when a change is newer than the last finished save. startSaving
	 * still ignores the call if no current filename is set or a save of that file is already
	 * running.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			long saveTime = System.currentTimeMillis();

			startSaving(currentFilename, cacheMap);
		}
	}

	/**
	 * Saves with no change check, though still subject to startSaving's guards.
	 */
	private void saveFile(String filename) {
		startSaving(filename, cacheMap);
	}

	/**
	 * Publishes the map under its filename and then starts the saver with only the filename, so
	 * the saver must find the map through the static table. A repeat request for the file being
	 * saved is dropped. A save for another file replaces savingFilename, so the saver receiver
	 * then ignores results for the earlier file.
	 */
	private void startSaving(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0 || cache == null) {
			return;
		}
		if (filename.equals(savingFilename)) {
			return;
		}
		final Context context = this;
		Intent saverService = new Intent(context, AudioCacheSaver.class);

		putCacheMap(filename, cache);

		saverService.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILENAME", filename);

		savingFilename = filename;
		savingTime = System.currentTimeMillis();

		ContextCompat.startForegroundService(context, saverService);
	}

	void startLoading(String filename) {
		// Skips a load of the file already being loaded. Unlike saving, it starts the loader with
		// plain startService.
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) {
			return;
		}
		final Context context = this;
		Intent loaderService = new Intent(context, AudioCacheLoader.class);

		loaderService.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILENAME", filename);

		loadingFilename = filename;

		startService(loaderService);

		// A deferred request for this same file is now satisfied, so it is cleared.
		if (filename.equals(pendingLoadFilename)) {
			pendingLoadFilename = "";
		}
	}

	/**
	 * With no map registered under the filename, it installs and registers a fresh empty map at
	 * once and starts a load. The LOADED broadcast later calls this again and adopts whatever map
	 * is then registered under the name. With allowMerge set, the previous map is passed to the
	 * found map's merge before the switch.
	 */
	private void setCurrentCache(String filename, boolean allowMerge) {
		AudioCacheMap newCache = getCacheMap(filename);

		if (newCache == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = statusListener;
			
			putCacheMap(filename, cacheMap);
			startLoading(filename);
		} else {
			newCache.deleteListener = mapListener;
			newCache.statusListener = statusListener;
			
			// Skipped when the found map is already current, so a map is never merged with itself.
			if (allowMerge && cacheMap != null && newCache != cacheMap) {
				newCache.merge(cacheMap);
			}
			cacheMap = newCache;
		}
		currentFilename = filename;
	}

	// Merges a loaded cache file into the current cache, then deletes the file and marks it as gone.
	private boolean mergeCacheFile(String filename) {
		// The current file is refused, because the steps below would delete the current cache's
		// own file.
		if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
			return false;
		}
		boolean merged = true;
		AudioCacheMap newCache = getCacheMap(filename);
		
		if (newCache != null) {
			if (newCache != null) {
				newCache.deleteListener = mapListener;
				newCache.statusListener = statusListener;

				// The loaded map takes in the current one and becomes current under the current
				// filename, so the merged data is saved to the current file rather than the loaded
				// one.
				if (newCache != cacheMap && cacheMap != null) {
					newCache.merge(cacheMap);
				}
				cacheMap = newCache;
				putCacheMap(currentFilename, cacheMap);
			}
			// The loaded file sits in the app's private files directory. It is deleted in the
			// background, and the outcome is not checked.
			File cacheFile = getFileStreamPath(filename);
			String cachePath = cacheFile.getAbsolutePath();

			if (cacheFile.exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public final void onDeleted(boolean success) {
						// the result is not needed here
					}
				}).execute(cachePath);
			}
			// Marked even if deletion fails, so loadCacheFile will not merge this file a second
			// time.
			markNotFound(this, filename);

			// Drops the loaded map's own entry, since its data now lives under the current
			// filename.
			if (filename != null && filename.length() > 0 && cacheMaps != null) {
				cacheMaps.remove(filename);
			}
		} else {
			merged = false;
		}
		return merged;
	}

	/**
	 * Wall-clock milliseconds. A change stamped in the same millisecond as the last save started
	 * counts as saved.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * A plain download request with no overwrite and no autoplay.
	 */
	public boolean queueDownload(String fileUri) {
		return downloadFile(fileUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, when it is already downloaded with its file on
	 * disk, or when a download was requested. Returns false with no map, an empty URI, or no
	 * storage. Each call raises activeDownloads and goes foreground before these checks; a call that
	 * starts no download lowers it again.
	 */
	public boolean downloadFile(String fileUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A URI that is already pending returns before the counter moves, so a repeat request does
		// not open a second count.
		if (isPendingDownload(fileUri)) {
			return true;
		}
		NotificationCompat.Builder builder = getNotificationBuilder();

		builder.setContentText("");

		Notification note = builder.build();
		// Raised before the checks below. Every path that starts no download calls finishDownload
		// to lower it again; a started download is lowered later by a downloader or updater
		// broadcast.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, note);

		if (cacheMap != null && fileUri != null && fileUri.length() > 0) {
			// With overwrite false, a URI marked downloaded whose file still exists is set READY
			// and reported as ALREADY_IN_CACHE with no download. If the file has vanished, the
			// request goes on to a fresh download.
			if (!overwrite && cacheMap.isDownloaded(fileUri)) {
				String filePath = cacheMap.getFilePath(fileUri);

				if (new File(filePath).exists()) {
					cacheMap.setStatus(fileUri, CacheState.READY);

					final Intent intent = new Intent();
					intent.setAction("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FROM_URI", fileUri);
					intent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.TO_PATH", filePath);

					localBroadcastManager.sendBroadcast(intent);
					finishDownload();
					return true;
				}
			}
			if (CachePreferences.isStorageAvailable()) {
				cacheMap.setStatus(fileUri, CacheState.QUEUED);

				// Creates the cache directory, if missing, before the downloader writes into it.
				File cacheDir = new File(cacheMap.getCacheDirPath());
				cacheDir.mkdirs();

				// The name is stored in the map before the intent is built, so getFilePath below
				// resolves to the new target.
				String fileName = cacheMap.generateFileName(fileUri);

				cacheMap.setFileName(fileUri, fileName);

				Intent downloadService = new Intent(this, FileDownloader.class);

				downloadService.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FROM_URI", fileUri);
				downloadService.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.TO_PATH", cacheMap.getFilePath(fileUri));
				downloadService.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.ACCEPT_HEADER", "audio/*");

				downloadService.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.AUTOPLAY", autoplay);
				// Tags the request with the current cache filename, so that after a cache switch
				// the receivers send the result to the updater for this file.
				downloadService.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadService.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadService.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloadService.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.OVERWRITE", false);

				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");

				downloadService.putStringArrayListExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

				startService(downloadService);
				// Marked pending only after the service is started. A later request for the same
				// URI then returns early.
				addPendingDownload(fileUri);
				return true;
			}
		}
		finishDownload();
		return false;
	}

	/**
	 * Sends a cancel request only for items that are QUEUED or DOWNLOADING; other states do
	 * nothing. The map status is not changed here, and the downloader's CANCELLED broadcast is
	 * what closes the count.
	 */
	public void cancelDownload(String fileUri) {
		if (cacheMap != null && fileUri != null && fileUri.length() > 0) {
			CacheState status = cacheMap.getStatus(fileUri);

			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
				Intent downloadService = new Intent("com.mivorio.beyoncesonghitsmp3.demostudio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

				downloadService.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FROM_URI", fileUri);
				downloadService.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.TIMESTAMP", System.currentTimeMillis());
				downloadService.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.AUDIO_CACHE_FILENAME", currentFilename);

				startService(downloadService);
			}
		}
	}

	/**
	 * Returns false when there is no map, the URI is empty, storage is missing or the URI is not
	 * marked downloaded. Otherwise it returns true before any deletion finishes. The callback
	 * clears the flag and broadcasts DELETED, or broadcasts ERROR with the path when deletion
	 * fails.
	 */
	public boolean deleteCachedFile(final String fileUri) {
		if (cacheMap == null || fileUri == null || fileUri.length() <= 0 || !CachePreferences.isStorageAvailable()) {
			return false;
		}
		if (!cacheMap.isDownloaded(fileUri)) {
			return false;
		}
		final String filePath = cacheMap.getFilePath(fileUri);

		// An empty stored path returns true and leaves the item unchanged.
		if (filePath == null || filePath.length() <= 0) {
			return true;
		} else if (new File(filePath).exists()) {
			FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public final void onDeleted(boolean success) {
					if (success) {
						cacheMap.setDownloaded(fileUri, false);
						cacheMap.setStatus(fileUri, CacheState.READY);

						notifyDeleted(fileUri, filePath);
					} else {
						notifyErrorFor(fileUri, getString(R.string.unable_to_delete_file, filePath));
					}
				}
			});
			task.execute(filePath);

			return true;
		} else {
			// The file is already gone, so only the flags are reset, and no broadcast is sent.
			cacheMap.setDownloaded(fileUri, false);
			cacheMap.setStatus(fileUri, CacheState.READY);

			return true;
		}
	}

	/**
	 * When the current map has a filename, switching saves the old cache under its own name first.
	 * Merge is allowed only when the current map has no filename yet, so entries gathered before
	 * any cache was chosen carry over. A null filename throws NullPointerException at the length
	 * check.
	 */
	public void setCache(String filename) {
		if (filename.length() <= 0) {
			return;
		}
		boolean allowMerge = false;

		if (cacheMap != null) {
			if (filename.equals(currentFilename)) {
				return;
			} else if (currentFilename != null && currentFilename.length() > 0) {
				putCacheMap(currentFilename, cacheMap);

				saveFile(currentFilename);
			} else {
				allowMerge = true;
			}
		}
		setCurrentCache(filename, allowMerge);
	}

	/**
	 * Merges another cache file into the current one. Files flagged as not found and the current
	 * file are skipped. The loader runs with MERGE_AND_DELETE, and its LOADED broadcast leads to
	 * mergeCacheFile.
	 */
	public void loadCacheFile(String filename) {
		if (filename.length() <= 0) {
			return;
		}
		boolean notFound;
		
		if (filename.length() <= 0) {
			notFound = false;
		} else {
			final Context context = this;
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + filename, false);
			} else {
				notFound = false;
			}
		}
		if (notFound || filename.equals(currentFilename)) {
			return;
		}
		final Context context = this;
		Intent loaderService = new Intent(context, AudioCacheLoader.class);

		loaderService.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILENAME", filename);
		loaderService.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.MERGE_AND_DELETE", true);

		startService(loaderService);
	}

	/**
	 * With no map, returns CacheItem.empty() rather than null.
	 */
	public CacheItem getItem(String fileUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fileUri);
		} else {
			return CacheItem.empty();
		}
	}

	public String getFilePath(String fileUri) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(fileUri);
		} else {
			return "";
		}
	}

	/**
	 * True for any entry in the map, whether or not its file has been downloaded.
	 */
	public boolean isTracked(String fileUri) {
		if (cacheMap != null) {
			return cacheMap.hasItem(fileUri);
		} else {
			return false;
		}
	}

	/**
	 * True only when the entry's downloaded flag is set; whether the file still exists on disk is
	 * not checked.
	 */
	public boolean hasCachedFile(String fileUri) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(fileUri);
		} else {
			return false;
		}
	}

	/**
	 * Each of these setters does nothing when no map is present, for example after onDestroy.
	 */
	@Override
	public void setItemProgress(String fileUri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fileUri, progress);
		}
	}

	@Override
	public void setItemFlag(String fileUri, boolean isCached) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(fileUri, isCached);
		}
	}

	@Override
	public void setItemStatus(String fileUri, CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fileUri, status);
		}
	}

	/**
	 * Creates a map before onCreate, so the instance never starts without one. onCreate attaches
	 * the status listener.
	 */
	public AudioCacheService() {
		this.cacheMap = new AudioCacheMap(mapListener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder that hands clients this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		final Context context = this;

		// Local broadcasts stay within the app process, and every receiver below is registered
		// through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(context);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android 8. This one has low importance, is hidden
		// on the lock screen and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}
		// Replaces the shared EMPTY map, so the status listener is never attached to it.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = statusListener;

		IntentFilter intentFilter;

		if (downloaderReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.beyoncesonghitsmp3.demostudio.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.beyoncesonghitsmp3.demostudio.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.beyoncesonghitsmp3.demostudio.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.beyoncesonghitsmp3.demostudio.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.beyoncesonghitsmp3.demostudio.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (saverReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);

				// Clears any stale saving name whenever the saver receiver is registered.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);

				// Clears any stale loading name whenever the loader receiver is registered.
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY means the system does not recreate the service after killing it just to
		// deliver a null intent.
		int result = START_NOT_STICKY;
		String action = intent.getAction();

		if (action.equals("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.action.START")) {
			// nothing to do for this action
		} else if (action.equals("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILENAME");

			// An empty filename falls back to the current cache. If that is empty too, startSaving
			// ignores the request.
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.ONLY_IF_CHANGED", false);

			// ONLY_IF_CHANGED limits the save to caches with changes newer than the last save.
			if (!onlyIfChanged || hasUnsavedChanges()) {
				saveFile(filename);
			}
		} else if (action.equals("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILENAME");

			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			startLoading(filename);
		} else if (action.equals("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.action.SET_ITEM")) {
			// nothing to do for this action
		} else if (action.equals("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.action.DOWNLOAD")) {
			String fileUri = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FROM_URI");

			// The return value is ignored here; results reach callers only through broadcasts.
			downloadFile(
					fileUri,
					intent.getBooleanExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.AUTOPLAY_INTENT")
			);
		} else if (action.equals("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.action.DELETE")) {
			String fileUri = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FROM_URI");

			deleteCachedFile(fileUri);
		}
		return result;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds.
		return true;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before the final save, so that save's SAVED, CANCELLED or ERROR
		// broadcast is no longer handled here.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);

			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);

			saverReceiver = null;

			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);

			loaderReceiver = null;

			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);

			updaterReceiver = null;
		}
		saveIfChanged();
		
		// Detaches both listeners, so the map can no longer call back into this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	/**
	 * Handles downloader broadcasts. currentCache is true when the broadcast's cache filename
	 * matches the current one. A broadcast for another cache still updates the current map when
	 * the map already tracks the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFilename = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.AUDIO_CACHE_FILENAME");
			boolean currentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

			if ("com.mivorio.beyoncesonghitsmp3.demostudio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0 && (currentCache || cacheMap.hasItem(fileUri))) {
					String fileName = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.TO_PATH");

					cacheMap.setStatus(fileUri, CacheState.DOWNLOADING);
					// Running downloads are also marked pending, so a new request for the same URI
					// returns early.
					addPendingDownload(fileUri);

					final Intent downloadIntent = new Intent();
					downloadIntent.setAction("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.broadcast.DOWNLOADING");
					downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FROM_URI", fileUri);
					downloadIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.TO_PATH", fileName);

					localBroadcastManager.sendBroadcast(downloadIntent);
				}
			}
			if ("com.mivorio.beyoncesonghitsmp3.demostudio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0) {
					if (currentCache || cacheMap.hasItem(fileUri)) {
						String filePath = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.TO_PATH");

						cacheMap.setDownloaded(fileUri, true);
						cacheMap.setStatus(fileUri, CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ce) {
									// the autoplay target is gone; nothing to start
								}
							}
						}
						// done is read before the URI is removed, because removal would make
						// isPendingDownload false. finishDownload then runs once for a download
						// this service counted.
						final boolean done = currentCache || isPendingDownload(fileUri);
						removePendingDownload(fileUri);

						notifyDownloaded(fileUri, filePath);

						if (done) {
							finishDownload();
						}
					}
					// A download tagged with another cache filename goes to the updater so that
					// file records it, even when the current map handled it too.
					if (!currentCache) {
						String filePath = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.TO_PATH");

						startUpdater(audioCacheFilename, fileUri, filePath, intent);
					}
				}
			}
			if ("com.mivorio.beyoncesonghitsmp3.demostudio.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0 && (currentCache || cacheMap.hasItem(fileUri))) {
					long downloadedBytes = intent.getLongExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.TOTAL_BYTES", 0);
					String filePath = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.TO_PATH");

					// The notification shows the file's last path segment and the bytes received
					// out of the total. Progress does not touch the map.
					String fileName = filePath != null ? getFileName(filePath) : "";

					Notification note = getNotificationBuilder().setContentText(fileName).
							setProgress((int) totalBytes, (int) downloadedBytes, false).build();

					notificationManager.notify(R.id.audio_download_notification, note);
				}
			}
			if ("com.mivorio.beyoncesonghitsmp3.demostudio.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0 && (currentCache || cacheMap.hasItem(fileUri))) {
					cacheMap.setStatus(fileUri, CacheState.CANCELLED);
					// Only downloads counted here, or tagged with the current cache, lower the
					// open count.
					if (currentCache || isPendingDownload(fileUri)) {
						removePendingDownload(fileUri);

						finishDownload();
					}
				}
			}
			if ("com.mivorio.beyoncesonghitsmp3.demostudio.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FROM_URI");

				if (fileUri != null && fileUri.length() > 0 && (currentCache || cacheMap.hasItem(fileUri))) {
					cacheMap.setStatus(fileUri, CacheState.ERROR);

					String errorMessage = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.ERROR_MESSAGE");
					// A message from the downloader is passed on with the URI; without one, the
					// generic error is sent.
					if (errorMessage != null && errorMessage.length() > 0) {
						final Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILE", fileUri);

						localBroadcastManager.sendBroadcast(errorIntent);
					} else {
						notifyError();
					}
					if (currentCache || isPendingDownload(fileUri)) {
						removePendingDownload(fileUri);

						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Closes downloads that the updater recorded in another cache file. SAVED broadcasts
	 * DOWNLOADED and, if the URI is still pending, also ends its count. CANCELLED and ERROR end
	 * the count without any broadcast.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.KEY");

				if (fileUri != null && fileUri.length() > 0) {
					String filePath = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.PATH");

					if (intent.getBooleanExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ce) {
								// the autoplay target is gone; nothing to start
							}
						}
					}
					// Both branches broadcast DOWNLOADED; only a pending URI also lowers the
					// open-download count.
					if (isPendingDownload(fileUri)) {
						removePendingDownload(fileUri);

						notifyDownloaded(fileUri, filePath);

						finishDownload();
					} else {
						notifyDownloaded(fileUri, filePath);
					}
				}
			} else if ("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.KEY");

				if (fileUri != null && fileUri.length() > 0) {
					if (isPendingDownload(fileUri)) {
						removePendingDownload(fileUri);

						finishDownload();
					}
				}
			} else if ("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.KEY");

				if (fileUri != null && fileUri.length() > 0) {
					if (isPendingDownload(fileUri)) {
						removePendingDownload(fileUri);

						finishDownload();
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. Merge loads go to mergeCacheFile and stamp lastChangeTime, so the
	 * merged result gets saved. A plain load is adopted only if its filename is still current;
	 * otherwise it is ignored and loadingFilename keeps its value.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILENAME");

				if (filename != null && filename.length() > 0) {
					if (intent.getBooleanExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.MERGE_AND_DELETE", false)) {
						if (mergeCacheFile(filename)) {
							lastChangeTime = System.currentTimeMillis();

							notifyLoaded(filename);
						}
					} else {
						if (filename.equals(currentFilename)) {
							setCurrentCache(filename, true);

							if (filename.equals(pendingLoadFilename)) {
								pendingLoadFilename = "";
							}
							lastChangeTime = System.currentTimeMillis();

							notifyLoaded(filename);

							loadingFilename = "";
						}
					}
				}
			} else if ("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILENAME");

				if (filename != null && filename.equals(loadingFilename)) {
					notifyCancelled(filename);

					loadingFilename = "";
				}
			} else if ("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.MERGE_AND_DELETE", false);

				// A missing merge file is flagged so loadCacheFile skips it next time. A missing
				// plain load only sends an error when it is the load being tracked.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFilename)) {
					notifyError();

					loadingFilename = "";
				}
			} else if ("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.MERGE_AND_DELETE", false);

				// Errors from merge loads are not reported.
				if (!mergeAndDelete) {
					if (filename != null && filename.equals(loadingFilename)) {
						notifyError();

						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles saver results. All three outcomes clear savingFilename and start any deferred load,
	 * but only SAVED advances lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename)) {
					// The save's start time, so a status change made while it ran still counts
					// as unsaved.
					lastSaveTime = savingTime;

					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILENAME", filename);

					localBroadcastManager.sendBroadcast(savedIntent);

					savingFilename = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoading(pendingLoadFilename);

						pendingLoadFilename = "";
					}
				}
			} else if ("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename)) {
					notifyCancelled(filename);

					savingFilename = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoading(pendingLoadFilename);

						pendingLoadFilename = "";
					}
				}
			} else if ("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILENAME");

				if (filename != null && filename.equals(savingFilename)) {
					notifyError();

					savingFilename = "";

					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						startLoading(pendingLoadFilename);

						pendingLoadFilename = "";
					}
				}
			}
		}
	}

}
