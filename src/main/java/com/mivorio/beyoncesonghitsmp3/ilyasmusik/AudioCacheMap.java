/*
 * Keeps per-URI download state in insertion order behind the object's lock, and stores it as one
 * JSON object whose keys are the URIs. Writers create missing items through obtain, while readers
 * fall back to CacheItem.empty() and never add one. File deletion and listener calls happen after
 * the lock is released. read and write serve the loader, saver and updater services, and merge
 * folds a newer map into this one.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.content.Context;
import android.net.Uri;

import com.mivorio.beyoncesonghitsmp3.ilyasmusik.CacheItem.CacheState;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by the remote file's URI. Items are created by the
 * first call that sets something on them. The map is read and written as JSON in the app's
 * private files. Its methods may be called from the helper services' worker threads.
 */
public class AudioCacheMap
{
    /**
     * Called after setDownloaded tried to delete a file: toPath is that file, and deleted is what
     * File.delete returned.
     */
    public interface DeleteListener
    {
        void onDeleteResult(String fileUri, String toPath, boolean deleted);
    }

    /**
     * A shared instance with no delete listener; its items start empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * A LinkedHashMap keeps insertion order, so toJson and write list items in the order they were
     * first set.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    /**
     * Both listeners are called outside the lock, on whichever thread changed the item.
     */
    DeleteListener deleteListener;
    StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * The caller holds the lock; a fresh CacheItem is created and stored the first time a URI is
     * written.
     */
    private CacheItem obtain(String fileUri)
    {
        CacheItem item = items.get(fileUri);

        if (item == null)
        {
            item = new CacheItem();
            items.put(fileUri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String fileUri)
    {
        return items.containsKey(fileUri);
    }

    /**
     * An unknown URI gets CacheItem.empty() rather than null and is not added, so getStatus and
     * isDownloaded answer for any key.
     */
    public synchronized CacheItem getItem(String fileUri)
    {
        CacheItem item = items.get(fileUri);

        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getStatus(String fileUri)
    {
        return getItem(fileUri).status;
    }

    public synchronized boolean isDownloaded(String fileUri)
    {
        return getItem(fileUri).downloaded;
    }

    public String getCacheDirPath()
    {
        return CachePreferences.getCacheDir().getPath();
    }

    /**
     * The path of a tracked URI's file. Any other key is taken as a file name in the cache
     * directory, so an item's fileName gives its path too. "" when there is no name.
     */
    public synchronized String getFilePath(String key)
    {
        // A tracked URI whose fileName is null or empty also gives "", never a path built from the
        // URI itself.
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;

        if (name == null || name.length() <= 0)
        {
            return "";
        }
        return new File(getCacheDirPath(), name).getPath();
    }

    /**
     * A URI keeps the name it already has. Otherwise the name is the URI's last path segment,
     * made safe for a file name and prefixed with a number while another item or a file in the
     * cache directory uses it.
     */
    public synchronized String generateFileName(String fileUri)
    {
        CacheItem item = items.get(fileUri);

        // Returning the stored name keeps an item's file name the same across calls.
        if (item != null && item.fileName != null && item.fileName.length() > 0)
        {
            return item.fileName;
        }
        String segment = Uri.parse(fileUri).getLastPathSegment();
        // Every character other than a letter, digit, dot, underscore or hyphen becomes '_', e.g.
        // "My Song (1).mp3" gives "My_Song__1_.mp3".
        String base = segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";

        // A segment that is missing or made only of dots falls back to "audio"; e.g. ".." would
        // otherwise name the parent directory.
        if (base.replace(".", "").length() <= 0)
        {
            base = "audio";
        }
        // The last 100 characters are kept, the end that holds the extension.
        if (base.length() > 100)
        {
            base = base.substring(base.length() - 100);
        }
        String name = base;

        // Tries base, then 1_base, 2_base and so on until neither an item nor a file on disk uses
        // it; e.g. with song.mp3 taken, 1_song.mp3 is next.
        for (int n = 1; isNameTaken(name); n++)
        {
            name = n + "_" + base;
        }
        return name;
    }

    /**
     * The caller holds the lock; names already given to items count as taken even before their
     * files exist, and the disk is checked after them.
     */
    private boolean isNameTaken(String name)
    {
        for (CacheItem item : items.values())
        {
            if (name.equals(item.fileName))
            {
                return true;
            }
        }
        return new File(getCacheDirPath(), name).exists();
    }

    public synchronized void setFileName(String fileUri, String fileName)
    {
        obtain(fileUri).fileName = fileName;
    }

    public synchronized void setProgress(String fileUri, int progress)
    {
        obtain(fileUri).progress = progress;
    }

    /**
     * Clearing the flag of an item whose file is still there deletes that file; the result goes
     * to the delete listener.
     */
    public void setDownloaded(String fileUri, boolean downloaded)
    {
        // The deletion and the listener call happen after the lock is released, so the listener
        // never runs while the map is held.
        String deletePath = null;

        synchronized (this)
        {
            CacheItem item = obtain(fileUri);

            // Only a change from true to false deletes a file; setting false on an item that is
            // not downloaded, or setting true, touches no file.
            if (item.downloaded && !downloaded)
            {
                String path = getFilePath(fileUri);

                if (path.length() > 0 && new File(path).exists())
                {
                    deletePath = path;
                }
            }
            item.downloaded = downloaded;
        }
        if (deletePath != null)
        {
            boolean deleted = new File(deletePath).delete();

            if (deleteListener != null)
            {
                deleteListener.onDeleteResult(fileUri, deletePath, deleted);
            }
        }
    }

    /**
     * The status listener hears only a status that differs from the item's previous one.
     */
    public void setStatus(String fileUri, CacheState status)
    {
        synchronized (this)
        {
            CacheItem item = obtain(fileUri);

            // Returning inside the lock also skips the listener.
            if (item.status == status)
            {
                return;
            }
            item.status = status;
        }
        if (statusListener != null)
        {
            statusListener.onStatusChanged(fileUri, status);
        }
    }

    /**
     * Takes in the items of other, the more recent map: its status and progress win, and so does
     * its file unless it knows none for the item. Items are copied through JSON, so the two maps
     * share none.
     */
    public void merge(AudioCacheMap other)
    {
        // The other map's lock is taken and released inside toJson before this one's, so the two
        // maps are never locked together.
        JSONObject theirs = other.toJson();

        synchronized (this)
        {
            Iterator<String> keys = theirs.keys();

            while (keys.hasNext())
            {
                String fileUri = keys.next();
                CacheItem item = fromJson(theirs.optJSONObject(fileUri));
                CacheItem mine = items.get(fileUri);

                if (mine == null)
                {
                    items.put(fileUri, item);
                }
                else
                {
                    mine.status = item.status;
                    mine.progress = item.progress;

                    // A newer item that is not downloaded and has the name "" keeps this map's
                    // file; e.g. mine downloaded as a.mp3 and theirs with no file: status and
                    // progress become theirs, while a.mp3 and the flag stay.
                    if (item.downloaded || item.fileName.length() > 0)
                    {
                        mine.downloaded = item.downloaded;
                        mine.fileName = item.fileName;
                    }
                }
            }
        }
    }

    /**
     * Private and synchronized: merge calls it on the other map, so that map's items are read
     * under its own lock.
     */
    private synchronized JSONObject toJson()
    {
        JSONObject json = new JSONObject();

        try
        {
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject();

                // JSONObject.put removes the key for a null value, so a null fileName is left out
                // and fromJson reads it back as "".
                value.put("fileName", item.fileName);
                value.put("downloaded", item.downloaded);
                value.put("status", item.status.name());
                value.put("progress", item.progress);
                json.put(entry.getKey(), value);
            }
        }
        catch (JSONException e)
        {
            // Made unchecked so that callers of toJson need not handle JSONException.
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static CacheItem fromJson(JSONObject value)
    {
        CacheItem item = new CacheItem();

        item.fileName = value.optString("fileName", "");
        item.downloaded = value.optBoolean("downloaded");
        // An unknown status name makes valueOf throw IllegalArgumentException, which read turns
        // into an IOException.
        item.status = CacheState.valueOf(value.optString("status", CacheState.NONE.name()));
        item.progress = value.optInt("progress");
        return item;
    }

    /**
     * Reads the map from the app's private file. A missing file throws FileNotFoundException, a
     * broken one IOException.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException
    {
        // A missing file throws FileNotFoundException here; the loader reports that case as
        // FILE_NOT_FOUND and the updater starts a new map for it.
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try
        {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1)
            {
                bytes.write(buffer, 0, count);
            }
        }
        finally
        {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);

        try
        {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            Iterator<String> keys = json.keys();

            while (keys.hasNext())
            {
                String fileUri = keys.next();

                // getJSONObject throws for a value that is not an object, so one bad entry rejects
                // the whole file.
                map.items.put(fileUri, fromJson(json.getJSONObject(fileUri)));
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException("Broken cache file " + filename, e);
        }
        return map;
    }

    /**
     * Writes the map to the app's private file through a temporary file, so the old file stays
     * whole until the new one is complete.
     */
    public void write(Context context, String filename) throws IOException
    {
        // toJson takes the lock, so the bytes are taken from the items as they stand at one moment
        // even while other threads keep changing them.
        byte[] data = toJson().toString().getBytes("UTF-8");
        // Named per thread: the saver and the updater may write the same file at once.
        File temp = new File(context.getFilesDir(), filename + "." + Thread.currentThread().getId() + ".tmp");

        try
        {
            FileOutputStream out = new FileOutputStream(temp);

            try
            {
                out.write(data);
            }
            finally
            {
                out.close();
            }
            // A failed rename leaves the old file as it was and throws.
            if (!temp.renameTo(context.getFileStreamPath(filename)))
            {
                throw new IOException("Unable to write " + filename);
            }
        }
        finally
        {
            // After a successful rename the temporary name no longer exists, so this delete only
            // removes what a failed write or rename left behind.
            temp.delete();
        }
    }
}
