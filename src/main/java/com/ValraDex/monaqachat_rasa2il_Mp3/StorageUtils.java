/*
 * Both checks read the current Environment state on every call and keep nothing, so their answers
 * can change between calls.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.os.Environment;

// Checks on the storage that holds the audio cache
public class StorageUtils {
    // true when external storage is mounted for reading and writing
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // true when downloads may start: the storage is writable and not full
    public static boolean isDownloadAllowed() {
        // Any free byte counts; the size of the coming download is not checked.
        return isExternalStorageAvailable() && Environment.getExternalStorageDirectory().getUsableSpace() > 0;
    }
}
