/*
 * Converts 16-bit PCM to a fixed target rate inside ExoPlayer's processor pipeline using
 * PolyphaseResampler, which keeps sample history between calls. onConfigure rejects other
 * encodings and creates a resampler only when the rates differ. queueInput copies each buffer into
 * a short scratch array, runs the resampler and publishes the frames produced. onQueueEndOfStream
 * drains the remaining tail, flush clears the history, and reset drops the resampler. Timing and
 * frame counts are totalled and logged at most every two seconds.
 */
package com.lanrono.tube42.player;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 16 bit PCM'i polifaz resampler ile hedef ornekleme hizina ceviren islemci.
 * Giris zaten hedef hizdaysa veri aynen aktarilir.
 */
public final class HighQualityResamplerAudioProcessor extends BaseAudioProcessor {

    private final int targetSampleRate;
    private PolyphaseResampler resampler;
    /**
     * Scratch arrays grow to the largest size needed and are reused until reset.
     */
    private short[] inScratch = new short[0];
    private short[] outScratch = new short[0];

    // Periyodik olarak loglanan performans istatistikleri.
    private long statInFrames;
    private long statOutFrames;
    private long statNanos;
    private long statMaxNanos;
    private long statSinceMs;

    public HighQualityResamplerAudioProcessor(int targetSampleRate) {
        this.targetSampleRate = targetSampleRate;
    }

    @Override
    protected AudioFormat onConfigure(AudioFormat inputAudioFormat)
            throws UnhandledAudioFormatException {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            // Only 16-bit PCM can be configured, because the samples are read and written as
            // shorts.
            throw new UnhandledAudioFormatException(inputAudioFormat);
        }
        if (inputAudioFormat.sampleRate == targetSampleRate) {
            // Giris zaten hedef hizda; donusum gerekmez.
            resampler = null;
            // Returning the input format keeps the processor active, so queueInput copies bytes
            // through unchanged.
            return inputAudioFormat;
        }
        resampler = new PolyphaseResampler(
                inputAudioFormat.sampleRate, targetSampleRate, inputAudioFormat.channelCount);
        // Only the rate changes; the channel count and encoding stay as they were.
        return new AudioFormat(targetSampleRate, inputAudioFormat.channelCount, C.ENCODING_PCM_16BIT);
    }

    @Override
    protected void onFlush() {
        // Clearing the history stops audio after a seek from being blended with samples from
        // before it.
        if (resampler != null) resampler.reset();
    }

    @Override
    protected void onReset() {
        resampler = null;
        inScratch = new short[0];
        outScratch = new short[0];
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        int bytesPerFrame = inputAudioFormat.bytesPerFrame;
        // Frames are derived from bytes and are zero when the frame size is not known.
        int inputFrames = bytesPerFrame > 0 ? inputBuffer.remaining() / bytesPerFrame : 0;
        // With no resampler, or no whole frame in the buffer, the bytes are copied through as they
        // are.
        if (resampler == null || inputFrames <= 0) {
            // Donusum yoksa girisi aynen aktar.
            int n = inputBuffer.remaining();
            if (n > 0) {
                ByteBuffer out = replaceOutputBuffer(n);
                out.put(inputBuffer);
                ((Buffer) out).flip();
            }
            return;
        }
        int channels = inputAudioFormat.channelCount;
        int inputSamples = inputFrames * channels;
        if (inScratch.length < inputSamples) inScratch = new short[inputSamples];
        // The short view does not move the byte buffer, so its position is then set to the limit
        // to mark the input consumed.
        inputBuffer.asShortBuffer().get(inScratch, 0, inputSamples);
        ((Buffer) inputBuffer).position(inputBuffer.limit());

        // Uretilebilecek kare sayisi icin payli ust sinir.
        int maxOutputFrames = (int) Math.ceil(
                (double) (inputFrames + 128) * targetSampleRate / inputAudioFormat.sampleRate) + 8;
        // Example: 1024 frames at 44100 to 48000 gives ceil(1152*48000/44100)=1254, plus 8 is 1262
        // frames, or 2524 stereo samples; the 128-frame margin covers frames held over from
        // earlier calls.
        int outputSamples = maxOutputFrames * channels;
        if (outScratch.length < outputSamples) outScratch = new short[outputSamples];
        // Only the process call is timed, not the buffer copies.
        long started = System.nanoTime();
        int producedFrames = resampler.process(inScratch, inputFrames, outScratch, maxOutputFrames, false);
        long spent = System.nanoTime() - started;
        statNanos += spent;
        if (spent > statMaxNanos) statMaxNanos = spent;
        statInFrames += inputFrames;
        statOutFrames += producedFrames;
        long nowMs = SystemClock.elapsedRealtime();
        // A zero start time means no window has begun, so the first call only starts one.
        if (statSinceMs == 0) {
            statSinceMs = nowMs;
        } else if (nowMs - statSinceMs >= 2000) {
            // The logged ratio should be close to target rate over input rate, for example about
            // 1.088 for 44100 to 48000.
            Log.i("Tube42Audio", "resampler: giris=" + statInFrames + " cikis=" + statOutFrames
                    + " oran=" + (statOutFrames / (double) Math.max(1, statInFrames))
                    + " islem=" + (statNanos / 1_000_000) + " ms, en uzun="
                    + (statMaxNanos / 1_000_000) + " ms");
            statInFrames = 0;
            statOutFrames = 0;
            statNanos = 0;
            statMaxNanos = 0;
            statSinceMs = nowMs;
        }
        // process can return zero when it still lacks enough frames past the kernel centre to
        // produce output.
        if (producedFrames <= 0) return;
        int producedBytes = producedFrames * channels * 2;
        ByteBuffer out = replaceOutputBuffer(producedBytes);
        // Writes through the short view do not move out's position, so it is set to producedBytes
        // before flip to give the correct limit.
        out.asShortBuffer().put(outScratch, 0, producedFrames * channels);
        ((Buffer) out).position(producedBytes);
        ((Buffer) out).flip();
    }

    @Override
    protected void onQueueEndOfStream() {
        if (resampler == null) return;
        int channels = inputAudioFormat.channelCount;
        // Akis sonunda resampler'da kalan kareleri bosalt.
        int padFrames = 256;
        // With endOfStream set, process pads with silence and consumes only the real frames left,
        // so 256 frames is used as the cap on the output size.
        int padSamples = padFrames * channels;
        if (outScratch.length < padSamples) outScratch = new short[padSamples];
        // A null input with endOfStream set only drains what the resampler already holds.
        int producedFrames = resampler.process(null, 0, outScratch, padFrames, true);
        if (producedFrames <= 0) return;
        int producedBytes = producedFrames * channels * 2;
        ByteBuffer out = replaceOutputBuffer(producedBytes);
        out.asShortBuffer().put(outScratch, 0, producedFrames * channels);
        ((Buffer) out).position(producedBytes);
        ((Buffer) out).flip();
    }
}
