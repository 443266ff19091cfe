/*
 * Checks that the two playlist screens and AudioService play, pause, seek, step and report errors.
 * Each test gets a new feed server, a new Host and a MediaPlayer shadow that knows four sources,
 * each with a duration and a preparation delay. Every player created is recorded, so player() is
 * the one the service uses now. A test acts through views, menu items or intents, then calls run
 * so that start intents reach the service and the looper settles. advance moves the looper clock
 * so tracks progress in time. tearDown destroys the screen before the host and then clears the
 * static shadow state.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService plays the screens' playlists. Robolectric's MediaPlayer is fed as the host with
 * one media info per source; the main looper's clock is advanced to let tracks run.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * Prepended to the action, broadcast and extra names the service uses.
     */
    private static final String PREFIX = "com.mivorio.beyoncesonghitsmp3.ilyasmusik.";
    private static final String FILE = "http://example.org/audio/sample.mp3";
    /**
     * Registered with preparation delay -1, so it stays preparing until a test calls
     * invokePreparedListener.
     */
    private static final String LIVE = "http://example.org:8000/live";

    /**
     * In creation order; a repeat or a new track adds a player rather than reusing the old one.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Web web;
    private Host host;
    /**
     * Null until start, and again after a test destroys the screen itself.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void setUp() throws Exception
    {
        web = new Web().serve("example.org/podcast/feed.xml", "application/rss+xml", Web.FEED.getBytes("UTF-8"));
        host = new Host();
        // An asset is known to the host by its place in the package, as the player sees it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // 65000 ms shows as 1:05, and a preparation delay of 0 lets the track prepare at once.
        media(asset("Audio554480/tone_a.wav"), 65000, 0);
        // Lasts 2000 ms, which the repeat test advances past.
        media(asset("Audio554480/tone_e.wav"), 2000, 0);
        media(DataSource.toDataSource(FILE), 3000, 0);
        media(DataSource.toDataSource(LIVE), 3600000, -1);
    }

    @After
    public void tearDown()
    {
        if (screen != null)
        {
            screen.pause().stop().destroy();
        }
        host.close();
        web.close();
        // Both listener and data-source transform are static, so they would leak into the next
        // test.
        ShadowMediaPlayer.setCreateListener(null);
        DataSource.reset();
    }

    @Test
    public void tappedRowPlaysAndScreenFollows() throws Exception
    {
        start(Audio554480.class);
        // The click sends a start intent that only reaches the service during run.
        row(0).performClick();
        run();
        AudioService service = service();
        // No player existed before, so the latest one is the first.
        assertEquals(asset("Audio554480/tone_a.wav"), player().getDataSource());
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertEquals("Tone A", service.getTrackTitle());
        assertEquals("tone_a.wav", service.getCurrentItem().url);
        assertEquals(65000, service.getDuration());
        assertEquals("Tone A", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(65000, ((SeekBar) view(R.id.seekbar)).getMax());
        assertEquals("Tone A", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        advance(2500);
        // 2500 ms of looper time gives position 2500, shown as 0:02.
        assertEquals(2, service.getPosition() / 1000);
        assertEquals("0:02", text(R.id.time_current));
        // Pause: play button back, the time blinks; play resumes the same track.
        view(R.id.pause).performClick();
        run();
        assertTrue(service.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        // Paused time blinks with a 500 ms phase: hidden after one step, shown again after the
        // next.
        advance(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        view(R.id.play).performClick();
        run();
        assertTrue(service.isPlaying() && shown(R.id.pause));
        // Resuming reuses the paused player instead of opening the track again.
        assertEquals(1, players.size());
        // Seek with the seek bar: the service seeks, POSITION_CHANGED moves the time.
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // fromUser is true, so it counts as a user seek to 30000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        run();
        assertEquals(30, service.getPosition() / 1000);
        assertEquals(30, seekBar.getProgress() / 1000);
        assertEquals("0:30", text(R.id.time_current));
        // Stop button: stopped, out of the foreground, title blanked.
        view(R.id.stop).performClick();
        run();
        assertTrue(service.isStopped() && !service.hasTrack() && shown(R.id.play));
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void playButtonRowMenuAndControlsReachTheService() throws Exception
    {
        Audio554480 activity = (Audio554480) start(Audio554480.class);
        AudioService service = service();
        // Next while idle only moves the highlight; play then plays that row: an http file.
        view(R.id.next).performClick();
        view(R.id.next).performClick();
        view(R.id.next).performClick();
        view(R.id.play).performClick();
        run();
        assertEquals(DataSource.toDataSource(FILE), player().getDataSource());
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Sample download", text(R.id.track_title));
        // Row menu "play" (group 14) on the stream: it buffers until the host has prepared it.
        assertTrue(activity.onContextItemSelected(rowItem(3, 14)));
        run();
        assertEquals(DataSource.toDataSource(LIVE), player().getDataSource());
        assertTrue(service.isBuffering() && service.isStreaming() && !service.hasTrack());
        // While the stream is buffering, the duration is -1.
        assertEquals(-1, service.getDuration());
        assertEquals("Example radio", text(R.id.track_title));
        player().invokePreparedListener();
        run();
        assertTrue(service.isPlaying());
        // Next and previous go to the service while it plays this list; a manual step wraps.
        view(R.id.next).performClick();
        run();
        assertEquals("Tone A", service.getTrackTitle());
        view(R.id.prev).performClick();
        run();
        assertEquals("Example radio", service.getTrackTitle());
        assertTrue(service.isBuffering());
        // Row menu pause/stop act on the current row only; group 15 plays too.
        assertTrue(activity.onContextItemSelected(rowItem(0, 15)));
        run();
        assertTrue(service.isPlaying() && "Tone A".equals(service.getTrackTitle()));
        // A pause on row 1 is ignored because row 0 is the one playing.
        activity.onContextItemSelected(rowItem(1, 16));
        run();
        assertTrue(service.isPlaying());
        activity.onContextItemSelected(rowItem(0, 16));
        run();
        assertTrue(service.isPaused());
        activity.onContextItemSelected(rowItem(0, 17));
        run();
        assertTrue(service.isStopped());
        // Menu stop.
        activity.onContextItemSelected(rowItem(1, 14));
        run();
        assertTrue(service.isPlaying());
        assertTrue(activity.onOptionsItemSelected(menuItem(R.id.stop)));
        run();
        assertTrue(service.isStopped() && shown(R.id.play));
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() throws Exception
    {
        start(Audio554480.class);
        AudioService service = service();
        // OFF: the next track follows, and playback stops after the last one.
        row(0).performClick();
        run();
        // Advancing by tone_a's full 65000 ms completes it, and the next row starts.
        advance(65000);
        assertEquals(asset("Audio554480/tone_e.wav"), player().getDataSource());
        assertTrue(service.isPlaying());
        row(3).performClick();
        run();
        // The stream never prepares by itself, so it must be prepared before it can complete.
        player().invokePreparedListener();
        player().invokeCompletionListener();
        run();
        assertTrue(service.isStopped());
        // With repeat off, the end of the last row stops playback and leaves the index on that
        // row.
        assertEquals(3, service.getPlaylist().getCurrentIndex());
        // ONE_TRACK (the repeat indicator) plays the same track again.
        view(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        row(1).performClick();
        run();
        int created = players.size();
        advance(2000);
        // tone_e ends after 2000 ms and is reopened on a new player, adding exactly one.
        assertEquals(created + 1, players.size());
        assertEquals(asset("Audio554480/tone_e.wav"), player().getDataSource());
        assertTrue(service.isPlaying());
        // ALL_TRACKS wraps after the last track.
        view(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        row(3).performClick();
        run();
        player().invokePreparedListener();
        player().invokeCompletionListener();
        run();
        assertEquals(asset("Audio554480/tone_a.wav"), player().getDataSource());
        // Shuffle: each track end plays the next one of the shuffled order, all tracks once.
        view(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        Playlist playlist = service.getPlaylist();
        Set<Integer> heard = new HashSet<>();
        heard.add(playlist.getCurrentIndex());
        // The expected next index is taken from a MANUAL advance, and the index is then put back.
        // This rests on a track end following the same shuffled order as a manual step.
        for (int i = 0; i < 3; i++)
        {
            int current = playlist.getCurrentIndex();
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            int expected = playlist.getCurrentIndex();
            playlist.setCurrentIndex(current);
            // The stream row leaves the player unprepared, with no track, until it is prepared by
            // hand.
            if (!service.hasTrack())
            {
                player().invokePreparedListener();
            }
            player().invokeCompletionListener();
            run();
            assertEquals(expected, playlist.getCurrentIndex());
            assertEquals(playlist.getItem(expected).title, service.getTrackTitle());
            heard.add(expected);
        }
        // The starting row plus three steps must cover all four rows.
        assertEquals(4, heard.size());
    }

    @Test
    public void trackThatCannotBeOpenedShowsError() throws Exception
    {
        // Setting FILE as a data source now throws, so row 2 fails to open.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILE), new IOException("Connection refused"));
        start(Audio554480.class);
        AudioService service = service();
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.ERROR");
        // An intent matches a filter only if the filter holds each of the intent's categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                errors.add(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
            }
        };
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        row(2).performClick();
        run();
        assertEquals("Unable to play Sample download", errors.get(0));
        assertEquals("Unable to play Sample download", text(R.id.track_title));
        assertTrue(service.isStopped() && shown(R.id.play));
        // An error while playing ends the same way.
        row(1).performClick();
        run();
        assertTrue(service.isPlaying());
        // A player error raised during playback, not while opening.
        player().invokeErrorListener(1, -1004);
        run();
        assertEquals("Unable to play Tone E", text(R.id.track_title));
        assertTrue(service.isStopped() && shadowOf(service).isForegroundStopped());
        // One error for the failed open and one for the playback error.
        assertEquals(2, errors.size());
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
    }

    @Test
    public void expandableScreenPlaysItsRows() throws Exception
    {
        startExpandable();
        row(0).performClick();
        run();
        assertEquals(asset("Audio554485/tone_c.wav"), player().getDataSource());
        assertTrue("Tone C".equals(text(R.id.track_title)) && shown(R.id.pause));
        view(R.id.pause).performClick();
        run();
        // Half a second of pause hides the blinking time.
        advance(500);
        assertTrue(service().isPaused() && shown(R.id.play));
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
    }

    @Test
    public void playIntentLoadsPlaylistNoScreenHolds() throws Exception
    {
        // Registered before the list loads, so the streamed episode can be prepared.
        media(DataSource.toDataSource("http://example.org/podcast/two.mp3"), 4000, 0);
        // The expandable screen saves its list; then the screen and the service go.
        startExpandable();
        // Both the screen and the services are destroyed, so the new Host's AudioService starts
        // with no playlist and must load the saved one.
        screen.pause().stop().destroy();
        screen = null;
        run();
        host.close();
        host = new Host();
        assertNull(service().getPlaylist());
        // The PLAY intent as the download-and-play row action builds it, sent by the cache.
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, host.app, AudioService.class);
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        play.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", "Audio554485/playlist_997420_781143_554485");
        // The load intent reads the file that the expandable screen saved under this name.
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, Audio554485_PlaylistManager.buildLoadIntent(host.app, "Audio554485_playlist.json"), 0));
        // send() records a start intent, which run hands to AudioService.
        PendingIntent.getService(host.app, 2, play, 0).send();
        AudioService service = service();
        // Loading and playing take several passes, so the loop gives up after 100 runs; the
        // assertion then reports the failure.
        for (int i = 0; i < 100 && !service.isPlaying(); i++)
        {
            run();
        }
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Episode two", service.getTrackTitle());
        assertEquals("Audio554485/playlist_997420_781143_554485", service.getPlaylist().id);
        assertEquals(DataSource.toDataSource("http://example.org/podcast/two.mp3"), player().getDataSource());
        // onPlaylistExpanded: a list with the same id replaces the held one, the track stays current.
        Playlist held = service.getPlaylist();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.key = held.id;
        // In the replacement list the playing url is at index 1.
        Playlist other = expander.setTrackData(new String[] {"http://example.org/podcast/new.mp3", "http://example.org/podcast/two.mp3"},
                new String[] {"Episode three", "Episode two"}, new String[] {"", ""}, new String[] {"file", "file"}).build();
        AudioService.onPlaylistExpanded(other);
        run();
        assertSame(other, service.getPlaylist());
        // The current index follows the playing url to its new position.
        assertEquals(1, other.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, other.playbackState);
        assertEquals(AudioService.PlaybackState.Stopped, held.playbackState);
        // A list with another id leaves the held one in place.
        expander.key = "Audio554480/playlist_997420_781143_554480";
        AudioService.onPlaylistExpanded(expander.build());
        run();
        assertSame(other, service.getPlaylist());
    }

    private Activity start(Class<? extends Activity> type) throws Exception
    {
        // setup takes the activity through create, start and resume; run then delivers the service
        // starts and binds it causes.
        screen = Robolectric.buildActivity(type).setup();
        run();
        return screen.get();
    }

    private void startExpandable() throws Exception
    {
        media(asset("Audio554485/tone_c.wav"), 3000, 0);
        start(Audio554485.class);
        RecyclerView list = (RecyclerView) view(R.id.recycler);
        // Polls until the adapter holds four rows and the playlist file exists, at most 100 runs.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getItemCount() < 4 || !host.app.getFileStreamPath("Audio554485_playlist.json").exists()); i++)
        {
            run();
        }
    }

    private AudioService service()
    {
        return host.service(AudioService.class);
    }

    private ShadowMediaPlayer player()
    {
        // Throws when no player has been created yet.
        return players.get(players.size() - 1);
    }

    private void run() throws Exception
    {
        host.run(20);
    }

    private void advance(long millis) throws Exception
    {
        // Moves the looper clock, firing timers such as track ends and blinking, then delivers any
        // starts they cause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    /**
     * Offset and length come from the package, matching the transform set in setUp.
     */
    private DataSource asset(String path) throws IOException
    {
        try (AssetFileDescriptor afd = host.app.getAssets().openFd(path))
        {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    private static void media(DataSource source, int duration, int preparationDelay)
    {
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration, preparationDelay));
    }

    private View view(int id)
    {
        return screen.get().findViewById(id);
    }

    private String text(int id)
    {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private View row(int index)
    {
        View root = screen.get().getWindow().getDecorView();
        // RecyclerView creates view holders only for rows it lays out, so the window is given a
        // 480 by 1600 size first; a row that does not fit would yield null.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    /** The row's context menu item of that group; built as the adapter builds it where the adapter does not offer it (group 15, or pause/stop on another row). */
    private MenuItem rowItem(int index, int group)
    {
        // Builds the row's own context menu and takes the first item of that group.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
            {
                return menu.getItem(i);
            }
        }
        // A stand-alone item whose id is the row index.
        return new RoboMenu(screen.get()).add(group, index, 0, "");
    }

    private MenuItem menuItem(int id)
    {
        // The toolbar's menu, found by item id as onOptionsItemSelected expects.
        return ((Toolbar) view(R.id.toolbar)).getMenu().findItem(id);
    }
}
