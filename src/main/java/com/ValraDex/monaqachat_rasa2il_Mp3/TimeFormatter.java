/*
 * Stateless helpers: times always use Locale.US digits, while sizes follow the context's locale
 * through Formatter.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Formats playback times as "m:ss" and download sizes for the status line. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** 0 gives "0:00", 61000 gives "1:01", 3723000 gives "62:03"; a negative time gives "0:00". */
    public static String formatMillis(int millis) {
        // Whole seconds by truncation, so 1999 ms gives 0:01, and minutes are never folded into
        // hours.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatSeconds(int seconds) {
        // seconds × 1000 is int arithmetic and wraps above 2147483 seconds; 2147484 already gives
        // a negative product and so 0:00.
        return formatMillis(seconds * 1000);
    }

    /** Fills a format with two sizes, e.g. "Downloading %1$s of %2$s". */
    public static String formatDownloadProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes), Formatter.formatFileSize(context, totalBytes));
    }

    /** Fills a format with one size, e.g. "Downloading %1$s". */
    public static String formatDownloadSize(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /** Byte counts for a ProgressBar, whose int range a long byte count could overflow. */
    public static int toKilobytes(long bytes) {
        // Truncates, so 1023 bytes give 0 and 1536 give 1.
        return (int) (bytes / 1024);
    }
}
