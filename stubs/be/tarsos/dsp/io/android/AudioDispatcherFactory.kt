// Stand-in for TarsosDSP's Android input (be.tarsos.dsp.io.android), which no registry serves:
// the microphone read through android.media.AudioRecord (mono, 16-bit PCM) into an AudioDispatcher.
package be.tarsos.dsp.io.android

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import be.tarsos.dsp.AudioDispatcher
import be.tarsos.dsp.io.TarsosDSPAudioFormat
import be.tarsos.dsp.io.TarsosDSPAudioInputStream

object AudioDispatcherFactory {

    /**
     * Records from the default microphone at [sampleRate] and hands [audioBufferSize] samples at a
     * time, [bufferOverlap] of them repeated, to the dispatcher. Without the RECORD_AUDIO permission
     * the recorder stays uninitialised and the dispatcher ends at its first read.
     */
    @JvmStatic
    fun fromDefaultMicrophone(sampleRate: Int, audioBufferSize: Int, bufferOverlap: Int): AudioDispatcher {
        // The recorder's own buffer holds at least one dispatcher buffer and never less than the
        // device's minimum.
        val recordBufferSize = Math.max(
            AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            audioBufferSize * 2
        )
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, recordBufferSize
        )
        if (record.state == AudioRecord.STATE_INITIALIZED) {
            record.startRecording()
        }
        val format = TarsosDSPAudioFormat(sampleRate.toFloat(), 16, 1, true, false)
        return AudioDispatcher(AudioRecordInputStream(record, format), audioBufferSize, bufferOverlap)
    }

    private class AudioRecordInputStream(
        private val record: AudioRecord,
        private val format: TarsosDSPAudioFormat
    ) : TarsosDSPAudioInputStream {

        // AudioRecord reports errors as negative counts; the dispatcher takes -1 as the end.
        override fun read(b: ByteArray, off: Int, len: Int): Int =
            record.read(b, off, len).let { if (it < 0) -1 else it }

        override fun skip(bytesToSkip: Long): Long = throw UnsupportedOperationException("Can not skip in audio stream")

        override fun close() {
            if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                record.stop()
            }
            record.release()
        }

        override fun getFormat(): TarsosDSPAudioFormat = format

        override fun getFrameLength(): Long = -1
    }
}
