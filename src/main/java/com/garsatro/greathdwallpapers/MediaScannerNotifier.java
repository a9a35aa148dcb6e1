/*
 * Each instance handles exactly one scan. The constructor starts the connection and the two
 * callbacks do the rest, so callers only construct it.
 */
package com.garsatro.greathdwallpapers;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Tells the media scanner of a new file: connects when made, scans the file once connected,
 * disconnects when the scan is done.
 */
public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {

    private final MediaScannerConnection connection;
    private final String path;
    private final String type;

    public MediaScannerNotifier(Context context, String path, String type) {
        this.path = path;
        this.type = type;
        connection = new MediaScannerConnection(context, this);
        // connect() returns before the connection exists, which is why path and type are kept in
        // fields until onMediaScannerConnected can scan.
        connection.connect();
    }

    public void onMediaScannerConnected() {
        connection.scanFile(path, type);
    }

    public void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
    }
}
