/*
 * Stand-in for the download library's Downloader, written from the apps' calls. It fetches the
 * URL itself on a background thread (the host's DownloadManager transfers nothing here) into
 * <external storage>/<dirType>/<subPath>, reports to the listener on the main thread, and keeps
 * each download's status under its token for getStatus() and cancel().
 */
package ir.siaray.downloadmanagerplus.classes;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ir.siaray.downloadmanagerplus.enums.DownloadReason;
import ir.siaray.downloadmanagerplus.enums.DownloadStatus;
import ir.siaray.downloadmanagerplus.interfaces.DownloadListener;

public class Downloader {

    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Statuses live only in this static map, so they vanish with the process, while the system
     * DownloadManager keeps its downloads and their states across restarts.
     */
    private static final Map<String, Task> tasks = new ConcurrentHashMap<>();
    private static final AtomicInteger lastId = new AtomicInteger();

    private final Context context;
    private DownloadListener listener;
    private String url;
    private String token;
    private String dirType;
    private String subPath;
    private boolean scan;

    private Downloader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Downloader getInstance(Context context) {
        return new Downloader(context);
    }

    public Downloader setListener(DownloadListener listener) {
        this.listener = listener;
        return this;
    }

    public Downloader setUrl(String url) {
        this.url = url;
        return this;
    }

    /** The key of this download for getStatus() and cancel(). */
    public Downloader setToken(String token) {
        this.token = token;
        return this;
    }

    /** Saves to <external storage>/dirType/subPath, e.g. Download/name.mp3. */
    public Downloader setDestinationDir(String dirType, String subPath) {
        this.dirType = dirType;
        this.subPath = subPath;
        return this;
    }

    /** The finished file is handed to the media scanner. */
    public Downloader setScanningByMediaScanner(boolean scan) {
        this.scan = scan;
        return this;
    }

    // The settings below steer the system DownloadManager's queue, network choice and
    // notification; the direct transfer has no use for them.

    public Downloader setKeptAllDownload(boolean kept) {
        return this;
    }

    public Downloader setAllowedOverRoaming(boolean allowed) {
        return this;
    }

    public Downloader setAllowedOverMetered(boolean allowed) {
        return this;
    }

    public Downloader setAllowedNetworkTypes(int flags) {
        return this;
    }

    public Downloader setVisibleInDownloadsUi(boolean visible) {
        return this;
    }

    public Downloader setNotificationVisibility(int visibility) {
        return this;
    }

    public Downloader setNotificationTitle(String title) {
        return this;
    }

    public Downloader setDescription(String description) {
        return this;
    }

    /** Starts the download; an earlier download of the same token is forgotten. */
    public void start() {
        // the public folder of dirType, as a device lays it out (Robolectric puts
        // getExternalStoragePublicDirectory elsewhere)
        File file = new File(new File(Environment.getExternalStorageDirectory(), dirType), subPath);
        Task task = new Task(lastId.incrementAndGet(), url, file, listener, scan ? context : null);
        tasks.put(token != null ? token : url, task);
        Thread thread = new Thread(task, "download-" + task.id);
        thread.setDaemon(true);
        thread.start();
    }

    public DownloadStatus getStatus(String token) {
        Task task = token == null ? null : tasks.get(token);
        return task == null ? DownloadStatus.NONE : task.status;
    }

    /** Stops a pending or running download; its partial file is removed. */
    public void cancel(String token) {
        Task task = token == null ? null : tasks.get(token);
        if (task != null) {
            task.cancel();
        }
    }

    private static class Task implements Runnable {
        final int id;
        final String url;
        final File file;
        final DownloadListener listener;
        final Context scanContext;
        final Handler handler = new Handler(Looper.getMainLooper());
        volatile DownloadStatus status = DownloadStatus.PENDING;
        volatile HttpURLConnection connection;

        Task(int id, String url, File file, DownloadListener listener, Context scanContext) {
            this.id = id;
            this.url = url;
            this.file = file;
            this.listener = listener;
            this.scanContext = scanContext;
            post(() -> listener.onPending(0, 0, -1));
        }

        synchronized void cancel() {
            if (status == DownloadStatus.PENDING || status == DownloadStatus.RUNNING) {
                status = DownloadStatus.CANCELED;
                HttpURLConnection c = connection;
                if (c != null) {
                    c.disconnect(); // breaks a blocked read
                }
            }
        }

        @Override
        public void run() {
            File part = new File(file.getParentFile(), file.getName() + ".part");
            int downloaded = 0;
            int httpStatus = 0;
            DownloadReason reason = DownloadReason.FILE_ERROR;
            try {
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(part)) {
                    reason = DownloadReason.HTTP_DATA_ERROR;
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    httpStatus = connection.getResponseCode();
                    if (httpStatus >= 400) {
                        reason = DownloadReason.UNHANDLED_HTTP_CODE;
                        throw new IOException("HTTP " + httpStatus);
                    }
                    final int total = connection.getContentLength();
                    long startMillis = System.currentTimeMillis();
                    int lastPercent = -1;
                    synchronized (this) {
                        if (status == DownloadStatus.PENDING) status = DownloadStatus.RUNNING;
                    }
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buf = new byte[16384];
                        for (int n; (n = in.read(buf)) > 0 && status == DownloadStatus.RUNNING; ) {
                            out.write(buf, 0, n);
                            downloaded += n;
                            final int percent = total > 0 ? (int) (downloaded * 100L / total) : 0;
                            if (percent != lastPercent || total <= 0) {
                                lastPercent = percent;
                                final int bytes = downloaded;
                                final float speed = bytes / 1024f / Math.max(0.001f, (System.currentTimeMillis() - startMillis) / 1000f);
                                post(() -> listener.onRunning(percent, bytes, total, speed));
                            }
                        }
                    }
                }
                synchronized (this) {
                    if (status == DownloadStatus.RUNNING && part.renameTo(file)) {
                        status = DownloadStatus.SUCCESSFUL;
                    } else if (status == DownloadStatus.RUNNING) {
                        reason = DownloadReason.FILE_ERROR;
                        throw new IOException("cannot write " + file);
                    }
                }
                if (status == DownloadStatus.SUCCESSFUL) {
                    if (scanContext != null) {
                        MediaScannerConnection.scanFile(scanContext, new String[]{file.getPath()}, null, null);
                    }
                    post(() -> listener.onComplete(id));
                    return;
                }
            } catch (IOException | RuntimeException e) {
                // a cancel while connecting can make getResponseCode() throw after disconnect()
                synchronized (this) {
                    if (status != DownloadStatus.CANCELED) {
                        // A broken transfer ends as FAILED at once, while the system
                        // DownloadManager would pause it and retry. Because of that, this stub
                        // never sets PAUSED or calls onPause.
                        status = DownloadStatus.FAILED;
                    }
                }
            } finally {
                connection = null;
            }
            part.delete();
            final int bytes = downloaded;
            if (status == DownloadStatus.CANCELED) {
                post(() -> listener.onCancel(id, bytes));
            } else {
                final DownloadReason failReason = reason;
                final int code = httpStatus;
                post(() -> listener.onFail(id, failReason, code, 0));
            }
        }

        private void post(Runnable call) {
            if (listener != null) {
                handler.post(call);
            }
        }
    }
}
