/*
 * Lets a tag reader hand its result to the screen that asked.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

/**
 * Told once when a file's tags have been read; trackInfo is null when the file could not be read.
 */
interface TrackInfoCallback
{
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
