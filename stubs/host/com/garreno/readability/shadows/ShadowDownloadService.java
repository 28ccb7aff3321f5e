// Stand-in for a device's download service (the system process behind DownloadManager), which
// Robolectric does not run: its DownloadManager keeps each enqueued request pending for ever.
package com.garreno.readability.shadows;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Robolectric's DownloadManager with the download itself: once the caller's current main-looper
 * task is done (it registers its completion receiver right after enqueue), the request's URL is
 * fetched, the body written to the request's destination file, the request marked successful (or
 * failed) with its sizes, and ACTION_DOWNLOAD_COMPLETE sent with the download id, as a device does.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadService extends ShadowDownloadManager {

    @Override
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        // The fetch runs on the main looper itself and blocks it until the body is written. On a
        // device, the download service fetches in its own process.
        new Handler(Looper.getMainLooper()).post(() -> download(id, request));
        return id;
    }

    private static void download(long id, DownloadManager.Request request) {
        ShadowRequest r = Shadow.extract(request);
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
            File file = new File(r.getDestination().getPath());
            file.getParentFile().mkdirs();
            long size;
            try (InputStream in = c.getInputStream(); OutputStream out = Files.newOutputStream(file.toPath())) {
                size = in.transferTo(out);
            }
            r.setTotalSize(size);
            r.setBytesSoFar(size);
            r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (IOException e) {
            r.setStatus(DownloadManager.STATUS_FAILED);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }
}
