package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

/**
 * Told once when a track-info task ends (not when it is cancelled). info is null when there are no
 * stream figures: always for the file tasks, and for a live stream whose status page could not be
 * read (error then tells why, when there was an exception). url is the address the task was given,
 * null for an asset.
 */
interface InfoTaskHost
{
    void taskComplete(ShoutcastInfo info, Exception error, String url);
}
