package com.garreno.readability.ui.tts;

import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stands in for the device's media player where Robolectric's has gaps: the text-to-speech clips that
 * GoogleCloudT2S writes to a temp file of the cache directory (and hands over by descriptor) play for
 * as long as their WAV header says, and the playback parameters can be read and set.
 */
@Implements(MediaPlayer.class)
public class ShadowClipMediaPlayer extends ShadowMediaPlayer {

    private PlaybackParams params = new PlaybackParams();

    @Override
    public void setDataSource(DataSource dataSource) throws IOException {
        File[] clips = RuntimeEnvironment.getApplication().getCacheDir().listFiles((d, n) -> n.startsWith("ttsTempAudioFile"));
        File newest = null;
        if (clips != null) for (File f : clips) if (newest == null || f.lastModified() >= newest.lastModified()) newest = f;
        addMediaInfo(dataSource, new MediaInfo(newest == null ? 1000 : durationMs(newest), 0));
        super.setDataSource(dataSource);
    }

    @Implementation
    protected PlaybackParams getPlaybackParams() {
        return params;
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
        this.params = params;
    }

    /** Data bytes over bytes per second of a PCM WAV file; 1 s when it is not one. */
    private static int durationMs(File file) {
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            byte[] h = new byte[44];
            f.readFully(h);
            int byteRate = (h[28] & 0xff) | (h[29] & 0xff) << 8 | (h[30] & 0xff) << 16 | (h[31] & 0xff) << 24;
            return byteRate <= 0 ? 1000 : (int) ((file.length() - 44) * 1000 / byteRate);
        } catch (IOException e) {
            return 1000;
        }
    }
}
