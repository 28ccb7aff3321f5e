// Stand-in for the device's media player (its native playback), for the start and the tests:
// Robolectric's plays nothing and refuses a data source it was told nothing about. See the class comment.
package com.garreno.readability.shadows;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Robolectric's media player where it has gaps: the text-to-speech clips that GoogleCloudT2S writes
 * to a temp file of the cache directory and hands over by descriptor play for as long as the WAV
 * header of that descriptor's file says, and the playback parameters can be read and set. The start counts the
 * clips played to their end.
 */
@Implements(MediaPlayer.class)
public class ShadowClipMediaPlayer extends ShadowMediaPlayer {

    private static int completed;

    private PlaybackParams params = new PlaybackParams();

    /** For the start and tests: how many clips have played to their end. */
    public static synchronized int completed() {
        return completed;
    }

    @Override
    public void invokeCompletionListener() {
        synchronized (ShadowClipMediaPlayer.class) {
            completed++;
        }
        super.invokeCompletionListener();
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        addMediaInfo(DataSource.toDataSource(fd, offset, length), new MediaInfo(durationMs(fd, offset), 0));
        super.setDataSource(fd, offset, length);
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
    }

    /**
     * Data bytes over bytes per second of the PCM WAV file from offset on; 1 s when it is not one.
     * The descriptor stays open: the caller closes it.
     */
    private static int durationMs(FileDescriptor fd, long offset) {
        try {
            FileChannel f = new FileInputStream(fd).getChannel();
            ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            while (h.hasRemaining() && f.read(h, offset + h.position()) > 0) { }
            int byteRate = h.hasRemaining() ? 0 : h.getInt(28);
            // A file that is not a WAV, or is shorter than the 44-byte header, plays for a fixed 1
            // s here. A device's player takes the length from the decoded audio.
            return byteRate <= 0 ? 1000 : (int) ((f.size() - offset - 44) * 1000 / byteRate);
        } catch (IOException e) {
            return 1000;
        }
    }
}
