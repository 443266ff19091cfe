/*
 * Saves a cache map that AudioCacheService holds in memory: each queued request, handled on the
 * IntentService's worker thread, looks the map up by file name, writes it with AudioCacheMap.write
 * and reports the outcome by local broadcast. The service puts itself in the foreground on every
 * start, and its startForeground helper is shared with AudioCacheUpdater.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCacheMap holds under FILENAME to the app's private file
 * of that name. Each request is answered with one broadcast, SAVED or ERROR, carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts the saver and the updater as foreground services, so each shows a
     * notification on the "audio_cache" channel while it works.
     */
    static void startForeground(Service service, int id)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "audio_cache");
        builder.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true).setShowWhen(false);

        service.startForeground(id, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Called on every start, before the request is queued, so the notification is showing
        // while requests wait; the id 0xAC5A keeps it apart from the updater's 0xAC5B.
        startForeground(this, 0xAC5A);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so a name that AudioCacheService holds no map for is answered the
        // same way as a failed write.
        String result = "ERROR";

        if (map != null)
        {
            try
            {
                map.write(this, filename);
                result = "SAVED";
            }
            catch (IOException e)
            {
                // answered with ERROR
            }
        }
        Intent broadcast = new Intent("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and the updater, only FILENAME goes back, not the whole request.
        broadcast.putExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILENAME", filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
