package dev.ralnenex.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** InputStream.readNBytes(int) for Android versions that lack it. */
public final class CompatInput {
    private CompatInput() {}

    /** Reads until len bytes or end of stream and returns what was read; the stream stays open. */
    public static byte[] readNBytes(InputStream in, int len) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; out.size() < len
                && (read = in.read(buffer, 0, Math.min(buffer.length, len - out.size()))) != -1; )
            out.write(buffer, 0, read);
        return out.toByteArray();
    }
}
