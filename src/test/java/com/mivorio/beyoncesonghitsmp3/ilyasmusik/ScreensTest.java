/*
 * Drives the two player screens under Robolectric at a 480x800 layout and checks what they show,
 * how their shuffle and repeat controls are stored and read back, what sharing sends, and how prev
 * and next move the highlighted row; later tests call Playlist and TimeFormatter directly. Every
 * screen goes through start, which records its controller in open, so tearDown can pause, stop and
 * destroy any screen still running before it closes host and web. The rows and highlighted helpers
 * lay the decor view out first, because the list has no child rows until it is measured and laid
 * out. The openMenu, share, click and checkedIn helpers assert as they go, so a failed step stops
 * the test where it happens.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens' own jobs, each driven through a started screen as a user would: what they show on
 * opening, the shuffle and repeat indicators and menus, sharing, and stepping through the list.
 * Then the rules of Playlist and TimeFormatter that these rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class ScreensTest
{
    /**
     * The name of the preferences file where the screens keep PLAYLIST_MODE and REPEAT_MODE. The
     * test reads this same file to see what a click stored.
     */
    private static final String MODES = "com.mivorio.beyoncesonghitsmp3.ilyasmusik.AudioActivity";

    private Web web;
    private Host host;
    /**
     * Controllers that have been started and not yet closed. close finds an entry by comparing
     * activity identity and removes it.
     */
    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // Serves the feed bytes under this key. The podcast screen builds its rows from it, and a
        // test checks that the key gets exactly one hit.
        web = new Web().serve("example.org/podcast/feed.xml", "application/rss+xml", Web.FEED.getBytes("UTF-8"));
        host = new Host();
    }

    @After
    public void tearDown() throws Exception
    {
        // close removes the entry it handles, so the list shrinks and the loop ends. The loop
        // takes get(0) instead of using an iterator because close changes the list while it runs.
        while (!open.isEmpty())
        {
            close(open.get(0).get());
        }
        // Screens are destroyed first, then host is closed, and web is closed last.
        host.close();
        web.close();
    }

    private <T extends Activity> T start(Class<T> screen) throws Exception
    {
        // setup takes the activity through create, start and resume. The controller is added to
        // open before host.run, so if that run throws, tearDown still destroys the screen.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        open.add(controller);
        host.run(200);
        return controller.get();
    }

    private void close(Activity screen) throws Exception
    {
        // Returns right after the remove, so the for-each never takes another step over the list
        // it changed. A screen that is not in open is left alone.
        for (ActivityController<? extends Activity> controller : open)
        {
            if (controller.get() == screen)
            {
                open.remove(controller);
                // Runs the teardown lifecycle in order, then gives host a run so that work from
                // the destroyed screen can finish before the next start.
                controller.pause().stop().destroy();
                host.run(100);
                return;
            }
        }
    }

    /** Audio554485 after Audio554480 has given the service its list: the service does not play this one. */
    private Audio554485 podcastScreenBesideOtherList() throws Exception
    {
        close(start(Audio554480.class));
        Audio554485 screen = start(Audio554485.class);
        // Polls up to 50 times, calling host.run(100) each time, until the four rows appear. The
        // assertion after the loop fails if the feed rows never arrived.
        for (int i = 0; i < 50 && rows(screen).size() < 4; i++)
        {
            host.run(100);
        }
        assertEquals(4, rows(screen).size());
        return screen;
    }

    /** Lays the screen out as a 480x800 display would, which binds the list rows. */
    private static View layout(Activity screen)
    {
        View root = screen.getWindow().getDecorView();
        // EXACTLY specs fix the root at 480 by 800 whatever the content asks for, which matches
        // the qualifier in @Config.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return root;
    }

    private static List<String> rows(Activity screen)
    {
        RecyclerView list = (RecyclerView) layout(screen).findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            // Reads only the child views that RecyclerView has attached and bound. The tests
            // expect all four rows to fit on the screen at once.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The row drawn as the current one, or -1. */
    private static int highlighted(Activity screen)
    {
        RecyclerView list = (RecyclerView) layout(screen).findViewById(R.id.recycler);
        // A row counts as current when its background is a ColorDrawable whose colour equals the
        // resolved current_row colour.
        int color = ContextCompat.getColor(screen, R.color.current_row);
        int found = -1;
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            if (row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == color)
            {
                // If a second row also matches, the test fails, so at most one row can ever be
                // reported.
                assertEquals("one highlighted row", -1, found);
                // Returns the adapter position, not the child index, so the value stays right even
                // when some rows are not attached.
                found = list.getChildAdapterPosition(row);
            }
        }
        return found;
    }

    private static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The toolbar's menu as the user sees it when opening the overflow menu (which prepares it). */
    private static Menu openMenu(Activity screen)
    {
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // Idling first lets posts left by earlier clicks run. Hiding the menu before showing it
        // means every call opens the overflow again, so the menu is prepared again with the modes
        // as they are now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        toolbar.hideOverflowMenu();
        layout(screen);
        toolbar.showOverflowMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return toolbar.getMenu();
    }

    private static String share(Activity screen, boolean fromMenu, MenuItem item)
    {
        // The handler must return true. fromMenu chooses between the options path and the row
        // context-menu path.
        assertTrue(fromMenu ? screen.onOptionsItemSelected(item) : screen.onContextItemSelected(item));
        // getNextStartedActivity takes the intent off the queue, so each share sees only its own
        // intent. When nothing has been started it returns null.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void click(Activity screen, int id)
    {
        // performClick returns true only if a click listener handled the click, so a view with no
        // listener fails here.
        assertTrue(screen.findViewById(id).performClick());
    }

    private static int checkedIn(Menu menu, int submenuId)
    {
        // Returns 0 when no item in the submenu is checked, and fails the test if more than one is
        // checked.
        Menu submenu = menu.findItem(submenuId).getSubMenu();
        int checked = 0;
        for (int i = 0; i < submenu.size(); i++)
        {
            if (submenu.getItem(i).isChecked())
            {
                assertEquals("one checked item", 0, checked);
                checked = submenu.getItem(i).getItemId();
            }
        }
        return checked;
    }

    @Test
    public void audio554480OpensWithTitleRowsAndControls() throws Exception
    {
        Audio554480 screen = start(Audio554480.class);

        assertEquals("Sample Tracks", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList("Tone A", "Tone E", "Sample download", "Example radio"), rows(screen));
        // Before anything plays, play is shown and pause is gone, both times read 0:00, and the
        // seekbar is disabled.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("0:00", text(screen, R.id.time_total));
        assertEquals("No track", text(screen, R.id.track_title));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(-1, highlighted(screen));
    }

    @Test
    public void audio554485OpensWithRowsFromItsManager() throws Exception
    {
        Audio554485 screen = start(Audio554485.class);
        for (int i = 0; i < 50 && rows(screen).size() < 4; i++)
        {
            host.run(100);
        }

        assertEquals("Podcast and Radio", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(Arrays.asList("Tone C", "Episode one", "Episode two", "Example radio"), rows(screen));
        // The feed must be fetched exactly once, even though the rows are read again and again
        // while waiting.
        assertEquals(Integer.valueOf(1), web.hits.get("example.org/podcast/feed.xml"));
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatIndicatorsAreStoredSharedAndShownInTheMenu() throws Exception
    {
        Audio554480 screen = start(Audio554480.class);
        SharedPreferences modes = screen.getSharedPreferences(MODES, Context.MODE_PRIVATE);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // Keeps the tint of the shuffle indicator in its off state, so the test can later check
        // that turning shuffle off brings back this exact filter.
        PorterDuffColorFilter off = (PorterDuffColorFilter) shuffle.getColorFilter();
        assertEquals(R.id.shuffle_mode_off, checkedIn(openMenu(screen), R.id.shuffle_mode));
        assertEquals(R.id.repeat_mode_off, checkedIn(openMenu(screen), R.id.repeat_mode));

        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The mode is stored by its name: SHUFFLE when on and SEQUENTIAL when off.
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(R.id.shuffle_mode_on, checkedIn(openMenu(screen), R.id.shuffle_mode));
        assertFalse(off.equals(shuffle.getColorFilter()));
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        assertEquals(R.id.shuffle_mode_off, checkedIn(openMenu(screen), R.id.shuffle_mode));
        assertEquals(off, shuffle.getColorFilter());

        // Each click on the repeat indicator moves OFF to ONE_TRACK, then to ALL_TRACKS, then back
        // to OFF. Each row holds the stored name and the toast shown at that step.
        String[][] cycle = { { "ONE_TRACK", "Repeating the current song" }, { "ALL_TRACKS", "Repeating all songs" }, { "OFF", "Repeat is off" } };
        int[] checked = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
        for (int i = 0; i < cycle.length; i++)
        {
            click(screen, R.id.indicator_repeat);
            assertEquals(cycle[i][1], ShadowToast.getTextOfLatestToast());
            assertEquals(cycle[i][0], modes.getString("REPEAT_MODE", null));
            // The mode name is the assertion message, so a failure says which step of the cycle
            // went wrong.
            assertEquals(cycle[i][0], checked[i], checkedIn(openMenu(screen), R.id.repeat_mode));
        }

        // The second screen reads what the first one stored.
        click(screen, R.id.indicator_shuffle);
        // After the loop, shuffle is off and repeat is OFF, so one click on each leaves SHUFFLE
        // and ONE_TRACK stored for the second screen to read.
        click(screen, R.id.indicator_repeat);
        close(screen);
        Audio554485 second = start(Audio554485.class);
        Menu menu = openMenu(second);
        assertEquals(R.id.shuffle_mode_on, checkedIn(menu, R.id.shuffle_mode));
        assertEquals(R.id.repeat_mode_single, checkedIn(menu, R.id.repeat_mode));
        ImageView repeat = (ImageView) second.findViewById(R.id.indicator_repeat);
        // The second screen shows the single-repeat icon, tinted white with SRC_IN.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN), repeat.getColorFilter());
    }

    @Test
    public void shareNamesTheCurrentTrackTheRowsTrackOrTheApp() throws Exception
    {
        Audio554480 first = start(Audio554480.class);
        // With no current track, sharing from the menu names the app.
        assertEquals("Listening to Ilyas Musik", share(first, true, openMenu(first).findItem(R.id.share)));

        Audio554485 screen = podcastScreenBesideOtherList();
        Menu menu = openMenu(screen);
        assertEquals("Listening to Ilyas Musik", share(screen, true, menu.findItem(R.id.share)));
        // With nothing current, next picks row 0, so the same menu item now names that row's
        // title.
        click(screen, R.id.next);
        assertEquals("Listening to Tone C", share(screen, true, menu.findItem(R.id.share)));

        // Child 1 is the row "Episode one". Sharing from its context menu adds the row's URL after
        // the title.
        View row = ((RecyclerView) layout(screen).findViewById(R.id.recycler)).getChildAt(1);
        // Builds the row's context menu the way a long press would. The Share item is then found
        // by its title.
        ContextMenuBuilder rowMenu = new ContextMenuBuilder(screen);
        row.createContextMenu(rowMenu);
        MenuItem rowShare = null;
        for (int i = 0; i < rowMenu.size(); i++)
        {
            if (rowMenu.getItem(i).getTitle().toString().equals("Share"))
            {
                rowShare = rowMenu.getItem(i);
            }
        }
        assertEquals("Listening to Episode one http://example.org/podcast/one.mp3", share(screen, false, rowShare));

        // Even after next has highlighted row 0, goto_current_track reports that there is no
        // current track and starts no activity.
        assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void prevAndNextMoveTheHighlightedRowWhileTheServicePlaysAnotherList() throws Exception
    {
        Audio554485 screen = podcastScreenBesideOtherList();
        assertEquals(-1, highlighted(screen));

        int[] steps = { R.id.next, R.id.next, R.id.prev, R.id.prev, R.id.prev, R.id.next };
        // Traced from no current row: next goes to 0, next to 1, prev to 0, prev wraps to 3, prev
        // goes to 2, and next goes to 3.
        int[] rows = { 0, 1, 0, 3, 2, 3 };
        for (int i = 0; i < steps.length; i++)
        {
            click(screen, steps[i]);
            host.run(20);
            assertEquals("step " + i, rows[i], highlighted(screen));
        }
        // The service still holds the list from Audio554480 and stays stopped, so these steps only
        // move the highlight on this screen.
        assertEquals("Audio554480/playlist_997420_781143_554480", host.service(AudioService.class).getPlaylist().id);
        assertTrue(host.service(AudioService.class).isStopped());
    }

    @Test
    public void playlistStepsWrapAndEndAsItsRepeatModeSays() throws Exception
    {
        // Three tracks with no current index. The first previous goes to index 0, not to the last
        // track.
        Playlist list = new Playlist.PlaylistExpander("Test/list", "List").setTrackData(new String[] { "a.wav", "b.wav", "c.wav" }, null, null, null).build();
        assertTrue(list.previous());
        assertEquals("no current track: previous starts at the first", 0, list.getCurrentIndex());
        assertTrue(list.previous());
        assertEquals("previous from the first wraps to the last", 2, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals("a manual step from the last wraps", 0, list.getCurrentIndex());

        // The default repeat mode is OFF. An automatic step from the last track returns false, and
        // the index stays at 2.
        list.setCurrentIndex(2);
        assertFalse(list.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals("OFF ends after the last track", 2, list.getCurrentIndex());
        // ONE_TRACK repeats index 2 on an automatic step, but a manual step still wraps from 2 to
        // 0.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(list.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals("ONE_TRACK does not hold a manual step", 0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertTrue(list.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());

        // With no tracks, both kinds of step return false and the index stays at -1.
        Playlist empty = new Playlist.PlaylistExpander("Test/empty", "Empty").build();
        assertFalse(empty.advance(Playlist.AdvanceMode.MANUAL));
        assertFalse(empty.previous());
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void shuffledOrderStartsAtTheCurrentTrackAndIsKeptUntilReshuffled() throws Exception
    {
        String[] files = new String[12];
        for (int i = 0; i < files.length; i++)
        {
            files[i] = "t" + i + ".wav";
        }
        Playlist list = new Playlist.PlaylistExpander("Test/list", "List").setTrackData(files, null, null, null).build();
        // The current index is set before shuffle, so the new order must begin with track 7.
        list.setCurrentIndex(7);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        List<Integer> order = new ArrayList<>();
        // 24 manual steps cover two full rounds of the 12 tracks.
        for (int i = 0; i < 2 * files.length; i++)
        {
            order.add(list.getCurrentIndex());
            list.advance(Playlist.AdvanceMode.MANUAL);
        }
        assertEquals("the current track leads the new order", Integer.valueOf(7), order.get(0));
        // The first 12 indices are all different, so the first round is a permutation of the
        // tracks.
        assertEquals("every track once per round", files.length, new java.util.HashSet<>(order.subList(0, files.length)).size());
        assertEquals("the same order in the next round", order.subList(0, files.length), order.subList(files.length, 2 * files.length));
        // After 24 steps the list is back at the start of the order, so previous lands on the last
        // entry of a round, order[11].
        list.previous();
        assertEquals("previous steps back in the shuffled order", order.get(files.length - 1), Integer.valueOf(list.getCurrentIndex()));

        // With SEQUENTIAL, a step from 4 goes to 5 no matter what the shuffled order was.
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        list.setCurrentIndex(4);
        list.advance(Playlist.AdvanceMode.MANUAL);
        assertEquals("sequential again once shuffle is off", 5, list.getCurrentIndex());
    }

    @Test
    public void timeFormatterShowsHoursFromOneHourOn()
    {
        // 999 ms is under one second and shows as 0:00. 3599999 ms shows as 59:59. 3600000 ms is
        // the first value that shows hours.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        // 36125000 ms is 36000000 + 120000 + 5000, which is 10 hours, 2 minutes and 5 seconds;
        // minutes and seconds are padded to two digits.
        assertEquals("10:02:05", TimeFormatter.format(36125000));
    }
}
