/*
 * Checks that ChunkedHttpDataSource reads a media file from the local test server in 2 MiB ranged
 * requests and returns exactly the bytes a plain GET returns, both for a whole read and for a
 * slice. The server's shared request log shows which ranges were asked for.
 */
package com.lanrono.tube42.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.lanrono.tube42.Stand;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChunkedHttpDataSourceTest {
    private static final StubServer stub = Stand.stub();

    /**
     * Opens, reads until C.RESULT_END_OF_INPUT and closes. The buffer is large, so the data source
     * alone decides how the bytes are split into requests.
     */
    private static byte[] read(DataSource source, DataSpec spec) throws Exception {
        source.open(spec);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[100000];
        for (int n; (n = source.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT; ) {
            out.write(buffer, 0, n);
        }
        source.close();
        return out.toByteArray();
    }

    private static List<String> ranges(String path) {
        List<String> ranges = new ArrayList<>();
        synchronized (stub.log) {
            // Only GET lines for this path count, so API and thumbnail requests in the same log
            // are ignored; the trailing space stops a longer path with the same start from
            // matching.
            for (String line : stub.log) if (line.startsWith("GET " + path + " ")) ranges.add(line);
        }
        return ranges;
    }

    @Test
    public void readsInTwoMiBRangesEveryByteInOrder() throws Exception {
        // The server is shared across tests, so clearing its log keeps earlier requests out of the
        // counts below.
        stub.log.clear();
        String path = "/media/T42sht00003/18";
        String url = "http://127.0.0.1:" + stub.port() + path;
        InputStream in = new URL(url).openStream();
        byte[] whole = in.readAllBytes();
        in.close();
        // 44 + 15 * 44100 * 4 = 2646044 bytes.
        assertEquals(44 + 15 * 44100 * 4, whole.length);

        DataSource source = new ChunkedHttpDataSource.Factory("test", 5000, 5000,
                ChunkedHttpDataSource.DEFAULT_CHUNK_BYTES).createDataSource();
        assertArrayEquals(whole, read(source, new DataSpec(Uri.parse(url))));
        // The whole file of 2646044 bytes is fetched as 0-2097151, then 2097152-4194303, then a
        // third range that starts exactly at the file length, 2646044, and ends 2 MiB later at
        // 4743195.
        assertEquals(java.util.Arrays.asList("GET " + path + " bytes=0-2097151",
                "GET " + path + " bytes=2097152-4194303", "GET " + path + " bytes=2646044-4743195"),
                ranges(path));

        // Ranges start at the requested position, not at a multiple of the chunk size. The
        // 200000-byte slice at 2000000 is one request, 2000000-2199999, even though it crosses
        // 2097152.
        byte[] part = read(source, new DataSpec(Uri.parse(url), 2000000, 200000));
        assertArrayEquals(java.util.Arrays.copyOfRange(whole, 2000000, 2200000), part);
        assertEquals("GET " + path + " bytes=2000000-2199999", ranges(path).get(3));
    }
}
