/*
 * Full-screen video player driven by a TV remote. It takes a video id, or a queue and an index,
 * from the launching intent, resolves a playable stream in the background, and plays it in
 * ExoPlayer, resuming from a saved position. startPlayback is the shared entry for every start and
 * restart: it bumps a generation counter, releases any old player and resolves at a target height.
 * The result goes to onStream, which updates the labels, records the video in Prefs, picks a start
 * position and calls buildPlayer. The position is written to Prefs on pause, stop, destroy and
 * end, before restarts, and on a periodic tick. Remote keys and a dialog menu handle seeking,
 * quality and audio-mode changes, external hand-off and, in shorts mode, stepping through the
 * queue; a decoder error can trigger one automatic retry at 360p.
 */
package com.lanrono.tube42.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrono.tube42.R;
import com.lanrono.tube42.data.Prefs;
import com.lanrono.tube42.net.Http;
import com.lanrono.tube42.player.AppRenderersFactory;
import com.lanrono.tube42.player.ChunkedHttpDataSource;
import com.lanrono.tube42.util.Async;
import com.lanrono.tube42.util.Fmt;
import com.lanrono.tube42.yt.StreamInfo;
import com.lanrono.tube42.yt.VideoItem;
import com.lanrono.tube42.yt.YouTubeApi;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.decoder.DecoderReuseEvaluation;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.EventLogger;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Yayıcı.
 */
public class PlayerActivity extends Activity {

    /**
     * Intent extra keys read in onCreate. The id must be exactly 11 characters; otherwise it is
     * taken from the queue entry, and if that also fails the activity finishes.
     */
    public static final String EXTRA_ID = "video_id";
    public static final String EXTRA_TITLE = "video_title";
    public static final String EXTRA_AUTHOR = "video_author";
    public static final String EXTRA_DURATION = "video_duration";

    /** Kaydırarak izleme için sıra. */
    public static final String EXTRA_QUEUE = "queue";
    /**
     * Queue position of the video on screen. -1 means no position, and switchShort then does
     * nothing.
     */
    public static final String EXTRA_QUEUE_INDEX = "queue_index";
    /** Kısalar (Shorts) modu: yukarı/aşağı tuşlarıyla sırada gezinme. */
    public static final String EXTRA_SHORTS = "shorts";

    /**
     * Item ids for the options menu; onOptionsItemSelected dispatches on these same values, so
     * they must stay distinct.
     */
    private static final int MENU_REFRESH = 1;
    private static final int MENU_EXTERNAL = 2;
    private static final int MENU_COPY = 3;
    private static final int MENU_BROWSER = 4;
    /**
     * User-Agent passed to both the chunked video data source and the plain HTTP audio data source
     * built in buildPlayer.
     */
    private static final String DATA_UA =
            "Mozilla/5.0 (Linux; Android 4.2.2; Tube42) AppleWebKit/534.30";

    /**
     * Stream resolver, called only from the job handed to Async.run in startPlayback.
     */
    private final YouTubeApi api = YouTubeApi.create();
    /**
     * Carries tick, hideHint and the shorts auto-advance; onDestroy clears everything posted here
     * in one call.
     */
    private final Handler handler = new Handler();

    private PlayerView playerView;
    private TextView titleView;
    private TextView subtitleView;
    private TextView qualityView;
    private TextView statusText;
    private TextView errorText;
    private View statusBox;
    private View errorBox;
    private Button retryButton;
    private Button externalButton;
    private ProgressBar loading;
    private ExoPlayer player;

    /**
     * Replaced in onCreate and switchShort. savePosition and the resolve job use whatever value it
     * holds at the moment they run.
     */
    private String videoId = "";
    /**
     * Labels from the intent or queue entry, used when the resolved StreamInfo has an empty title,
     * author or duration.
     */
    private String fallbackTitle = "";
    private String fallbackAuthor = "";
    private String fallbackDuration = "";
    /**
     * Height override for the next resolve; 0 means use Prefs.targetHeight. The decoder fallback
     * sets it to 360 and applyQuality to the chosen height; the retry button and switchShort clear
     * it.
     */
    private int forcedHeight;

    /** Yayın sırası ve kısalar modu. */
    private ArrayList<VideoItem> queue;
    private int queueIndex = -1;
    private boolean shortsMode;

    /** Kurulum sırası numarası; bayat geri çağrıları numara farkından ayırırız. */
    private int generation;

