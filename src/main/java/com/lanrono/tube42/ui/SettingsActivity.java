/*
 * Builds the settings screen from the preferences XML and attaches behaviour to entries found by
 * key: quality, feedback, clear_history, about and brand. Each lookup is null-checked, so a key
 * absent from the XML just gets no handler. The quality list is kept in step with the value held
 * by Prefs, and its summary shows the label of the selected entry. The other entries open the
 * feedback screen, a confirmation dialog for clearing history, an about dialog, or an external
 * browser.
 */
package com.lanrono.tube42.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.lanrono.tube42.BuildConfig;
import com.lanrono.tube42.R;
import com.lanrono.tube42.data.Prefs;

/**
 * Tercihler: video kalitesi, geçmiş temizleme, geri bildirim, hakkında ve marka
 * bağlantısı. Seçilen kalite ekran yüksekliğini aşarsa kullanıcı uyarılır.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        addPreferencesFromResource(R.xml.preferences);

        final ListPreference quality = (ListPreference) findPreference("quality");
        if (quality != null) {
            // The list is seeded from Prefs so its selection matches the quality Prefs reports.
            quality.setValue(Prefs.quality(this));
            updateSummary(quality, quality.getValue());
            quality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    String value = String.valueOf(newValue);
                    // Saved through Prefs before targetHeight is read below, so the height check
                    // sees the new value.
                    Prefs.setQuality(SettingsActivity.this, value);
                    updateSummary(quality, value);
                    // Warns when the target height exceeds the screen's current pixel height. E.g.
                    // if targetHeight returns 1080 on a display 720 pixels high, the long toast is
                    // shown.
                    if (Prefs.targetHeight(SettingsActivity.this)
                            > getResources().getDisplayMetrics().heightPixels) {
                        Toast.makeText(SettingsActivity.this,
                                R.string.quality_heavy,
                                Toast.LENGTH_LONG).show();
                    }
                    // Returning true lets the ListPreference accept and keep the new value.
                    return true;
                }
            });
        }

        Preference feedback = findPreference("feedback");
        if (feedback != null) {
            feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(SettingsActivity.this, FeedbackActivity.class));
                    return true;
                }
            });
        }

        Preference clear = findPreference("clear_history");
        if (clear != null) {
            clear.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    confirmClear();
                    return true;
                }
            });
        }

        Preference about = findPreference("about");
        if (about != null) {
            // The summary shows the version name formatted into the version string.
            about.setSummary(getString(R.string.version, BuildConfig.VERSION_NAME));
            about.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    showAbout();
                    return true;
                }
            });
        }

        // Marka satırı: tıklayınca siteyi açar.
        Preference brand = findPreference("brand");
        if (brand != null) {
            brand.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Opens a fixed site address in an external browser.
                    openSite("https://www.vendor.example");
                    return true;
                }
            });
        }
    }

    /** Siteyi harici tarayıcıda açar; tarayıcı yoksa uyarı gösterir. */
    private void openSite(String url) {
        try {
            // The NEW_TASK flag lets the browser start in its own task.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Throwable t) {
            // Reached when no activity can handle the VIEW intent, among other failures. The user
            // sees a short toast instead of a crash.
            Toast.makeText(this, R.string.no_browser, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateSummary(ListPreference list, String value) {
        // findIndexOfValue returns -1 for an unknown value, and the range check then leaves the
        // current summary unchanged.
        int index = list.findIndexOfValue(value);
        CharSequence[] entries = list.getEntries();
        if (index >= 0 && index < entries.length) {
            list.setSummary(entries[index]);
        }
    }

    private void confirmClear() {
        // History is cleared only from the positive button. Cancel has no listener and only
        // dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.clear_history)
                .setMessage(R.string.clear_history_confirm)
                .setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Prefs.clearHistory(SettingsActivity.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showAbout() {
        // Informational only: the OK button has no listener.
        new AlertDialog.Builder(this)
                .setTitle(R.string.about)
                .setMessage(getString(R.string.about_text, BuildConfig.VERSION_NAME))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
