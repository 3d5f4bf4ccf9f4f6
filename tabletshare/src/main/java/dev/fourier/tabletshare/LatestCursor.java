/*
 * Reads cursor frames from a data stream and hands back the newest of any frames already buffered.
 * Unframed frames carry visibility, x and y. Framed frames add a sequence number and a source id
 * before these. The last accepted sequence is kept across reads.
 */
package dev.fourier.tabletshare;

import java.io.DataInputStream;
import java.io.IOException;

public final class LatestCursor {
    public static final int MAX_BURST = 4096;
    private final DataInputStream input; private final boolean framed; private long sequence;
    public LatestCursor(DataInputStream input) { this(input,false); }
    public LatestCursor(DataInputStream input,boolean framed){this.input=input;this.framed=framed;}
    private Sample read() throws IOException {
        // In unframed mode the sequence is simply the previous one plus one.
        long next = framed ? input.readLong() : sequence+1; int source = framed ? input.readInt() : 0;
        int visible=input.readInt(); int x=input.readInt(), y=input.readInt();
        // Visibility must be 0 or 1 and sequences must strictly increase. Framed sources must be 1
        // or 2.
        if ((visible!=0&&visible!=1)||next<=sequence||(framed&&source!=1&&source!=2)) throw new IOException("Invalid cursor frame");
        sequence=next; return new Sample(visible,x,y,sequence,System.nanoTime(),source);
    }
    // Drains already buffered frames so only the newest one is returned.
    public Sample readLatest() throws IOException {
        Sample latest=read(); int read=1;
        // 24 and 12 bytes are whole framed and unframed frames. Draining stops after MAX_BURST
        // frames.
        while(read<MAX_BURST&&input.available()>=(framed?24:12)){latest=read();read++;}
        return latest;
    }
    public static final class Sample {
        public final int visible,x,y; public final long sequence,received; public final int source;
        public Sample(int visible,int x,int y,long sequence,long received){this(visible,x,y,sequence,received,0);}
        public Sample(int visible,int x,int y,long sequence,long received,int source){this.visible=visible;this.x=x;this.y=y;this.sequence=sequence;this.received=received;this.source=source;}
    }
}
