/*
 * Receives running byte counts during a download, followed by one completion call.
 */
package com.tortavia.clingsdk.network;

public interface DownloadProgressListener {
    void onProgress(long alreadyDownloadedLength);
    void onFinished();
}
