/*
 * Calls Prefs through the Robolectric application context and checks what it reads back. The first
 * test covers history ordering, merging of repeated ids, the rejection of bad ids and the
 * history's size cap. The other two cover the mapping of stored quality strings to a target height
 * and the accepted audio modes.
 */
package com.lanrono.tube42.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lanrono.tube42.yt.VideoItem;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Only id and title are set; every other field keeps its default.
     */
    private static VideoItem item(String id, String title) {
        VideoItem item = new VideoItem();
        item.id = id;
        item.title = title;
        return item;
    }

    @Test
    public void touchMovesToFrontKeepsPositionAndTitleIgnoresBadIdsAndCapsAt60() {
        Prefs.touch(context, item("T42vid00001", "Birinci"));
        Prefs.savePosition(context, "T42vid00001", 42000);
        Prefs.touch(context, item("T42vid00002", "İkinci"));
        // Touching an existing id with an empty title moves it to the front, while the earlier
        // title and the saved position stay, as the assertions below show.
        Prefs.touch(context, item("T42vid00001", ""));
        // The too-short id and the null id are not stored. A position saved for an id that is not
        // in history reads back as 0.
        Prefs.touch(context, item("kisa", "Geçersiz"));
        Prefs.touch(context, item(null, "Kimliksiz"));
        Prefs.savePosition(context, "T42vid00099", 5000);

        List<VideoItem> history = Prefs.history(context);
        assertEquals(2, history.size());
        assertEquals("T42vid00001", history.get(0).id);
        assertEquals("Birinci", history.get(0).title);
        assertEquals(42000, history.get(0).positionMs);
        assertEquals(0, Prefs.position(context, "T42vid00099"));

        // 70 new ids on top of the 2 earlier items push past the cap of 60. The newest,
        // T42cap00069, comes first; the 2 earlier items and T42cap00000 to T42cap00009 drop out,
        // leaving T42cap00010 last.
        for (int i = 0; i < 70; i++) Prefs.touch(context, item(String.format("T42cap%05d", i), ""));
        history = Prefs.history(context);
        assertEquals(60, history.size());
        assertEquals("T42cap00069", history.get(0).id);
        assertEquals("T42cap00010", history.get(59).id);
    }

    @Test
    public void targetHeightMapsStoredQuality() {
        // Each pair is a stored value and its expected height: 18 and 22 map to 360 and 720, plain
        // heights pass through, and zero, negative or non-numeric text falls back to 720.
        String[][] cases = {{"18", "360"}, {"22", "720"}, {"1080", "1080"}, {"480", "480"},
                {"0", "720"}, {"-5", "720"}, {"yüksek", "720"}};
        for (String[] c : cases) {
            Prefs.setQuality(context, c[0]);
            // The stored value is the assertion message, so a failure names its case.
            assertEquals(c[0], Integer.parseInt(c[1]), Prefs.targetHeight(context));
        }
    }

    @Test
    public void audioModeFallsBackToAuto() {
        assertEquals("auto", Prefs.audioMode(context));
        Prefs.setAudioMode(context, "48k");
        assertEquals("48k", Prefs.audioMode(context));
        // An unaccepted value such as 96k reads back as auto.
        Prefs.setAudioMode(context, "96k");
        assertEquals("auto", Prefs.audioMode(context));
    }
}
