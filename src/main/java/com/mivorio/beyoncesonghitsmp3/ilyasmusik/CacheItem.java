/*
 * A plain mutable record whose public fields callers read and write directly; a new item starts
 * not downloaded, with an empty file name, status NONE and progress 0, and one such instance is
 * handed out for every untracked URI.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

/**
 * One entry of an AudioCacheMap: the cached file's name inside the cache directory, whether that
 * file holds the whole download, the item's status and its stored playback position.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public String fileName = "";
    public CacheState status = CacheState.NONE;
    public int progress;

    /**
     * The one shared item answered for a URI that is not tracked. It is never changed.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }
}
