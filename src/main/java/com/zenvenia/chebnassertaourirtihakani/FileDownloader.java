/*
 * Performs one HTTP download per start intent. It opens the connection, rejects non-2xx responses
 * and listed MIME types, and streams the body into a .part file while broadcasting progress. It
 * then renames that file to TO_PATH. DOWNLOADING is sent once the response is accepted, and the
 * work ends in DOWNLOADED, CANCELLED or ERROR. Cancellation is checked before every read, so
 * stopService ends the transfer within one buffer.
 */
package com.zenvenia.chebnassertaourirtihakani;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH. The file is written beside TO_PATH and moved there once whole,
 * so a failed or cancelled download leaves no partial file at TO_PATH. Every broadcast carries
 * the start intent's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT.
 */
public class FileDownloader extends CacheWorker {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File target = new File(intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.TO_PATH"));
        // The .part file sits beside the target in the same folder, so renameTo can move it in one
        // step.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // The cast fails for a URL whose scheme does not give an HTTP connection, and that
            // ClassCastException is caught below. A malformed URL surfaces as an IOException.
            connection = (HttpURLConnection) new URL(
                    intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("com.zenvenia.chebnassertaourirtihakani.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request, so the Accept header has to be set before this
            // line.
            int code = connection.getResponseCode();
            // Any code outside 200..299 ends with ERROR, for example "HTTP 404 Not Found". Nothing
            // has been written yet, so there is no .part file to remove.
            if (code < 200 || code >= 300) {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.zenvenia.chebnassertaourirtihakani.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                error(intent, "Unacceptable content type " + type);
                return;
            }
            // getContentLength is -1 when the server sends no length, and then no PROGRESS
            // broadcasts are sent.
            long total = connection.getContentLength();
            broadcast("com.zenvenia.chebnassertaourirtihakani.FileDownloader.broadcast.DOWNLOADING", intent);
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long percent = 0;
                int n;
                // cancelled is tested before each read, so after a stop at most one more buffer is
                // written.
                while (!cancelled && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // one event for each percent the bar moves
                    if (total > 0 && done * 100 / total > percent) {
                        // With a total of 200000, a first read of 8192 bytes gives 819200 / 200000
                        // = 4, which sends PROGRESS once. The next event comes only when done
                        // reaches 10000 bytes for 5. A read that jumps several percent sends just
                        // one event.
                        percent = done * 100 / total;
                        // The byte counts go on a copy of the start intent, so later broadcasts
                        // carry only the original extras.
                        broadcast("com.zenvenia.chebnassertaourirtihakani.FileDownloader.broadcast.PROGRESS", new Intent(intent)
                                .putExtra("com.zenvenia.chebnassertaourirtihakani.extra.PROGRESS_BYTES", done)
                                .putExtra("com.zenvenia.chebnassertaourirtihakani.extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                // Removes the partial file and leaves the target as it was.
                part.delete();
                broadcast("com.zenvenia.chebnassertaourirtihakani.FileDownloader.broadcast.CANCELLED", intent);
            } else if (part.renameTo(target)) {
                broadcast("com.zenvenia.chebnassertaourirtihakani.FileDownloader.broadcast.DOWNLOADED", intent);
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException | ClassCastException ex) {
            // Runs for any failure in the try, including one after a partial write. Deleting a
            // .part that was never created simply returns false.
            part.delete();
            error(intent, ex.toString());
        } finally {
            if (connection != null) {
                // In finally so the connection is released on every path, including the early
                // returns for HTTP status and content type.
                connection.disconnect();
            }
        }
    }

    private void error(Intent intent, String message) {
        // ERROR_MESSAGE, added to a copy of the start intent, holds the HTTP status line, the
        // rejected content type, or the exception's toString.
        broadcast("com.zenvenia.chebnassertaourirtihakani.FileDownloader.broadcast.ERROR", new Intent(intent)
                .putExtra("com.zenvenia.chebnassertaourirtihakani.extra.ERROR_MESSAGE", message));
    }
}
