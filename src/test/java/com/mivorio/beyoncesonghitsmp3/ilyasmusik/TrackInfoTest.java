/*
 * Robolectric tests that open "Track info" from a row's context menu on the two list screens and
 * check the dialog that results. Each test registers fake HTTP answers on web, then calls start to
 * build the screen and wait until its rows exist, then trackInfo to pick the menu item, then
 * awaitInfo or await to call host.run until the dialog or state appears. The text and assertHidden
 * helpers read the dialog's views. The controller field holds the running activity so that
 * tearDown can end it. After that, tearDown closes host and web and resets DataSource, so that
 * proxy settings and metadata keys do not carry over into the next test.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The row menu's "track info" on both screens: the SHOUTcast figures of a live stream, the tags of
 * an asset and of an http file, a failed status page, the skip of a stream that failed, cancelling
 * the spinner and the dialog across recreation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "com.mivorio.beyoncesonghitsmp3.ilyasmusik.trackinfo")
public class TrackInfoTest
{
    /**
     * Robolectric's ShadowActivity keeps managed dialogs its own way (removeDialog does not dismiss,
     * a dialog shown again is not prepared again, none is saved across recreation): here Android's
     * own Activity code runs, as on a device. The extra (empty) instrumented package gives this class
     * a sandbox of its own: a shared one keeps the shadow kind it first made for each screen class.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        /**
         * The Activity this shadow is bound to. Every call below goes through a reflector on this
         * object.
         */
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args)
        {
            // With @Direct, the reflector calls Activity's unshadowed body. A plain call would
            // land back in this shadow method and recurse.
            return reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id)
        {
            reflector(Real.class, activity).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id)
        {
            reflector(Real.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real
        {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }

    /**
     * A key in Web's host+path form, with no scheme, for the live stream's status page. It is used
     * both to serve that page and to count requests in web.hits.
     */
    private static final String STATUS = "example.org/7.html";
    /**
     * The stream URL the screens store in lastBadHtml after the status page fails.
     */
    private static final String LIVE = "http://example.org:8000/live";
    /**
     * The expected multi-line texts are joined with the JVM's line separator.
     */
    private static final String NL = System.getProperty("line.separator");

    private Web web;
    private Host host;
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception
    {
        // Every test starts with the feed answer. Status-page answers are added per test, so a
        // test that adds none gets a 404 for that page.
        web = new Web().serve("example.org/podcast/feed.xml", "application/rss+xml", Web.FEED.getBytes("UTF-8"));
        host = new Host();
    }

    @After
    public void tearDown() throws Exception
    {
        if (controller != null)
        {
            // Runs the activity to its end, so that work it started finishes or is cancelled
            // before host and web close.
            controller.pause().stop().destroy();
        }
        // Gives any remaining queued work a last run before host.close.
        host.run(100);
        host.close();
        web.close();
        // Clears the file descriptor transform set in assetFileShowsItsTags, so later DataSource
        // keys are built plainly again.
        DataSource.reset();
    }

    @Test
    public void liveStreamShowsStatusPageAndSurvivesRecreation() throws Exception
    {
        StringBuilder song = new StringBuilder("Artist - Song");
        // The song grows to 13 + 80 × 9 = 733 characters. That is long enough for the dialog to
        // scroll, which the scrollTo(0, 40) check below depends on.
        for (int i = 0; i < 80; i++)
        {
            song.append(" and more");
        }
        // The status page's seven comma-separated fields, as the asserts read them: 12 listeners,
        // 1, 30 peak, 100 max, 9 unique, 128 kbps, then the song title.
        web.serve(STATUS, "text/html", ("<html><head></head><body>12,1,30,100,9,128," + song + "</body></html>").getBytes("UTF-8"));
        Audio554485 screen = start(Audio554485.class, 4);
        trackInfo(screen, 3);
        Dialog spinner = ShadowDialog.getLatestDialog();
        // The spinner is already showing when onContextItemSelected returns, before the status
        // page has been fetched.
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        Dialog info = awaitInfo();
        assertFalse(spinner.isShowing());
        assertEquals(1, (int)web.hits.get(STATUS));
        // The title is the station name, then a blank line, then the song from the status page.
        assertEquals("Example radio" + NL + NL + song, text(info, R.id.title_text));
        assertEquals("Stream is online" + NL + "Listeners: 12 (9 unique)" + NL + "Peak listeners: 30" + NL
                + "Max listeners: 100" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("A live radio stream", text(info, R.id.description_text));
        assertHidden(info, R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading, R.id.year_text);
        // Once the dialog is shown, the screen no longer holds a task.
        assertNull(screen.pendingTask);

        ScrollView scroll = (ScrollView)info.findViewById(R.id.scrollview);
        // The dialog is scrolled before recreation so the check below can show that the scroll
        // position is restored.
        scroll.scrollTo(0, 40);
        assertEquals(40, scroll.getScrollY());
        controller.recreate();
        host.run(300);
        Dialog restored = ShadowDialog.getLatestDialog();
        // Recreation builds a new dialog object. It must still be an AlertDialog that is showing,
        // with the same texts and the same scroll position.
        assertNotSame(info, restored);
        assertTrue(restored instanceof AlertDialog && restored.isShowing());
        assertEquals("Example radio" + NL + NL + song, text(restored, R.id.title_text));
        assertEquals("A live radio stream", text(restored, R.id.description_text));
        assertHidden(restored, R.id.artist_text);
        assertEquals(40, ((ScrollView)restored.findViewById(R.id.scrollview)).getScrollY());
        // The count is still 1, so the restored dialog was rebuilt without a second request for
        // the status page.
        assertEquals(1, (int)web.hits.get(STATUS));

        // The same dialog then shows a file without tags: the stream's texts are gone.
        restored.dismiss();
        // controller.get() is used because recreate replaced the activity, and screen now refers
        // to the old instance.
        trackInfo(controller.get(), 0);
        Dialog next = awaitInfo();
        assertEquals("Tone C", text(next, R.id.title_text));
        assertHidden(next, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_heading, R.id.shoutcast_text);
    }

    @Test
    public void assetFileShowsItsTags() throws Exception
    {
        AssetFileDescriptor afd = host.app.getAssets().openFd("Audio554485/tone_c.wav");
        // Maps the asset's descriptor to "asset@offset". This makes the key built on the next line
        // match the one the screen's retriever builds from the same asset, so the metadata added
        // below is found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource tags = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // The descriptor is no longer needed once the key exists.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tone Album");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Audio554485 screen = start(Audio554485.class, 4);
        trackInfo(screen, 0);
        Dialog info = awaitInfo();
        assertEquals("Tone C", text(info, R.id.title_text));
        assertEquals("Tone Artist", text(info, R.id.artist_text));
        assertEquals("Tone Album", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A one-second tone at 523 Hz", text(info, R.id.description_text));
        assertHidden(info, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
        // An asset row never requests the status page.
        assertFalse(web.hits.containsKey(STATUS));
    }

    @Test
    public void httpFileShowsItsTagsAndHidesEmptySections() throws Exception
    {
        DataSource tags = DataSource.toDataSource("http://example.org/audio/sample.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Web Artist");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Audio554480 screen = start(Audio554480.class, 4);
        trackInfo(screen, 2);
        Dialog info = awaitInfo();
        assertEquals("Sample download", text(info, R.id.title_text));
        assertEquals("Web Artist", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals("An audio file from the web", text(info, R.id.description_text));
        // The album has no tag, so its heading, line and text are all GONE rather than shown
        // empty.
        assertHidden(info, R.id.album_heading, R.id.album_line, R.id.album_text, R.id.shoutcast_text);
        assertNull(screen.infoTask);
    }

    @Test
    public void failedStatusPageKeepsTheUrlAndReports() throws Exception
    {
        // No answer is served for the status page: the server says 404.
        Audio554480 screen = start(Audio554480.class, 4);
        trackInfo(screen, 3);
        // Waits for both steps: the failure has been recorded and the spinner has closed.
        await(() -> screen.lastBadHtml != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(LIVE, screen.lastBadHtml);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The latest dialog is still the spinner, so no info dialog was created after the 404.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(screen.infoTask);
        // The failure leaves neither a task nor a pending item behind.
        assertNull(screen.pendingItem);
        // A failed fetch is not retried: the server saw exactly one request.
        assertEquals(1, (int)web.hits.get(STATUS));
    }

    @Test
    public void streamThatFailedIsShownPlainWithoutFetching() throws Exception
    {
        // A page without the status line fails too (bad page), on the other screen.
        web.serve(STATUS, "text/html", "<html><body>offline</body></html>".getBytes("UTF-8"));
        Audio554485 screen = start(Audio554485.class, 4);
        trackInfo(screen, 3);
        await(() -> screen.lastBadHtml != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(LIVE, screen.lastBadHtml);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        // Now a valid page is served, but the stream is already in lastBadHtml. The second request
        // must skip it, so the count stays 1 and the dialog shows only the title.
        web.serve(STATUS, "text/html", "<html><body>1,1,1,1,1,1,Song</body></html>".getBytes("UTF-8"));
        trackInfo(screen, 3);
        // A fixed run is used instead of await, because with no request to make the dialog shows
        // at once.
        host.run(50);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        assertEquals("Example radio", text(info, R.id.title_text));
        assertHidden(info, R.id.shoutcast_heading, R.id.shoutcast_text);
        assertEquals(1, (int)web.hits.get(STATUS));
    }

    @Test
    public void cancellingTheSpinnerCancelsTheTask() throws Exception
    {
        // The answer is delayed 1000 ms, which keeps the request in flight while the spinner is
        // cancelled.
        web.serve(STATUS, 200, "text/html", "<html><body>1,1,1,1,1,1,Song</body></html>".getBytes("UTF-8"), 1000);
        Audio554480 screen = start(Audio554480.class, 4);
        trackInfo(screen, 3);
        InfoTask task = screen.infoTask;
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());
        // cancel() is used rather than dismiss(), so that the dialog's cancel path runs.
        spinner.cancel();
        host.run(50);
        assertTrue(task.isCancelled());
        assertNull(screen.infoTask);
        assertFalse(spinner.isShowing());
        // 1500 ms passes the 1000 ms delay. If the task were still live, a late answer could now
        // show a dialog or a toast.
        host.run(1500);
        // The request did reach the server once, since cancelling happened after it was sent.
        assertEquals(1, (int)web.hits.get(STATUS));
        // No dialog was opened after the spinner, and no toast or failure was recorded.
        assertTrue(ShadowDialog.getLatestDialog() == spinner && !spinner.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(screen.lastBadHtml);
    }

    private <T extends Activity> T start(Class<T> type, int rows) throws Exception
    {
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<T> started = Robolectric.buildActivity(type).setup();
        controller = started;
        RecyclerView recycler = (RecyclerView)started.get().findViewById(R.id.recycler);
        // The last row must have a view holder, because trackInfo looks rows up by adapter
        // position and gets null for one not yet laid out.
        await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == rows
                && recycler.findViewHolderForAdapterPosition(rows - 1) != null);
        return started.get();
    }

    /** Opens the row's context menu as a long press does and picks "Track info". */
    private void trackInfo(Activity screen, int row)
    {
        RecyclerView recycler = (RecyclerView)screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the menu through the item view's own context-menu handling, as a long press does,
        // without a touch event.
        recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info)))
            {
                // The screens give the menu item the row's position as its id, and this assert
                // checks that.
                assertEquals(row, item.getItemId());
                // onContextItemSelected must report that it handled the item.
                assertTrue(screen.onContextItemSelected(item));
                return;
            }
        }
        throw new AssertionError("no track info item for row " + row);
    }

    private Dialog awaitInfo() throws Exception
    {
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private void await(BooleanSupplier condition) throws Exception
    {
        // The condition is checked before each round, so a condition that already holds runs
        // nothing. It gets at most 500 rounds of host.run(20).
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            host.run(20);
        }
        // Runs the check once more, so a timeout fails here instead of passing quietly.
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = (TextView)dialog.findViewById(id);
        // A read through text() also asserts that the view is VISIBLE.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static void assertHidden(Dialog dialog, int... ids)
    {
        for (int id : ids)
        {
            // A view must be GONE; INVISIBLE would still take space and fail this check.
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }
}
