/*
 * Opens an HTTP stream for a URL and reads it fully into memory, reporting progress to an optional
 * listener.
 */
package com.tortavia.clingsdk.network;

import com.tortavia.clingsdk.base.ClingLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlDownloader {
    private final String TAG = UrlDownloader.class.getSimpleName();
    private DownloadProgressListener progressListener = null;

    public InputStream openStream(String uri) throws IOException {
        URL url = new URL(uri);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        InputStream is = conn.getInputStream();
        // getContentLength returns -1 when the server sends no length.
        ClingLog.logDebugInfo(TAG, String.format("Got file size: %d", conn.getContentLength()));
        return is;
    }

    public void setProgressListener(DownloadProgressListener l) {
        this.progressListener = l;
    }

    /**
     * Reads one byte at a time and reports the running total after each byte, so a 3-byte body
     * produces onProgress(1), onProgress(2) and onProgress(3), then onFinished. The stream is
     * closed only on a normal end.
     */
    public byte[] readBytes(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        long progress = 0;
        while (true) {
            int b = is.read();
            if (b == -1) {
                break;
            }
            baos.write(b);

            progress++;
            if (progressListener != null) {
                progressListener.onProgress(progress);
            }
        }

        byte[] bytes = baos.toByteArray();
        baos.close();
        is.close();

        if (progressListener != null) progressListener.onFinished();

        return bytes;
    }
}
