/*
 * Marks one item of a cache map as downloaded and writes that map to disk, on the IntentService's
 * worker thread. The in-memory map that AudioCacheService holds comes first, so changes already in
 * it are kept; otherwise a map is read or created just for this write. Like the saver, it runs in
 * the foreground while it works.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.beyoncesonghitsmp3.ilyasmusik.CacheItem.CacheState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a file downloaded for a cache file that is not current (SET_DOWNLOADED): the item KEY
 * of the map named AUDIO_CACHE_FILENAME gets the file at PATH, and that map is written to its
 * file. The map is the one AudioCacheService holds under that name, else the file's, else a new
 * one. Each request is answered with one broadcast, SAVED or ERROR, carrying all its extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Uses the saver's helper with its own id, so the two notifications can exist together.
        AudioCacheSaver.startForeground(this, 0xAC5B);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.AUDIO_CACHE_FILENAME");
        String fileUri = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.KEY");
        String filePath = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.PATH");
        String result;

        try
        {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);

            if (map == null)
            {
                try
                {
                    // A broken file throws IOException here, and the request is answered with
                    // ERROR; only a missing file starts a new map.
                    map = AudioCacheMap.read(this, filename);
                }
                catch (FileNotFoundException e)
                {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the file's name is stored, and getFilePath later joins it to the cache
            // directory; e.g. a PATH ending in /song.mp3 stores "song.mp3".
            map.setFileName(fileUri, new File(filePath).getName());
            map.setDownloaded(fileUri, true);
            map.setStatus(fileUri, CacheState.DOWNLOADED);
            // Written even when the map is the service's in-memory one, so the file matches it.
            map.write(this, filename);
            result = "SAVED";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
