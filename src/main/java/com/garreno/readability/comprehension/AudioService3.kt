/*
 * Captures microphone audio in memory and saves it as a WAV file. startRecording opens an
 * AudioRecord whose periodic position listener drains it into pcm. stopRecording drains the rest,
 * releases the recorder and hands pcm to writeWav. A non-null recorder is the only mark of a
 * running recording. Starting again first stops, and so saves, the recording still running.
 */
package com.garreno.readability.comprehension

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import timber.log.Timber

/**
 * Records the child's spoken answer from the microphone into `<dir>audiorecord2.wav`
 * (16 kHz, mono, 16-bit PCM). onRecord(true) starts a new recording; onRecord(false) stops it and
 * writes the file. The microphone is read at each notification period while recording.
 */
class AudioService3(private val dir: String) {
    private var recorder: AudioRecord? = null
    private val pcm = ByteArrayOutputStream()

    fun onRecord(start: Boolean) {
        if (start) startRecording() else stopRecording()
    }

    @SuppressLint("MissingPermission")
    private fun startRecording() {
        stopRecording()
        // SAMPLE_RATE / 5 * 2 is 6400 bytes, a fifth of a second of 16-bit mono audio; the device
        // minimum is used instead if it is larger.
        val bufferSize = maxOf(
            AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            SAMPLE_RATE / 5 * 2
        )
        val record = try {
            // The recorder's own buffer is twice the read buffer, so capture can go on while one
            // buffer's worth is read out.
            AudioRecord(
                MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize * 2
            )
        } catch (e: Exception) {
            Timber.e(e)
            return
        }
        // On failure recorder stays null, so a later stop does nothing and writes no file.
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            return
        }
        pcm.reset()
        val buffer = ByteArray(bufferSize)
        // The period counts frames of 2 bytes each, so bufferSize / 2 frames is exactly one read
        // buffer per notification.
        record.positionNotificationPeriod = bufferSize / 2
        record.setRecordPositionUpdateListener(object : AudioRecord.OnRecordPositionUpdateListener {
            override fun onPeriodicNotification(r: AudioRecord) {
                // Negative results are error codes and are dropped.
                val read = r.read(buffer, 0, buffer.size)
                if (read > 0) pcm.write(buffer, 0, read)
            }

            override fun onMarkerReached(r: AudioRecord) {}
        })
        record.startRecording()
        recorder = record
    }

    private fun stopRecording() {
        val record = recorder ?: return
        recorder = null
        // What the microphone holds since the last notification.
        val buffer = ByteArray(SAMPLE_RATE / 5 * 2)
        // The read is non-blocking, so stop returns at once with at most 6400 bytes of what was
        // captured since the last notification.
        val read = record.read(buffer, 0, buffer.size, AudioRecord.READ_NON_BLOCKING)
        if (read > 0) pcm.write(buffer, 0, read)
        // The listener is removed before stop and release, so no callback reads from a released
        // recorder.
        record.setRecordPositionUpdateListener(null)
        record.stop()
        record.release()
        // The path is plain concatenation, so dir must end with a separator.
        writeWav(File(dir + FILE_NAME), pcm.toByteArray())
    }

    private fun writeWav(file: File, data: ByteArray) {
        // This is the standard 44-byte PCM WAV header, little-endian. It holds the RIFF size (36 +
        // data length) and a 16-byte fmt chunk with format 1, one channel, 16000 Hz, 32000 bytes
        // per second, block align 2 and 16 bits. The data length follows.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
        header.put("data".toByteArray()).putInt(data.size)
        // Write failures are only logged; the caller is not told.
        try {
            FileOutputStream(file).use {
                it.write(header.array())
                it.write(data)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    companion object {
        private const val SAMPLE_RATE = 16000
        private const val FILE_NAME = "audiorecord2.wav"
    }
}
