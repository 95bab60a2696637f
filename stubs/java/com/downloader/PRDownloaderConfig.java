// A replacement, written for this project, of the downloader library com.downloader, which no registry here serves.
package com.downloader;

// This replacement keeps no database of downloads to resume, so the settings change nothing.
public class PRDownloaderConfig {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        public Builder setDatabaseEnabled(boolean databaseEnabled) {
            return this;
        }

        public PRDownloaderConfig build() {
            return new PRDownloaderConfig();
        }
    }
}
