/*
 * Stand-in for the download library's failure reasons, written from the apps' calls: the
 * answer was an HTTP error status, the transfer broke off, or the file could not be written.
 */
package ir.siaray.downloadmanagerplus.enums;

public enum DownloadReason {
    /**
     * Three reasons only, while the system DownloadManager behind the library also reports other
     * causes, such as insufficient space or a missing storage device.
     */
    UNHANDLED_HTTP_CODE, HTTP_DATA_ERROR, FILE_ERROR
}
