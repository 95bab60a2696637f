// A replacement, written for this project, of the downloader library com.downloader, which no registry here serves.
package com.downloader;

public interface OnStartOrResumeListener {

    void onStartOrResume();
}
