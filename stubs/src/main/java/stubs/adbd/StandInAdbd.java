package stubs.adbd;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * A plain stand-in for a device's adbd (wireless debugging), not the real thing. Listens on
 * 127.0.0.1, answers CNXN with STLS, upgrades to TLS 1.3 and accepts only client certificates
 * whose public key (base64 of its X.509 SubjectPublicKeyInfo, one per line) is in the keys file,
 * re-read per connection. Runs "shell:<cmd>" with /bin/sh -c (as uid 2000 through setpriv when
 * running as root), streaming stdout+stderr as WRTE and ending with CLSE.
 * Usage: StandInAdbd [--port N] --keys FILE [--port-file FILE]
 */
public final class StandInAdbd {
    static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, CLSE = 0x45534c43,
            WRTE = 0x45545257, STLS = 0x534c5453;
    static final int MAX_DATA = 1 << 20;
    static Path keys;
    static SSLContext tls;
    static boolean asShell;

    public static void main(String[] args) throws Exception {
        int port = 0;
        Path portFile = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--keys")) keys = Path.of(args[i + 1]);
            else if (args[i].equals("--port-file")) portFile = Path.of(args[i + 1]);
        }
        asShell = ((Integer) Files.getAttribute(Path.of("/proc/self"), "unix:uid")) == 0
                && Files.isExecutable(Path.of("/usr/bin/setpriv"));
        tls = serverContext();
        var server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        if (portFile != null) {
            Path temporary = Path.of(portFile + ".tmp");
            Files.writeString(temporary, server.getLocalPort() + "\n");
            Files.move(temporary, portFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        System.out.println("listening 127.0.0.1:" + server.getLocalPort());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> new StandInAdbd().serve(socket), "adbd-connection").start();
        }
    }

    static SSLContext serverContext() throws Exception {
        var generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        var builder = new X509V3CertificateGenerator();
        var subject = new X500Principal("CN=stand-in adbd");
        builder.setSubjectDN(subject);
        builder.setIssuerDN(subject);
        builder.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        builder.setNotBefore(new Date(System.currentTimeMillis() - 86_400_000L));
        builder.setNotAfter(new Date(System.currentTimeMillis() + 3_650L * 86_400_000L));
        builder.setPublicKey(pair.getPublic());
        builder.setSignatureAlgorithm("SHA256withRSA");
        X509Certificate certificate = builder.generate(pair.getPrivate());
        char[] password = new char[0];
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, password);
        store.setKeyEntry("adbd", pair.getPrivate(), password, new Certificate[]{certificate});
        var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, password);
        TrustManager paired = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                String key = Base64.getEncoder().encodeToString(chain[0].getPublicKey().getEncoded());
                List<String> listed;
                try { listed = keys == null ? List.of() : Files.readAllLines(keys); } catch (IOException e) { listed = List.of(); }
                for (String line : listed) if (line.trim().equals(key)) return;
                throw new CertificateException("identity not paired");
            }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                throw new CertificateException("server only");
            }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLSv1.3");
        context.init(keyManagers.getKeyManagers(), new TrustManager[]{paired}, null);
        return context;
    }

    final class Stream {
        final int id, peer;
        final Process process;
        final Semaphore window = new Semaphore(0);
        volatile boolean closed;

        Stream(int id, int peer, Process process) {
            this.id = id;
            this.peer = peer;
            this.process = process;
        }

        void pump() {
            byte[] buffer = new byte[Math.min(maxData, 64 * 1024)];
            try (InputStream output = process.getInputStream()) {
                int count;
                while ((count = output.read(buffer)) > 0) {
                    window.acquire();
                    if (closed) return;
                    send(WRTE, id, peer, java.util.Arrays.copyOf(buffer, count));
                }
                process.waitFor();
                if (streams.remove(id) != null) send(CLSE, id, peer, null);
            } catch (IOException | InterruptedException ignored) {
            } finally {
                kill();
            }
        }

        void kill() {
            closed = true;
            window.release();
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }
    }

    private final Map<Integer, Stream> streams = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private OutputStream out;
    private volatile int maxData = 4096;

    void serve(Socket socket) {
        try (socket) {
            socket.setTcpNoDelay(true);
            InputStream in = socket.getInputStream();
            out = socket.getOutputStream();
            int[] hello = read(in, null);
            if (hello[0] != CNXN) return;
            send(STLS, 0x01000000, 0, null);
            if (read(in, null)[0] != STLS) return;
            var secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
            secure.setUseClientMode(false);
            secure.setNeedClientAuth(true);
            secure.startHandshake();
            in = secure.getInputStream();
            out = secure.getOutputStream();
            maxData = Math.max(256, Math.min(hello[2], MAX_DATA));
            send(CNXN, 0x01000001, MAX_DATA, "device::ro.product.name=standin;features=".getBytes(StandardCharsets.UTF_8));
            byte[][] data = new byte[1][];
            while (true) {
                int[] packet = read(in, data);
                if (packet[0] == OPEN) open(packet[1], new String(data[0], StandardCharsets.UTF_8).replace("\0", ""));
                else if (packet[0] == WRTE) send(OKAY, packet[2], packet[1], null);
                Stream stream = streams.get(packet[2]);
                if (stream == null) continue;
                if (packet[0] == OKAY) stream.window.release();
                else if (packet[0] == CLSE && streams.remove(packet[2]) != null) stream.kill();
            }
        } catch (IOException ignored) {
        } finally {
            streams.values().forEach(Stream::kill);
        }
    }

    void open(int peer, String service) throws IOException {
        // Only shell: services are served here and any other is closed at once, unlike adbd, which
        // also serves others such as sync: and tcpip:.
        if (!service.startsWith("shell:")) {
            send(CLSE, 0, peer, null);
            return;
        }
        String command = service.substring("shell:".length());
        // Without root and setpriv the command runs as this process's own user, unlike adbd, whose
        // shell commands run as the shell user, uid 2000.
        List<String> argv = asShell
                ? List.of("/usr/bin/setpriv", "--reuid=2000", "--regid=2000", "--clear-groups", "/bin/sh", "-c", command)
                : List.of("/bin/sh", "-c", command);
        Process process = new ProcessBuilder(argv).directory(new java.io.File("/")).redirectErrorStream(true).start();
        // Commands get no standard input: stdin is closed here and data the client writes on the
        // stream is only acknowledged, unlike adbd, which passes it to the command.
        process.getOutputStream().close();
        Stream stream = new Stream(nextId.getAndIncrement(), peer, process);
        streams.put(stream.id, stream);
        send(OKAY, stream.id, peer, null);
        stream.window.release();
        new Thread(stream::pump, "adbd-stream").start();
    }

    void send(int command, int arg0, int arg1, byte[] data) throws IOException {
        int length = data == null ? 0 : data.length, sum = 0;
        for (int i = 0; i < length; i++) sum += data[i] & 0xff;
        ByteBuffer packet = ByteBuffer.allocate(24 + length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(command).putInt(arg0).putInt(arg1).putInt(length).putInt(sum).putInt(~command);
        if (length > 0) packet.put(data);
        synchronized (this) {
            out.write(packet.array());
            out.flush();
        }
    }

    static int[] read(InputStream in, byte[][] data) throws IOException {
        var input = new DataInputStream(in);
        byte[] head = new byte[24];
        input.readFully(head);
        ByteBuffer header = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int[] fields = {header.getInt(), header.getInt(), header.getInt(), header.getInt()};
        header.getInt();
        if (header.getInt() != ~fields[0] || fields[3] < 0 || fields[3] > MAX_DATA) throw new IOException("bad packet");
        byte[] payload = new byte[fields[3]];
        input.readFully(payload);
        if (data != null) data[0] = payload;
        return fields;
    }
}
