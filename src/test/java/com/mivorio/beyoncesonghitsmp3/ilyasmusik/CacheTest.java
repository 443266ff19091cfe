/*
 * Drives real screens under Robolectric against Web and Host. Each test starts a screen, acts
 * through a row's context menu or through service intents, and then calls until(), which lets Host
 * run until a cache state, a row's text or a broadcast appears. setUp clears the shared cache map
 * and fills AUDIO with a fixed pattern, so downloaded bytes can be compared exactly. tearDown
 * closes the screens, Host and Web and clears the map again, so no test sees another's state.
 * listener records each cache broadcast as text for the asserts.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download cache as the screens use it: row menu items 11-19, the intents sent when the cache
 * service is not bound, saving and loading the cache file, and the error paths. Remote files come
 * from Web; Host runs the services.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
    /**
     * Prefix of every action and extra the cache uses; listener strips it before recording.
     */
    private static final String A = "com.mivorio.beyoncesonghitsmp3.demostudio.";
    private static final String SAMPLE = "http://example.org/audio/sample.mp3";   // Audio554480 row 2
    private static final String ONE = "http://example.org/podcast/one.mp3";       // Audio554485 row 1
    /**
     * setUp fills it with i mod 256 in every byte, so a partial or shifted copy fails the byte
     * comparison.
     */
    private static final byte[] AUDIO = new byte[50000];

    private Web web;
    private Host host;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Synchronized, so entries can be added and read from different threads.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private final BroadcastReceiver listener = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Recorded as the action without A, a space, then the FILENAME extra. Example:
            // "AudioCache.broadcast.DELETED null" when there is no extra.
            heard.add(intent.getAction().substring(A.length()) + " " + intent.getStringExtra(A + "extra.FILENAME"));
        }
    };

    @Before
    public void setUp() throws Exception
    {
        // The cache map is static and outlives a test, so it is cleared before and after each one.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        for (int i = 0; i < AUDIO.length; i++)
        {
            AUDIO[i] = (byte) i;
        }
        // The two audio paths serve the same AUDIO bytes, so any cached copy can be compared with
        // AUDIO.
        web = new Web().serve("example.org/audio/sample.mp3", "audio/mpeg", AUDIO)
                .serve("example.org/podcast/feed.xml", "application/rss+xml", Web.FEED.getBytes("UTF-8"))
                .serve("example.org/podcast/one.mp3", "audio/mpeg", AUDIO);
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // Only these actions are recorded. STATUS_CHANGE and DOWNLOADED are not, so heard holds
        // loads, saves, deletes, cancels and errors.
        for (String action : new String[] {"AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.LOADED",
                "AudioCache.broadcast.SAVED", "AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED"})
        {
            filter.addAction(A + action);
        }
        // The senders add CATEGORY_DEFAULT, and a filter without it would match none of their
        // intents.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(listener, filter);
    }

    @After
    public void tearDown() throws Exception
    {
        for (ActivityController<? extends Activity> screen : screens)
        {
            // Some tests destroy a screen themselves; destroying it twice is avoided.
            if (!screen.get().isDestroyed())
            {
                screen.pause().stop().destroy();
            }
        }
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(listener);
        host.close();
        web.close();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private Activity start(Class<? extends Activity> type) throws Exception
    {
        // setup takes the screen through create, start and resume. host.run then lets the services
        // bind and load before the test acts.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
        screens.add(screen);
        host.run(300);
        return screen.get();
    }

    private void until(BooleanSupplier condition) throws Exception
    {
        // Polls up to 100 times, running Host for 50 each time, and fails if the condition is
        // still false at the end.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            host.run(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static View row(Activity screen, int index)
    {
        View root = screen.getWindow().getDecorView();
        // Measured and laid out at 480 by 1600, so the RecyclerView creates holders for the rows
        // under test; without layout, findViewHolderForAdapterPosition returns null.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    private static String status(Activity screen, int index)
    {
        TextView status = (TextView) row(screen, index).findViewById(R.id.row_status);
        // A status hidden with GONE reads as empty, the same as a row that has no cache status.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    /** The row's context menu as a long press builds it: the item with that title, or null. */
    private static MenuItem menuItem(Activity screen, int index, int titleId)
    {
        // Built through the row's own listener chain, so the menu holds the screen's items
        // followed by those from addCacheItems.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            // Matched by title, because the item id is the track index and the group is the
            // action, neither of which names the item.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId)))
            {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void choose(Activity screen, int index, int titleId)
    {
        MenuItem item = menuItem(screen, index, titleId);
        assertNotNull(screen.getString(titleId), item);
        // The screen must report that it handled the item.
        assertTrue(screen.onContextItemSelected(item));
    }

    /** Whether the program has asked for a service with that action and Host has not handed it over yet. */
    private boolean sent(String action)
    {
        for (Intent intent : shadowOf(host.app).getAllStartedServices())
        {
            if (action.equals(intent.getAction()))
            {
                return true;
            }
        }
        return false;
    }

    private AudioCacheService cache()
    {
        return host.service(AudioCacheService.class);
    }

    private static File cached(String name)
    {
        // Downloads are stored in this directory under the last part of the url, so SAMPLE becomes
        // sample.mp3.
        return new File(CachePreferences.getCacheDir(), name);
    }

    @Test
    public void rowDownloadStoresFileAndPlaysIt() throws Exception
    {
        Activity screen = start(Audio554480.class);
        // Before the download, row 2 offers download items but no delete.
        assertNotNull(menuItem(screen, 2, R.string.audio_context_menu_download_and_play));
        assertNull(menuItem(screen, 2, R.string.audio_context_menu_delete_cached_file));
        assertNull(menuItem(screen, 3, R.string.audio_context_menu_download));   // live stream
        assertNull(menuItem(screen, 0, R.string.audio_context_menu_download));   // asset

        // A plain download without playing; it is done once row 2's status text reads Cached.
        choose(screen, 2, R.string.audio_context_menu_download);
        until(() -> "Cached".equals(status(screen, 2)));
        // The stored copy must equal AUDIO byte for byte, and the cache must report its path for
        // the url.
        assertArrayEquals(AUDIO, Files.readAllBytes(cached("sample.mp3").toPath()));
        assertEquals(cached("sample.mp3").getPath(), cache().getFilePath(SAMPLE));
        assertNull(menuItem(screen, 2, R.string.audio_context_menu_download));
        assertNotNull(menuItem(screen, 2, R.string.audio_context_menu_delete_cached_file));
        // Asked again for the cached file, the cache answers at once and drops its download notification.
        assertTrue(cache().queueDownload(SAMPLE));
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // Robolectric's MediaPlayer only plays sources it has been told about, so the cached path
        // is registered here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached("sample.mp3").getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A tap on the cached row plays the local file. Not streaming, and a single server hit,
        // show the download was the only fetch.
        row(screen, 2).performClick();
        AudioService player = host.service(AudioService.class);
        until(player::isPlaying);
        assertFalse(player.isStreaming());
        assertEquals(1, (int) web.hits.get("example.org/audio/sample.mp3"));
        // The playing row offers pause and stop instead of play; once paused, play again.
        assertNull(menuItem(screen, 2, R.string.control_play));
        choose(screen, 2, R.string.control_pause);
        until(player::isPaused);
        assertNull(menuItem(screen, 2, R.string.control_pause));
        assertNotNull(menuItem(screen, 2, R.string.control_play));
        assertNotNull(menuItem(screen, 2, R.string.menu_stop));
    }

    @Test
    public void rowDownloadAndPlayPlaysTheDownloadedFile() throws Exception
    {
        // Registered before the screen starts, because download-and-play starts playback of the
        // cached file as soon as it is written.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached("one.mp3").getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity screen = start(Audio554485.class);
        // Waits until the adapter holds 4 rows before using row 1 of this screen.
        until(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() == 4);

        // A single choice both downloads and plays; the player ends up on ONE, played from the
        // local copy.
        choose(screen, 1, R.string.audio_context_menu_download_and_play);
        AudioService player = host.service(AudioService.class);
        until(player::isPlaying);
        assertEquals(ONE, player.getCurrentItem().url);
        assertFalse(player.isStreaming());
        assertTrue(cached("one.mp3").exists());
    }

    @Test
    public void rowCancelDownloadCancelsIt() throws Exception
    {
        web.serve("example.org/audio/sample.mp3", 200, "audio/mpeg", AUDIO, 1500);
        Activity screen = start(Audio554480.class);
        choose(screen, 2, R.string.audio_context_menu_download);
        // The download must still be under way here, which the Downloading status check confirms,
        // so that there is something to cancel.
        until(() -> "Downloading".equals(status(screen, 2)));
        // While downloading, the download items are hidden and cancel is offered instead.
        assertNull(menuItem(screen, 2, R.string.audio_context_menu_download));

        choose(screen, 2, R.string.audio_context_menu_cancel_download);
        until(() -> cache().getItem(SAMPLE).status == CacheItem.CacheState.CANCELLED);
        // The cancel broadcast carries no FILENAME extra.
        assertTrue(heard.contains("FileDownloader.broadcast.CANCELLED null"));
        // A cancel leaves neither the file nor its .part file; the row's text is cleared and
        // download is offered again.
        assertFalse(cached("sample.mp3").exists());
        assertFalse(cached("sample.mp3.part").exists());
        assertEquals("", status(screen, 2));
        assertNotNull(menuItem(screen, 2, R.string.audio_context_menu_download));
    }

    @Test
    public void rowDeleteCachedFileDeletesIt() throws Exception
    {
        Activity screen = start(Audio554480.class);
        choose(screen, 2, R.string.audio_context_menu_download);
        // Waits on the cache entry itself, not on the row's text.
        until(() -> cache().getItem(SAMPLE).downloaded);

        choose(screen, 2, R.string.audio_context_menu_delete_cached_file);
        // The DELETED broadcast marks the end of the delete.
        until(() -> heard.contains("AudioCache.broadcast.DELETED null"));
        assertFalse(cached("sample.mp3").exists());
        assertFalse(cache().getItem(SAMPLE).downloaded);
        assertEquals("", status(screen, 2));
    }

    @Test
    public void rowMarkAsUnplayedResetsStoredPosition() throws Exception
    {
        Activity screen = start(Audio554480.class);
        // Row 1's track is keyed tone_e.wav. With no stored position and not being current, it has
        // no mark-as-unplayed item.
        assertNull(menuItem(screen, 1, R.string.audio_context_menu_mark_as_unplayed));
        // A stored position of 4000 makes the item appear.
        cache().setItemProgress("tone_e.wav", 4000);

        choose(screen, 1, R.string.audio_context_menu_mark_as_unplayed);
        // Handled at once, without running Host: the position is back to 0 and the item is gone.
        assertEquals(0, cache().getItem("tone_e.wav").progress);
        assertNull(menuItem(screen, 1, R.string.audio_context_menu_mark_as_unplayed));
    }

    @Test
    public void unboundScreenSendsDownloadAndDeleteIntents() throws Exception
    {
        start(Audio554480.class);   // a first screen binds the cache and sets the shared cache file
        // The first screen is closed and the cache service is made unbindable. The second screen
        // therefore has to send service intents instead of calling a bound service.
        screens.get(0).pause().stop().destroy();
        shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, AudioCacheService.class));
        Activity screen = start(Audio554480.class);

        choose(screen, 2, R.string.audio_context_menu_download);
        assertTrue(sent(A + "AudioCache.action.DOWNLOAD"));
        // Host later runs the queued intent, and the download finishes as it does with a bound
        // service.
        until(() -> "Cached".equals(status(screen, 2)));
        assertTrue(cached("sample.mp3").exists());

        choose(screen, 2, R.string.audio_context_menu_delete_cached_file);
        assertTrue(sent(A + "AudioCache.action.DELETE"));
        until(() -> heard.contains("AudioCache.broadcast.DELETED null"));
        assertFalse(cached("sample.mp3").exists());
    }

    @Test
    public void htmlOr404AnswerEndsInErrorWithoutFile() throws Exception
    {
        // An HTML page answered where audio is expected must end in ERROR and leave no file.
        web.serve("example.org/audio/sample.mp3", "text/html", "<html><body>Moved</body></html>".getBytes("UTF-8"));
        Activity screen = start(Audio554480.class);
        heard.clear();
        choose(screen, 2, R.string.audio_context_menu_download);
        until(() -> cache().getItem(SAMPLE).status == CacheItem.CacheState.ERROR);

        // With the answer removed, the second try is the 404 case named by the test.
        web.answers.remove("example.org/audio/sample.mp3");
        choose(screen, 2, R.string.audio_context_menu_download);   // offered again after an error
        until(() -> cache().getItem(SAMPLE).status == CacheItem.CacheState.ERROR);
        // Both tries reached the server, each one sent exactly one ERROR, and neither left a file,
        // a .part file or a status text.
        assertEquals(2, (int) web.hits.get("example.org/audio/sample.mp3"));
        assertEquals(2, Collections.frequency(heard, "AudioCache.broadcast.ERROR null"));
        assertFalse(cache().getItem(SAMPLE).downloaded);
        assertFalse(cached("sample.mp3").exists());
        assertFalse(cached("sample.mp3.part").exists());
        assertEquals("", status(screen, 2));
    }

    @Test
    public void missingOrBrokenCacheFileAnswersFileNotFoundOrError() throws Exception
    {
        start(Audio554480.class);
        // The screen's own cache file is missing: it is marked so that it is not asked for again.
        assertTrue(heard.contains("AudioCacheLoader.broadcast.FILE_NOT_FOUND Audio554480_cache.dat"));
        // The not-found mark is stored under notfound_ plus the file name, in the service's own
        // preferences.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_Audio554480_cache.dat", false));

        heard.clear();
        Intent load = new Intent(A + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class);
        host.app.startService(new Intent(load).putExtra(A + "extra.FILENAME", "missing.dat"));
        // Loading a missing file by intent sends both the loader's FILE_NOT_FOUND and the cache's
        // ERROR.
        until(() -> heard.contains("AudioCacheLoader.broadcast.FILE_NOT_FOUND missing.dat") && heard.contains("AudioCache.broadcast.ERROR null"));

        try (FileOutputStream out = host.app.openFileOutput("broken.dat", Context.MODE_PRIVATE))
        {
            // Text that is not valid JSON, so the loader answers with its ERROR and no LOADED
            // follows for the file.
            out.write("{not json".getBytes("UTF-8"));
        }
        host.app.startService(new Intent(load).putExtra(A + "extra.FILENAME", "broken.dat"));
        until(() -> heard.contains("AudioCacheLoader.broadcast.ERROR broken.dat"));
        assertFalse(heard.contains("AudioCache.broadcast.LOADED broken.dat"));
    }

    @Test
    public void syncTaskNoticesDeletedFile() throws Exception
    {
        noticesDeletedFile(Audio554480.class, 2, "sample.mp3", SAMPLE);   // CacheSyncTask
        noticesDeletedFile(Audio554485.class, 1, "one.mp3", ONE);          // RefreshTask
    }

    private void noticesDeletedFile(Class<? extends Activity> type, int index, String name, String url) throws Exception
    {
        Activity screen = start(type);
        until(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() == 4);
        choose(screen, index, R.string.audio_context_menu_download);
        until(() -> "Cached".equals(status(screen, index)));

        // The file is removed without telling the cache; the screen then has to notice it on its
        // own.
        assertTrue(cached(name).delete());
        // Takes the screen through pause, stop, restart, start and resume, the path on which it
        // checks its files again.
        screens.get(screens.size() - 1).pause().stop().restart().start().resume();
        // Done when the cache has cleared downloaded and the row's text is empty.
        until(() -> !cache().getItem(url).downloaded && "".equals(status(screen, index)));
        // Download is offered again and delete is not.
        assertNotNull(menuItem(screen, index, R.string.audio_context_menu_download));
        assertNull(menuItem(screen, index, R.string.audio_context_menu_delete_cached_file));
    }

    @Test
    public void saveLoadRestartAndMergeScreenCacheFile() throws Exception
    {
        // An older version left the screen's own cache file: the screen merges it in and deletes it.
        try (FileOutputStream out = host.app.openFileOutput("Audio554480_cache.dat", Context.MODE_PRIVATE))
        {
            // One entry with a stored progress of 777, which must survive the merge and both later
            // restarts.
            out.write("{\"http://example.org/old.mp3\":{\"fileName\":\"old.mp3\",\"downloaded\":false,\"status\":\"NONE\",\"progress\":777}}".getBytes("UTF-8"));
        }
        Activity screen = start(Audio554480.class);
        // Done when the merged file's LOADED has been heard and the file itself is gone.
        until(() -> heard.contains("AudioCache.broadcast.LOADED Audio554480_cache.dat") && !host.app.getFileStreamPath("Audio554480_cache.dat").exists());
        assertEquals(777, cache().getItem("http://example.org/old.mp3").progress);

        choose(screen, 2, R.string.audio_context_menu_download);
        until(() -> heard.contains("AudioCache.broadcast.SAVED audio_cache.dat"));   // saved when the download ends
        heard.clear();
        // This intent is taken off the queue by hand below, not by Host, so that the test controls
        // the order of the steps.
        host.app.startService(new Intent(A + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        // A status change made after the saver has written, before its answer arrives, is saved at the end.
        cache().onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 0);
        // The saver's write runs right here on the test thread; its answer arrives only when Host
        // runs next.
        host.service(AudioCacheSaver.class).onHandleIntent(shadowOf(host.app).getNextStartedService());
        Thread.sleep(2);
        cache().setItemStatus("http://example.org/old.mp3", CacheItem.CacheState.STOPPED);
        // A second SAVED shows the late change was written too; the restart below checks that it
        // was kept.
        until(() -> heard.contains("AudioCache.broadcast.SAVED audio_cache.dat"));

        // The process ends: services and static maps go, the files stay.
        screens.get(0).pause().stop().destroy();
        heard.clear();
        // Closing Host stops the services, and the saver then reports its own SAVED for the shared
        // file.
        host.close();
        until(() -> heard.contains("AudioCacheSaver.broadcast.SAVED audio_cache.dat"));
        // The map is static and the JVM lives on, so it is cleared to look like a new process.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        host = new Host();
        heard.clear();
        Activity again = start(Audio554480.class);
        until(() -> heard.contains("AudioCache.broadcast.LOADED audio_cache.dat"));
        // After the restart the download, the merged progress and the late STOPPED status are all
        // read back from the file.
        assertTrue(cache().getItem(SAMPLE).downloaded);
        assertEquals(777, cache().getItem("http://example.org/old.mp3").progress);
        assertEquals(CacheItem.CacheState.STOPPED, cache().getItem("http://example.org/old.mp3").status);
        // Row 2 shows Cached again, read from the reloaded map.
        assertEquals("Cached", status(again, 2));

        heard.clear();
        Intent load = new Intent(A + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class);
        // Loading the same file again while it is already in use keeps the downloaded state.
        host.app.startService(load.putExtra(A + "extra.FILENAME", "audio_cache.dat"));
        until(() -> heard.contains("AudioCache.broadcast.LOADED audio_cache.dat"));
        assertTrue(cache().getItem(SAMPLE).downloaded);
    }
}
