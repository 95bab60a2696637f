// A replacement, written for this project, of the downloader library com.downloader, which no registry here serves.
package com.downloader;

// A failed download; the app reads nothing of it.
public class Error {
}
