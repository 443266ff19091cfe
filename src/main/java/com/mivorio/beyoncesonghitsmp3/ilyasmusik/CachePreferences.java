/*
 * A holder of static settings that cannot be instantiated: two package-visible flags read through
 * getters, a check on external storage and the path of the audio cache folder.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.os.Environment;

import java.io.File;

/**
 * Settings of the download cache. Cached files live on external storage, in this app's cache
 * folder there.
 */
public final class CachePreferences
{
    /** Downloaded files are kept; when off, the sync task drops them. */
    static boolean keepCached = true;

    /** Items left QUEUED are queued for download again by the sync task. */
    static boolean autoCache = true;

    private CachePreferences()
    {
    }

    public static boolean isStorageAvailable()
    {
        // Only a mounted, writable volume counts, so a read-only mount or a removed card reports
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isKeepCached()
    {
        return keepCached;
    }

    public static boolean isAutoCache()
    {
        return autoCache;
    }

    public static File getCacheDir()
    {
        // The folder name comes from this class's Java package, giving <external
        // storage>/Android/data/com.mivorio.beyoncesonghitsmp3.ilyasmusik/cache/audio; the path is
        // only built here and is not created.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + CachePreferences.class.getPackage().getName() + "/cache/audio");
    }
}
