package com.telnoria.coba_kau_ingat_ingat_kembali_maulana_wijaya;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URI to a file with an HTTP GET, telling a listener of the progress.
 */
public final class UrlDownloader {
    public interface Listener {
        /**
         * The number of bytes to read before each progress report.
         */
        int getBufferSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long readBytes);

        void setTotalBytes(long size);
    }

    private UrlDownloader() {
    }

    /**
     * An error status, or a content type in the unacceptable list, is an IOException. A stop or a
     * failure leaves no partial file.
     */
    public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String contentType = connection.getContentType();
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[listener.getBufferSize()];
                long readBytes = 0;
                int count = 0;
                while (count >= 0) {
                    int filled = 0;
                    while (filled < buffer.length && (count = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                        filled += count;
                    }
                    out.write(buffer, 0, filled);
                    readBytes += filled;
                    if (listener.onProgress(readBytes)) {
                        return;
                    }
                }
                complete = true;
            } finally {
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
