package com.lanrono.tube42.player;

/**
 * Bagimliliksiz, Q15 sabit noktali polifaz resampler.
 *
 * Kernel: TAPS tap, Kaiser(KAISER_BETA) pencereli sinc; her fazin katsayi toplami
 * 32768'e ayarlanir (DC kazanci bir).
 */
final class PolyphaseResampler {

    static final int TAPS = 32;
    private static final int HALF = TAPS / 2;
    /** Sinc kesim frekansi, ornekleme hizina gore. */
    private static final double CUTOFF = 0.477;
    private static final double KAISER_BETA = 9.0;

    private final int up;
    private final int down;
    private final int channels;
    private final short[] kernel; // up x TAPS, Q15

    private short[] buf;          // interleaved ornek tamponu
    private int base;             // kernelin ortasinin oturdugu kare konumu
    private int frames;           // tampondaki toplam kare sayisi
    private int realCount;        // tampondaki gercek (dolgu olmayan) kare sayisi
    private int firstReal;        // tampondaki ilk gercek karenin konumu
    private int phase;
    private boolean eos;

    PolyphaseResampler(int inRate, int outRate, int channels) {
        if (inRate <= 0 || outRate <= 0 || channels <= 0) {
            throw new IllegalArgumentException("gecersiz oran/kanal");
        }
        // Reduces the ratio. For 44100 to 48000, g is 300, so up is 160 phases and down is 147.
        int g = gcd(inRate, outRate);
        this.up = outRate / g;
        this.down = inRate / g;
        this.channels = channels;
        // The kernel has up * TAPS shorts, so a large up would allocate a very large table.
        if (up > 8192) {
            // kernel boyutunu sinirla
            throw new IllegalArgumentException("oran cok buyuk: " + up);
        }
        this.kernel = buildKernel(up);
        this.buf = new short[Math.max(1024, 2063 * channels)];
        // baslangicta HALF-1 sessiz gecmis karesi
        this.frames = HALF - 1;
        this.firstReal = HALF - 1;
        this.base = HALF - 1;
    }

    /** Durumu baslangica dondurur. */
    void reset() {
        // Only the leading history frames are zeroed. Frames after them are later overwritten by
        // appends.
        java.util.Arrays.fill(buf, 0, (HALF - 1) * channels, (short) 0);
        frames = HALF - 1;
        firstReal = HALF - 1;
        realCount = 0;
        base = HALF - 1;
        phase = 0;
        eos = false;
    }

    /**
     * Verilen kareleri isler; uretilen kareleri out'un basindan itibaren yazar.
     *
     * @param in           interleaved 16 bit giris; null olabilir (akis sonu)
     * @param inFrames     bu cagrida eklenecek kare sayisi
     * @param out          cikis dizisi
     * @param maxOutFrames en cok uretilecek kare sayisi
     * @param endOfStream  akis sonu mu
     * @return uretilen kare sayisi
     */
    int process(short[] in, int inFrames, short[] out, int maxOutFrames, boolean endOfStream) {
        if (in != null && inFrames > 0) {
            append(in, inFrames);
        }
        if (endOfStream && !eos) {
            // TAPS kare sessizlik: son gercek kareler de tam kernel ile islenebilsin.
            appendSilence(TAPS);
            eos = true;
        }
        final int outChannels = channels;
        final short[] b = buf;
        final short[] taps = kernel;
        int outFrameIndex = 0;
        while (outFrameIndex < maxOutFrames) {
            // Akis sonundan once kernelin sag kenari icin yeterli kare gerekir;
            // akis sonunda yalniz gercek kareler tuketilir.
            if (eos ? (base - firstReal >= realCount) : (base + HALF >= frames)) break;
            int k = phase * TAPS;
            // The window covers frames base - 15 through base + 16, and phase picks the matching
            // row of the kernel.
            int offset = (base - HALF + 1) * outChannels;
            if (outChannels == 2) {
                int a0 = 0;
                int a1 = 0;
                for (int j = 0; j < TAPS; j++) {
                    int cj = taps[k + j];
                    a0 += b[offset] * cj;
                    a1 += b[offset + 1] * cj;
                    offset += 2;
                }
                int o = outFrameIndex * 2;
                out[o] = q15(a0);
                out[o + 1] = q15(a1);
            } else {
                for (int ch = 0; ch < outChannels; ch++) {
                    int p = offset + ch;
                    int acc = 0;
                    for (int j = 0; j < TAPS; j++) {
                        acc += taps[k + j] * b[p];
                        p += outChannels;
                    }
                    out[outFrameIndex * outChannels + ch] = q15(acc);
                }
            }
            outFrameIndex++;
            // Each output advances by down/up input frames. For example, 147/160 means phase
            // carries the fraction and base takes the whole frames.
            int np = phase + down;
            if (np >= up) {
                base += np / up;
                phase = np % up;
            } else {
                phase = np;
            }
        }
        // At end of stream the buffer is kept whole, because compact would shift firstReal and
        // realCount, which the stop test relies on.
        if (!eos) {
            compact();
        }
        return outFrameIndex;
    }

