/*
 * Feeds a synthetic stereo tone through PolyphaseResampler from 44100 to 48000 frames per second.
 * It checks the output length, that both channels stay equal, and that the zero-crossing count
 * matches the tone's pitch. It also checks that reset() makes a second run repeat the first
 * exactly.
 */
package com.lanrono.tube42.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PolyphaseResamplerTest {
    /** One second of a 1 kHz stereo tone at 44.1 kHz, fed in blocks of 1000 frames. */
    private static short[] resample(PolyphaseResampler resampler, int seconds) {
        // The samples are interleaved stereo: index 2i is left and 2i+1 is right, both set to the
        // same 1 kHz sine value with amplitude 10000.
        short[] in = new short[44100 * 2 * seconds];
        for (int i = 0; i < in.length / 2; i++) {
            in[2 * i] = in[2 * i + 1] = (short) (Math.sin(2 * Math.PI * 1000 * i / 44100.0) * 10000);
        }
        // Room for 50000 frames per second, more than the 48000 expected.
        short[] out = new short[50000 * 2 * seconds];
        short[] block = new short[2000];
        short[] chunk = new short[4000];
        int produced = 0;
        for (int at = 0; at < in.length; at += block.length) {
            // frames counts stereo frames, so a full block of 2000 shorts is 1000 frames; the last
            // block may be shorter.
            int frames = Math.min(block.length, in.length - at) / 2;
            System.arraycopy(in, at, block, 0, frames * 2);
            // n counts frames, since n * 2 shorts are copied. chunk holds 4000 shorts, which is
            // the 2000 frames passed as the limit.
            int n = resampler.process(block, frames, chunk, 2000, false);
            System.arraycopy(chunk, 0, out, produced * 2, n * 2);
            produced += n;
        }
        // The closing call passes no input and true; whatever frames it returns are appended as
        // well.
        int n = resampler.process(null, 0, chunk, 2000, true);
        System.arraycopy(chunk, 0, out, produced * 2, n * 2);
        return Arrays.copyOf(out, (produced + n) * 2);
    }

    @Test
    public void keepsLengthRatioAndPitch() {
        short[] out = resample(new PolyphaseResampler(44100, 48000, 2), 1);
        // 44100 frames at a ratio of 48000/44100 should give 48000 frames, within 2.
        assertEquals(48000, out.length / 2, 2);
        int crossings = 0;
        for (int i = 2; i < out.length; i += 2) {
            // A 1 kHz tone crosses zero twice per cycle, so 2000 crossings per second show the
            // pitch is kept; the tolerance is 4.
            if ((out[i - 2] < 0) != (out[i] < 0)) crossings++;
            assertEquals(out[i], out[i + 1]);
        }
        assertEquals(2000, crossings, 4);
    }

    @Test
    public void resetStartsAfresh() {
        PolyphaseResampler resampler = new PolyphaseResampler(44100, 48000, 2);
        short[] first = resample(resampler, 1);
        resampler.reset();
        short[] again = resample(resampler, 1);
        // Identical output after reset() shows that no state from the first run carries into the
        // second.
        assertArrayEquals(first, again);
        assertTrue(first.length > 0);
    }
}
