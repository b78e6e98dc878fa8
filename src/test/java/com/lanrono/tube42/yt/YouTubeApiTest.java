/*
 * Tests YouTubeApi directly against the stub server as plain JUnit, covering id extraction from
 * links, stream choice in resolve, and paging of home and search results. Each page's nextToken is
 * passed back to fetch the next page, and it is null on the last one.
 */
package com.lanrono.tube42.yt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanrono.tube42.Stand;

import java.io.IOException;

import org.junit.Test;

import stubs.StubServer;

public class YouTubeApiTest {
    private static final StubServer stub = Stand.stub();
    private final YouTubeApi api = YouTubeApi.create();

    @Test
    public void extractVideoIdTakesEveryLinkFormAndNothingElse() {
        String[] links = {"https://youtu.be/T42vid00001", "youtu.be/T42vid00001?t=30",
                "https://www.youtube.com/watch?v=T42vid00001", "https://m.youtube.com/watch?feature=share&v=T42vid00001",
                "https://youtube.com/shorts/T42vid00001", "https://www.youtube.com/embed/T42vid00001",
                "https://www.youtube.com/live/T42vid00001?si=x", "  T42vid00001 "};
        for (String link : links) assertEquals(link, "T42vid00001", YouTubeApi.extractVideoId(link));
        String[] others = {null, "", "T42vid0000", "T42vid000012", "https://example.com/watch?v=T42vid00001",
                "https://www.youtube.com/watch?list=T42vid00001", "kedi videosu"};
        for (String other : others) assertNull(other, YouTubeApi.extractVideoId(other));
    }

    @Test
    public void resolveChoosesTheStreamForTheHeight() throws Exception {
        // Each pair is a requested height and the expected itag: 240 to 480 all give 18 and 720
        // gives 22. 1080 gives 137 and is the only case that also gets a separate audio URL ending
        // in 140.
        int[][] cases = {{360, 18}, {480, 18}, {720, 22}, {1080, 137}, {240, 18}};
        for (int[] c : cases) {
            StreamInfo info = api.resolve("T42vid00002", c[0]);
            assertEquals(c[0] + "p", c[1], info.itag);
            assertEquals(c[1] == 137, info.audioUrl.endsWith("/media/T42vid00002/140"));
            assertTrue(info.url.endsWith("/media/T42vid00002/" + c[1]));
        }
        StreamInfo info = api.resolve("T42vid00002", 1080);
        assertEquals("Gündem TV", info.author);
        assertEquals(612000, info.durationMs);
        assertEquals("1080p", info.qualityLabel);
        assertEquals("video/mp4", info.mime);
    }

    @Test
    public void resolveGivesHlsForLiveAndTheReasonForUnplayable() throws Exception {
        // A live id resolves to an HLS playlist URL instead of a file stream.
        StreamInfo live = api.resolve("T42live0001", 720);
        assertTrue(live.hls);
        assertTrue(live.url.endsWith("/hls/T42live0001/index.m3u8"));
        try {
            // An unplayable id must throw an IOException whose message carries the reason and the
            // id.
            api.resolve("T42none0000", 720);
            fail();
        } catch (IOException e) {
            assertEquals("Bu video kullanılamıyor: T42none0000", e.getMessage());
        }
    }

    @Test
    public void pagesFollowContinuationsAndParseItems() throws Exception {
        // The home feed spans two pages of 8 and 7 items, and the last item of the second page is
        // live.
        SearchPage first = api.home(null);
        assertEquals(8, first.items.size());
        SearchPage second = api.home(first.nextToken);
        assertEquals(7, second.items.size());
        assertNull(second.nextToken);
        VideoItem live = second.items.get(6);
        assertTrue(live.live);
        assertEquals("Gündem TV", live.author);

        // The third argument goes in as a search filter; with it, item 0 is a 1:01 video not
        // marked shorts, while item 2 is marked shorts.
        SearchPage shorts = api.search("#shorts", null, "EgIYAQ==");
        assertEquals(8, shorts.items.size());
        VideoItem titled = shorts.items.get(0);
        assertEquals("1:01", titled.duration);
        assertTrue(!titled.shorts && shorts.items.get(2).shorts);
        SearchPage more = api.search("#shorts", shorts.nextToken);
        assertEquals("T42sht00007", more.items.get(0).id);
        // The film search returns exactly one item.
        assertEquals(0, api.search("film", null).items.size() - 1);
    }
}
