/*
 * Collects a feedback message, a category and optional contact details, appends app and device
 * details, and then either posts the text to a Telegram chat through the Bot API sendMessage
 * method or copies it to the clipboard. onCreate binds the views and wires the two buttons. Both
 * actions call buildMessage, which reads the current field values, so the text sent or copied
 * reflects what is on screen at the moment of the tap. Sending runs the network call on a
 * background thread and reports back through runOnUiThread. The send button stays disabled in
 * between.
 */
package com.lanrono.tube42.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanrono.tube42.BuildConfig;
import com.lanrono.tube42.R;
import com.lanrono.tube42.data.Prefs;
import com.lanrono.tube42.net.Http;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Kullanıcının Atl Tube hakkında düşünce, sorun veya öneri göndermesini sağlayan
 * geri bildirim ekranı. Mesaj + kategori + iletişim bilgisi (opsiyonel) toplar;
 * cihaz/uygulama bilgisini ekler.
 *
 * Gönderim: mesaj Telegram bot API'si üzerinden iletilir. Ayrıca hazır mesaj
 * ayrı bir düğmeyle panoya kopyalanabilir.
 */
public class FeedbackActivity extends Activity {

    /**
     * Log tag shared by the send result line and the clipboard warning.
     */
    private static final String TAG = "Tube42Fb";

    /** Mesaj ust siniri. */
    private static final int MAX_MESSAGE = 2500;

