/*
 * Runs each request on WorkerService's single worker thread. It opens the connection, rejects
 * error codes and unwanted content types, then streams the body to the file in reads of up to 64
 * KiB, with a progress broadcast after each read. The finally block closes the connection and
 * removes the file on every outcome but a full download.
 */
package com.vellalia.nabilachebanabila;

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
 * Fetches FROM_URI over HTTP or HTTPS into TO_PATH. Broadcasts DOWNLOADING, PROGRESS as bytes
 * arrive, then DOWNLOADED, ERROR or CANCELLED; a download that does not end leaves no file.
 */
public class FileDownloader extends WorkerService {

    public FileDownloader() {
        super(0);
    }

    @Override
    Intent work(Intent request) {
        File file = new File(request.getStringExtra("com.vellalia.nabilachebanabila.extra.TO_PATH"));
        // Without OVERWRITE, an existing file counts as done: there is no DOWNLOADING broadcast
        // and no network use.
        if (!request.getBooleanExtra("com.vellalia.nabilachebanabila.extra.OVERWRITE", false) && file.exists()) {
            return answer(request, "DOWNLOADED");
        }
        // report sends only while the request is unfinished, so nothing follows a CANCELLED sent
        // by onDestroy.
        report(request, answer(request, "DOWNLOADING"));

        HttpURLConnection connection = null;
        boolean complete = false;
        try {
            // A uri with a non-HTTP scheme, such as file:, fails this cast with a RuntimeException
            // and ends as ERROR.
            connection = (HttpURLConnection)new URL(request.getStringExtra("com.vellalia.nabilachebanabila.extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra("com.vellalia.nabilachebanabila.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            // Codes 400 and up are errors; a 404, for example, gives an ERROR_MESSAGE starting
            // "HTTP 404".
            if (code >= 400) {
                return error(request, "HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.vellalia.nabilachebanabila.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                return error(request, "Unacceptable content type " + type);
            }

            // This is -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // Checked before each write. The CANCELLED returned here is not broadcast,
                    // since onDestroy already answered the request, and finally deletes the
                    // partial file.
                    if (isDestroyed()) return answer(request, "CANCELLED");
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    Intent progress = answer(request, "PROGRESS");
                    progress.putExtra("com.vellalia.nabilachebanabila.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.vellalia.nabilachebanabila.extra.TOTAL_BYTES", totalBytes);
                    report(request, progress);
                }
            }
            complete = true;
            return answer(request, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            return error(request, e.toString());
        } finally {
            if (connection != null) connection.disconnect();
            // This also runs on the early error returns, so with OVERWRITE set a file that was
            // there before is removed too.
            if (!complete) file.delete();
        }
    }

    private Intent error(Intent request, String message) {
        return answer(request, "ERROR").putExtra("com.vellalia.nabilachebanabila.extra.ERROR_MESSAGE", message);
    }
}