    /**
     * Stream of the current setup. It is null until onStream runs for the latest startPlayback,
     * which makes showError hide the external-player button and openExternal refuse.
     */
    private StreamInfo lastStream;
    /**
     * True from onStream until releasePlayer. savePosition, seekBy and onStart do nothing without
     * it, so no position is written while a new stream is still resolving.
     */
    private boolean prepared;
    /**
     * Set on STATE_ENDED and cleared by each startPlayback. It makes savePosition store 0 and
     * stops onStart from resuming a finished video.
     */
    private boolean ended;
    /**
     * Limits the automatic 360p fallback to one attempt. The retry button, applyQuality and
     * switchShort re-arm it; startPlayback alone does not.
     */
    private boolean decoderFallbackDone;
    private TextView hintView;
    /**
     * Keeps showPlayerMenu from stacking a second dialog on repeated MENU presses; the dialog's
     * dismiss listener resets it.
     */
    private boolean menuShowing;
    /**
     * Hides the on-screen hint. showHint removes and reposts this same Runnable, so only the
     * latest delay applies.
     */
    private final Runnable hideHint = new Runnable() {
        @Override
        public void run() {
            hintView.setVisibility(View.GONE);
        }
    };

    /**
     * First posted 15 s after buildPlayer succeeds, then reposts itself every 5 s until
     * releasePlayer or onDestroy removes it. Each run saves the position and logs diagnostics.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            savePosition();
            if (player != null) {
                // Çalışma zamanı gözlemi: konum, tampon, durum ve düşen kareler
                DecoderCounters vc = player.getVideoDecoderCounters();
                // The video decoder counters are null while no video decoder is active; that case
                // is logged as -1 dropped buffers.
                Log.i("Tube42Player", "konum=" + player.getCurrentPosition() + "ms"
                        + " tampon=" + player.getTotalBufferedDuration() + "ms"
                        + " durum=" + player.getPlaybackState()
                        + " dusen=" + (vc == null ? -1 : vc.droppedBufferCount));
            }
            handler.postDelayed(this, 5000);
        }
    };

    /**
     * Attached to each new player in buildPlayer. It reads only the activity's fields, so it
     * behaves the same across rebuilt players.
     */
    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_READY) {
                // READY hides the preparing overlay; buffering and idle leave it as it is.
                statusBox.setVisibility(View.GONE);
            } else if (state == Player.STATE_ENDED) {
                // ended is set before savePosition, so the stored position becomes 0 and the next
                // open starts from the beginning.
                ended = true;
                savePosition();
                // Kısa bitince sırada sonraki varsa otomatik aç
                if (shortsMode && queue != null && queueIndex + 1 < queue.size()) {
                    // Posted rather than called directly, so the switch, which releases this
                    // player through startPlayback, runs after this listener callback has
                    // returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            switchShort(1);
                        }
                    });
                } else {
                    // Outside shorts mode, or at the last queue entry, only a brief "ended" status
                    // is shown.
                    showPlaybackEnded();
                }
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            if (player != null) {
                player.pause();
            }
            // One automatic downgrade. If a 1080 stream fails decoder init, forcedHeight becomes
            // 360 and playback restarts. A second decoder error then goes to showError because the
            // flag is already set. Streams of 360 or lower skip straight to the error.
            if (isDecoderError(error) && !decoderFallbackDone
                    && lastStream != null && lastStream.height > 360) {
                decoderFallbackDone = true;
                forcedHeight = 360;
                toast(getString(R.string.fallback_360));
                startPlayback();
                return;
            }
            showError(playbackErrorText(error));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on and hides the system bars before the layout is inflated.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideSystemUi();
        setContentView(R.layout.activity_player);

        videoId = getIntent().getStringExtra(EXTRA_ID);

        Serializable qextra = getIntent().getSerializableExtra(EXTRA_QUEUE);
        if (qextra instanceof ArrayList) queue = (ArrayList<VideoItem>) qextra;
        queueIndex = getIntent().getIntExtra(EXTRA_QUEUE_INDEX, -1);
        shortsMode = getIntent().getBooleanExtra(EXTRA_SHORTS, false);

        // Kimlik boş gelirse sıradan çöz
        if (queue != null && queueIndex >= 0 && queueIndex < queue.size()
                && (videoId == null || videoId.length() != 11)) {
            videoId = safe(queue.get(queueIndex).id);
        }

        // Still invalid: the activity finishes before any view or player is set up, so the later
        // lifecycle calls find no player to save or release.
        if (videoId == null || videoId.length() != 11) {
            finish();
            return;
        }

        fallbackTitle = safe(getIntent().getStringExtra(EXTRA_TITLE));
        fallbackAuthor = safe(getIntent().getStringExtra(EXTRA_AUTHOR));
        fallbackDuration = safe(getIntent().getStringExtra(EXTRA_DURATION));

        // Eksik üst bilgi sıra girdisinden doldur
        if (queue != null && queueIndex >= 0 && queueIndex < queue.size()) {
            VideoItem qi = queue.get(queueIndex);
            if (fallbackTitle.length() == 0) fallbackTitle = safe(qi.title);
            if (fallbackAuthor.length() == 0) fallbackAuthor = safe(qi.author);
            if (fallbackDuration.length() == 0) fallbackDuration = safe(qi.duration);
        }

        // Kısaları baştan izle
        if (shortsMode) Prefs.savePosition(this, videoId, 0);

        playerView = findViewById(R.id.player_view);
        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        qualityView = findViewById(R.id.quality);
        statusText = findViewById(R.id.status_text);
        errorText = findViewById(R.id.error_text);
        hintView = findViewById(R.id.hint);
        statusBox = findViewById(R.id.status_box);
        errorBox = findViewById(R.id.error_box);
        retryButton = findViewById(R.id.btn_retry);
        externalButton = findViewById(R.id.btn_external);
        loading = findViewById(R.id.loading);

        // Shows the id until the resolver returns a real title.
        titleView.setText(fallbackTitle.length() > 0 ? fallbackTitle : videoId);
        subtitleView.setText(fallbackAuthor);
        qualityView.setText("");

        if (shortsMode) hintView.setText(R.string.player_hint_shorts);

        // Retry clears the forced height and re-arms the decoder fallback, so it resolves at the
        // preferred quality again.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decoderFallbackDone = false;
                forcedHeight = 0;
                startPlayback();
            }
        });
        externalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openExternal();
            }
        });

        // The controller hides 4 s after the last interaction and also shows itself when playback
        // starts, pauses, ends or fails.
        playerView.setControllerShowTimeoutMs(4000);
        playerView.setControllerAutoShow(true);
        playerView.setControllerHideOnTouch(true);

        // The hint starts visible and hides after 8 s; shows made later by showHint reuse the same
        // Runnable.
        handler.postDelayed(hideHint, 8_000);
        startPlayback();
    }

    private void startPlayback() {
        // Incremented first, so the callbacks of any earlier call still in flight fail the gen ==
        // generation check and are dropped.
        final int gen = ++generation;
        releasePlayer();
        lastStream = null;

        errorBox.setVisibility(View.GONE);
        statusBox.setVisibility(View.VISIBLE);
        loading.setVisibility(View.VISIBLE);
        statusText.setText(R.string.stream_preparing);
        externalButton.setVisibility(View.GONE);
        ended = false;

        // Offline: the error appears at once without resolving. lastStream was just cleared, so
        // the external button stays hidden.
        if (!Http.online(this)) {
            showError(getString(R.string.err_offline));
            return;
        }

        Async.run(new Async.Job<StreamInfo>() {
            @Override
            public StreamInfo run() throws Exception {
                // A forced height beats the preference; after the decoder fallback, 360 is
                // requested even if the preference is 1080.
                int h = forcedHeight > 0 ? forcedHeight : Prefs.targetHeight(PlayerActivity.this);
                return api.resolve(videoId, h);
            }
        }, new Async.Ok<StreamInfo>() {
            @Override
            public void onOk(StreamInfo info) {
                // Also dropped when the activity is finishing, so no player is built after finish.
                if (gen == generation && !isFinishing()) onStream(info);
            }
        }, new Async.Err() {
            @Override
            public void onError(Exception e) {
                if (gen == generation && !isFinishing()) {
                    // Shows the exception's own message when it has one, else the generic stream
                    // error.
                    showError(e != null && e.getMessage() != null
                            ? e.getMessage() : getString(R.string.err_stream));
                }
            }
        });
    }

    /**
     * prepared is set before buildPlayer so saves work as soon as the player exists. The title
     * falls back from info.title to fallbackTitle to the id. The subtitle joins author and quality
     * label, for example an author and "720p" give "author • 720p"; either part can stand alone,
     * and fallbackAuthor is used when both are empty.
     */
    private void onStream(StreamInfo info) {
        lastStream = info;
        prepared = true;

        String title = info.title.length() > 0 ? info.title : fallbackTitle;
        if (title.length() == 0) title = videoId;
        titleView.setText(title);

        StringBuilder sub = new StringBuilder();
        if (info.author.length() > 0) sub.append(info.author);
        if (info.qualityLabel.length() > 0) {
            if (sub.length() > 0) sub.append(" • ");
            sub.append(info.qualityLabel);
        }
        if (sub.length() == 0) sub.append(fallbackAuthor);
        subtitleView.setText(sub.toString());
        qualityView.setText(info.qualityLabel);
        qualityView.setVisibility(info.qualityLabel.length() > 0 ? View.VISIBLE : View.GONE);

        // Records the video through Prefs.touch with the best metadata known. The duration is
        // formatted from milliseconds when the resolver reports one.
        VideoItem item = new VideoItem();
        item.id = videoId;
        item.title = title;
        item.author = info.author.length() > 0 ? info.author : fallbackAuthor;
        item.duration = info.durationMs > 0 ? Fmt.position(info.durationMs) : fallbackDuration;
        Prefs.touch(this, item);

        // Resume point from Prefs, reset to 0 near the end. With a 60000 ms duration, a saved
        // 57000 exceeds 55000 and starts at 0, while a saved 50000 resumes at 50000. With an
        // unknown duration (0 or less), the saved value is used as it is.
        long start = Prefs.position(this, videoId);
        if (info.durationMs > 0 && start > info.durationMs - 5000L) start = 0;

        // Only the first 60 characters of the URL are logged.
        Log.i("Tube42Player", "baslangic=" + start + "ms itag=" + info.itag
                + " sure=" + info.durationMs + "ms"
                + " url=" + (info.url.length() > 60 ? info.url.substring(0, 60) : info.url));

        buildPlayer(info, start);
    }

    /**
     * Builds and starts a player for the resolved stream. Any Throwable during setup becomes the
     * player-init error message instead of crashing the activity.
     */
    private void buildPlayer(StreamInfo info, long startMs) {
        try {
            // Caps track selection at 1920×1080 and 9 Mbit/s, which limits the variants chosen
            // from HLS or DASH streams.
            DefaultTrackSelector selector = new DefaultTrackSelector(this);
            selector.setParameters(selector.buildUponParameters()
                    .setMaxVideoSize(1920, 1080)
                    .setMaxVideoBitrate(9_000_000)
                    .build());

            // Keeps at least 20 s and at most 90 s buffered. Playback starts once 4 s are buffered
            // and resumes after a stall once 6 s are buffered.
            DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(20_000, 90_000, 4_000, 6_000)
                    .build();

            player = new ExoPlayer.Builder(this)
                    .setRenderersFactory(new AppRenderersFactory(this))
                    .setTrackSelector(selector)
                    .setLoadControl(loadControl)
                    .build();
            // true lets the player handle audio focus. Becoming-noisy pauses when the audio output
            // is disconnected, and the network wake mode keeps the CPU and Wi-Fi awake while
            // streaming.
            player.setAudioAttributes(AudioAttributes.DEFAULT, true);
            player.setHandleAudioBecomingNoisy(true);
            player.setWakeMode(C.WAKE_MODE_NETWORK);

            // Video için parçalı veri kaynağı, ayrı ses akışı için düz HTTP
            DataSource.Factory videoFactory = new DefaultDataSource.Factory(this,
                    new ChunkedHttpDataSource.Factory(DATA_UA, 12000, 8000,
                            ChunkedHttpDataSource.DEFAULT_CHUNK_BYTES));

            // Plain HTTP for a separate audio URL, following redirects between http and https.
            DataSource.Factory dataFactory = new DefaultDataSource.Factory(this,
                    new DefaultHttpDataSource.Factory()
                            .setUserAgent(DATA_UA)
                            .setConnectTimeoutMs(12000)
                            .setReadTimeoutMs(8000)
                            .setAllowCrossProtocolRedirects(true));

            // Source choice in priority order: HLS flag, then DASH flag, then a separate audio
            // URL, then a single progressive file.
            BaseMediaSource source;
            if (info.hls) {
                source = new HlsMediaSource.Factory(videoFactory)
                        .setAllowChunklessPreparation(true)
                        .createMediaSource(MediaItem.fromUri(info.url));
            } else if (info.dash) {
                source = new DashMediaSource.Factory(videoFactory)
                        .createMediaSource(MediaItem.fromUri(info.url));
            } else if (info.audioUrl != null && info.audioUrl.length() > 0) {
                // Ayrı görüntü ve ses akışları birleştirilir
                ProgressiveMediaSource video = new ProgressiveMediaSource.Factory(videoFactory)
                        .createMediaSource(MediaItem.fromUri(info.url));
                ProgressiveMediaSource audio = new ProgressiveMediaSource.Factory(dataFactory)
                        .createMediaSource(MediaItem.fromUri(info.audioUrl));
                // Plays the video and audio files as one timeline; true adjusts period time
                // offsets so the two streams start aligned.
                source = new MergingMediaSource(true, video, audio);
            } else {
                source = new ProgressiveMediaSource.Factory(videoFactory)
                        .createMediaSource(MediaItem.fromUri(info.url));
            }

            player.addListener(listener);
            player.addAnalyticsListener(new EventLogger("Tube42Evt"));
            // Audio diagnostics only; none of these callbacks changes playback.
            player.addAnalyticsListener(new AnalyticsListener() {
                @Override
                public void onAudioInputFormatChanged(EventTime eventTime,
                        Format format,
                        DecoderReuseEvaluation eval) {
                    Log.i("Tube42Audio", "cozucu ciktisi: " + format.sampleRate
                            + " Hz, " + format.channelCount + " kanal, " + format.sampleMimeType);
                }

                @Override
                public void onAudioUnderrun(EventTime eventTime, int bufferSize,
                        long bufferSizeMs, long elapsedSinceLastFeedMs) {
                    Log.w("Tube42Audio", "underrun: " + bufferSize + " bayt"
                            + " / " + bufferSizeMs + " ms, son beslemeden "
                            + elapsedSinceLastFeedMs + " ms");
                }

                @Override
                public void onAudioSinkError(EventTime eventTime, Exception audioSinkError) {
                    Log.e("Tube42Audio", "ses cikisi hatasi: " + audioSinkError);
                }

                @Override
                public void onAudioCodecError(EventTime eventTime, Exception audioCodecError) {
                    Log.e("Tube42Audio", "ses cozucu hatasi: " + audioCodecError);
                }

                @Override
                public void onAudioDisabled(EventTime eventTime,
                        DecoderCounters counters) {
                    Log.i("Tube42Audio", "ses kapandi: islenen="
                            + counters.renderedOutputBufferCount
                            + " dusen=" + counters.droppedBufferCount);
                }
            });
            // Attaches the view and takes focus so D-pad keys reach the controller.
            playerView.setPlayer(player);
            playerView.requestFocus();

            // A negative start is clamped to 0 before preparing.
            player.setMediaSource(source, Math.max(0, startMs));
            player.prepare();
            player.setPlayWhenReady(true);

            // Hides the overlays right after prepare; the READY callback would also hide the
            // status box.
            statusBox.setVisibility(View.GONE);
            errorBox.setVisibility(View.GONE);

            // Removing before posting keeps rebuilt players from stacking several ticks.
            handler.removeCallbacks(tick);
            handler.postDelayed(tick, 15_000);
        } catch (Throwable e) {
            showError(getString(R.string.err_player_init) + "\n" + safe(e.getMessage()));
        }
    }

    private void releasePlayer() {
        // prepared is cleared first so saves during teardown are skipped. Callers that need the
        // position must call savePosition before this.
        prepared = false;
        handler.removeCallbacks(tick);
        if (player != null) {
            // Each step has its own try, so a failure detaching the view still lets the player be
            // released and the field cleared.
            try { playerView.setPlayer(null); } catch (Throwable ignored) {}
            try { player.release(); } catch (Throwable ignored) {}
            player = null;
        }
    }

    /**
     * Replaces the loading overlay with the error box; a null or empty message becomes the generic
     * stream error.
     */
    private void showError(String message) {
        loading.setVisibility(View.GONE);
        statusBox.setVisibility(View.GONE);
        errorBox.setVisibility(View.VISIBLE);
        String msg = message != null && message.length() > 0
                ? message : getString(R.string.err_stream);
        errorText.setText(msg);
        // The external-player button appears only when a stream has resolved, that is, for
        // playback errors rather than resolve errors.
        externalButton.setVisibility(lastStream != null ? View.VISIBLE : View.GONE);
        // Moves remote focus to Retry.
        retryButton.requestFocus();
    }

    private void showPlaybackEnded() {
        statusBox.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        statusText.setText(R.string.playback_ended);
        // The status box hides after 2.5 s. This is posted on the view, not on the handler, so
        // handler.removeCallbacksAndMessages does not cancel it.
        statusBox.postDelayed(new Runnable() {
            @Override
            public void run() {
                statusBox.setVisibility(View.GONE);
            }
        }, 2500);
    }

    /**
     * Error codes that count as decoder failures for the 360p fallback; null counts as none.
     */
    private static boolean isDecoderError(PlaybackException error) {
        if (error == null) return false;
        int code = error.errorCode;
        return code == PlaybackException.ERROR_CODE_DECODING_FAILED
                || code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED
                || code == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES;
    }

    /**
     * Maps the error code to a message. Only the first two of the four decoder codes get the
     * decode message; the unsupported and exceeds-capabilities codes fall through to the generic
     * text. That generic text appends the cause's message, or the error's own message when there
     * is no cause.
     */
    private String playbackErrorText(PlaybackException error) {
        if (error == null) return getString(R.string.err_play);
        int code = error.errorCode;
        if (code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
            return getString(R.string.err_network);
        }
        if (code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            return getString(R.string.err_http);
        }
        if (code == PlaybackException.ERROR_CODE_DECODING_FAILED
                || code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED) {
            return getString(R.string.err_decode);
        }
        String cause = error.getCause() != null ? error.getCause().getMessage() : error.getMessage();
        return getString(R.string.err_play) + (cause != null ? "\n" + cause : "");
    }

    /**
     * Skipped before onStream or after release. A finished video stores 0; negative positions are
     * clamped to 0.
     */
    private void savePosition() {
        if (!prepared || player == null) return;
        long pos = player.getCurrentPosition();
        if (ended) pos = 0;
        Prefs.savePosition(this, videoId, Math.max(0, pos));
    }

    /**
     * Hands the resolved stream URL to another app, with "video/mp4" as the MIME type when none is
     * known. Only lastStream.url is passed, not audioUrl. The catch turns a missing handler app
     * into a toast.
     */
    private void openExternal() {
        if (lastStream == null) {
            toast(getString(R.string.err_stream));
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(lastStream.url),
                    lastStream.mime.length() > 0 ? lastStream.mime : "video/mp4");
            startActivity(intent);
        } catch (Throwable e) {
            toast(getString(R.string.no_external));
        }
    }

    /**
     * Copies the short watch link for the current id, not the resolved stream URL.
     */
    private void copyLink() {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("YouTube",
                "https://youtu.be/" + videoId));
        toast(getString(R.string.link_copied));
    }

    /**
     * The catch turns a missing app for the web link into a toast.
     */
    private void openInBrowser() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
        } catch (Throwable e) {
            toast(getString(R.string.no_browser));
        }
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes only a player that is prepared and not finished.
        if (player != null && prepared && !ended) player.setPlayWhenReady(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause and onStop both pause and save. Repeating the save is harmless, since it writes
        // the current position again.
        if (player != null) player.pause();
        savePosition();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) player.pause();
        savePosition();
    }

    @Override
    protected void onDestroy() {
        // Bumps the generation so a resolve still in flight is ignored, and clears pending ticks,
        // hint hides and auto-advance. The position is saved before release, because savePosition
        // needs the live player.
        generation++;
        handler.removeCallbacksAndMessages(null);
        savePosition();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies full-screen each time the window regains focus, for example after a menu
        // dialog closes.
        if (hasFocus) hideSystemUi();
    }

    @SuppressWarnings("deprecation")
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    // ---- TV kumandası ----

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        // Only key-down events are handled here; key-up and repeats of other keys go to the
        // default dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (code == KeyEvent.KEYCODE_MENU) {
                showPlayerMenu();
                return true;
            }
            // Shorts: aşağı = sonraki, yukarı = önceki
            if (shortsMode && code == KeyEvent.KEYCODE_DPAD_DOWN) {
                switchShort(1);
                return true;
            }
            if (shortsMode && code == KeyEvent.KEYCODE_DPAD_UP) {
                switchShort(-1);
                return true;
            }
            // Sağ/sol: ±10 sn atla
            if (code == KeyEvent.KEYCODE_DPAD_RIGHT && seekBy(10_000)) return true;
            if (code == KeyEvent.KEYCODE_DPAD_LEFT && seekBy(-10_000)) return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Seeks relative to the current position, clamped to 0 and to one second before the end when
     * the duration is known. Returns true whenever a player is prepared, even if clamping leaves
     * the position unchanged.
     */
    private boolean seekBy(long delta) {
        if (player == null || !prepared) return false;
        long dur = player.getDuration();
        long target = player.getCurrentPosition() + delta;
        // From 55000 with +10000 and a 60000 duration, the target 65000 is clamped to 59000. From
        // 3000 with -10000, the target -7000 becomes 0. An unknown duration only gets the lower
        // bound.
        if (dur > 0) target = Math.min(target, Math.max(0, dur - 1_000));
        target = Math.max(0, target);
        player.seekTo(target);
        // Denetim çubuğunu ve yeni konumu göster
        playerView.showController();
        // The hint shows "target / duration", or "?" when the duration is unknown.
        showHint(Fmt.position(target) + " / " + (dur > 0 ? Fmt.position(dur) : "?"),
                1_600);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showPlayerMenu();
            return true;
        }
        // Toggles play/pause; the key is consumed even when there is no player.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
            if (player != null) {
                if (player.isPlaying()) player.pause();
                else player.play();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The fourth argument sets the display order, matching the ids above.
        menu.add(0, MENU_REFRESH, 0, R.string.refresh_stream);
        menu.add(0, MENU_EXTERNAL, 1, R.string.external_player);
        menu.add(0, MENU_COPY, 2, R.string.copy_link);
        menu.add(0, MENU_BROWSER, 3, R.string.open_youtube);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // This refresh calls startPlayback directly, so it resumes from the last position already
        // stored by the tick or the lifecycle saves.
        if (id == MENU_REFRESH) {
            startPlayback();
            return true;
        } else if (id == MENU_EXTERNAL) {
            openExternal();
            return true;
        } else if (id == MENU_COPY) {
            copyLink();
            return true;
        } else if (id == MENU_BROWSER) {
            openInBrowser();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---- Oynatıcı menüsü ----

    /** Oynatıcı menüsü: kalite, ses, sarma ve bağlantı işlemleri. */
    private void showPlayerMenu() {
        // A finishing activity gets no dialog.
        if (menuShowing || isFinishing()) return;
        menuShowing = true;
        // The order must match the index mapping in onClick below; a new entry needs both changed
        // together.
        String[] items = new String[] {
                getString(R.string.menu_quality_value, currentQualityLabel()),
                getString(R.string.menu_audio_value, currentAudioLabel()),
                getString(R.string.seek_back),
                getString(R.string.seek_forward),
                getString(R.string.refresh_stream),
                getString(R.string.external_player),
                getString(R.string.copy_link),
                getString(R.string.open_youtube)
        };
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.player_menu)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // 0 kalite, 1 ses, 2 geri, 3 ileri,
                        // 4 yenile, 5 dışarı, 6 kopya, 7 tarayıcı
                        if (which == 0) showQualityMenu();
                        else if (which == 1) toggleAudioMode();
                        else if (which == 2) seekBy(-10_000);
                        else if (which == 3) seekBy(10_000);
                        else if (which == 4) restartPlayback();
                        else if (which == 5) openExternal();
                        else if (which == 6) copyLink();
                        else openInBrowser();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // Dismiss fires for cancel, back and item picks, so the guard clears on every exit path.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                menuShowing = false;
            }
        });
        dialog.show();
    }

    /** Seçilen kalite tercih olur; akış yeniden kurulur ve konum korunur. */
    private void showQualityMenu() {
        // Indices in heights and labels must line up, since which indexes both.
        final int[] heights = {360, 720, 1080};
        String[] labels = {getString(R.string.quality_360),
                getString(R.string.quality_720),
                getString(R.string.quality_1080)};
        int current = Prefs.targetHeight(this);
        // Starts on 720 when the saved height is not one of the three offered.
        int checked = 1;
        for (int i = 0; i < heights.length; i++) if (heights[i] == current) checked = i;
        new AlertDialog.Builder(this)
                .setTitle(R.string.quality_title)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        applyQuality(heights[which]);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void applyQuality(int height) {
        // The choice is saved as a preference and forced for this restart, and the decoder
        // fallback is re-armed. For example, picking 1080 on a display 720 pixels tall shows the
        // heavy-quality warning, while 720 shows the normal confirmation.
        Prefs.setQuality(this, String.valueOf(height));
        forcedHeight = height;
        decoderFallbackDone = false;
        // Ekran yüksekliğini aşan kalite için uyarı ver
        if (height > getResources().getDisplayMetrics().heightPixels) {
            toast(getString(R.string.quality_heavy));
        } else {
            toast(getString(R.string.menu_quality_value, height + "p"));
        }
        restartPlayback();
    }

    /**
     * Saves first because startPlayback releases the player, which makes savePosition a no-op;
     * onStream then reads the stored value back as the resume point.
     */
    private void restartPlayback() {
        savePosition();
        startPlayback();
    }

    /**
     * Prefers the resolved stream's label; before resolution it shows the preferred height, such
     * as "720p".
     */
    private String currentQualityLabel() {
        if (lastStream != null && lastStream.qualityLabel != null
                && lastStream.qualityLabel.length() > 0) return lastStream.qualityLabel;
        return Prefs.targetHeight(this) + "p";
    }

    /**
     * Any stored value other than "hq" or "48k" is labelled automatic.
     */
    private String currentAudioLabel() {
        String mode = Prefs.audioMode(this);
        if ("hq".equals(mode)) return getString(R.string.audio_hq);
        if ("48k".equals(mode)) return getString(R.string.audio_48k);
        return getString(R.string.audio_auto);
    }

    /** Ses modlarını döndürür: otomatik → yüksek kalite → 48k → otomatik. */
    private void toggleAudioMode() {
        // "48k" and any unrecognised value both move to "auto".
        String cur = Prefs.audioMode(this);
        String next = "auto";
        if ("auto".equals(cur)) next = "hq";
        else if ("hq".equals(cur)) next = "48k";
        Prefs.setAudioMode(this, next);
        toast(getString(R.string.menu_audio_value, currentAudioLabel()));
        restartPlayback();
    }

    /** Kaydırarak izlemede yön tuşları. delta: +1 sonraki, -1 önceki. */
    private void switchShort(int delta) {
        // No queue, an empty queue or no index: nothing to step through.
        if (queue == null || queue.isEmpty() || queueIndex < 0) return;
        int next = queueIndex + delta;
        if (next < 0) {
            toast(getString(R.string.shorts_first));
            return;
        }
        if (next >= queue.size()) {
            toast(getString(R.string.shorts_last));
            return;
        }
        VideoItem item = queue.get(next);
        // Geçersiz kimlikli girdide dur
        if (item == null || item.id == null || item.id.length() != 11) return;

        // The old video's position is saved before videoId changes; otherwise it would be stored
        // under the new id.
        savePosition();
        queueIndex = next;
        videoId = item.id;
        Prefs.savePosition(this, videoId, 0); // kısalar baştan izlenir

        // Metadata is replaced outright, unlike onCreate, because the old values belong to the
        // previous video. Forced height, the fallback flag and ended are reset so the new video
        // starts fresh.
        fallbackTitle = safe(item.title);
        fallbackAuthor = safe(item.author);
        fallbackDuration = safe(item.duration);
        decoderFallbackDone = false;
        forcedHeight = 0;
        ended = false;
        titleView.setText(fallbackTitle.length() > 0 ? fallbackTitle : videoId);
        subtitleView.setText(fallbackAuthor);
        qualityView.setText("");
        // The counter is 1-based: moving to index 2 in a queue of 5 passes 3 and 5.
        showHint(getString(R.string.shorts_counter, next + 1, queue.size()), 2_500);
        startPlayback();
    }

    /**
     * Cancels any pending hide before posting a new one, so a quick second hint is not cut short
     * by the first one's timer.
     */
    private void showHint(String text, long ms) {
        if (hintView == null) return;
        hintView.setText(text);
        hintView.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideHint);
        handler.postDelayed(hideHint, ms);
    }

    /**
     * Turns null into an empty string, so the later length checks never see null.
     */
    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
