/*
 * Checks setting a track as the ringtone, alarm or notification sound from the context menu of
 * Audio591412, through the broadcasts and the sound files and media store rows left behind. Before
 * each test the device gets mounted external storage, the storage permission, WRITE_SETTINGS
 * allowed through app ops, and LegacyMediaStore registered under the media store authority. Each
 * test then changes one of these to see a refusal, a dialog or a permission request. Broadcasts
 * are recorded as the action minus PREFIX, so as RINGTONE_SET or ERROR.
 */
package com.valvoria.aishanahlaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String PREFIX = "com.valvoria.aishanahlaoffline.SetRingtoneService.";
    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();

    /**
     * The media store as an app that targets SDK 28 has it on a device: legacy storage, which takes
     * the file's path. Robolectric's own media provider refuses a path, as for newer apps.
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Values of the latest insert, which tests read for the file path and the sound flags.
         */
        ContentValues lastInsert;
        /**
         * Pre-incremented, so the first insert gets id 1, as the bundled-track test expects in the
         * default ringtone Uri.
         */
        private long lastId;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            lastInsert = values;
            // The new row's Uri is the insert Uri with the next id appended.
            return ContentUris.withAppendedId(uri, ++lastId);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // No rows are kept: a query returns null, and updates and deletes change nothing.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * A new provider for each test, registered in the method below.
     */
    private final LegacyMediaStore mediaStore = new LegacyMediaStore();

    @Before
    public void deviceWithStorageAndPermissions() {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);
        // One receiver for each of the two actions.
        for (String action : new String[]{"RINGTONE_SET", "ERROR"}) {
            LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent.getAction().substring(PREFIX.length()));
                }
            }, Screens.filter(PREFIX + action));
        }
    }

    private void allowWriteSettings(boolean allowed) {
        // WRITE_SETTINGS is controlled through app ops for this uid and package, not as a runtime
        // permission; MODE_ERRORED refuses it.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private ContentValues lastInsert() {
        return mediaStore.lastInsert;
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(Audio591412 activity, int group, int position) {
        // A bare menu item with only an id and a group, passed straight to onContextItemSelected;
        // position becomes its item id.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private void assertRefused(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A refused request must start no service.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    /**
     * The user's answer to the storage permission request, handed back as Android does.
     */
    private static void answerPermissionRequest(Audio591412 activity, int result) {
        // Robolectric records a permission request as an activity started for result. Its
        // permission names are echoed back with a single result, as the result intent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                        request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void aBundledTrackBecomesTheRingtone() throws Exception {
        Audio591412 activity = host.start().get();
        Screens.choose(activity, 0, R.string.audio_context_menu_ringtone);
        host.pump();
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        // Row 0's bundled file is copied to the public ringtones directory as track_1.wav.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "track_1.wav");
        assertTrue(file.length() > 0);
        // The media store row is given the copied file's absolute path.
        assertEquals(file.getAbsolutePath(), lastInsert().getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(lastInsert().getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone is the table Uri for that path with id 1, the first insert.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), 1),
                ringtone);
    }

    @Test
    public void aRemoteTrackBecomesTheAlarmSound() throws Exception {
        // A three-byte local file saved as a REMOTE item; the same three bytes are expected in the
        // alarms directory.
        File remote = new File(host.app.getCacheDir(), "remote.mp3");
        Files.write(remote.toPath(), new byte[]{1, 2, 3});
        Screens.savePlaylist(host.app, "REMOTE", remote.toURI().toString());
        Audio591412 activity = host.start().get();
        Screens.choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        host.pump();
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        assertEquals(3, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "remote.mp3").length());
        assertTrue(lastInsert().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void aFailureInTheServiceIsBroadcast() {
        Audio591412 activity = host.start().get();
        // A missing file makes the service broadcast ERROR and leaves the notification sound
        // unset.
        host.audioService.getPlaylist().getItem(1).uri = "missing.wav";
        Screens.choose(activity, 1, R.string.audio_context_menu_notification_sound);
        host.pump();
        assertEquals(List.of("ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusalsShowTheirToastAndStartNothing() throws Exception {
        // Built without Host's start, with its service starts cleared and no pump, so this screen
        // has no playlist when the item is chosen.
        Audio591412 waiting = Robolectric.buildActivity(Audio591412.class).setup().get();
        shadowOf(host.app).clearStartedServices();
        select(waiting, 3, 0);
        assertRefused("No playlist");

        Audio591412 activity = host.start().get();
        // Position 7 is past the three rows.
        select(activity, 3, 7);
        assertRefused("Could not get the selected item");

        // With phone type NONE, the request chosen through group 1 is refused.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(activity, 1, 0);
        assertRefused("This device has no phone to ring");

        // With storage removed, the alarm choice is refused before anything starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Screens.choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertRefused("Unable to set the alarm sound: no external storage");

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is back, but the playlist's first item is now a live stream, which is refused as
        // a sound.
        Screens.savePlaylist(host.app, "LIVE_STREAM", "http://127.0.0.1:9/live");
        activity = host.start().get();
        Screens.choose(activity, 0, R.string.audio_context_menu_notification_sound);
        assertRefused("Unable to set a live stream as the notification sound");
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenIsOpenedAndTheRequestResumed() {
        // Without WRITE_SETTINGS, choosing the ringtone shows a dialog first; confirming opens the
        // system settings screen for this package.
        allowWriteSettings(false);
        Audio591412 activity = host.start().get();
        Screens.choose(activity, 2, R.string.audio_context_menu_ringtone);
        confirm();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.valvoria.aishanahlaoffline", settings.getDataString());

        // Allowed while that screen is open; its result resumes the held request, and row 2's
        // file, track_3.wav, is written.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.pump();
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "track_3.wav").exists());
    }

    @Test
    public void withoutStoragePermissionItIsAskedForAndTheAnswerResumesOrDropsTheRequest() {
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio591412 activity = host.start().get();

        Screens.choose(activity, 0, R.string.audio_context_menu_notification_sound);
        // Without the storage permission and with no rationale due, the request is made at once
        // with code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Denied: the held request is dropped and nothing is broadcast.
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        host.pump();
        assertEquals(List.of(), broadcasts);

        // With a rationale due, the alarm choice first shows the explanation dialog; confirming
        // asks again with code 3, and granting resumes the request.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Screens.choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("Storage access is needed to save the sound.", ShadowDialog.getLatestDialog()
                .<android.widget.TextView>findViewById(android.R.id.message).getText().toString());
        confirm();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermissionRequest(activity, PackageManager.PERMISSION_GRANTED);
        host.pump();
        assertEquals(List.of("RINGTONE_SET"), broadcasts);
    }
}
