/*
 * Turns a request intent into a system sound. onHandleIntent checks the extras, then copies the
 * track into the public folder for the type: a download for remote items, an asset copy otherwise.
 * It then inserts the file into the media store through addToMediaStore and sets the returned uri
 * as the default. Each failing step broadcasts ACTION_ERROR and stops, and a null intent
 * broadcasts nothing.
 */
package com.dorlanex.ringtoneofnarutouzumakifree;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store and makes it the system default of that type. The outcome is broadcast locally as
 * RINGTONE_SET or ERROR (with the message in extra.ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.dorlanex.ringtoneofnarutouzumakifree.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.dorlanex.ringtoneofnarutouzumakifree.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.dorlanex.ringtoneofnarutouzumakifree.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.dorlanex.ringtoneofnarutouzumakifree.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.dorlanex.ringtoneofnarutouzumakifree.SetRingtoneService.ERROR";
    public static final String EXTRA_ERROR_MESSAGE = "com.dorlanex.ringtoneofnarutouzumakifree.extra.ERROR_MESSAGE";

    /**
     * The name is given to IntentService's worker thread, on which onHandleIntent runs for one
     * intent at a time.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type gives 0, which getDirectory maps to null, so the request fails as invalid
        // parameters.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        String directory = getDirectory(type);
        if (audioItem == null || audioItem.uri == null || audioItem.uri.length() == 0 || directory == null) {
            this.sendError(this.getString(R.string.error_invalid_parameters));
            return;
        }
        // After the check, type is 1, 2 or 4, so anything not a ringtone or notification here is
        // an alarm.
        String typeName = this.getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The copy keeps the uri's last segment as its name, e.g. "sounds/theme.mp3" gives
        // theme.mp3; with no segment it is named "ringtone".
        String name = Uri.parse(audioItem.uri).getLastPathSegment();
        File file = new File(dir, name != null && name.length() > 0 ? name : "ringtone");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            if (audioItem.isRemote()) {
                HttpDownloader.download(audioItem.uri, file, null, null, null);
            } else {
                // Assets are looked up under the folder when one is given: folder "audio" and uri
                // "theme.mp3" open "audio/theme.mp3".
                copyAsset(folder != null && folder.length() > 0 ? folder + "/" + audioItem.uri : audioItem.uri, file);
            }
        } catch (IOException e) {
            // Removes a partly written copy so the failed request doesn't leave it in the folder.
            file.delete();
            this.sendError(this.getString(R.string.ringtone_unable_to_copy, typeName, e.getMessage()));
            return;
        }
        try {
            // Runs only once the file is complete, as the new row points at its path.
            Uri ringtoneUri = this.addToMediaStore(file, audioItem, type);
            if (ringtoneUri == null) {
                throw new IllegalStateException("insert gave no uri");
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
        } catch (RuntimeException e) {
            // SecurityException without the write-settings access, or a media store refusal.
            this.sendError(this.getString(R.string.ringtone_unable_to_set, typeName, e.getMessage()));
            return;
        }
        this.send(new Intent(ACTION_RINGTONE_SET));
    }

    /** The public folder of ringtone type 1, 2 or 4; null for any other type. */
    static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Streams the asset in 8 KB chunks into file, creating or truncating it; the nested finally
     * blocks close the output and then the input even when a read or write fails.
     */
    private void copyAsset(String path, File file) throws IOException {
        InputStream in = this.getAssets().open(path);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private Uri addToMediaStore(File file, AudioItem audioItem, int type) {
        String path = file.getAbsolutePath();
        // Picks the media store table for the path's storage; the external audio table is used
        // when none is given.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        if (contentUri == null) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        ContentResolver resolver = this.getContentResolver();
        // A row left from an earlier copy to the same path is replaced.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, audioItem.title != null && audioItem.title.length() > 0 ? audioItem.title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Only the flag matching type is true, so the row is marked for just the one kind of sound
        // being set.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // A null result means the provider refused the row; onHandleIntent turns it into an error
        // broadcast.
        return resolver.insert(contentUri, values);
    }

    private void sendError(String message) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        this.send(intent);
    }

    private void send(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their IntentFilter, since a filter matches only
        // if it holds every category of the intent.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast stays inside the app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