    private void append(short[] in, int inFrames) {
        ensure(frames + inFrames);
        System.arraycopy(in, 0, buf, frames * channels, inFrames * channels);
        frames += inFrames;
        realCount += inFrames;
    }

    private void appendSilence(int count) {
        ensure(frames + count);
        int from = frames * channels;
        int to = (frames + count) * channels;
        java.util.Arrays.fill(buf, from, to, (short) 0);
        frames += count;
    }

    private void ensure(int needFrames) {
        if (needFrames * channels > buf.length) {
            short[] nb = new short[Math.max(needFrames * channels, buf.length * 2)];
            System.arraycopy(buf, 0, nb, 0, frames * channels);
            buf = nb;
        }
    }

    /** Kernelin artik ihtiyac duymadigi eski kareleri atar. */
    private void compact() {
        // Keeps exactly HALF - 1 frames before base, as the next window needs them.
        int drop = base - (HALF - 1);
        if (drop <= 0) {
            return;
        }
        System.arraycopy(buf, drop * channels, buf, 0, (frames - drop) * channels);
        frames -= drop;
        base -= drop;
        // Dropped frames come first from the leading silence, and only the rest are counted
        // against real frames.
        int droppedReal = Math.min(drop, firstReal);
        firstReal -= droppedReal;
        realCount -= (drop - droppedReal);
        if (realCount < 0) {
            realCount = 0;
        }
    }

    private static int gcd(int a, int b) {
        while (b != 0) {
            int t = a % b;
            a = b;
            b = t;
        }
        return a;
    }

    private static short[] buildKernel(int up) {
        short[] k = new short[up * TAPS];
        double[] win = new double[TAPS];
        // Kaiser penceresi: I0 Bessel yaklasimi
        double i0beta = besselI0(KAISER_BETA);
        for (int p = 0; p < up; p++) {
            double frac = (double) p / up;
            double sum = 0;
            for (int j = 0; j < TAPS; j++) {
                // Tap j sits t frames from the centre at HALF - 1, shifted by this phase's
                // fraction p/up.
                double t = (j - (HALF - 1)) - frac; // kernel merkezi HALF-1 konumunda
                double arg = t * (2 * CUTOFF);
                double sinc = Math.abs(arg) < 1e-9 ? 1.0 : (Math.sin(Math.PI * arg) / (Math.PI * arg));
                // The Kaiser window spans +/- HALF frames. Taps at or beyond that get weight 0.
                double x = t / HALF;
                double w = Math.abs(x) >= 1 ? 0
                        : besselI0(KAISER_BETA * Math.sqrt(1 - x * x)) / i0beta;
                double v = sinc * (2 * CUTOFF) * w;
                win[j] = v;
                sum += v;
            }
            // Scales each phase so its taps sum to 32768, giving unity gain for a constant signal
            // in Q15.
            double scale = 32768.0 / sum;
            int ksum = 0;
            for (int j = 0; j < TAPS; j++) {
                int v = (int) Math.round(win[j] * scale);
                if (v > 32767) {
                    v = 32767;
                } else if (v < -32767) {
                    v = -32767;
                }
                k[p * TAPS + j] = (short) v;
                ksum += v;
            }
            // DC kazancini tam 32768'e cek (yuvarlama farkini merkeze ekle)
            int mid = p * TAPS + (HALF - 1);
            // Rounding can leave the sum a few counts off 32768, so the difference goes into the
            // centre tap. It is clamped to the short range.
            int corrected = k[mid] + (32768 - ksum);
            if (corrected > 32767) {
                corrected = 32767;
            }
            if (corrected < -32767) {
                corrected = -32767;
            }
            k[mid] = (short) corrected;
        }
        return k;
    }

    private static double besselI0(double x) {
        double sum = 1.0;
        double term = 1.0;
        double q = x * x / 4.0;
        // The power series stops once a term falls below 1e-14 of the sum, or after 63 terms.
        for (int i = 1; i < 64; i++) {
            term *= q / (i * i);
            sum += term;
            if (term < sum * 1e-14) {
                break;
            }
        }
        return sum;
    }

    private static short q15(int acc) {
        // Adds half an LSB before the shift, so Q15 products round to nearest, then saturates to
        // 16 bits.
        int s = (acc + 16384) >> 15;
        if (s > 32767) {
            s = 32767;
        } else if (s < -32768) {
            s = -32768;
        }
        return (short) s;
    }
}
