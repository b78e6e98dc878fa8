/*
 * Serves one DataSpec read as a series of ranged HTTP requests of at most chunkBytes each, opening
 * a new DefaultHttpDataSource for every range. open stores the base spec and opens the first
 * range. read forwards bytes, and when a range's byte budget or its data runs out, it opens the
 * next range at the current position. position, chunkStart and chunkRemaining carry progress
 * across ranges, and close releases the current connection.
 */
package com.lanrono.tube42.player;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Tek bir HTTP okumasini sabit boyutlu aralik isteklerine bolen veri kaynagi.
 * Her parca icin yeni bir upstream baglantisi acilir.
 */
public final class ChunkedHttpDataSource implements DataSource {

    public static final class Factory implements DataSource.Factory {
        private final DefaultHttpDataSource.Factory upstream;
        private final long chunkBytes;

        public Factory(String userAgent, int connectTimeoutMs, int readTimeoutMs, long chunkBytes) {
            // These settings apply to every chunk connection; cross-protocol redirects let a range
            // request follow an http/https switch.
            upstream = new DefaultHttpDataSource.Factory()
                    .setUserAgent(userAgent)
                    .setConnectTimeoutMs(connectTimeoutMs)
                    .setReadTimeoutMs(readTimeoutMs)
                    .setAllowCrossProtocolRedirects(true);
            // Zero or negative sizes fall back to 2 MiB.
            this.chunkBytes = chunkBytes > 0 ? chunkBytes : DEFAULT_CHUNK_BYTES;
        }

        @Override
        public DataSource createDataSource() {
            return new ChunkedHttpDataSource(upstream, chunkBytes);
        }
    }

    public static final long DEFAULT_CHUNK_BYTES = 2L * 1024L * 1024L;

    private final DataSource.Factory upstreamFactory;
    private final long chunkBytes;
    /**
     * Each chunk uses a fresh upstream, so openChunk registers every listener again on it.
     */
    private final List<TransferListener> transferListeners = new ArrayList<>();

    private DataSource upstream;
    private DataSpec baseSpec;
    private Uri uri;
    private Map<String, List<String>> responseHeaders = Collections.emptyMap();
    private boolean opened;
    private boolean finished;
    private long position;
    private long chunkStart;
    private long chunkRemaining;

    private ChunkedHttpDataSource(DataSource.Factory upstreamFactory, long chunkBytes) {
        this.upstreamFactory = upstreamFactory;
        this.chunkBytes = chunkBytes;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        transferListeners.add(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        baseSpec = dataSpec;
        uri = dataSpec.uri;
        position = dataSpec.position;
        finished = false;
        opened = true;
        openChunk();
        // Reports the requested length, which may be C.LENGTH_UNSET, not a length from the server.
        return dataSpec.length;
    }

    private void openChunk() throws IOException {
        closeUpstream();
        long length;
        // For an unbounded read, every range asks for chunkBytes, and the end is found only when a
        // range returns no data.
        if (baseSpec.length == C.LENGTH_UNSET) {
            length = chunkBytes;
        } else {
            long end = baseSpec.position + baseSpec.length;
            // Example: base position 0, length 5 MiB, chunk 2 MiB gives ranges of 2, 2 and 1 MiB;
            // at position 5 MiB the length is 0.
            length = Math.min(chunkBytes, end - position);
        }
        // A read that has covered the whole requested span opens no connection and only marks the
        // end.
        if (length <= 0) {
            finished = true;
            return;
        }
        DataSpec spec = baseSpec.buildUpon()
                .setPosition(position)
                .setLength(length)
                .build();
        upstream = upstreamFactory.createDataSource();
        for (int i = 0; i < transferListeners.size(); i++) {
            upstream.addTransferListener(transferListeners.get(i));
        }
        upstream.open(spec);
        // chunkStart lets read tell an empty range, meaning end of stream, from one that ended
        // early.
        chunkStart = position;
        chunkRemaining = length;
        // The URI and headers come from the latest range's response, so they reflect any redirect
        // on that request.
        uri = upstream.getUri();
        responseHeaders = upstream.getResponseHeaders();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) return 0;
        while (!finished) {
            if (chunkRemaining <= 0) {
                openChunk();
                if (finished) return C.RESULT_END_OF_INPUT;
            }
            // Capping at chunkRemaining keeps a single read inside the current range.
            int bytesRead = upstream.read(buffer, offset, (int) Math.min(readLength, chunkRemaining));
            if (bytesRead == C.RESULT_END_OF_INPUT) {
                // Bos donen parca akisin sonudur; kismi parcadan sonra bir sonrakine gecilir.
                if (position == chunkStart) {
                    finished = true;
                    return C.RESULT_END_OF_INPUT;
                }
                // A range that ended short of its length is dropped, and the loop opens the next
                // range from the current position.
                chunkRemaining = 0;
                continue;
            }
            // position advances here so the next range starts right after the last byte delivered.
            position += bytesRead;
            chunkRemaining -= bytesRead;
            return bytesRead;
        }
        return C.RESULT_END_OF_INPUT;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    @Override
    public void close() throws IOException {
        // close does nothing unless open ran, and it resets state so the instance can be opened
        // again.
        if (!opened) return;
        opened = false;
        finished = false;
        chunkRemaining = 0;
        try {
            closeUpstream();
        } finally {
            upstream = null;
            baseSpec = null;
            responseHeaders = Collections.emptyMap();
        }
    }

    private void closeUpstream() throws IOException {
        if (upstream == null) return;
        try {
            upstream.close();
        } finally {
            upstream = null;
        }
    }
}
