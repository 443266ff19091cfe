/*
 * Reads an asset file's tags with MediaMetadataRetriever in doInBackground, then hands the
 * resulting TrackInfo, or null when reading failed, to the callback in onPostExecute.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file. execute() takes the asset's descriptor, which the task closes.
 */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The offset and length select the asset's own bytes inside the file the descriptor
            // opens.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            // A failed read, in setDataSource or in building the TrackInfo, yields null, and the
            // callback gets that null like any other result.
            return null;
        }
        finally
        {
            // Runs on success and failure alike, so the retriever and the descriptor are freed
            // whatever the outcome.
            try
            {
                retriever.release();
                afd.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        callback.onTrackInfoLoaded(trackInfo);
    }
}
