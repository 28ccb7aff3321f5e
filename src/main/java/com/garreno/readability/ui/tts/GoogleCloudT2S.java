/*
 * Speaks text through a remote text-to-speech request made via APIHelperInitiator and plays the
 * returned MP3 with a single MediaPlayer. startGoogleT2S resets the player and calls
 * getTTSAudioFromGoogleCloud. That method splits the text into words with onNewTextToSpeak and
 * sends the request. On success, the Base64 audio is decoded, written to a cache file and played.
 * In SSML mode, a chain of Timers fires at each returned time point and turns the mark name into a
 * word index for progress callbacks. Completion, failure and stopGoogleT2S each clear the words
 * and timers; only completion also resets the indexes.
 */
package com.garreno.readability.ui.tts;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Base64;

import com.garreno.readability.stt.model.Word;
import com.garreno.readability.ui.tts.core.callbacks.RestApiCallback;
import com.garreno.readability.ui.tts.core.models.requestmodels.ttsaudio.AudioConfig;
import com.garreno.readability.ui.tts.core.models.requestmodels.ttsaudio.AudioConfigWithPitch;
import com.garreno.readability.ui.tts.core.models.requestmodels.ttsaudio.Input;
import com.garreno.readability.ui.tts.core.models.requestmodels.ttsaudio.SsmlInput;
import com.garreno.readability.ui.tts.core.models.requestmodels.ttsaudio.TTSAudioRequestModel;
import com.garreno.readability.ui.tts.core.models.requestmodels.ttsaudio.Voice;
import com.garreno.readability.ui.tts.core.models.responsemodels.TTSAudioResponseModel;
import com.garreno.readability.ui.tts.core.models.responsemodels.TimePoint;
import com.garreno.readability.ui.tts.infra.apihelperinitiator.APIHelperInitiator;
import com.garreno.readability.ui.utils.StringFormatUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kotlinx.coroutines.Dispatchers;

import timber.log.Timber;

public class GoogleCloudT2S implements MediaPlayer.OnCompletionListener {

    /**
     * One player is reused for every request, and this object is registered as its completion
     * listener.
     */
    private final MediaPlayer mediaPlayer;
    private final Context context;
    private final TTSCompletionCallback callback;
    /**
     * Holds the pending timers, which stopTimers cancels.
     */
    private final ArrayList<Timer> timers = new ArrayList<>(0);
    private boolean isPlaying;
    /**
     * Words with their start offsets in the full text. Mark names from time points are read as
     * indexes into this list.
     */
    private ArrayList<Word> textWords = new ArrayList<>(0);
    private boolean forceStopped = false;
    public boolean isLoading = false;
    private float playbackSpeed = 1.00f;
    private boolean withSsml = false;
    /**
     * Time points from the last response, used to schedule progress timers.
     */
    private ArrayList<TimePoint> sentenceTimePoints = new ArrayList<>(0);

    // Saving last spoken word
    private int wordIndex = 0;
    private int previousWordIndex = 0;
    private String text = "";
    private String previousText = "";
    /**
     * Start offset of the last highlighted word. onNewTextToSpeak drops earlier words, so speaking
     * the same text again resumes from that word.
     */
    private int startingIndex = 0;
    private boolean comprehensionMode = false;

    public interface TTSCompletionCallback {
        void onCompletion();

        default void onLoadingChanged(boolean isLoading) {
        }

        default void updateProgress(int position, int wordLength) {
        }

        default void timePointsReceived(List<TimePoint> timePoints) {
        }
    }

    public GoogleCloudT2S(Context context, TTSCompletionCallback callback) {
        this.context = context;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        this.callback = callback;
    }

    public GoogleCloudT2S(Context context, TTSCompletionCallback callback, boolean withSsml) {
        this.context = context;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        this.callback = callback;
        this.withSsml = withSsml;
    }

    public GoogleCloudT2S(Context context, TTSCompletionCallback callback, boolean withSsml, boolean comprehensionMode) {
        this.context = context;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        this.callback = callback;
        this.withSsml = withSsml;
        this.comprehensionMode = comprehensionMode;
    }

