/*
 * Each call names its item by the remote file's URI and sets one value on it: progress, the cached
 * flag or the state.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

/**
 * The calls that change one item of the current cache map.
 */
public interface AudioCacheApi
{
    void setItemProgress(String fileUri, int progress);

    void setItemFlag(String fileUri, boolean isCached);

    void setItemStatus(String fileUri, CacheItem.CacheState status);
}
