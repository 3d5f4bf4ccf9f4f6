/*
 * Queues each WRTE payload handed over by the reader thread and lets read() drain the payloads in
 * order under the stream's monitor; libadb-android's AdbStream can also send data to the device,
 * which this class cannot.
 */
package io.github.muntashirakon.adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;

/** Replacement for libadb-android's stream (not the real library): one OPENed ADB stream, read side only. */
public class AdbStream implements Closeable {
    final int localId;
    private final AbsAdbConnectionManager.Link link;
    private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
    private byte[] current = new byte[0];
    private int position;
    private int remoteId;
    private boolean peerClosed, lost, closed;

    AdbStream(AbsAdbConnectionManager.Link link, int localId) {
        this.link = link;
        this.localId = localId;
    }

    synchronized void awaitOpen(long timeoutMs) throws IOException {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (remoteId == 0 && !peerClosed && !lost) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new SocketTimeoutException("adb_open_timeout");
                wait(left);
            }
        } catch (InterruptedException error) {
            throw new InterruptedIOException("adb_open_interrupted");
        }
        if (remoteId == 0) throw new IOException(lost ? "adb_connection_lost" : "adb_stream_refused");
    }

    synchronized void opened(int remoteId) {
        if (this.remoteId == 0) this.remoteId = remoteId;
        notifyAll();
    }

    synchronized void received(byte[] data) {
        if (!closed && data.length > 0) chunks.add(data);
        notifyAll();
    }

    synchronized void ended(boolean connectionLost) {
        if (connectionLost && !peerClosed) lost = true;
        peerClosed = true;
        notifyAll();
    }

    /** Blocks for data; -1 once the device closed the stream; IOException when closed here or the connection is lost. */
    public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
        while (position == current.length) {
            if (closed) throw new IOException("adb_stream_closed");
            if (!chunks.isEmpty()) {
                current = chunks.poll();
                position = 0;
            } else if (lost) {
                throw new IOException("adb_connection_lost");
            } else if (peerClosed) {
                return -1;
            } else {
                try { wait(); } catch (InterruptedException error) { throw new InterruptedIOException("adb_read_interrupted"); }
            }
        }
        int count = Math.min(length, current.length - position);
        System.arraycopy(current, position, buffer, offset, count);
        position += count;
        return count;
    }

    @Override
    public void close() throws IOException {
        boolean tell;
        synchronized (this) {
            if (closed) return;
            closed = true;
            tell = !peerClosed && remoteId != 0;
            notifyAll();
        }
        link.streams.remove(localId);
        if (tell && !link.closed) link.send(AbsAdbConnectionManager.CLSE, localId, remoteId, null);
    }
}
