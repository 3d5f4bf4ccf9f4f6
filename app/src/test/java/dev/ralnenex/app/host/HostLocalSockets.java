/*
 * Robolectric shadows give LocalServerSocket and LocalSocket a working transport inside one JVM.
 * Binding a name opens a loopback listener and records it in a static name table; connect looks
 * the name up and dials that port, and accept hands the server end of the TCP pair to a fresh
 * LocalSocket through its shadow. A connect succeeds only while its name is bound, and a name can
 * be bound again once its server closes.
 */
package dev.ralnenex.app.host;

import android.net.Credentials;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Host stand-in for abstract local sockets, which Robolectric can't create: a LocalServerSocket
 * and a LocalSocket meet by name inside this JVM over a loopback TCP pair. The peer credentials
 * are this process's own pid, uid and gid. Registered for every test in robolectric.properties.
 */
public final class HostLocalSockets {
    /**
     * Maps each bound name to its listener; putIfAbsent on it is what makes a second bind of a
     * live name fail.
     */
    private static final Map<String, ServerSocket> NAMES = new ConcurrentHashMap<>();

    /**
     * Returns the first number after the field in /proc/self/status, the real id: a line "Uid:
     * 1000 1000 1000 1000" gives 1000; a read failure or absent field gives -1.
     */
    private static int id(String field) {
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/self/status")))
                if (line.startsWith(field + ":")) return Integer.parseInt(line.split("\\s+")[1]);
        } catch (IOException ignored) {
        }
        return -1;
    }

    @Implements(LocalServerSocket.class)
    public static final class ServerShadow {
        private String name;
        private ServerSocket server;

        @Implementation
        protected void __constructor__(String name) throws IOException {
            ServerSocket created = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            if (NAMES.putIfAbsent(name, created) != null) {
                // Closed before throwing so a refused bind leaves no listener open.
                created.close();
                throw new IOException("Address already in use");
            }
            this.name = name;
            server = created;
        }

        @Implementation
        protected LocalSocket accept() throws IOException {
            LocalSocket accepted = new LocalSocket();
            ((SocketShadow) Shadow.extract(accepted)).socket = server.accept();
            return accepted;
        }

        @Implementation
        protected void close() throws IOException {
            // Two-argument remove clears the name only while it still maps to this listener.
            NAMES.remove(name, server);
            server.close();
        }
    }

    @Implements(LocalSocket.class)
    public static final class SocketShadow {
        /**
         * Null until connect or accept sets it; volatile so a socket set on one thread is seen by
         * I/O on another.
         */
        private volatile Socket socket;

        private Socket socket() throws IOException {
            if (socket == null) throw new IOException("not connected");
            return socket;
        }

        @Implementation
        protected void connect(LocalSocketAddress endpoint) throws IOException {
            ServerSocket server = NAMES.get(endpoint.getName());
            if (server == null) throw new IOException("Connection refused");
            socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        }

        @Implementation
        protected void setSoTimeout(int timeout) throws IOException {
            socket().setSoTimeout(timeout);
        }

        @Implementation
        protected Credentials getPeerCredentials() throws IOException {
            // Called only so an unconnected socket throws not connected.
            socket();
            return new Credentials((int) ProcessHandle.current().pid(), id("Uid"), id("Gid"));
        }

        @Implementation
        protected InputStream getInputStream() throws IOException {
            return socket().getInputStream();
        }

        @Implementation
        protected OutputStream getOutputStream() throws IOException {
            return socket().getOutputStream();
        }

        @Implementation
        protected void close() throws IOException {
            // Closing a socket that was never connected does nothing rather than throwing.
            if (socket != null) socket.close();
        }
    }
}
