/*
 * Builds ExoPlayer's audio sink with a fixed AudioTrack buffer-size rule and an audio processor
 * chain chosen from the stored audio-mode preference each time a sink is built. The "48k" and "hq"
 * modes add Sonic or the polyphase resampler processor, both targeting 48000 Hz; any other mode
 * adds no processor. When dumping is enabled, two tee processors wrap that chain, so PCM from
 * before and after it goes to two files in the app's files directory.
 */
package com.lanrono.tube42.player;

import android.content.Context;
import android.util.Log;

import com.lanrono.tube42.data.Prefs;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.SonicAudioProcessor;
import com.google.android.exoplayer2.audio.TeeAudioProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * ExoPlayer'da ses modu secimini uygular.
 *
 * - "48k"  : Sonic ile 48 kHz'e cevrim.
 * - "hq"   : uygulamanin polifaz (32 tap, Kaiser) resampler'i ile 48 kHz'e cevrim.
 * - diger  : islemci eklenmez; cevrimi AudioFlinger yapar.
 *
 * Yakalama acikken islemci zincirinin girisi capture.pcm'e, cikisi output.pcm'e yazilir.
 */
public final class AppRenderersFactory extends DefaultRenderersFactory {
    private static final String TAG = "Tube42Audio";

    /**
     * One stateless provider instance is shared by every sink this factory builds.
     */
    private static final DefaultAudioSink.AudioTrackBufferSizeProvider BUFFER =
            new DefaultAudioSink.AudioTrackBufferSizeProvider() {
                @Override
                public int getBufferSizeInBytes(int minBufferSize, int encoding, int outputMode,
                        int pcmFrameSize, int sampleRate, int bitrate, double maxAudioTrackPlaybackSpeed) {
                    // minBufferSize'in 8 kati, 294912..524288 bayt araliginda, 4 bayta hizali.
                    int size = Math.min(Math.max(minBufferSize * 8, 294_912), 524_288);
                    size -= size % 4;
                    Log.i(TAG, "AudioTrack tamponu: " + size + " bayt (min " + minBufferSize + ", "
                            + (size / 4) + " kare)");
                    return size;
                }
            };

    public AppRenderersFactory(Context context) {
        super(context);
        // Lets ExoPlayer try another decoder when initializing the first one fails.
        setEnableDecoderFallback(true);
    }

    @Override
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
            boolean enableAudioTrackPlaybackParams, boolean enableOffload) {
        // Gelen bayraklar yok sayilir; float cikis ve AudioTrack oynatma parametreleri hep kapali.
        DefaultAudioSink.Builder builder = new DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(false)
                .setEnableAudioTrackPlaybackParams(false)
                .setAudioTrackBufferSizeProvider(BUFFER);

        AudioProcessor[] processors;
        // The preference is read on every sink build, so a changed mode affects only sinks built
        // afterwards.
        String mode = Prefs.audioMode(context);
        if ("48k".equals(mode)) {
            // Sonic ile 48 kHz'e cevir.
            SonicAudioProcessor sonic = new SonicAudioProcessor();
            sonic.setOutputSampleRateHz(48000);
            processors = new AudioProcessor[] {sonic};
            Log.i(TAG, "ses modu: 48 kHz (Sonic ile cevrim)");
        } else if ("hq".equals(mode)) {
            processors = new AudioProcessor[] {
                    new HighQualityResamplerAudioProcessor(48000)};
            Log.i(TAG, "ses modu: 48 kHz (polifaz, 32 tap Q15)");
        } else {
            // An empty array makes the check at the end skip setAudioProcessors, so the builder
            // keeps its own default processor setup.
            processors = new AudioProcessor[0];
            Log.i(TAG, "ses modu: otomatik (AudioFlinger cevirir)");
        }

        if (Prefs.audioDump(context)) {
            File dir = context.getFilesDir();
            List<AudioProcessor> chain = new ArrayList<>();
            // Islemcilerden onceki PCM.
            chain.add(new TeeAudioProcessor(new PcmCaptureSink(new File(dir, "capture.pcm"))));
            for (AudioProcessor p : processors) chain.add(p);
            // Islemcilerden sonraki PCM.
            chain.add(new TeeAudioProcessor(new PcmCaptureSink(new File(dir, "output.pcm"))));
            // The final order is capture tee, mode processors, output tee; in automatic mode the
            // two tees are adjacent, so both files receive the same data.
            processors = chain.toArray(new AudioProcessor[0]);
        }
        if (processors.length > 0) {
            builder.setAudioProcessors(processors);
        }
        return builder.build();
    }
}
