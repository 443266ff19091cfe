/*
 * Keeps an ordered track list with one current index and steps through it in sequential or
 * shuffled play order, following the repeat mode on automatic steps. The shuffled order is an
 * array of item indices that playOrder() builds on demand whenever SHUFFLE is on and no order of
 * matching length exists. indexAt and positionOf convert between positions in that order and item
 * indices, so advance and previous work the same way in both modes. PlaylistExpander copies its
 * settings into a new Playlist, either straight from parallel string arrays or after fetching RSS
 * feeds for podcast entries. PlaylistStorage turns a Playlist into a JSON file and back, in the
 * order open() then read(). Both helpers keep a volatile state that another thread may set to
 * CANCELLED, and their moveTo never changes it after that.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * An ordered list of tracks with a current index. The screens and AudioService share instances
 * and change them on the main thread. Playlists are made by a PlaylistExpander (from the track
 * arrays) or read back by a PlaylistStorage.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode
    {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * MANUAL is a next request by the user. AUTOMATIC follows the end of a track, where the
     * repeat mode decides what comes next.
     */
    public enum AdvanceMode
    {
        MANUAL,
        AUTOMATIC
    }

    /**
     * AUTOMATIC: built by the app from its track arrays.
     */
    public enum PlaylistKind
    {
        AUTOMATIC
    }

    /**
     * isExpandable compares each entry of the track types array with this string.
     */
    static final String TYPE_PODCAST = "podcast";

    /**
     * One generator shared by every playlist's shuffle.
     */
    private static final Random RANDOM = new Random();

    /**
     * The key, for example "Audio554485/playlist_997420_781143_554485".
     */
    public final String id;
    public final String name;
    /**
     * The asset folder of the tracks: the key's part before '/'.
     */
    public final String folder;
    public PlaylistKind kind;
    public String owner;
    /**
     * Chooses whether advance, previous and positionOf use the shuffled order; after a switch to
     * SHUFFLE the next step builds an order if none of the right length exists.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * PlaylistStorage does not save this field, so a playlist read back from a file starts
     * Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The fields from here down are copied in by PlaylistExpander and written and read by
     * PlaylistStorage under the same key names; no method in this class reads them.
     */
    public String author;
    public String description;
    public String imageUrl;
    public String category;
    public String cacheDir;
    public String cacheFile;
    public String sourceUrl;
    public String metadata;
    public int playMode;
    /**
     * These flags are stored separately from repeatMode and shuffleMode; advance and previous only
     * look at the modes.
     */
    public boolean repeat;
    public boolean shuffle;
    public int startPosition;

    /**
     * Kept as passed to the constructor; this class never adds or removes entries.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 or a valid index, because setCurrentIndex maps anything out of range to -1.
     */
    private int currentIndex = -1;
    /**
     * The play order while shuffled: item indices, made by shuffle().
     */
    private int[] order;

    /**
     * Package-private, so playlists come from the expander or the storage; currentIndex starts at
     * -1 and order starts null.
     */
    Playlist(String id, String name, String folder, List<AudioItem> items)
    {
        this.id = id;
        this.name = name;
        this.folder = folder;
        this.items = items;
    }

    /**
     * Playlists are changed without locks, so the screens and the service touch them on the main
     * thread only.
     */
    public static void checkState()
    {
        // myLooper() is null on a thread without a looper, and that also fails the check.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            throw new IllegalStateException("Playlists are changed on the main thread only");
        }
    }

    /**
     * True when an entry of the arrays must be expanded (a podcast feed), so the list comes
     * through the playlist manager instead of being built at once.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // The two arrays are walked together only up to the shorter length, so extra entries in
        // either one are ignored; a podcast entry with an empty file string does not count.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (TYPE_PODCAST.equals(types[i]) && files[i].length() > 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits at the first slash: "a/b/c" gives "a". A null key or a key without '/' gives an empty
     * string.
     */
    static String folderOf(String key)
    {
        if (key == null)
        {
            return "";
        }
        int slash = key.indexOf('/');
        return slash < 0 ? "" : key.substring(0, slash);
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * An index outside the list clears the current track.
     */
    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index)
    {
        // The -1 check makes isCurrent(-1) false even when no track is current.
        return index != -1 && index == currentIndex;
    }

    /**
     * The first match by AudioItem.isSame wins, so with duplicate tracks the lowest index is
     * returned.
     */
    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSame(item))
            {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Calls equals on each item's url, so every item needs a non-null url; a null argument
            // never matches.
            if (items.get(i).url.equals(url))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Steps forward in the play order (the shuffled one in SHUFFLE mode). With no current track
     * the first one becomes current. A MANUAL step wraps after the last track. An AUTOMATIC step
     * stays on the track with ONE_TRACK, wraps with ALL_TRACKS and, with OFF, returns false after
     * the last track and leaves the index as it was.
     * @return true when the current index names a track to play
     */
    public boolean advance(AdvanceMode mode)
    {
        int count = items.size();
        if (count == 0)
        {
            return false;
        }
        // The start goes to the first position of the play order, which in SHUFFLE mode is
        // order[0], not necessarily item 0.
        if (currentIndex == -1)
        {
            currentIndex = indexAt(0);
            return true;
        }
        // ONE_TRACK holds only on AUTOMATIC steps; a MANUAL next still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
        {
            return true;
        }

        // Works in play-order positions, not item indices. Example: shuffled order {2,0,1} with
        // current index 0 is position 1, so the next position is 2 and item 1 becomes current.
        int position = positionOf(currentIndex) + 1;
        // Example with three tracks in sequence and current index 2: position 3 is past the end,
        // so an AUTOMATIC step with OFF returns false and keeps index 2, while every other case
        // wraps to position 0.
        if (position >= count)
        {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF)
            {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Steps back in the play order, from the first track to the last one. With no current track
     * the first one becomes current.
     * @return false only for an empty list
     */
    public boolean previous()
    {
        int count = items.size();
        if (count == 0)
        {
            return false;
        }
        if (currentIndex == -1)
        {
            currentIndex = indexAt(0);
            return true;
        }

        // Example with four tracks in sequence and current index 0: position -1 wraps to 3.
        // previous ignores repeatMode, so on a non-empty list it always wraps.
        int position = positionOf(currentIndex) - 1;
        if (position < 0)
        {
            position = count - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Makes a new random play order. The current track leads it, so playback goes on through the
     * tracks not yet heard in this order.
     */
    public void shuffle()
    {
        // An empty list gives an empty order array.
        int count = items.size();
        int[] newOrder = new int[count];
        for (int i = 0; i < count; i++)
        {
            newOrder[i] = i;
        }
        // Fisher-Yates shuffle: each pass swaps slot i with a random slot at or below it, so every
        // permutation is equally likely.
        for (int i = count - 1; i > 0; i--)
        {
            int j = RANDOM.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        // Moves the current track to slot 0 by swapping it with the entry there. Example: drawn
        // order {3,1,0,2} with current index 0 becomes {0,1,3,2}. With no current track (-1)
        // nothing matches, and the order stays as drawn.
        for (int i = 0; i < count; i++)
        {
            if (newOrder[i] == currentIndex)
            {
                newOrder[i] = newOrder[0];
                newOrder[0] = currentIndex;
                break;
            }
        }
        order = newOrder;
    }

    /**
     * Null means sequential, where position and index are equal. A missing order, or one whose
     * length differs from the list, is rebuilt by shuffle(), so this lookup can replace the order
     * as a side effect.
     */
    private int[] playOrder()
    {
        if (shuffleMode != ShuffleMode.SHUFFLE)
        {
            return null;
        }
        if (order == null || order.length != items.size())
        {
            shuffle();
        }
        return order;
    }

    private int indexAt(int position)
    {
        int[] playOrder = playOrder();
        // The position must be in 0..size-1; advance and previous pass only 0 or a position they
        // have already wrapped.
        return playOrder != null ? playOrder[position] : position;
    }

    /**
     * Searches the shuffled order linearly. The order holds every index from 0 to size-1 exactly
     * once, so a valid index is found, and -1 comes back only for one outside that range.
     */
    private int positionOf(int index)
    {
        int[] playOrder = playOrder();
        if (playOrder == null)
        {
            return index;
        }
        for (int i = 0; i < playOrder.length; i++)
        {
            if (playOrder[i] == index)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same logical list: same id. Null never matches.
     */
    public boolean matches(Playlist other)
    {
        // Compares ids only, so two playlists with different tracks but the same key match; a null
        // id never matches, not even this playlist itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Reference identity, unlike matches (id) and contentEquals (tracks and order).
     */
    public boolean isSameInstance(Object other)
    {
        return this == other;
    }

    /**
     * Same tracks in the same order, and the same shuffled order.
     */
    public boolean contentEquals(Playlist other)
    {
        if (other == null)
        {
            return false;
        }
        // The order arrays are compared too. Two lists with the same tracks differ when only one
        // has been shuffled or their shuffles differ, and two never-shuffled lists are equal
        // because Arrays.equals treats two nulls as equal.
        if (other == this)
        {
            return true;
        }
        if (other.items.size() != items.size())
        {
            return false;
        }
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSame(other.items.get(i)))
            {
                return false;
            }
        }
        return Arrays.equals(order, other.order);
    }

    /**
     * Builds playlists from the four parallel track arrays (files, titles, descriptions, types).
     * build() takes the entries as they are; expand() also fetches each podcast feed and puts one
     * file track per feed item enclosure in its place. The manager runs expand on its worker
     * thread, and cancel() may come from the main thread.
     */
    public static class PlaylistExpander
    {
        /**
         * PENDING until expand starts. moveTo refuses to leave CANCELLED once cancel() has set it.
         */
        private enum ExpanderState
        {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Limits for each feed request, in milliseconds: 15 s to connect and 30 s of silence while
         * reading.
         */
        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 30000;

        /**
         * Becomes the playlist id, its name when name is null, and through folderOf its folder.
         */
        public String key;
        public String name;
        public PlaylistKind kind;
        public String owner;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String author;
        public String description;
        public String imageUrl;
        public String category;
        public String cacheDir;
        public String cacheFile;
        public String sourceUrl;
        public String metadata;
        public int playMode;
        public boolean repeat;
        public boolean shuffle;
        public int startPosition;

        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * volatile so that the thread running expand sees a cancel() from the main thread at its
         * next check.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * The feed connection now in progress, made visible so that cancel() on another thread can
         * disconnect it; null between feeds.
         */
        private volatile HttpURLConnection connection;

        /**
         * The context's class becomes the owner.
         */
        public PlaylistExpander(Context context)
        {
            // key and name stay null here, so the resulting playlist has a null id and name and an
            // empty folder unless key is set before building.
            owner = context.getClass().getName();
        }

        public PlaylistExpander(String key, String name)
        {
            this.key = key;
            this.name = name;
        }

        /**
         * The resource ids are read in the order files, titles, descriptions, types, the same
         * order setTrackData takes.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
        {
            Resources resources = context.getResources();
            return setTrackData(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * The arrays are parallel by index and kept by reference. files sets the track count, and
         * a shorter or null titles, descriptions or types array gives empty strings for missing
         * entries through entry().
         */
        public PlaylistExpander setTrackData(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * A playlist of the entries as they are, without fetching anything.
         */
        public Playlist build()
        {
            // build neither reads nor changes state, so it still works after cancel(). A podcast
            // entry becomes one item that holds its feed address.
            List<AudioItem> items = new ArrayList<AudioItem>();
            int count = files != null ? files.length : 0;
            for (int i = 0; i < count; i++)
            {
                items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.StreamInfo.fromType(entry(types, i))));
            }
            return newPlaylist(items);
        }

        /**
         * The playlist with every podcast entry replaced by its feed's items.
         * @return null when a feed cannot be fetched or parsed, or when cancelled
         */
        public Playlist expand()
        {
            // Fails only when cancel() came first. Because moveTo refuses only CANCELLED, a second
            // call after DONE or FAILED runs again.
            if (!moveTo(ExpanderState.RUNNING))
            {
                return null;
            }

            List<AudioItem> items = new ArrayList<AudioItem>();
            int count = files != null ? files.length : 0;
            // Cancellation is checked before every entry, so a cancel between feeds stops any
            // further downloads.
            for (int i = 0; i < count && !isCancelled(); i++)
            {
                // A missing type entry comes in as an empty string; fromType's result decides
                // whether the entry is fetched.
                AudioItem.StreamInfo type = AudioItem.StreamInfo.fromType(entry(types, i));
                if (type == AudioItem.StreamInfo.PODCAST)
                {
                    try
                    {
                        // readFeed appends the feed's tracks here in feed order, so they take the
                        // podcast entry's place in the list.
                        readFeed(files[i], items);
                    }
                    catch (IOException e)
                    {
                        // After cancel() the exception is neither printed nor recorded, and the
                        // state stays CANCELLED; otherwise it is printed and the state becomes
                        // FAILED. In both cases no partial playlist is returned.
                        if (!isCancelled())
                        {
                            e.printStackTrace();
                            moveTo(ExpanderState.FAILED);
                        }
                        return null;
                    }
                }
                else
                {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
                }
            }

            // Without this check, a cancel during the last entry would still produce a playlist.
            if (isCancelled())
            {
                return null;
            }
            Playlist playlist = newPlaylist(items);
            // If cancel() comes between building and this call, moveTo does nothing and the state
            // stays CANCELLED, but the playlist is still returned.
            moveTo(ExpanderState.DONE);
            return playlist;
        }

        /**
         * Stops a running expand (a feed download in progress is broken off). The expander stays
         * cancelled.
         */
        public void cancel()
        {
            // The lock orders this write with moveTo, so any later moveTo sees CANCELLED and
            // leaves it.
            synchronized (this)
            {
                state = ExpanderState.CANCELLED;
            }
            // The field is read once into a local because readFeed may clear it at any moment.
            // disconnect makes a blocked connect or read on the worker thread end with an
            // IOException.
            HttpURLConnection c = connection;
            if (c != null)
            {
                c.disconnect();
            }
        }

        public boolean isPending()
        {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning()
        {
            return state == ExpanderState.RUNNING;
        }

        public boolean isCancelled()
        {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * Sets the state unless cancel() came first.
         */
        private synchronized boolean moveTo(ExpanderState newState)
        {
            if (state == ExpanderState.CANCELLED)
            {
                return false;
            }
            state = newState;
            return true;
        }

        /**
         * Example: a two-element titles array at index 3 gives an empty string instead of an
         * exception.
         */
        private static String entry(String[] array, int index)
        {
            return array != null && index < array.length ? array[index] : "";
        }

        private Playlist newPlaylist(List<AudioItem> items)
        {
            // A null name falls back to the key; the folder is always derived from the key.
            Playlist playlist = new Playlist(key, name != null ? name : key, folderOf(key), items);
            playlist.kind = kind;
            playlist.owner = owner;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.cacheDir = cacheDir;
            playlist.cacheFile = cacheFile;
            playlist.sourceUrl = sourceUrl;
            playlist.metadata = metadata;
            playlist.playMode = playMode;
            playlist.repeat = repeat;
            playlist.shuffle = shuffle;
            playlist.startPosition = startPosition;
            return playlist;
        }

        /**
         * Fetches an RSS feed and adds one file track per item that has an enclosure, with the
         * item's title and description.
         */
        private void readFeed(String feedUrl, List<AudioItem> items) throws IOException
        {
            // openConnection does not reach the network yet. Because the connection is published
            // before the cancel check, a cancel() from here on is either seen by that check or
            // disconnects this connection.
            HttpURLConnection c = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection = c;
            try
            {
                if (isCancelled())
                {
                    throw new InterruptedIOException("Cancelled");
                }
                c.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                c.setReadTimeout(READ_TIMEOUT_MILLIS);
                // getResponseCode sends the request; any status other than 200 fails the whole
                // expand.
                int code = c.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }

                Document document;
                InputStream in = c.getInputStream();
                try
                {
                    // The whole feed is parsed into a DOM before any item is read, and the stream
                    // is closed even when parsing throws.
                    document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
                }
                finally
                {
                    in.close();
                }
                // Only a document whose root element is named rss is accepted.
                if (!"rss".equals(document.getDocumentElement().getNodeName()))
                {
                    throw new IOException("Not an RSS feed: " + feedUrl);
                }

                // getElementsByTagName searches the whole document, so every element named item at
                // any depth counts, in document order.
                NodeList feedItems = document.getElementsByTagName("item");
                for (int i = 0; i < feedItems.getLength(); i++)
                {
                    String title = "";
                    String text = "";
                    String enclosureUrl = "";
                    NodeList children = feedItems.item(i).getChildNodes();
                    // Only direct children are checked, and when a name repeats the last one wins;
                    // title and description default to empty strings.
                    for (int j = 0; j < children.getLength(); j++)
                    {
                        Node child = children.item(j);
                        if ("title".equals(child.getNodeName()))
                        {
                            title = child.getTextContent().trim();
                        }
                        else if ("description".equals(child.getNodeName()))
                        {
                            text = child.getTextContent().trim();
                        }
                        else if ("enclosure".equals(child.getNodeName()))
                        {
                            enclosureUrl = ((Element) child).getAttribute("url").trim();
                        }
                    }
                    // Items without an enclosure url are skipped, so a feed can add no tracks at
                    // all.
                    if (enclosureUrl.length() > 0)
                    {
                        items.add(new AudioItem(enclosureUrl, title, text, AudioItem.StreamInfo.FILE));
                    }
                }
            }
            catch (ParserConfigurationException | SAXException e)
            {
                // Parser errors are wrapped as IOException, so expand handles them like network
                // errors.
                throw new IOException("Cannot parse feed " + feedUrl, e);
            }
            finally
            {
                // Clearing the field first keeps cancel() away from a finished connection;
                // disconnect runs on every path: success, failure or cancel.
                connection = null;
                c.disconnect();
            }
        }
    }

    /**
     * Writes a playlist as JSON to an app private file and reads it back. open() reads the file
     * and its write time (timestamp); read() then makes the playlist. The managers may set state
     * to CANCELLED from another thread; a read or write in progress then stops.
     */
    public static class PlaylistStorage
    {
        /**
         * open goes READING then OPEN, read goes READING then DONE, and write goes WRITING then
         * DONE; any error sets FAILED. Only code outside these methods sets CANCELLED.
         */
        public enum StorageState
        {
            IDLE,
            READING,
            OPEN,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile, so another thread can set CANCELLED and the working thread sees it
         * at its next check.
         */
        public volatile StorageState state = StorageState.IDLE;
        /**
         * When the file was written (System.currentTimeMillis), known after open() or write().
         */
        public long timestamp;

        /**
         * Set only by the one-argument constructor, and write() needs it.
         */
        private Playlist playlist;
        /**
         * The parsed file from a completed open(); read() throws while it is null.
         */
        private JSONObject json;

        public PlaylistStorage()
        {
        }

        /**
         * For writing the given playlist.
         */
        public PlaylistStorage(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isReading()
        {
            return state == StorageState.READING;
        }

        public boolean isWriting()
        {
            return state == StorageState.WRITING;
        }

        public boolean isCancelled()
        {
            return state == StorageState.CANCELLED;
        }

        public boolean isFailed()
        {
            return state == StorageState.FAILED;
        }

        /**
         * Sets the state unless it was cancelled.
         */
        private synchronized void moveTo(StorageState newState)
        {
            // Unlike the expander's moveTo this returns nothing, so callers check isCancelled()
            // themselves.
            if (state != StorageState.CANCELLED)
            {
                state = newState;
            }
        }

        /**
         * Reads the file and its timestamp. Returns early when cancelled.
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist file
         */
        public void open(Context context, String fileName) throws IOException
        {
            // After a cancel this leaves the state CANCELLED, and the loop below stops after its
            // first read.
            moveTo(StorageState.READING);
            try
            {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(fileName);
                try
                {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The read comes before the cancel check, so one more buffer may be read after
                    // a cancel; that data is then dropped.
                    while ((n = in.read(buffer)) != -1 && !isCancelled())
                    {
                        text.write(buffer, 0, n);
                    }
                }
                finally
                {
                    in.close();
                }
                // A cancelled open returns without an error and does not replace json or
                // timestamp.
                if (isCancelled())
                {
                    return;
                }
                // The whole file is decoded as UTF-8 and parsed at once; a missing or non-numeric
                // written key is a JSONException and so a failed open.
                json = new JSONObject(text.toString("UTF-8"));
                timestamp = json.getLong("written");
                moveTo(StorageState.OPEN);
            }
            catch (JSONException e)
            {
                // Malformed JSON becomes an IOException, while a missing file reaches the caller
                // unchanged as FileNotFoundException through the next catch.
                moveTo(StorageState.FAILED);
                throw new IOException("Not a playlist file: " + fileName, e);
            }
            catch (IOException e)
            {
                moveTo(StorageState.FAILED);
                throw e;
            }
        }

        /**
         * The playlist of the file open() read, or null when cancelled.
         */
        public Playlist read(Context context) throws IOException
        {
            // open() must have completed first.
            if (json == null)
            {
                throw new IOException("No playlist file is open");
            }
            moveTo(StorageState.READING);
            try
            {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++)
                {
                    // Checked before every track; a cancelled read returns null and keeps the
                    // CANCELLED state.
                    if (isCancelled())
                    {
                        return null;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    // url and type are required, since JSONObject.getString throws on a missing
                    // key, while title and description may be absent or null.
                    items.add(new AudioItem(track.getString("url"), getString(track, "title"), getString(track, "description"),
                            AudioItem.StreamInfo.fromType(track.getString("type"))));
                }

                // id, name and folder come straight from the file; the folder is not derived from
                // the id again.
                String id = getString(json, "id");
                // The new playlist has no current track and no shuffled order, because write()
                // saves neither.
                Playlist result = new Playlist(id, getString(json, "name"), getString(json, "folder"), items);
                String kind = getString(json, "kind");
                // Enums are stored by name; an unknown name makes valueOf throw
                // IllegalArgumentException, which the catch turns into a failed read.
                result.kind = kind != null ? PlaylistKind.valueOf(kind) : null;
                result.owner = getString(json, "owner");
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.author = getString(json, "author");
                result.description = getString(json, "description");
                result.imageUrl = getString(json, "imageUrl");
                result.category = getString(json, "category");
                result.cacheDir = getString(json, "cacheDir");
                result.cacheFile = getString(json, "cacheFile");
                result.sourceUrl = getString(json, "sourceUrl");
                result.metadata = getString(json, "metadata");
                // playMode, repeat, shuffle and startPosition are required, and a file without
                // them fails.
                result.playMode = json.getInt("playMode");
                result.repeat = json.getBoolean("repeat");
                result.shuffle = json.getBoolean("shuffle");
                result.startPosition = json.getInt("startPosition");
                moveTo(StorageState.DONE);
                return result;
            }
            catch (JSONException | IllegalArgumentException e)
            {
                moveTo(StorageState.FAILED);
                throw new IOException("Not a playlist file", e);
            }
        }

        /**
         * Writes the playlist given to the constructor, replacing the file.
         * @throws InterruptedIOException when cancelled before the file was written
         */
        public void write(Context context, String fileName) throws IOException
        {
            // Precondition: this storage was made with a playlist.
            moveTo(StorageState.WRITING);
            try
            {
                // Taken once, so the written key and the timestamp field hold the same value.
                long now = System.currentTimeMillis();
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                // Passing a null value to put removes the key, so null fields leave no entry, and
                // read's getString turns the missing key back into null.
                out.put("kind", playlist.kind != null ? playlist.kind.name() : null);
                out.put("owner", playlist.owner);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("author", playlist.author);
                out.put("description", playlist.description);
                out.put("imageUrl", playlist.imageUrl);
                out.put("category", playlist.category);
                out.put("cacheDir", playlist.cacheDir);
                out.put("cacheFile", playlist.cacheFile);
                out.put("sourceUrl", playlist.sourceUrl);
                out.put("metadata", playlist.metadata);
                out.put("playMode", playlist.playMode);
                out.put("repeat", playlist.repeat);
                out.put("shuffle", playlist.shuffle);
                out.put("startPosition", playlist.startPosition);
                out.put("written", now);

                JSONArray tracks = new JSONArray();
                for (int i = 0; i < playlist.size(); i++)
                {
                    // InterruptedIOException is an IOException, so the catch below calls
                    // moveTo(FAILED), which has no effect because the state is CANCELLED.
                    if (isCancelled())
                    {
                        throw new InterruptedIOException("Cancelled");
                    }
                    AudioItem item = playlist.getItem(i);
                    JSONObject track = new JSONObject();
                    track.put("url", item.url);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    // This type string is what read() passes back to StreamInfo.fromType.
                    track.put("type", item.streamInfo.type);
                    tracks.put(track);
                }
                out.put("tracks", tracks);

                // The JSON is built fully in memory before the file is opened, so a cancel up to
                // this check leaves the old file untouched.
                byte[] data = out.toString().getBytes("UTF-8");
                if (isCancelled())
                {
                    throw new InterruptedIOException("Cancelled");
                }
                // MODE_PRIVATE replaces the whole file; from here on a cancel no longer stops the
                // write.
                FileOutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try
                {
                    file.write(data);
                }
                finally
                {
                    file.close();
                }
                // timestamp changes only after the data is written and the file is closed.
                timestamp = now;
                moveTo(StorageState.DONE);
            }
            catch (JSONException e)
            {
                moveTo(StorageState.FAILED);
                throw new IOException("Cannot write playlist " + fileName, e);
            }
            catch (IOException e)
            {
                moveTo(StorageState.FAILED);
                throw e;
            }
        }

        /**
         * A string value, or null when the key is missing or null.
         */
        private static String getString(JSONObject object, String key) throws JSONException
        {
            return object.isNull(key) ? null : object.getString(key);
        }
    }
}
