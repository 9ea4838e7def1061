/*
 * Downloads a single URL to a single file for each request, running on the worker thread. It
 * reports DOWNLOADING first and skips the network when the file already exists and overwriting is
 * not requested. A response other than 200, or a content type from the request's unacceptable
 * list, ends in ERROR. While the body is copied, PROGRESS is broadcast at most every 500 ms, and
 * the result is DOWNLOADED, CANCELLED or ERROR.
 */
package com.Ixlalor.songs.PrincessShahrzad;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one URL to a file per request: DOWNLOADING, PROGRESS now and then, then DOWNLOADED,
 * or ERROR with a message, or CANCELLED. A failed or cancelled download leaves no partial file.
 */
public class FileDownloader extends AudioCacheWorker {

    /**
     * Least time between two progress broadcasts.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader() {
        // Not run in the foreground; the worker's cancel action stops the copy between chunks.
        super("FileDownloader", false);
    }

    @Override
    protected void handleRequest(Intent request) {
        reply("DOWNLOADING", request);
        File file = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // An existing file counts as downloaded unless the overwrite extra is true.
        if (file.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            reply("DOWNLOADED", request);
            return;
        }
        String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any code other than 200 becomes ERROR with a message holding the code and the URL,
            // for example "HTTP 404: <url>".
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                error(request, "HTTP " + code + ": " + uri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                error(request, "Unacceptable content type " + type + ": " + uri);
                return;
            }
            // The total length is -1 when the server sends none, and that value is passed on as
            // TOTAL_BYTES.
            if (copy(connection.getInputStream(), file, connection.getContentLengthLong(), request)) {
                reply("DOWNLOADED", request);
            }
            else {
                // A cancelled copy leaves only a partial file, so it is removed before CANCELLED
                // is sent.
                file.delete();
                reply("CANCELLED", request);
            }
        }
        catch (IOException e) {
            // Any I/O failure, whether while connecting or copying, deletes the target file before
            // ERROR is sent.
            file.delete();
            error(request, e.toString());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes the body to the file, reporting progress. Returns false when cancelled.
     */
    private boolean copy(InputStream in, File file, long total, Intent request) throws IOException {
        // Opening the stream truncates an existing file, which matters when overwrite is true.
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            long lastReport = 0;
            int n;
            while ((n = in.read(buffer)) >= 0) {
                // Checked after each read, so a cancel takes effect at the next chunk and that
                // chunk is not written.
                if (cancelled) {
                    return false;
                }
                out.write(buffer, 0, n);
                done += n;
                long now = System.currentTimeMillis();
                // lastReport starts at 0, so the first chunk is reported at once. With one chunk
                // every 100 ms, every fifth chunk is reported after that.
                if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                    lastReport = now;
                    // Copying the request puts the progress extras only on this broadcast and
                    // keeps them off the original request.
                    reply("PROGRESS", new Intent(request)
                        .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                        .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                }
            }
            // This catches a cancel that arrives between the last chunk and the end of the stream.
            return !cancelled;
        }
        finally {
            // Both streams are closed even when the copy throws or returns early.
            out.close();
            in.close();
        }
    }

    private void error(Intent request, String message) {
        reply("ERROR", new Intent(request).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    }
}
