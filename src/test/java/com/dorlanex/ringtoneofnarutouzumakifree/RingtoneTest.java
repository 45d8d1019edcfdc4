/*
 * Covers setting a track as ringtone, notification or alarm sound from the audio screen's context
 * menu. A fake media store records the rows inserted into it. App ops, the storage permission, the
 * storage state and the phone type are set on Robolectric's shadows to drive each case. The
 * success case follows the work to SetRingtoneService's broadcast, the copied file and the system
 * setting. The refusal cases check that a dialog, a permission request or a toast ends the flow
 * and no service is started.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import static com.dorlanex.ringtoneofnarutouzumakifree.TrackInfoTest.menuItem;
import static com.dorlanex.ringtoneofnarutouzumakifree.TrackInfoTest.openScreen;
import static com.dorlanex.ringtoneofnarutouzumakifree.TrackInfoTest.playlist;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Set as ringtone / notification / alarm from the audio screen's menu, and its refusals. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The media store as a target-SDK-28 app sees it (Robolectric's own refuses _data). */
    public static class MediaStoreFake extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(u, rows.size()); }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // Storage starts mounted in each test; only the last case removes it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid to allowed or errored, which is what the
     * write-settings check reads.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void alarmWithPermissionsPointsAtCopyOfTrack() throws Exception {
        // Registered under the media store authority so the app's inserts through the content
        // resolver reach this fake.
        MediaStoreFake media = Robolectric.setupContentProvider(MediaStoreFake.class, MediaStore.AUTHORITY);
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio369127 activity = openScreen();

        // SetRingtoneService reports its outcome as RINGTONE_SET or ERROR.
        String[] result = new String[1];
        // A one-slot array so the anonymous receiver can hand the action back to the test.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                result[0] = intent.getAction();
            }
        }, filter);
        // Menu group 3 is the alarm sound, ringtone type 4.
        activity.onContextItemSelected(menuItem(3, 0));
        AppHost.waitFor(() -> result[0] != null);
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, result[0]);
        Intent started = AppHost.delivered.stream()
                .filter(i -> SetRingtoneService.class.getName().equals(i.getComponent().getClassName())).findFirst().get();
        // 4 is RingtoneManager.TYPE_ALARM.
        assertEquals(4, started.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));

        ContentValues row = media.rows.get(0);
        // The first inserted row is flagged as an alarm, and its DATA column gives the path of the
        // copied file.
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), copy.getParentFile());
        // The copy holds the same bytes as the bundled asset.
        try (InputStream asset = app.getAssets().open(playlist(activity).folder + "/track1.wav")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        String alarm = Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT);
        // The alarm setting points at id 1, the id the fake gave the first insert.
        assertEquals(1, ContentUris.parseId(Uri.parse(alarm)));
    }

    @Test
    public void refusedPermissionsSetNothing() {
        allowWriteSettings(false);
        Audio369127 activity = openScreen();

        // Group 2 is the notification sound; with write settings refused, a dialog asks first.
        activity.onContextItemSelected(menuItem(2, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the dialog's click is handled and the settings screen is
        // started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Granted in the settings screen, but the storage permission is then refused.
        allowWriteSettings(true);
        // The screen rechecks write settings after returning from that screen and then asks for
        // storage with request code 2.
        shadowOf(activity).receiveResult(settings, 0, null);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});

        assertNull(shadowOf(app).getNextStartedService());
        // The notification sound setting was never written.
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void liveStreamMissingStorageAndNoPhoneAreRefused() {
        allowWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio369127 activity = openScreen();
        // The stream is appended after the three bundled tracks, so it is row 3 in the menu item
        // below.
        playlist(activity).items.add(TrackInfoTest.item("http://127.0.0.1:1/stream", "Radio", null, null, null, AudioItem.Type.LIVE_STREAM));

        activity.onContextItemSelected(menuItem(2, 3));
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());

        // With no phone radio, the ringtone choice (group 1) is refused.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(menuItem(1, 0));
        assertEquals("A ringtone can only be set on a phone", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onContextItemSelected(menuItem(3, 0));
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        // None of the three refusals started a service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
