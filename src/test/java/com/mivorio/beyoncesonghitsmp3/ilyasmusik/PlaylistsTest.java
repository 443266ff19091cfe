/*
 * Checks how playlists are written to and read from app files, how a playlist's podcast entry is
 * expanded from a served feed, and how the three playlist manager services answer load, expand,
 * save and cancel intents. Every test shares one Recorder registered for all five broadcasts of
 * each manager. expect() drains it in order, so each send or screen step must be followed by
 * exactly the broadcasts it should produce. A Web object answers the feed path and counts fetches,
 * which the screen tests use to tell an expand from a load. The managers' current playlists are
 * static, so setUp clears them before each test.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import static org.junit.Assert.*;

/** Playlists: storage, expansion, the three playlist managers and Audio554485's manager path. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest
{
    /**
     * Has no scheme. It is the key under which web answers and counts the feed request, the same
     * key used with web.hits and web.answers.
     */
    private static final String FEED = "example.org/podcast/feed.xml";
    /**
     * The file the Audio554485 screen's manager saves to. The screen tests check that it exists
     * and age it.
     */
    private static final String FILE85 = "Audio554485_playlist.json";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used as a LOAD age limit and to age files
     * past it.
     */
    private static final long DAY = 86400000L;
    /**
     * A manager's actions are its prefix plus "action." and a name, and its broadcasts are the
     * prefix plus "broadcast." and a name. MANAGERS indexes this array, so the order 78, 80, 85
     * must match there.
     */
    private static final String[] MANAGER_PREFIXES = {Audio554478_PlaylistManager.getActionPrefix(),
            Audio554480_PlaylistManager.getActionPrefix(), Audio554485_PlaylistManager.getActionPrefix()};

    /** Records every broadcast of the three managers as "ACTION" or "ACTION:STATUS". */
    private final class Recorder extends BroadcastReceiver
    {
        final List<String> got = new ArrayList<>();
        final List<Intent> intents = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Keeps only the last dot-separated segment, so "…broadcast.PLAYLIST_NOT_LOADED"
            // becomes "PLAYLIST_NOT_LOADED".
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String status = null;
            // Any extra whose key ends in ".STATUS" gives the status, whichever manager's
            // namespace it belongs to. An intent without extras records the bare action.
            for (String key : intent.getExtras() != null ? intent.getExtras().keySet() : new java.util.HashSet<String>())
            {
                if (key.endsWith(".STATUS")) status = intent.getStringExtra(key);
            }
            // For example, a not-loaded broadcast with status STALE is recorded as
            // "PLAYLIST_NOT_LOADED:STALE", the form the tests pass to expect().
            got.add(status == null ? action : action + ":" + status);
            // Full intents are kept and never cleared, so tests can read extras such as
            // PLAYLIST_ID off the latest one.
            intents.add(intent);
        }
    }

    private final Recorder rec = new Recorder();
    private Web web;
    private Host host;

    @Before
    public void setUp() throws Exception
    {
        // The current playlists are static and outlive a test, so they are cleared before any
        // manager or screen starts.
        Audio554478_PlaylistManager.setCurrentPlaylist(null);
        Audio554480_PlaylistManager.setCurrentPlaylist(null);
        Audio554485_PlaylistManager.setCurrentPlaylist(null);
        // Every test starts with the feed served as RSS, so expansions succeed until a test
        // removes or replaces this answer.
        web = new Web().serve(FEED, 200, "application/rss+xml", Web.FEED.getBytes("UTF-8"), 300);
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String prefix : MANAGER_PREFIXES)
        {
            // Subscribing to all five broadcasts of all three managers lets expect() fail on a
            // surplus broadcast, not only on a wrong one.
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            {
                filter.addAction(prefix + "broadcast." + b);
            }
        }
        // An intent filter matches only if it lists every category the broadcast carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(rec, filter);
    }

    @After
    public void tearDown()
    {
        // Unregistered before the host it was registered on is closed.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(rec);
        host.close();
        web.close();
    }

    private void until(BooleanSupplier condition) throws Exception
    {
        // Steps the host up to 400 times by 20, stopping as soon as the condition holds. If it
        // never holds, the failure message lists every broadcast seen so far.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) host.run(20);
        assertTrue("timed out; broadcasts: " + rec.got, condition.getAsBoolean());
    }

    /** Waits for the given manager broadcasts (after those already seen) and checks them. */
    private void expect(String... broadcasts) throws Exception
    {
        // Earlier broadcasts are kept only for the failure message, so each expect() checks just
        // what came after the previous one.
        List<String> before = new ArrayList<>(rec.got);
        rec.got.clear();
        until(() -> rec.got.size() >= broadcasts.length);
        // Running a further 100 after the expected count arrives lets any extra broadcast show up.
        // A surplus then fails the equality instead of leaking into the next expect().
        host.run(100);
        assertEquals("after " + before, Arrays.asList(broadcasts), rec.got);
        rec.got.clear();
    }

    private File file(String name)
    {
        return new File(host.app.getFilesDir(), name);
    }

    /** Makes a saved playlist file look written the given time ago. */
    private void age(String name, long millis) throws Exception
    {
        // Reads the saved JSON, sets "written" to now minus millis and writes it back, so
        // age(name, 2 * DAY) makes a LOAD see a two-day-old file without waiting.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file(name).toPath()), StandardCharsets.UTF_8));
        json.put("written", System.currentTimeMillis() - millis);
        Files.write(file(name).toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String[] array(Context context, int id)
    {
        return context.getResources().getStringArray(id);
    }

    private Playlist.PlaylistExpander expander85(String key)
    {
        // Builds the Audio554485 track list from its four resource arrays under the given key.
        // build() gives the list as stored, with its podcast entry at index 1, while expand()
        // replaces that entry with the feed's episodes.
        return new Playlist.PlaylistExpander(key, null).setTrackData(array(host.app, R.array.Audio554485_track_files),
                array(host.app, R.array.Audio554485_track_titles), array(host.app, R.array.Audio554485_track_descriptions),
                array(host.app, R.array.Audio554485_track_types));
    }

    private static List<String> titles(Playlist playlist)
    {
        List<String> titles = new ArrayList<>();
        // A null playlist gives an empty list rather than failing.
        for (int i = 0; playlist != null && i < playlist.size(); i++) titles.add(playlist.getItem(i).title);
        return titles;
    }

    /**
     * The tone, the two feed episodes in place of the podcast entry, then the radio stream.
     */
    private static final List<String> EXPANDED_85 = Arrays.asList("Tone C", "Episode one", "Episode two", "Example radio");

    @Test
    public void storageWritesAndReadsEveryFieldAndReportsMissingBadAndCancelled() throws Exception
    {
        // Every field is set to a non-default value, so a field the storage drops or mixes up
        // shows in the single comparison below.
        Playlist p = expander85("Audio554485/list").build();
        p.kind = Playlist.PlaylistKind.AUTOMATIC;
        p.owner = "owner";
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.author = "author";
        p.description = "about";
        p.imageUrl = "http://example.org/i.png";
        p.category = "music";
        p.cacheDir = "cache";
        p.cacheFile = "cache.json";
        p.sourceUrl = "http://example.org/src";
        p.metadata = "meta";
        p.playMode = 2;
        p.repeat = true;
        p.shuffle = true;
        p.startPosition = 7;
        // Taken before the write, so the stored timestamp can be checked to fall between this and
        // the read.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStorage(p).write(host.app, "list.json");

        Playlist.PlaylistStorage in = new Playlist.PlaylistStorage();
        in.open(host.app, "list.json");
        assertTrue(in.timestamp >= before && in.timestamp <= System.currentTimeMillis());
        Playlist q = in.read(host.app);
        // Both id and name come back as the key, and folder comes back as the part before the
        // slash.
        assertEquals(Arrays.asList("Audio554485/list", "Audio554485/list", "Audio554485", Playlist.PlaylistKind.AUTOMATIC, "owner",
                Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, "author", "about", "http://example.org/i.png", "music",
                "cache", "cache.json", "http://example.org/src", "meta", 2, true, true, 7),
                Arrays.asList(q.id, q.name, q.folder, q.kind, q.owner, q.shuffleMode, q.repeatMode, q.author, q.description, q.imageUrl,
                        q.category, q.cacheDir, q.cacheFile, q.sourceUrl, q.metadata, q.playMode, q.repeat, q.shuffle, q.startPosition));
        assertEquals(3, q.size());
        for (int i = 0; i < 3; i++)
        {
            AudioItem a = p.getItem(i), b = q.getItem(i);
            assertEquals(Arrays.asList(a.url, a.title, a.description, a.streamInfo), Arrays.asList(b.url, b.title, b.description, b.streamInfo));
        }
        // Before expansion the second track is the podcast entry itself.
        assertEquals(AudioItem.StreamInfo.PODCAST, q.getItem(1).streamInfo);

        Playlist.PlaylistStorage missing = new Playlist.PlaylistStorage();
        // A missing file fails with FileNotFoundException and leaves the storage marked failed.
        assertThrows(FileNotFoundException.class, () -> missing.open(host.app, "none.json"));
        assertTrue(missing.isFailed());
        // Unparsable JSON and JSON without tracks both fail as a plain IOException, so a bad file
        // can be told from a missing one.
        for (String bad : new String[]{"{not json", "{\"id\":\"x\"}"})
        {
            Files.write(file("bad.json").toPath(), bad.getBytes(StandardCharsets.UTF_8));
            IOException e = assertThrows(IOException.class, () -> new Playlist.PlaylistStorage().open(host.app, "bad.json"));
            assertFalse(e instanceof FileNotFoundException);
        }

        // CANCELLED set from another thread sticks: a write stops before the file, a read returns early.
        Playlist.PlaylistStorage writer = new Playlist.PlaylistStorage(p);
        Playlist.PlaylistStorage reader = new Playlist.PlaylistStorage();
        // Joining the thread below makes its state writes visible here before either call runs.
        Thread other = new Thread(() -> {
            writer.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            reader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        });
        other.start();
        other.join();
        // The write stops with InterruptedIOException before creating the file.
        assertThrows(InterruptedIOException.class, () -> writer.write(host.app, "cancelled.json"));
        assertFalse(file("cancelled.json").exists());
        // Open on a cancelled storage returns without throwing even though the file exists, and
        // the state stays CANCELLED.
        reader.open(host.app, "list.json");
        assertTrue(writer.isCancelled() && reader.isCancelled());
    }

    @Test
    public void expanderPutsFeedEpisodesInPlaceAndFailsOrStopsOnCancel() throws Exception
    {
        // Fetches FEED, puts its two episodes at index 1, and takes the folder from the key.
        Playlist p = expander85("Audio554485/list").expand();
        assertEquals(EXPANDED_85, titles(p));
        assertEquals("Audio554485", p.folder);
        // The tone keeps its bare file name, while the episodes and the stream carry full URLs.
        assertEquals(Arrays.asList("tone_c.wav", "http://example.org/podcast/one.mp3", "http://example.org/podcast/two.mp3", "http://example.org:8000/live"),
                Arrays.asList(p.getUrl(0), p.getUrl(1), p.getUrl(2), p.getUrl(3)));
        assertEquals("The second episode", p.getItem(2).description);
        // The episodes become FILE items and the radio entry a STREAM, unlike the PODCAST entry of
        // the built list.
        assertEquals(Arrays.asList(AudioItem.StreamInfo.FILE, AudioItem.StreamInfo.FILE, AudioItem.StreamInfo.STREAM),
                Arrays.asList(p.getItem(1).streamInfo, p.getItem(2).streamInfo, p.getItem(3).streamInfo));

        // No answer, an HTML page, and XML with no episode data all make expand return null rather
        // than throw.
        web.answers.remove(FEED);
        assertNull(expander85("k/a").expand());
        web.serve(FEED, "text/html", "<html><body>not a feed".getBytes("UTF-8"));
        assertNull(expander85("k/a").expand());
        web.serve(FEED, "text/xml", "<feed><item/></feed>".getBytes("UTF-8"));
        assertNull(expander85("k/a").expand());

        // Served with 5000 instead of 300, so the worker is still fetching when cancel is called.
        web.serve(FEED, 200, "application/rss+xml", Web.FEED.getBytes("UTF-8"), 5000);
        int hits = web.hits.getOrDefault(FEED, 0);
        Playlist.PlaylistExpander slow = expander85("k/a");
        // The result starts non-null, so the assertNull below proves expand itself returned null.
        Playlist[] result = {p};
        Thread worker = new Thread(() -> result[0] = slow.expand());
        long start = System.currentTimeMillis();
        worker.start();
        while (web.hits.getOrDefault(FEED, 0) == hits && System.currentTimeMillis() - start < 2000) Thread.sleep(10);
        slow.cancel();
        worker.join(5000);
        assertNull(result[0]);
        // Finishing under 4 s, before the 5000 answer would, shows that cancel breaks off the
        // fetch.
        assertTrue(System.currentTimeMillis() - start < 4000);
        assertTrue(slow.isCancelled());
        // A cancelled expander stays cancelled, so a second expand returns null at once.
        assertNull(slow.expand());
        assertTrue(slow.isCancelled());
    }

    /** One of the three managers: its class, action and extra prefixes and static entry points. */
    private static final class Manager
    {
        final Class<? extends Service> type;
        final String prefix;
        final String extra;
        /**
         * These hold the static setter and getter of the manager's current playlist and its status
         * read from a context. They also hold its load intent built with only a file name, which
         * the test uses to load a file whatever its age.
         */
        final Consumer<Playlist> setSlot;
        final Supplier<Playlist> slot;
        final Function<ContextWrapper, PlaylistStatus> status;
        final Function<Context, Intent> loadAnyAge;

        Manager(Class<? extends Service> type, String prefix, String namespace, Consumer<Playlist> setSlot, Supplier<Playlist> slot,
                Function<ContextWrapper, PlaylistStatus> status, Function<Context, Intent> loadAnyAge)
        {
            this.type = type;
            this.prefix = prefix;
            // Extra names are this prefix plus the name, e.g.
            // "…demoapp.PlaylistManager.extra.FILENAME". send() and the PLAYLIST_ID checks build
            // keys from it.
            this.extra = "com.mivorio.beyoncesonghitsmp3." + namespace + ".PlaylistManager.extra.";
            this.setSlot = setSlot;
            this.slot = slot;
            this.status = status;
            this.loadAnyAge = loadAnyAge;
        }
    }

    /**
     * Same order as MANAGER_PREFIXES. Audio554485's manager names its factory buildLoadIntent
     * rather than createLoadIntent.
     */
    private static final Manager[] MANAGERS = {
            new Manager(Audio554478_PlaylistManager.class, MANAGER_PREFIXES[0], "exampleapps", Audio554478_PlaylistManager::setCurrentPlaylist,
                    Audio554478_PlaylistManager::getCurrentPlaylist, Audio554478_PlaylistManager::readStatus,
                    c -> Audio554478_PlaylistManager.createLoadIntent(c, "m.json")),
            new Manager(Audio554480_PlaylistManager.class, MANAGER_PREFIXES[1], "demostudio", Audio554480_PlaylistManager::setCurrentPlaylist,
                    Audio554480_PlaylistManager::getCurrentPlaylist, Audio554480_PlaylistManager::readStatus,
                    c -> Audio554480_PlaylistManager.createLoadIntent(c, "m.json")),
            new Manager(Audio554485_PlaylistManager.class, MANAGER_PREFIXES[2], "demoapp", Audio554485_PlaylistManager::setCurrentPlaylist,
                    Audio554485_PlaylistManager::getCurrentPlaylist, Audio554485_PlaylistManager::readStatus,
                    c -> Audio554485_PlaylistManager.buildLoadIntent(c, "m.json"))};

    /** Starts the manager with an intent, as a screen does; extras are pairs of name and value. */
    private void send(Manager m, String action, Object... extras)
    {
        // An explicit intent aimed at the manager's service class, carrying the action the manager
        // matches.
        Intent intent = new Intent(m.prefix + "action." + action, null, host.app, m.type);
        // Extras must come as name/value pairs, since an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2)
        {
            Object value = extras[i + 1];
            String key = m.extra + extras[i];
            // Long and Boolean values keep their types so the manager reads them as long and
            // boolean. Anything else is cast to String, so another type throws ClassCastException.
            if (value instanceof Long) intent.putExtra(key, (Long)value);
            else if (value instanceof Boolean) intent.putExtra(key, (Boolean)value);
            else intent.putExtra(key, (String)value);
        }
        // Every EXPAND carries the Audio554485 track arrays, so all three managers expand to
        // EXPANDED_85.
        if (action.equals("EXPAND"))
        {
            intent.putExtra(m.extra + "FILES_RES_ID", R.array.Audio554485_track_files);
            intent.putExtra(m.extra + "TITLES_RES_ID", R.array.Audio554485_track_titles);
            intent.putExtra(m.extra + "DESCRIPTIONS_RES_ID", R.array.Audio554485_track_descriptions);
            intent.putExtra(m.extra + "TRACK_TYPES_RES_ID", R.array.Audio554485_track_types);
        }
        host.app.startService(intent);
    }

    @Test
    public void everyManagerLoadsExpandsSavesAndCancelsByItsIntents() throws Exception
    {
        // Each manager runs the same sequence. Files and slot are cleared first so an earlier
        // round's m.json or list cannot make a load or expand succeed.
        for (Manager m : MANAGERS)
        {
            String id = m.type.getSimpleName() + "/list";
            file("m.json").delete();
            file("n.json").delete();
            m.setSlot.accept(null);
            // With no current playlist, both expand and save fail with an ERROR broadcast.
            send(m, "EXPAND", "FILENAME", "m.json");
            expect("ERROR:ERROR_EXPANDING");
            send(m, "SAVE", "FILENAME", "m.json");
            expect("ERROR:ERROR_SAVING");

            m.setSlot.accept(expander85(id).build());
            // The player holds the same list as the slot, so the assertSame below shows an expand
            // leaves it playing the expanded list.
            AudioService player = host.service(AudioService.class);
            player.setPlaylist(m.slot.get());
            send(m, "EXPAND", "FILENAME", "m.json");
            expect("PLAYLIST_EXPANDED");
            assertEquals(PlaylistStatus.EXPANDED, m.status.apply(host.app));
            assertEquals(EXPANDED_85, titles(m.slot.get()));
            assertSame(m.slot.get(), player.getPlaylist());   // the service plays the expanded list
            // Expanding without SAVE_AFTER_EXPANDING writes nothing.
            assertFalse(file("m.json").exists());
            send(m, "SAVE", "FILENAME", "m.json");
            expect("PLAYLIST_SAVED");
            assertEquals(PlaylistStatus.SAVED, m.status.apply(host.app));

            Playlist saved = m.slot.get();
            // DAY as the age limit accepts the just-saved file, so status is FRESH and the slot
            // gets a new object read from it with the same id.
            send(m, "LOAD", "FILENAME", "m.json", "MAX_AGE_MILLISECS", DAY);
            expect("PLAYLIST_LOADED");
            assertEquals(PlaylistStatus.FRESH, m.status.apply(host.app));
            assertNotSame(saved, m.slot.get());
            assertEquals(id, m.slot.get().id);
            assertEquals(id, rec.intents.get(rec.intents.size() - 1).getStringExtra(m.extra + "PLAYLIST_ID"));
            assertEquals(EXPANDED_85, titles(m.slot.get()));

            // At two days old, a LOAD without MAX_AGE_MILLISECS rejects the file as STALE, while
            // loadAnyAge's intent loads it.
            age("m.json", 2 * DAY);
            send(m, "LOAD", "FILENAME", "m.json");
            expect("PLAYLIST_NOT_LOADED:STALE");
            assertEquals(PlaylistStatus.STALE, m.status.apply(host.app));
            host.app.startService(m.loadAnyAge.apply(host.app));
            expect("PLAYLIST_LOADED");
            // A missing file gives NOT_FOUND and truncated JSON gives ERROR_LOADING, both as
            // not-loaded broadcasts. A LOAD with no FILENAME is an ERROR broadcast instead.
            send(m, "LOAD", "FILENAME", "none.json");
            expect("PLAYLIST_NOT_LOADED:NOT_FOUND");
            Files.write(file("bad.json").toPath(), "{\"tracks\":".getBytes(StandardCharsets.UTF_8));
            send(m, "LOAD", "FILENAME", "bad.json");
            expect("PLAYLIST_NOT_LOADED:ERROR_LOADING");
            send(m, "LOAD");
            expect("ERROR:ERROR_LOADING");

            // SAVE_AFTER_EXPANDING chains a save after the expand, which writes n.json.
            send(m, "EXPAND", "FILENAME", "n.json", "SAVE_AFTER_EXPANDING", true);
            expect("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
            assertEquals(PlaylistStatus.SAVED, m.status.apply(host.app));
            assertTrue(file("n.json").exists());

            web.answers.remove(FEED);
            // A failed expand still reports the playlist's id in its ERROR broadcast.
            send(m, "EXPAND", "FILENAME", "n.json", "SAVE_AFTER_EXPANDING", true);
            expect("ERROR:ERROR_EXPANDING");
            assertEquals(id, rec.intents.get(rec.intents.size() - 1).getStringExtra(m.extra + "PLAYLIST_ID"));

            // CANCEL breaks off a running expand; the instance stays cancelled for later requests.
            web.serve(FEED, 200, "application/rss+xml", Web.FEED.getBytes("UTF-8"), 1500);
            int hits = web.hits.getOrDefault(FEED, 0);
            send(m, "EXPAND", "FILENAME", "n.json", "SAVE_AFTER_EXPANDING", true);
            // Cancel is sent only after the feed has been requested, so it meets an expand in
            // progress.
            until(() -> web.hits.getOrDefault(FEED, 0) > hits);
            assertEquals(PlaylistStatus.EXPANDING, m.status.apply(host.app));
            send(m, "CANCEL");
            expect("ERROR:CANCELLED_EXPANDING");
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(host.app));
            send(m, "EXPAND", "FILENAME", "n.json");
            expect("ERROR:CANCELLED_EXPANDING");
            send(m, "LOAD", "FILENAME", "n.json");
            expect("ERROR:CANCELLED_LOADING");
            assertEquals(PlaylistStatus.CANCELLED_LOADING, m.status.apply(host.app));

            // The host is closed and the feed served without the slow answer, so the next
            // manager's round does not start from this round's cancel or 1500 answer.
            host.close();
            web.serve(FEED, "application/rss+xml", Web.FEED.getBytes("UTF-8"));
        }
    }

    private static MenuItem refreshItem(Activity activity)
    {
        // The refresh item's action view is expanded while the screen shows its spinner, so its
        // state tells whether work is shown in progress.
        return ((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static List<String> rows(Activity activity)
    {
        // Titles of the rows the screen's adapter holds. No adapter gives an empty list.
        PlaylistAdapter adapter = (PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) rows.add(adapter.getItem(i).title);
        return rows;
    }

    private int feedHits()
    {
        return web.hits.getOrDefault(FEED, 0);
    }

    /** Starts Audio554485 and waits until the manager has loaded or expanded and saved its list. */
    private ActivityController<Audio554485> start85(String... broadcasts) throws Exception
    {
        // setup() runs the screen through create, start and resume, which makes it ask its manager
        // for its list.
        ActivityController<Audio554485> c = Robolectric.buildActivity(Audio554485.class).setup();
        expect(broadcasts);
        assertEquals(EXPANDED_85, rows(c.get()));
        assertEquals(PlaylistStatus.SAVED, Audio554485_PlaylistManager.readStatus(c.get()));
        assertFalse(refreshItem(c.get()).isActionViewExpanded());
        return c;
    }

    @Test
    public void audio554485ExpandsOnFirstStartShowingTheSpinnerAndLoadsTheFileNextTime() throws Exception
    {
        // With no saved file, the first load reports NOT_FOUND and the screen falls back to
        // expanding.
        ActivityController<Audio554485> c = Robolectric.buildActivity(Audio554485.class).setup();
        until(() -> Audio554485_PlaylistManager.readStatus(c.get()) == PlaylistStatus.EXPANDING);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), rec.got);
        // While expanding, the spinner shows and no rows are listed.
        assertTrue(refreshItem(c.get()).isActionViewExpanded());
        assertEquals(Arrays.asList(), rows(c.get()));
        expect("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(EXPANDED_85, rows(c.get()));
        assertFalse(refreshItem(c.get()).isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio554485_PlaylistManager.readStatus(c.get()));
        assertTrue(file(FILE85).exists());
        // Exactly one feed fetch so far, for the first start.
        assertEquals(1, feedHits());
        c.pause().stop().destroy();
        // Destroying the screen saves its list once more.
        expect("PLAYLIST_SAVED");

        // The next start reads the saved file and writes it straight back; the feed is not fetched.
        ActivityController<Audio554485> next = start85("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        // Still one fetch, since the second start read the file.
        assertEquals(1, feedHits());
        // The live stream's STREAM type survives the file round trip.
        assertEquals(AudioItem.StreamInfo.STREAM, Audio554485_PlaylistManager.getCurrentPlaylist().getItem(3).streamInfo);
        next.pause().stop().destroy();
        expect("PLAYLIST_SAVED");
    }

    @Test
    public void audio554485RefreshesFromItsMenuRestartsStopsAndExpandsAStaleFile() throws Exception
    {
        ActivityController<Audio554485> c = start85("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Audio554485 screen = c.get();
        MenuItem refresh = refreshItem(screen);

        // Selecting refresh is handled and shows the spinner until expand and save finish. The
        // feed count goes from 1 to 2.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        expect("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(2, feedHits());

        // A failed expand stops the spinner and keeps the rows.
        web.answers.remove(FEED);
        // This fetch counts as a hit even with no answer, and the total of 5 below includes it.
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        expect("ERROR:ERROR_EXPANDING");
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(EXPANDED_85, rows(screen));
        web.serve(FEED, "application/rss+xml", Web.FEED.getBytes("UTF-8"));

        // onStop saves; onRestart after SAVED reloads the file.
        c.pause().stop();
        expect("PLAYLIST_SAVED");
        c.restart().resume();
        expect("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        assertEquals(EXPANDED_85, rows(screen));

        // onRestart after EXPANDED (an expand that nothing saved) expands again.
        c.pause().stop();
        expect("PLAYLIST_SAVED");
        // An EXPAND with no FILENAME or save leaves the manager's status EXPANDED rather than
        // SAVED.
        send(MANAGERS[2], "EXPAND");
        expect("PLAYLIST_EXPANDED");
        c.restart().resume();
        expect("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        // Five fetches: first start, both refreshes, the manual expand and this restart.
        assertEquals(5, feedHits());
        c.pause().stop().destroy();
        expect("PLAYLIST_SAVED");

        // A file older than a day is expanded again on the next start.
        age(FILE85, DAY + 60000);
        ActivityController<Audio554485> next = start85("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        // The sixth fetch comes from the stale start.
        assertEquals(6, feedHits());
        next.pause().stop().destroy();
        expect("PLAYLIST_SAVED");
    }

    @Test
    public void audio554480TakesItsManagersExpandedAndLoadedPlaylist() throws Exception
    {
        ActivityController<Audio554480> c = Robolectric.buildActivity(Audio554480.class).setup();
        // Before its manager has a list, the screen shows its own four tracks. host.run(200) gives
        // it time to list them.
        host.run(200);
        assertEquals(Arrays.asList("Tone A", "Tone E", "Sample download", "Example radio"), rows(c.get()));
        Manager m = MANAGERS[1];
        // Putting Audio554485's tracks in Audio554480's manager slot shows the screen follows the
        // manager's list, whatever tracks it holds.
        m.setSlot.accept(expander85("Audio554480/playlist_997420_781143_554480").build());
        send(m, "EXPAND", "FILENAME", "Audio554480_playlist.json", "SAVE_AFTER_EXPANDING", true);
        expect("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertEquals(EXPANDED_85, rows(c.get()));

        // Loading the just-saved file brings a save as well, and the rows stay the expanded list.
        host.app.startService(Audio554480_PlaylistManager.createLoadIntent(host.app, "Audio554480_playlist.json"));
        expect("PLAYLIST_LOADED", "PLAYLIST_SAVED");
        assertEquals(EXPANDED_85, rows(c.get()));
        // The adapter shows the manager's own item objects, not copies.
        assertSame(Audio554480_PlaylistManager.getCurrentPlaylist().getItem(0),
                ((PlaylistAdapter)((RecyclerView)c.get().findViewById(R.id.recycler)).getAdapter()).getItem(0));
        c.pause().stop().destroy();
        // Lets the broadcasts that follow destroy run before tearDown unregisters.
        host.run(100);
    }
}
