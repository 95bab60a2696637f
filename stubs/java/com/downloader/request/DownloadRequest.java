// A replacement, written for this project, of the downloader library com.downloader, which no registry here serves.
package com.downloader.request;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.Progress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

// Downloads url to dirPath/fileName off the main thread; the listeners are called on the main thread.
public class DownloadRequest {

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnProgressListener onProgressListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    // This replacement never pauses a download.
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        return this;
    }

    // This replacement never cancels a download.
    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    /**
     * Returns nothing, whereas PRDownloader's start returns the download's int id.
     */
    public void start(final OnDownloadListener listener) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            if (onStartOrResumeListener != null) {
                mainHandler.post(onStartOrResumeListener::onStartOrResume);
            }
            try {
                URLConnection connection = new URL(url).openConnection();
                long totalBytes = connection.getContentLength();
                File dir = new File(dirPath);
                dir.mkdirs();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                    byte[] buffer = new byte[8192];
                    long currentBytes = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        currentBytes += n;
                        if (onProgressListener != null) {
                            final Progress progress = new Progress(currentBytes, totalBytes);
                            mainHandler.post(() -> onProgressListener.onProgress(progress));
                        }
                    }
                }
                mainHandler.post(listener::onDownloadComplete);
            } catch (IOException e) {
                e.printStackTrace();
                // The Error passed on carries no detail, unlike PRDownloader's Error, which tells
                // server errors from connection errors.
                mainHandler.post(() -> listener.onError(new Error()));
            }
        });
    }
}
