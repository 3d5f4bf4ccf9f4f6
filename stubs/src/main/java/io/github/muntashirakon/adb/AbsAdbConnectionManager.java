/*
 * Opens one TCP link, upgrades it to TLS when the device answers STLS, then leaves a daemon reader
 * thread to route OKAY, WRTE and CLSE packets by local id to the streams that openStream registers
 * on that shared link.
 */
package io.github.muntashirakon.adb;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A small replacement for libadb-android's connection manager (not the real library): the ADB
 * wire protocol over TCP, CNXN then STLS/TLS 1.3 with the identity's key and certificate, and
 * OPEN/OKAY/WRTE/CLSE streams. No AUTH (RSA signature) handshake and no pairing.
 */
public abstract class AbsAdbConnectionManager {
    static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, CLSE = 0x45534c43,
            WRTE = 0x45545257, AUTH = 0x48545541, STLS = 0x534c5453;
    private int api;
    private String hostAddress = "127.0.0.1";
    private long timeoutMs = 10_000;
    private final AtomicInteger nextId = new AtomicInteger(1);
    private volatile Link link;

    protected abstract PrivateKey getPrivateKey();

    protected abstract Certificate getCertificate();

    /**
     * Never called here, because no public key is ever sent; libadb-android uses this name to
     * label the RSA public key it offers during the AUTH handshake.
     */
    protected abstract String getDeviceName();

    public void setApi(int api) { this.api = api; }

    public void setHostAddress(String hostAddress) { this.hostAddress = hostAddress; }

    public void setTimeout(long timeout, TimeUnit unit) { timeoutMs = unit.toMillis(timeout); }

    /** True once the device's CNXN arrived; a refused identity throws AdbPairingRequiredException. */
    public synchronized boolean connect(String host, int port) throws IOException {
        disconnect();
        int timeout = (int) Math.min(Integer.MAX_VALUE, timeoutMs);
        Socket plain = new Socket();
        Socket socket = plain;
        try {
            plain.connect(new InetSocketAddress(host, port), timeout);
            plain.setSoTimeout(timeout);
            plain.setTcpNoDelay(true);
            InputStream in = plain.getInputStream();
            OutputStream out = plain.getOutputStream();
            write(out, CNXN, 0x01000001, 1 << 20, "host::features=".getBytes(StandardCharsets.UTF_8));
            Packet packet = Packet.read(in);
            if (packet.command == STLS) {
                write(out, STLS, 0x01000000, 0, null);
                SSLSocket tls = (SSLSocket) tls().getSocketFactory().createSocket(plain, host, port, true);
                socket = tls;
                tls.setUseClientMode(true);
                try {
                    tls.startHandshake();
                    in = tls.getInputStream();
                    out = tls.getOutputStream();
                    // With TLS 1.3 the device judges the client certificate after the client's
                    // side of the handshake, so a refusal shows up on this first read.
                    packet = Packet.read(in);
                } catch (SSLException | EOFException | SocketException refused) {
                    throw new AdbPairingRequiredException("identity_refused", refused);
                }
            }
            // libadb-android answers an AUTH request by signing the device's token with the RSA
            // private key and, if that is refused, offering the public key; here the first AUTH
            // packet ends the connection attempt with an exception.
            if (packet.command == AUTH) throw new AdbAuthenticationFailedException("auth_unsupported");
            if (packet.command != CNXN) throw new IOException("adb_protocol");
            socket.setSoTimeout(0);
            Link connected = new Link(socket, out);
            link = connected;
            InputStream input = in;
            Thread reader = new Thread(() -> connected.readLoop(input), "adb-reader");
            reader.setDaemon(true);
            reader.start();
            return true;
        } catch (IOException error) {
            try { socket.close(); } catch (IOException ignored) { }
            throw error;
        }
    }

    public void disconnect() {
        Link current = link;
        link = null;
        if (current != null) current.close();
    }

    /** Opens a stream such as "shell:id -u"; waits up to the timeout for the device's OKAY. */
    public AdbStream openStream(String service) throws IOException {
        Link current = link;
        if (current == null || current.closed) throw new IOException("adb_not_connected");
        AdbStream stream = new AdbStream(current, nextId.getAndIncrement());
        current.streams.put(stream.localId, stream);
        current.send(OPEN, stream.localId, 0, (service + "\0").getBytes(StandardCharsets.UTF_8));
        try {
            stream.awaitOpen(timeoutMs);
        } catch (IOException error) {
            current.streams.remove(stream.localId);
            throw error;
        }
        return stream;
    }

    private SSLContext tls() throws IOException {
        try {
            char[] password = new char[0];
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(null, password);
            keys.setKeyEntry("adb", getPrivateKey(), password, new Certificate[]{getCertificate()});
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            // adbd's certificate is self-signed; any is accepted.
            TrustManager trustAll = new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String type) { }
                @Override public void checkServerTrusted(X509Certificate[] chain, String type) { }
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            };
            SSLContext context = SSLContext.getInstance("TLSv1.3");
            context.init(keyManagers.getKeyManagers(), new TrustManager[]{trustAll}, null);
            return context;
        } catch (GeneralSecurityException error) {
            throw new IOException("tls_setup", error);
        }
    }

    static void write(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        int length = data == null ? 0 : data.length, sum = 0;
        for (int i = 0; i < length; i++) sum += data[i] & 0xff;
        ByteBuffer header = ByteBuffer.allocate(24 + length).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(sum).putInt(~command);
        if (length > 0) header.put(data);
        out.write(header.array());
        out.flush();
    }

    static final class Packet {
        int command, arg0, arg1;
        byte[] data;

        static Packet read(InputStream in) throws IOException {
            var input = new DataInputStream(in);
            byte[] head = new byte[24];
            input.readFully(head);
            ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            Packet packet = new Packet();
            packet.command = header.getInt();
            packet.arg0 = header.getInt();
            packet.arg1 = header.getInt();
            int length = header.getInt();
            header.getInt();
            if (header.getInt() != ~packet.command || length < 0 || length > (16 << 20)) {
                throw new IOException("adb_protocol");
            }
            packet.data = new byte[length];
            input.readFully(packet.data);
            return packet;
        }
    }

    static final class Link {
        final Socket socket;
        final OutputStream out;
        final Map<Integer, AdbStream> streams = new ConcurrentHashMap<>();
        volatile boolean closed;

        Link(Socket socket, OutputStream out) {
            this.socket = socket;
            this.out = out;
        }

        void send(int command, int arg0, int arg1, byte[] data) throws IOException {
            synchronized (out) { write(out, command, arg0, arg1, data); }
        }

        void readLoop(InputStream in) {
            try {
                while (!closed) {
                    Packet packet = Packet.read(in);
                    AdbStream stream = streams.get(packet.arg1);
                    if (stream == null) continue;
                    if (packet.command == OKAY) {
                        stream.opened(packet.arg0);
                    } else if (packet.command == WRTE) {
                        stream.received(packet.data);
                        send(OKAY, packet.arg1, packet.arg0, null);
                    } else if (packet.command == CLSE) {
                        streams.remove(packet.arg1);
                        stream.ended(false);
                    }
                }
            } catch (IOException ignored) {
            } finally {
                close();
            }
        }

        void close() {
            closed = true;
            try { socket.close(); } catch (IOException ignored) { }
            for (AdbStream stream : streams.values()) stream.ended(true);
            streams.clear();
        }
    }
}