    private RadioGroup kindGroup;
    private EditText messageText;
    private EditText contactText;
    /**
     * Disabled while a send is in progress and re-enabled when its result arrives on the UI
     * thread.
     */
    private Button sendButton;
    /**
     * Single status line: each outcome of validation, sending and copying replaces its text.
     */
    private TextView statusText;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_feedback);

        // Views are bound before the listeners are set, since both handlers read these fields.
        kindGroup = findViewById(R.id.feedback_kind);
        messageText = findViewById(R.id.feedback_message);
        contactText = findViewById(R.id.feedback_contact);
        sendButton = findViewById(R.id.feedback_send);
        statusText = findViewById(R.id.feedback_status);

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                send();
            }
        });
        findViewById(R.id.feedback_copy).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                copyToClipboard();
            }
        });
    }

    /* ---------------- mesaj hazırlama ---------------- */

    private String category() {
        // Maps the checked radio button to its label. When no button is checked the id is -1, and
        // it falls through to the problem label, the same as the problem button.
        int id = kindGroup.getCheckedRadioButtonId();
        if (id == R.id.feedback_suggestion) return getString(R.string.feedback_suggestion);
        if (id == R.id.feedback_other) return getString(R.string.feedback_other);
        return getString(R.string.feedback_problem);
    }

    /**
     * Gonderilecek tam mesaj: kategori + kullanici metni + iletisim + cihaz/uygulama
     * bilgisi.
     */
    private String buildMessage() {
        // Trimmed before the limit is applied, so surrounding whitespace does not count toward it.
        String message = messageText.getText().toString().trim();
        // Ust sinir: fazlasi kesilir ve sonuna uc nokta eklenir.
        if (message.length() > MAX_MESSAGE) {
            // E.g., 3000 characters after trimming become the first 2500 plus one ellipsis
            // character, 2501 in total.
            message = message.substring(0, MAX_MESSAGE) + "\u2026";
        }
        String contact = contactText.getText().toString().trim();

        StringBuilder sb = new StringBuilder();
        sb.append("Atl Tube — ").append(category()).append('\n');
        sb.append(message);
        // The contact line is added only when the trimmed contact field is non-empty.
        if (!TextUtils.isEmpty(contact)) {
            sb.append("\n\nİletişim: ").append(contact);
        }
        // Everything after the separator comes from the build, the device and saved preferences,
        // not from user input.
        sb.append("\n\n---\n");
        sb.append("Sürüm: ").append(BuildConfig.VERSION_NAME).append('\n');
        sb.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("Cihaz: ").append(Build.MANUFACTURER).append(' ')
                .append(Build.MODEL).append('\n');
        // Uses the current display metrics in pixels, so the values follow the orientation at the
        // time of the call.
        sb.append("Ekran: ").append(getResources().getDisplayMetrics().widthPixels)
                .append('x').append(getResources().getDisplayMetrics().heightPixels).append('\n');
        sb.append("Kalite: ").append(Prefs.quality(this))
                .append("p\n");
        sb.append("Ses modu: ").append(Prefs.audioMode(this))
                .append('\n');
        // Uses the device's default time zone with a fixed US locale, so the digits are not
        // localized.
        sb.append("Tarih: ")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                        .format(new Date()));
        return sb.toString();
    }

    /* ---------------- gönderim ---------------- */

    private void send() {
        // Validation reads the trimmed field rather than buildMessage, whose output is never empty
        // because the device details are always appended.
        String message = messageText.getText().toString().trim();
        if (message.length() == 0) {
            statusText.setText(R.string.feedback_empty);
            messageText.requestFocus();
            return;
        }
        // The offline check runs first, so no thread is started when there is no connection.
        if (!Http.online(this)) {
            statusText.setText(R.string.feedback_offline);
            return;
        }
        // Built here on the UI thread because it reads views and resources. The worker thread only
        // receives the finished string.
        final String content = buildMessage();
        // Disabled before the thread starts, so a second tap cannot start a parallel request.
        sendButton.setEnabled(false);
        statusText.setText(R.string.feedback_sending);

        new Thread(new Runnable() {
            public void run() {
                String error = null;
                try {
                    // Request body for sendMessage. Link previews are turned off, so links in the
                    // text are not expanded.
                    JSONObject body = new JSONObject();
                    body.put("chat_id", BuildConfig.TELEGRAM_CHAT_ID);
                    body.put("text", content);
                    body.put("disable_web_page_preview", true);
                    String url = "https://api.telegram.org/bot" + BuildConfig.TELEGRAM_BOT_TOKEN
                            + "/sendMessage";
                    String resp = Http.postJsonBasic(
                            url, body.toString(),
                            "AtlTube/" + BuildConfig.VERSION_NAME);
                    // A reply that is not valid JSON throws here and is handled by the generic
                    // catch below, which uses the exception's message as the error.
                    JSONObject j = new JSONObject(resp);
                    // The reply is treated as failed unless "ok" is present and true. The reply's
                    // "description" is shown when given, otherwise the service's name.
                    if (!j.optBoolean("ok", false)) {
                        error = j.optString("description", "Telegram");
                    }
                } catch (Http.HttpException e) {
                    // HTTP failures are reported only by their status code, e.g. a 403 status
                    // becomes "HTTP 403".
                    error = "HTTP " + e.code;
                } catch (Throwable t) {
                    // Some throwables have no message, so toString supplies at least the class
                    // name.
                    error = (t.getMessage() == null) ? t.toString() : t.getMessage();
                }
                Log.i(TAG, error == null ? "geri bildirim gonderildi"
                        : "gonderilemedi: " + error);
                // error is reassigned inside the try, so the inner Runnable needs a final copy.
                final String result = error;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Skipped when the activity is finishing, so the views of a closing screen
                        // are not updated.
                        if (isFinishing()) return;
                        sendButton.setEnabled(true);
                        if (result == null) {
                            statusText.setText(R.string.feedback_ok);
                            // Only the message is cleared on success. The category and contact
                            // stay as they were.
                            messageText.setText("");
                        } else {
                            // The error text is formatted into the failure string as its argument.
                            statusText.setText(getString(R.string.feedback_fail, result));
                        }
                    }
                });
            }
        }, "feedback").start();
    }

    private void copyToClipboard() {
        // The full text is built before the emptiness check, but nothing is copied when the
        // trimmed message is empty.
        String msg = buildMessage();
        if (messageText.getText().toString().trim().length() == 0) {
            statusText.setText(R.string.feedback_empty);
            return;
        }
        try {
            // Any failure reaching the clipboard service is logged and falls through to the
            // copy-failed status.
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("Atl Tube", msg));
                statusText.setText(R.string.feedback_copied);
                return;
            }
        } catch (Throwable t) {
            Log.w(TAG, "pano hatasi", t);
        }
        // Reached both when the service is null and when an exception was caught. The success path
        // returns early.
        statusText.setText(R.string.feedback_copy_failed);
    }
}
