/*
 * Checks the settings and feedback screens under Robolectric, reading results back through Prefs,
 * toasts, dialogs, the clipboard and the stub server's request log. The settings test changes
 * quality through the preference's own listener and clears history only after the confirmation
 * dialog is accepted. The feedback test steps one activity through four stages: empty input, no
 * network, copying the text, and finally sending it. At each stage it counts send requests in
 * stub.log.
 */
package com.lanrono.tube42.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrono.tube42.R;
import com.lanrono.tube42.Stand;
import com.lanrono.tube42.data.Prefs;
import com.lanrono.tube42.yt.VideoItem;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsFeedbackTest {
    /**
     * The exact log line a sent message produces; counting it shows how many sends reached the
     * stub.
     */
    private static final String SEND = "POST /botYOUR_TELEGRAM_BOT_TOKEN/sendMessage";
    private static final StubServer stub = Stand.stub();

    @Test
    public void settingsStoreQualityAndClearHistoryAfterAsking() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        ListPreference quality = (ListPreference) activity.findPreference("quality");
        // With no stored choice the summary shows 720p.
        assertEquals("720p", quality.getSummary().toString());
        // The listener is called directly with 1080 and must accept it, store it, set the target
        // height, update the summary and show the quality_heavy toast.
        assertTrue(quality.getOnPreferenceChangeListener().onPreferenceChange(quality, "1080"));
        assertEquals("1080", Prefs.quality(activity));
        assertEquals(1080, Prefs.targetHeight(activity));
        assertEquals("1080p", quality.getSummary().toString());
        assertEquals(activity.getString(R.string.quality_heavy), ShadowToast.getTextOfLatestToast());
        assertEquals("Sürüm 1.2.0-a42.261103-1009", activity.findPreference("about").getSummary());

        VideoItem item = new VideoItem();
        item.id = "T42vid00001";
        Prefs.touch(activity, item);
        Preference clear = activity.findPreference("clear_history");
        // The click only opens a confirmation dialog, so the one history entry stays until the
        // positive button is pressed.
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        assertEquals(1, Prefs.history(activity).size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets queued work from the button run before history is read again.
        Stand.idle();
        assertEquals(0, Prefs.history(activity).size());
    }

    @Test
    public void feedbackSendsToTelegramOrSaysWhyNot() throws Exception {
        // The log belongs to the static stub and outlives earlier tests, so it is cleared to make
        // the send counts start at zero.
        stub.log.clear();
        final FeedbackActivity activity = Robolectric.setupActivity(FeedbackActivity.class);
        final TextView status = (TextView) activity.findViewById(R.id.feedback_status);
        EditText message = (EditText) activity.findViewById(R.id.feedback_message);
        // An empty message is refused before any request: the status shows feedback_empty and the
        // log has no send.
        activity.findViewById(R.id.feedback_send).performClick();
        assertEquals(activity.getString(R.string.feedback_empty), status.getText().toString());
        assertEquals(0, Collections.frequency(stub.log, SEND));

        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        message.setText("Oynatıcı 1080p'de takılıyor");
        // With no active network the send is refused with feedback_offline; the saved network is
        // restored afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.feedback_send).performClick();
        assertEquals(activity.getString(R.string.feedback_offline), status.getText().toString());

        shadowOf(cm).setActiveNetworkInfo(network);
        // After the suggestion type is picked, the copied text starts with a header line ending in
        // Öneri, followed by the message on its own line.
        activity.findViewById(R.id.feedback_suggestion).performClick();
        activity.findViewById(R.id.feedback_copy).performClick();
        ClipboardManager clipboard =
                (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString()
                .startsWith("Atl Tube — Öneri\nOynatıcı 1080p'de takılıyor\n"));

        // Only this send reaches the stub: the status turns to feedback_ok, the log holds exactly
        // one send and the message box is emptied.
        activity.findViewById(R.id.feedback_send).performClick();
        Stand.await(new Callable<Boolean>() {
            public Boolean call() {
                return status.getText().toString().equals(activity.getString(R.string.feedback_ok));
            }
        });
        assertEquals(1, Collections.frequency(stub.log, SEND));
        assertEquals("", message.getText().toString());
    }
}
