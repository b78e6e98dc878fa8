/*
 * Drives the player activity under Robolectric against the shared stub server and checks what the
 * user sees and what gets stored. Each test builds the activity through play, which keeps the
 * controller so the test can later pause, stop or destroy it. The test then waits with Stand.await
 * for an ExoPlayer state or a view change before asserting. State carries between steps through
 * Prefs (history, saved positions, quality and audio mode) and through stub.log, the list of
 * requests the server records.
 */
package com.lanrono.tube42.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.lanrono.tube42.R;
import com.lanrono.tube42.Stand;
import com.lanrono.tube42.data.Prefs;
import com.lanrono.tube42.yt.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Static, so every test in the class shares one stub and one request log; checks made with
     * contains also match requests from earlier tests.
     */
    private static final StubServer stub = Stand.stub();

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private ActivityController<PlayerActivity> controller;

    /**
     * Sets the target class on the given intent, so callers only supply extras, then runs the
     * activity through setup; the controller is kept in a field so tests can drive later lifecycle
     * steps.
     */
    private PlayerActivity play(Intent intent) {
        intent.setClass(context(), PlayerActivity.class);
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        return controller.get();
    }

    private PlayerActivity play(String id) {
        return play(new Intent().putExtra(PlayerActivity.EXTRA_ID, id));
    }

    /**
     * The view has no player until the activity attaches one, which is why awaitState checks for
     * null before reading the state.
     */
    private static Player player(PlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    private static void awaitState(final PlayerActivity activity, final int state) throws Exception {
        Stand.await(new Callable<Boolean>() {
            public Boolean call() {
                return player(activity) != null && player(activity).getPlaybackState() == state;
            }
        });
    }

    private static String text(PlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sends a press followed by a release, so the test holds whether the activity reacts to the
     * down or the up event.
     */
    private static void key(PlayerActivity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void playsResumesSeeksAndSavesThePosition() throws Exception {
        VideoItem item = new VideoItem();
        item.id = "T42vid00001";
        // Puts the item in history and stores a 30000 ms position, so opening it must resume at 30
        // s or later instead of 0.
        Prefs.touch(context(), item);
        Prefs.savePosition(context(), "T42vid00001", 30000);

        PlayerActivity activity = play("T42vid00001");
        awaitState(activity, Player.STATE_READY);
        assertEquals("Haftanın müzik listesi: en yeni şarkılar", text(activity, R.id.title));
        assertEquals("Ritim Kanalı • 720p", text(activity, R.id.subtitle));
        assertEquals("720p", text(activity, R.id.quality));
        assertTrue(player(activity).getCurrentPosition() >= 30000);

        // From 30000 a right press must reach at least 40000, and the hint must show the new time
        // against the 4:05 total.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(player(activity).getCurrentPosition() >= 40000);
        assertTrue(text(activity, R.id.hint).endsWith(" / 4:05"));
        // Seeking sends the player back to buffering, so the test waits for READY again before
        // pausing.
        awaitState(activity, Player.STATE_READY);
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(!player(activity).getPlayWhenReady());

        // Pausing the activity must store the position, at least the 40000 ms reached by the seek.
        controller.pause();
        assertTrue(Prefs.position(context(), "T42vid00001") >= 40000);
    }

    @Test
    public void endedShortSavesZeroAndSaysSo() throws Exception {
        // This short plays to its end; after that the stored position is 0 rather than the end
        // time.
        PlayerActivity activity = play("T42sht00003");
        awaitState(activity, Player.STATE_ENDED);
        assertEquals(context().getString(R.string.playback_ended), text(activity, R.id.status_text));
        assertEquals(0, Prefs.position(context(), "T42sht00003"));
    }

    @Test
    public void qualityMenuStoresTheChoiceAndMergesAudioAt1080() throws Exception {
        PlayerActivity activity = play("T42vid00002");
        awaitState(activity, Player.STATE_READY);
        // The menu key opens the options dialog; item 0 opens a second dialog, and item 2 there
        // picks 1080.
        key(activity, KeyEvent.KEYCODE_MENU);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

        assertEquals("1080", Prefs.quality(context()));
        awaitState(activity, Player.STATE_READY);
        assertEquals("1080p", text(activity, R.id.quality));
        // At 1080 audio comes from a separate 140 stream, and the 137 video is requested by range,
        // here its first 2097152 bytes (0 to 2097151).
        assertTrue(stub.log.contains("GET /media/T42vid00002/140"));
        assertTrue(stub.log.contains("GET /media/T42vid00002/137 bytes=0-2097151"));

        key(activity, KeyEvent.KEYCODE_MENU);
        // Item 1 of the reopened menu changes the audio mode, which must end up as hq.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("hq", Prefs.audioMode(context()));
    }

    @Test
    public void dpadMovesThroughTheShortsQueue() throws Exception {
        ArrayList<VideoItem> queue = new ArrayList<>();
        for (String id : new String[] {"T42sht00001", "T42sht00002", "T42sht00003"}) {
            VideoItem item = new VideoItem();
            item.id = id;
            item.title = "Short " + id;
            queue.add(item);
        }
        PlayerActivity activity = play(new Intent().putExtra(PlayerActivity.EXTRA_QUEUE, queue)
                .putExtra(PlayerActivity.EXTRA_QUEUE_INDEX, 0)
                .putExtra(PlayerActivity.EXTRA_SHORTS, true));
        // Up at index 0 has nowhere to go, so only the shorts_first toast appears.
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(context().getString(R.string.shorts_first), ShadowToast.getTextOfLatestToast());

        // Down moves to index 1, shown one-based as 2 / 3; the asserted title comes from a player
        // request to the stub, not from the queue item's own title.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("2 / 3", text(activity, R.id.hint));
        awaitState(activity, Player.STATE_READY);
        assertEquals("Tek elle yumurta kırma", text(activity, R.id.title));
        assertTrue(stub.log.contains("POST /youtubei/v1/player"));
    }

    @Test
    public void errorsShowTheReasonOrOffline() throws Exception {
        // The stub cannot play this id, so the error box shows the reason text from the failed
        // resolve.
        final PlayerActivity activity = play("T42none0000");
        Stand.await(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.error_box).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Bu video kullanılamıyor: T42none0000", text(activity, R.id.error_text));

        ConnectivityManager cm =
                (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored; with it set to null, err_offline is
        // already shown when setup returns, with no wait.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        PlayerActivity offline = play("T42vid00001");
        assertEquals(context().getString(R.string.err_offline), text(offline, R.id.error_text));
        shadowOf(cm).setActiveNetworkInfo(network);
        // Once the network is restored, retry must load the video and hide the error box.
        offline.findViewById(R.id.btn_retry).performClick();
        awaitState(offline, Player.STATE_READY);
        assertEquals(View.GONE, offline.findViewById(R.id.error_box).getVisibility());
    }

    @Test
    public void audioModesResampleTo48k() throws Exception {
        // rate[0] gets the sample rate and rate[1] the buffer size in frames from each AudioTrack
        // write.
        final int[] rate = new int[2];
        ShadowAudioTrack.OnAudioDataWrittenListener listener =
                new ShadowAudioTrack.OnAudioDataWrittenListener() {
                    public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                        rate[0] = format.getSampleRate();
                        rate[1] = track.getBufferSizeInFrames();
                    }
                };
        ShadowAudioTrack.addAudioDataListener(listener);
        for (String mode : new String[] {"auto", "hq", "48k"}) {
            Prefs.setAudioMode(context(), mode);
            // Cleared before each run so the wait below ends only on a write from the newly opened
            // activity.
            rate[0] = 0;
            play("T42vid00003");
            Stand.await(new Callable<Boolean>() {
                public Boolean call() {
                    return rate[0] != 0;
                }
            });
            // auto keeps the 44100 Hz source rate, while hq and 48k both output 48000 Hz.
            assertEquals(mode, "auto".equals(mode) ? 44100 : 48000, rate[0]);
            // 8 times the platform minimum, raised to 294912 bytes: 73728 16-bit stereo frames.
            assertEquals(294912 / 4, rate[1]);
            controller.pause().stop().destroy();
        }
        // The listener sits on the static ShadowAudioTrack, so it is removed to keep it out of
        // later tests.
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    @Test
    public void audioDumpCapturesBothEndsOfTheChainFor15s() throws Exception {
        Prefs.setAudioDump(context(), true);
        Prefs.setAudioMode(context(), "hq");
        play("T42vid00003");
        final File capture = new File(context().getFilesDir(), "capture.pcm");
        final File output = new File(context().getFilesDir(), "output.pcm");
        Stand.await(new Callable<Boolean>() {
            public Boolean call() {
                // The capture file is 15 s of 4-byte stereo 16-bit frames at the source rate: 15 ×
                // 44100 × 4 = 2646000 bytes. The output file is the same at the resampled rate: 15
                // × 48000 × 4 = 2880000 bytes. Both sizes must match exactly.
                return capture.length() == 15L * 44100 * 4 && output.length() == 15L * 48000 * 4;
            }
        });
    }
}
