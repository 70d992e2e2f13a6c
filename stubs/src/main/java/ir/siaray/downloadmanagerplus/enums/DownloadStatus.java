/*
 * Stand-in for the download library's status, written from the apps' calls. NONE means the token
 * was never started.
 */
package ir.siaray.downloadmanagerplus.enums;

public enum DownloadStatus {
    NONE, PENDING, RUNNING, PAUSED, SUCCESSFUL, FAILED, CANCELED
}
