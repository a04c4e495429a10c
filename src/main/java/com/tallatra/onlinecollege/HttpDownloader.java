/*
 * Downloads one HTTP resource into a file. download checks the status code and the MIME type
 * before it opens the file, then streams the body in 8 KB reads and reports progress to the
 * listener every getChunkSize bytes, letting the listener's return value stop the transfer. The
 * connection is always disconnected, and an incomplete file is deleted.
 */
package com.tallatra.onlinecollege;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file, reporting progress to a listener that can stop the transfer.
 */
public final class HttpDownloader {

    interface ProgressListener {
        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long transferred);

        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Returns true when the whole body was written to file, false when the listener stopped it.
     * A stopped or failed download leaves no file behind, so a partial file is never taken for a
     * finished one.
     */
    static boolean download(String fromUri, File file, String acceptHeader,
                            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // Any status other than 200 throws before the file is opened, so an existing file at
            // that path is left untouched.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Only the part before any parameters is compared, after lowercasing: "Audio/MPEG;
                // charset=x" becomes "audio/mpeg". The collection must therefore hold lowercase
                // types.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
                }
            }
            // getContentLength returns -1 when the length is unknown or beyond the int range, and
            // that reaches the listener as 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            // This flag turns true only after the loop and the last report finish without a stop.
            // An exception from reading, writing or the listener leaves it false, so the finally
            // block deletes the file.
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long transferred = 0;
                long reported = 0;
                int n;
                boolean stopped = false;
                // The stop flag is tested before the next read, so after a stop no more bytes are
                // read or written.
                while (!stopped && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    transferred += n;
                    // A report is made once at least getChunkSize bytes have arrived since the
                    // last one. With full 8192-byte reads and a chunk size of 100000, the first
                    // report comes at 106496 bytes. A chunk size of 0 or less reports after every
                    // read.
                    if (transferred - reported >= listener.getChunkSize()) {
                        reported = transferred;
                        stopped = listener.onProgress(transferred);
                    }
                }
                // This reports the tail that is smaller than a chunk, so the listener always sees
                // the final total; this last call can still stop and discard the download.
                if (!stopped && transferred > reported) {
                    stopped = listener.onProgress(transferred);
                }
                complete = !stopped;
            } finally {
                out.close();
                in.close();
                if (!complete) {
                    file.delete();
                }
            }
            return complete;
        } finally {
            connection.disconnect();
        }
    }
}
