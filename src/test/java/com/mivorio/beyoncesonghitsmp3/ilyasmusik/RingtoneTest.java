/*
 * Drives the screens' row context menus to set a track as ringtone, notification or alarm sound,
 * and checks what reaches MediaStore and RingtoneManager. Each test grants or refuses the
 * write-settings app op and storage permission, starts a screen, picks a row menu item and answers
 * any dialog or system screen. The chosen track then goes through SetRingtoneService, whose
 * RINGTONE_SET or ERROR broadcast is caught by a shared receiver. expectInsert() must be called
 * before each selection that should reach MediaStore. It registers the stream the next insert is
 * written to and advances the count that assertSound and mediaUri rely on.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as ringtone, notification or alarm sound from a started screen's row menu: the
 * permissions the screens ask for, their refusals, and SetRingtoneService's copy into MediaStore.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * The service's broadcast actions are this prefix plus "RINGTONE_SET" or "ERROR". The receiver
     * strips the prefix to keep just the name.
     */
    private static final String SERVICE = "com.mivorio.beyoncesonghitsmp3.ilyasmusik.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String SAMPLE = "http://example.org/audio/sample.mp3";
    /**
     * These are both the row menus' group ids and the request codes the screens use when asking
     * for storage, as the alarm test checks.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;

    private final List<String> results = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            results.add(intent.getAction().substring(SERVICE.length()));
        }
    };
    private Host host;
    private Web web;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /**
     * Number of MediaStore inserts expected so far. The n-th insert is expected at mediaUri(n).
     */
    private int inserts;

    @Before
    public void setUp() throws Exception
    {
        // The feed is served so a screen that expands its list on start can fill its rows.
        web = new Web().serve("example.org/podcast/feed.xml", "application/rss+xml", Web.FEED.getBytes("UTF-8"));
        host = new Host();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() throws Exception
    {
        // A test that fails midway leaves its screen open. Destroying it here and running the host
        // lets its last work finish before the receiver goes.
        if (controller != null)
        {
            controller.pause().stop().destroy();
            host.run(100);
        }
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        host.close();
        // Clearing the cache map stops a file marked downloaded in one test from being read in the
        // next.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        web.close();
    }

    @Test
    public void ringtoneFromAsset() throws Exception
    {
        grant(true, true);
        start(Audio554485.class);
        // Registered before selecting, since the service writes the sound while handling the
        // request.
        ByteArrayOutputStream out = expectInsert();
        // Row 0 of Audio554485 is its tone_c.wav asset, which must arrive byte for byte under
        // Ringtones.
        select(0, RINGTONE);
        assertEquals("RINGTONE_SET", awaitResult());
        assertSound(RingtoneManager.TYPE_RINGTONE, "Ringtones", "tone_c.wav", asset("Audio554485/tone_c.wav"), out);
        assertNull("the screen's receiver shows nothing", ShadowToast.getLatestToast());
    }

    @Test
    public void notificationFromUrlCacheAndFailure() throws Exception
    {
        byte[] web1 = "web audio".getBytes("UTF-8");
        web.serve("example.org/audio/sample.mp3", "audio/mpeg", web1);
        grant(true, true);
        start(Audio554480.class);
        ByteArrayOutputStream out = expectInsert();
        // Row 2 of Audio554480 is SAMPLE, which the service downloads once.
        select(2, NOTIFICATION);
        assertEquals("RINGTONE_SET", awaitResult());
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "Notifications", "sample.mp3", web1, out);
        assertEquals(Integer.valueOf(1), web.hits.get("example.org/audio/sample.mp3"));

        // A downloaded copy in the cache is read instead of the URL.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        assertNotNull(cache);
        File dir = CachePreferences.getCacheDir();
        dir.mkdirs();
        byte[] cached = "cached audio".getBytes("UTF-8");
        try (FileOutputStream file = new FileOutputStream(new File(dir, "sample.mp3")))
        {
            file.write(cached);
        }
        // Marking SAMPLE downloaded under the file's name makes the service read the cached bytes.
        // The hit count staying at 1 shows the URL was not fetched.
        cache.setFileName(SAMPLE, "sample.mp3");
        cache.setDownloaded(SAMPLE, true);
        out = expectInsert();
        select(2, NOTIFICATION);
        assertEquals("RINGTONE_SET", awaitResult());
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "Notifications", "sample.mp3", cached, out);
        assertEquals(Integer.valueOf(1), web.hits.get("example.org/audio/sample.mp3"));

        // Neither cached nor served: ERROR, the MediaStore entry is removed, the default stays.
        cache.setDownloaded(SAMPLE, false);
        web.answers.remove("example.org/audio/sample.mp3");
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
        // The service still inserts an entry before failing, so that URI is registered here and
        // then expected among the deleted ones.
        expectInsert();
        select(2, NOTIFICATION);
        assertEquals("ERROR", awaitResult());
        assertTrue(shadowOf(host.app.getContentResolver()).getDeletedUris().contains(mediaUri(inserts)));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void alarmAfterAskingForBothPermissions() throws Exception
    {
        // substring(12) removes "Audio554480/" or "Audio554485/" (12 characters each), leaving the
        // display name, e.g. "tone_a.wav".
        String[] assets = { "Audio554480/tone_a.wav", "Audio554485/tone_c.wav" };
        List<Class<? extends Activity>> screens = Arrays.asList(Audio554480.class, Audio554485.class);
        for (int i = 0; i < screens.size(); i++)
        {
            grant(false, false);
            start(screens.get(i));
            select(0, ALARM);
            // Without write-settings the screen first explains in a dialog. Accepting opens the
            // system write-settings screen for result code 50 with this package's URI.
            assertEquals(getString(R.string.write_settings_permission_request), click(AlertDialog.BUTTON_POSITIVE));
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(50, settings.requestCode);
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());

            // On return the screen checks the permission itself, so a RESULT_CANCELED result with
            // write-settings now allowed still moves on to asking for storage under the ALARM
            // code.
            grant(true, false);
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(ALARM, request.requestCode);
            assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);

            grant(true, true);
            ByteArrayOutputStream out = expectInsert();
            // Granting storage starts the service for the remembered row and type.
            screen.onRequestPermissionsResult(ALARM, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
            assertEquals("RINGTONE_SET", awaitResult());
            assertSound(RingtoneManager.TYPE_ALARM, "Alarms", assets[i].substring(12), asset(assets[i]), out);
            stop();
        }
    }

    @Test
    public void refusals() throws Exception
    {
        for (Class<? extends Activity> type : Arrays.asList(Audio554480.class, Audio554485.class))
        {
            // Write-settings refused in the dialog, then on the system screen: nothing is asked next.
            grant(false, false);
            start(type);
            select(0, NOTIFICATION);
            // Refusing in the dialog opens no system screen.
            click(AlertDialog.BUTTON_NEGATIVE);
            assertNull(shadowOf(screen).getNextStartedActivityForResult());
            select(0, NOTIFICATION);
            click(AlertDialog.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            // Returning while write-settings is still refused drops the request, so the later
            // RESULT_OK return after a grant asks for nothing.
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            grant(true, false);
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
            assertNull(shadowOf(screen).getLastRequestedPermission());

            // Storage: the rationale first; cancel asks nothing, OK asks, and a refusal drops the
            // request, so a late grant sets nothing.
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
            select(0, NOTIFICATION);
            assertEquals(getString(R.string.file_save_permission_request), click(AlertDialog.BUTTON_NEGATIVE));
            assertNull(shadowOf(screen).getLastRequestedPermission());
            select(0, NOTIFICATION);
            click(AlertDialog.BUTTON_POSITIVE);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(NOTIFICATION, request.requestCode);
            // The refusal drops the request, so the grant that follows finds nothing to set and
            // starts no service.
            screen.onRequestPermissionsResult(NOTIFICATION, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
            screen.onRequestPermissionsResult(NOTIFICATION, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
            assertNull(shadowOf(host.app).peekNextStartedService());

            // Granted, but a live stream, no telephony, or no external storage.
            grant(true, true);
            // A live stream is refused with a toast before any permission or service step.
            select(liveRow(), ALARM);
            assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
            // With no phone, ringtone items are left out of the menu while notification items
            // stay.
            shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertNull(menuItem(0, RINGTONE));
            assertNotNull(menuItem(0, NOTIFICATION));
            // With external storage removed, the screen refuses with a toast and starts nothing.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            select(0, NOTIFICATION);
            assertEquals("No external storage to save the notification sound on", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(host.app).peekNextStartedService());
            assertTrue(results.isEmpty());
            // Phone type and storage state are restored for the next screen in the loop.
            shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            stop();
        }
    }

    private void grant(boolean writeSettings, boolean storage)
    {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // Write-settings is governed by this app op, which Settings.System.canWrite reads, as the
        // last assertion confirms.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage)
        {
            shadowOf(host.app).grantPermissions(STORAGE);
        }
        else
        {
            shadowOf(host.app).denyPermissions(STORAGE);
        }
        assertEquals(writeSettings, Settings.System.canWrite(host.app));
    }

    private void start(Class<? extends Activity> type) throws Exception
    {
        controller = Robolectric.buildActivity(type).setup();
        screen = controller.get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Waits up to 300 rounds of 20 until at least three rows are laid out and no started
        // service is still queued, so the screen's own list work is done before menus are used.
        for (int i = 0; i < 300 && (list.getChildCount() < 3 || shadowOf(host.app).peekNextStartedService() != null); i++)
        {
            host.run(20);
        }
        assertTrue(list.getChildCount() >= 3);
    }

    private void stop() throws Exception
    {
        // The system's record of started activities outlives the screen.
        while (shadowOf(screen).getNextStartedActivityForResult() != null)
        {
        }
        controller.pause().stop().destroy();
        controller = null;
        host.run(100);
    }

    private MenuItem menuItem(int row, int group)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Builds the row's context menu as a long press would and returns the first item in the
        // group, checking its id is the row. Returns null when the screen left that group out.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getGroupId() == group)
            {
                assertEquals(row, menu.getItem(i).getItemId());
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int row, int group) throws Exception
    {
        // Resetting toasts first means a toast read afterwards came from this selection.
        ShadowToast.reset();
        assertTrue(screen.onContextItemSelected(menuItem(row, group)));
        // Idling the main looper runs what the selection posted, such as a dialog or toast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int liveRow()
    {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++)
        {
            // The first row whose stream is live. The test fails if there is none.
            if (adapter.getItem(i).streamInfo.isLive())
            {
                return i;
            }
        }
        throw new AssertionError("no live stream");
    }

    /** Clicks a button of the dialog on screen and returns its message. */
    private String click(int button)
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must be showing before the click and gone after it. Idling runs the work the
        // click posted.
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return message;
    }

    private String getString(int id)
    {
        return host.app.getString(id);
    }

    private static Uri mediaUri(int id)
    {
        // For example, mediaUri(2) is EXTERNAL_CONTENT_URI followed by "/2".
        return Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id);
    }

    /** Takes what the service writes to the next MediaStore entry, as the system would. */
    private ByteArrayOutputStream expectInsert()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Increments first, so the registered URI is the one the next insert is expected at.
        shadowOf(host.app.getContentResolver()).registerOutputStream(mediaUri(++inserts), out);
        return out;
    }

    private String awaitResult() throws Exception
    {
        // Waits up to 250 rounds of 20 for a broadcast. Exactly one must arrive, and it is removed
        // so the next call waits for a new one.
        for (int i = 0; i < 250 && results.isEmpty(); i++)
        {
            host.run(20);
        }
        assertEquals(1, results.size());
        return results.remove(0);
    }

    private void assertSound(int type, String folder, String name, byte[] audio, ByteArrayOutputStream out)
    {
        List<ShadowContentResolver.InsertStatement> inserted = shadowOf(host.app.getContentResolver()).getInsertStatements();
        // The insert count must match the expectations. Then the latest insert's values are
        // checked: folder, name, and that only the flag matching the type is true.
        assertEquals(inserts, inserted.size());
        ContentValues values = inserted.get(inserts - 1).getContentValues();
        assertEquals(folder, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(name, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(type == RingtoneManager.TYPE_RINGTONE, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(type == RingtoneManager.TYPE_ALARM, values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertArrayEquals(audio, out.toByteArray());
        // The type's default sound now points at the new entry.
        assertEquals(mediaUri(inserts), RingtoneManager.getActualDefaultRingtoneUri(host.app, type));
    }

    private byte[] asset(String path) throws Exception
    {
        try (InputStream in = host.app.getAssets().open(path))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the asset, so the loop stops there.
            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
