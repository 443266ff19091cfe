/*
 * Callback for cache status changes, keyed by the file's uri.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

/**
 * Hears each change of an item's status in an AudioCacheMap.
 */
public interface StatusListener
{
    void onStatusChanged(String fileUri, CacheItem.CacheState status);
}
