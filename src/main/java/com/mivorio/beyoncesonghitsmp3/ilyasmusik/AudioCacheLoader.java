/*
 * Requests queue on the IntentService's single worker thread, so loads run one after another off
 * the main thread, and the caller learns the outcome only from the local broadcast.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's private files and hands the map over
 * through AudioCacheService.putCacheMap. Each request is answered with one broadcast, LOADED,
 * FILE_NOT_FOUND or ERROR, carrying the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.mivorio.beyoncesonghitsmp3.demostudio.extra.FILENAME");
        String result;

        try
        {
            // putCacheMap runs only when read succeeds, so a missing or broken file leaves
            // AudioCacheService's maps untouched.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        // The action name ends in the result word, so a receiver can filter on one outcome, e.g.
        // the action ending in broadcast.LOADED.
        Intent broadcast = new Intent("com.mivorio.beyoncesonghitsmp3.demostudio.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra is what carries MERGE_AND_DELETE back unchanged; this service never
        // reads it.
        broadcast.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
