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
    private Exception error;

    AssetInfoTask(InfoTaskHost host)
    {
        super(host);
        callback = null;
    }

    AssetInfoTask(TrackInfoCallback callback)
    {
        super(null);
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        }
        catch (RuntimeException e)
        {
            error = e;
            return null;
        }
        finally
        {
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
        if (callback != null)
        {
            callback.onTrackInfoLoaded(trackInfo);
        }
        else
        {
            host.taskComplete(null, error, null);
        }
    }
}