    private void getTTSAudioFromGoogleCloud(String text, String voice, String languageCode) {
        // Returns silently while a request is in flight, so overlapping starts are ignored.
        if (isLoading) return;
        onNewTextToSpeak(text);
        // An empty word list has already been reported as completion inside onNewTextToSpeak.
        if (textWords.isEmpty()) return;

        isLoading = true;
        callback.onLoadingChanged(true);

        AudioConfig audioConfig;

        // Comprehension mode takes precedence over SSML when the audio config is chosen.
        if (comprehensionMode) {
            audioConfig = new AudioConfigWithPitch("MP3", playbackSpeed, 6.00);
        } else if (withSsml) {
            audioConfig = new AudioConfigWithPitch("MP3", playbackSpeed);
        } else {
            audioConfig = new AudioConfig("MP3", playbackSpeed);
        }

        APIHelperInitiator.convertTextToSpeech(context, 0, new RestApiCallback<TTSAudioResponseModel>() {
            @Override
            public void onResponse(TTSAudioResponseModel response) {
                callback.timePointsReceived(response.getTimePoints());
                // The time points go to the caller first and are then kept so startTimers can use
                // them.
                sentenceTimePoints = response.getTimePoints();
                Timber.e("Speak started");
                byte[] s = Base64.decode(response.getAudioContent(), Base64.DEFAULT);
                playAudioFileWithGoogleCloud(s);
                // Loading is cleared only after playback has started, because prepare() runs
                // synchronously.
                isLoading = false;
                callback.onLoadingChanged(false);
            }

            @Override
            public void onFailure(Throwable t) {
                t.getStackTrace();
                // A failure is reported through onCompletion, and the word list is dropped.
                isPlaying = false;
                textWords = new ArrayList<>();
                callback.onCompletion();
                isLoading = false;
                callback.onLoadingChanged(false);
            }
        }, new TTSAudioRequestModel(
                audioConfig,
                withSsml ? new SsmlInput(this.text) : new Input(this.text),
                new Voice(languageCode, voice)));
    }

    public void setComprehensionMode(boolean comprehensionMode) {
        this.comprehensionMode = comprehensionMode;
    }

    public void startGoogleT2S(String text, String voice, String languageCode, float playbackSpeed) {
        this.playbackSpeed = playbackSpeed;
        mediaPlayer.reset();
        // Comprehension mode overrides the voice passed in by the caller.
        getTTSAudioFromGoogleCloud(text, comprehensionMode ? "en-US-Wavenet-I" : voice, languageCode);
    }

    private void onNewTextToSpeak(String text) {
        // When the same text is repeated, previousWordIndex is added to wordIndex. Example:
        // wordIndex 3 and previousWordIndex 2 become 5 and 5.
        if (text.equals(previousText)) {
            wordIndex += previousWordIndex;
            previousWordIndex = wordIndex;
        } else {
            previousWordIndex = 0;
            wordIndex = 0;
        }
        previousText = text;

        final List<String> plaintextWords = StringFormatUtil.INSTANCE.parseWords(text, false);
        int endIndex = 0;
        for (String word : plaintextWords) {
            // The search starts at the end of the previous match, so repeated words map to
            // successive positions. Example: "the cat the" gives the@0, cat@4, the@8.
            int startIndex = text.indexOf(word, endIndex);
            endIndex = startIndex + word.length();
            // Words that are not found, and words starting before startingIndex, are skipped.
            // Example: "one two three" with startingIndex 4 keeps two@4 and three@8.
            if (startIndex >= 0 && startingIndex <= startIndex) {
                textWords.add(new Word(word, startIndex));
            }
        }

        if (textWords.isEmpty()) {
            onCompletion(mediaPlayer);
            return;
        }

        // The spoken text starts at the first kept word, while word offsets stay relative to the
        // full text.
        this.text = text.substring(textWords.get(0).getStartIndex());
        Timber.e("Text to speak %s %s", this.text, wordIndex);
    }

    public boolean isAudioPlaying() {
        return isPlaying;
    }

    public void resetIndexes() {
        wordIndex = 0;
        previousWordIndex = 0;
        startingIndex = 0;
        sentenceTimePoints.clear();
    }

