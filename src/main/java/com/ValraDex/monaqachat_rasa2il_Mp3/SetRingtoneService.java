/*
 * Runs on the IntentService's worker thread, one intent at a time: onHandleIntent reads the item,
 * folder and type; setAsDefault picks the folder, fills the media-store values, copies the track
 * through copy and sets the default; and any IOException or RuntimeException along the way becomes
 * the ERROR answer instead of a crash. Nothing is kept between intents.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist track as the default ringtone, notification sound or alarm sound: copies it out
 * (from the assets under AUDIO_FOLDER, or from the web) into the shared Ringtones, Notifications or
 * Alarms folder as an entry of the media store and makes it the default of RINGTONE_TYPE (a
 * RingtoneManager type). Answers with the local broadcast RINGTONE_SET (RINGTONE_URI), or ERROR
 * (ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.ValraDex.monaqachat_rasa2il_Mp3.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    public static final String RINGTONE_URI = PREFIX + "RINGTONE_URI";
    public static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // AUDIO_ITEM is required: without it item is null and setAsDefault throws, which is
        // answered as ERROR.
        final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        final String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing RINGTONE_TYPE means a ringtone; any type other than alarm or notification also
        // lands in the Ringtones folder.
        final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent answer;
        try {
            final Uri uri = setAsDefault(item, folder, type);
            // uri is never null here, because setAsDefault throws instead of returning null.
            answer = new Intent(RINGTONE_SET).putExtra(RINGTONE_URI, uri.toString());
        } catch (IOException | RuntimeException e) {
            // getMessage may be null, so String.valueOf turns it into the text "null" rather than
            // leaving the extra unset.
            answer = new Intent(ERROR).putExtra(ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        // With a category set, a receiver's IntentFilter must list CATEGORY_DEFAULT to match.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    private Uri setAsDefault(AudioItem item, String folder, int type) throws IOException {
        final String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // Only the last path segment is kept: an address ending in /music/song.mp3 gives song.mp3
        // for both the file and the display name.
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The extension is everything after the last dot; with no dot, lastIndexOf gives -1, the
        // whole name is looked up and no MIME type may be found.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
        // Exactly one of the three flags is true for the alarm, notification and ringtone types;
        // for any other type all three are false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        final Uri uri;
        if (Build.VERSION.SDK_INT >= 29) {
            // shared storage is the media store's: it makes the file in the folder, the copy goes into it
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("The media store took no entry for " + name);
            }
            try {
                copy(item, folder, getContentResolver().openOutputStream(uri));
            } catch (IOException e) {
                // A failed copy removes the entry again, so no empty sound is left in the store.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
        } else {
            final File dir = Environment.getExternalStoragePublicDirectory(dirName);
            // Below API level 29 the folder is written directly and is created when missing.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot make " + dir);
            }
            final File file = new File(dir, name);
            try {
                copy(item, folder, new FileOutputStream(file));
            } catch (IOException e) {
                // A partly written file is removed before the error is passed on.
                file.delete();
                throw e;
            }
            // the copy replaces any earlier entry of the same file
            final Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getPath());
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getPath()});
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            uri = getContentResolver().insert(table, values);
            if (uri == null) {
                throw new IOException("The media store took no entry for " + file);
            }
        }
        // Both branches reach this line only with a non-null uri, so the default always points at
        // the new entry.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }

    /** Copies the track (from the assets under folder, or from the web) into out, and closes both. */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        try {
            // An asset path is folder/uri when folder is non-empty, for example folder audio and
            // uri a.mp3 give audio/a.mp3; anything that is not an asset is opened as a URL.
            final InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            try {
                final byte[] buffer = new byte[8192];
                // Reading stops at the end of the stream, where read returns -1.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } finally {
            // out is closed even when the input cannot be opened, so the caller never has to close
            // it.
            out.close();
        }
    }
}
