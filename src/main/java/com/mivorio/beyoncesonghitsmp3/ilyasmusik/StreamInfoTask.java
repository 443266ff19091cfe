/*
 * Reads a remote file's tags in the background. The result goes to the callback: a TrackInfo, or
 * null when the file could not be read.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file at an http url. execute() takes the url.
 */
final class StreamInfoTask extends InfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    StreamInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        // Only the first url passed to execute() is used.
        String url = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The variant with headers is the one that opens a remote url.
            retriever.setDataSource(url, new HashMap<String, String>());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            return null;
        }
        finally
        {
            // The retriever is released on both outcomes, after TrackInfo has already copied the
            // tags out.
            try
            {
                retriever.release();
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
        // Called once per run, with null when reading failed.
        callback.onTrackInfoLoaded(trackInfo);
    }
}