    /**
     * Unlike onCompletion, this does not notify the callback and keeps the indexes, so restarting
     * the same text resumes from there.
     */
    public void stopGoogleT2S() {
        Timber.e("Speak stopped");
        isPlaying = false;
        mediaPlayer.reset();
        textWords = new ArrayList<>();
        stopTimers();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        isPlaying = false;
        textWords = new ArrayList<>();
        callback.onCompletion();
        wordIndex = 0;
        previousWordIndex = 0;
        // Resetting startingIndex makes the next start begin at the start of the text.
        startingIndex = 0;
        stopTimers();
        Timber.e("Speak completed");
    }

    private void playAudioFileWithGoogleCloud(byte[] s) {
        try {
            // createTempFile adds a generated part between the prefix and suffix, so each response
            // gets its own file in the cache directory.
            File file = File.createTempFile("ttsTempAudioFile.mp3", "mp3", context.getCacheDir());
            file.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(s);
            fos.close();

            mediaPlayer.reset();
            FileInputStream inputStream = new FileInputStream(file);
            mediaPlayer.setDataSource(inputStream.getFD());
            inputStream.close();
            mediaPlayer.prepare();

            if (withSsml) {
                // Timers are scheduled just before start(), so the time point delays are counted
                // from about the start of playback.
                startTimers();
            }

            mediaPlayer.start();
            isPlaying = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The speaking rate was already sent in AudioConfig, so the player runs at normal
                // speed and pitch.
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(1.00f));
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setPitch(1.00f));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first time point is scheduled here; each timer that fires schedules the next, so
     * the chain moves forward one mark at a time.
     */
    private void startTimers() {
        if (sentenceTimePoints.isEmpty()) return;
        TimePoint timePoint = sentenceTimePoints.get(0);
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                scheduleNextTimer(timePoint);
                // The task runs on the Timer thread, so the word lookup and callback are
                // dispatched to the main dispatcher.
                Dispatchers.getMain().dispatch(Dispatchers.getMain(), () -> {
                    // The mark name is parsed as a word index, and marks beyond the word list are
                    // ignored.
                    int markIndex = Integer.parseInt(timePoint.getMarkName());
                    if (!textWords.isEmpty() && textWords.size() > markIndex) {
                        Word word = textWords.get(markIndex);
                        // Updating startingIndex lets a stopped and restarted read of the same
                        // text resume from this word.
                        startingIndex = word.getStartIndex();
                        callback.updateProgress(word.getStartIndex(), word.getText().length());
                    }
                    // Update text highlight accordingly
                });
            }
        }, (long) (timePoint.getTimeSeconds() * 1000));
        timers.add(timer);
    }

    private void scheduleNextTimer(TimePoint timePoint1) {
        int markIndex = sentenceTimePoints.indexOf(timePoint1);
        if (markIndex >= sentenceTimePoints.size() - 1) return;
        TimePoint timePoint = sentenceTimePoints.get(markIndex + 1);
        // The delay is the gap between consecutive time points. Example: 1.20 s and 1.75 s give
        // 550 ms. A negative gap or a stopped player ends the chain.
        long waitForMs = (long) ((timePoint.getTimeSeconds() - timePoint1.getTimeSeconds()) * 1000);
        if (waitForMs < 0 || !isPlaying) return;
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                scheduleNextTimer(timePoint);
                Dispatchers.getMain().dispatch(Dispatchers.getMain(), () -> {
                        int markIndex = Integer.parseInt(timePoint.getMarkName());
                        if (!textWords.isEmpty() && textWords.size() > markIndex) {
                            Word word = textWords.get(markIndex);
                            if (word == null) return;
                            startingIndex = word.getStartIndex();
                            callback.updateProgress(word.getStartIndex(), word.getText().length());
                            // wordIndex is updated only from the second mark onward, because the
                            // first mark's handler in startTimers does not set it.
                            wordIndex = markIndex;
                        }
                });
            }
        }, waitForMs);
        timers.add(timer);
    }

    private void stopTimers() {
        // Every pending timer is cancelled and the list is emptied, which ends the progress chain.
        for (Timer timer : timers) {
            timer.cancel();
        }
        timers.clear();
    }
}
