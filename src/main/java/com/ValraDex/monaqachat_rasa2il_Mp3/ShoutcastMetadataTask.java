/*
 * execute(url) runs load on a worker thread, which either returns parsed TrackMetadata or records
 * a message and code through fail and returns null; onPostExecute then picks the callback method
 * on the main thread by that null. error and errorCode mean something only after a null result,
 * and AsyncTask makes the worker's writes visible to onPostExecute.
 */
package com.ValraDex.monaqachat_rasa2il_Mp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Asks a live stream's server for the stream's status: an HTTP GET of 7.html on the stream's host,
 * the SHOUTcast status page. Executed with the stream's URL.
 */
public class ShoutcastMetadataTask extends TrackLoadTask<String, TrackMetadata> {

    /** Answered on the main thread; onError gets the page or message and a code (below). */
    public interface DownloadCallback {
        void onDownloaded(TrackMetadata metadata);

        /**
         * code: the HTTP status when the server refused; -1 the page is not a stream status (the
         * server will not give one); -2 the server could not be reached or read; -3 the URL is not an
         * HTTP address.
         */
        void onError(String message, int code);
    }

    private final DownloadCallback callback;
    private String error;
    private int errorCode;

    public ShoutcastMetadataTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata load(String url) {
        HttpURLConnection connection = null;
        try {
            // The absolute path /7.html replaces the stream's path but keeps scheme, host and
            // port, so a stream at port 8000 with path /live is asked for /7.html on port 8000; a
            // non-HTTP scheme yields another connection class and is caught as ClassCastException.
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // a SHOUTcast server answers a media player with the stream itself, a browser with the page
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            final int status = connection.getResponseCode();
            // Statuses of 400 and up are read from the error stream, which may be null; read then
            // gives "" and the code alone reports the failure.
            final String page = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
            if (status != HttpURLConnection.HTTP_OK) {
                return fail(page, status);
            }
            final TrackMetadata metadata = TrackMetadata.parse(page);
            // A 200 page that does not parse is reported with code -1 and the page text as its
            // message.
            return metadata != null ? metadata : fail(page, -1);
        } catch (MalformedURLException | ClassCastException e) {
            return fail(url, -3);
        } catch (IOException e) {
            return fail(String.valueOf(e.getMessage()), -2);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata != null) {
            callback.onDownloaded(metadata);
        } else {
            callback.onError(error, errorCode);
        }
    }

    private TrackMetadata fail(String message, int code) {
        error = message;
        errorCode = code;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            // The cap is checked before each write, so up to one more buffer can land: at 65535
            // bytes a full read of 4096 still goes in, ending at 69631.
            for (int n; (n = in.read(buffer)) > 0 && out.size() < 65536; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
