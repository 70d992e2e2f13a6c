/*
 * Stand-in for the download library's listener, written from the apps' calls. Every call comes on
 * the main thread; id is the download's number, sizes are in bytes (total -1 when unknown).
 */
package ir.siaray.downloadmanagerplus.interfaces;

import ir.siaray.downloadmanagerplus.enums.DownloadReason;

public interface DownloadListener {

    void onComplete(int id);

    void onPause(int percent, DownloadReason reason, int downloadedBytes, int totalBytes);

    void onPending(int percent, int downloadedBytes, int totalBytes);

    void onFail(int id, DownloadReason reason, int httpStatusCode, int systemErrorCode);

    void onCancel(int id, int downloadedBytes);

    /** speed in KB per second */
    void onRunning(int percent, int downloadedBytes, int totalBytes, float speed);
}
