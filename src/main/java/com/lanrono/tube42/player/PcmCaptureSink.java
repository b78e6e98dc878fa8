/*
 * Writes raw 16-bit PCM received from a TeeAudioProcessor to one file and stops after 15 seconds'
 * worth of bytes. Each flush closes any earlier stream, recomputes the cap for the new format and
 * truncates the file. handleBuffer copies data through a reused 8 KiB array until the cap is
 * reached, then closes. Errors are logged and stop the capture until the next flush.
 */
package com.lanrono.tube42.player;

import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.TeeAudioProcessor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * TeeAudioProcessor'dan gelen 16 bit PCM'in ilk saniyelerini ham olarak dosyaya yazar.
 * Her flush dosyayi bastan baslatir.
 */
final class PcmCaptureSink implements TeeAudioProcessor.AudioBufferSink {

    private static final String TAG = "Tube42Audio";
    private static final int MAX_SECONDS = 15;

    private final File file;
    private final byte[] scratch = new byte[8192];
    private OutputStream out;
    private long written;
    private long capBytes;

    PcmCaptureSink(File file) {
        this.file = file;
    }

    @Override
    public void flush(int sampleRateHz, int channelCount, int encoding) {
        close();
        written = 0;
        // Example: 48000 Hz stereo gives 48000*2*2*15 = 2,880,000 bytes; for another encoding out
        // stays null, so nothing is written.
        capBytes = (long) sampleRateHz * channelCount * 2 * MAX_SECONDS;
        if (encoding != C.ENCODING_PCM_16BIT) {
            Log.w(TAG, "PCM yakalama: desteklenmeyen kodlama " + encoding);
            return;
        }
        try {
            // false truncates the file, so each flush starts a fresh capture.
            out = new BufferedOutputStream(new FileOutputStream(file, false), 65536);
            Log.i(TAG, "PCM yakalama basladi: " + sampleRateHz + " Hz, " + channelCount
                    + " kanal, 16 bit -> " + file.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, "PCM dosyasi acilamadi: " + e);
            out = null;
        }
    }

    @Override
    public void handleBuffer(ByteBuffer buffer) {
        if (out == null || written >= capBytes) return;
        // A duplicate has its own position, so reading it leaves the tee's buffer intact for the
        // next processor.
        ByteBuffer src = buffer.duplicate();
        try {
            while (src.remaining() > 0 && written < capBytes) {
                // Example: with 10000 bytes remaining and 3000 left under the cap, n is 3000.
                int n = (int) Math.min(src.remaining(), Math.min(scratch.length, capBytes - written));
                src.get(scratch, 0, n);
                out.write(scratch, 0, n);
                written += n;
            }
            if (written >= capBytes) {
                Log.i(TAG, "PCM yakalama tamamlandi: " + written + " bayt");
                // Closing at the cap flushes the buffered stream, and later buffers then return at
                // the first check.
                close();
            }
        } catch (Exception e) {
            Log.e(TAG, "PCM yazma hatasi: " + e);
            close();
        }
    }

    private void close() {
        if (out == null) return;
        try {
            out.close();
        } catch (Exception ignored) {
            // kapatma hatasi yok sayilir
        }
        out = null;
    }
}
