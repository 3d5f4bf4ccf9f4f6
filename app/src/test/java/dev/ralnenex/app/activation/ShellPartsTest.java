/*
 * Checks three activation helpers against controlled input: ProcessRecord reading a proc tree
 * built in a temporary folder, ShellState turning exceptions into short failure words, and
 * LocalDiscovery reporting ports from shadowed NSD callbacks.
 */
package dev.ralnenex.app.activation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

/** ProcessRecord on a made-up proc folder, ShellState's words for real failures, LocalDiscovery over NSD. */
@RunWith(RobolectricTestRunner.class)
public class ShellPartsTest {
    /**
     * A new temporary folder for each test, so proc trees don't carry over.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates missing parent folders, so deep paths such as proc/42/cmdline can be written
     * directly.
     */
    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test public void processRecordFindsTheHelperOfItsStore() throws Exception {
        File proc = folder.newFolder("proc"), store = folder.newFolder("root", "state");
        File pid = new File(store.getParentFile(), "app.pid");
        // btime 1000 is the boot time in seconds that the pid file's age is compared against.
        write(new File(proc, "stat"), "cpu 1 2 3\nbtime 1000\nprocesses 9\n");
        write(pid, "42\n");
        // cmdline arguments are NUL-separated, as in the real proc file, with the store after
        // --dir.
        write(new File(proc, "42/cmdline"), "walkd\0--dir\0" + store + "\0--listen\0:0\0");
        assertTrue(ProcessRecord.ownedAlive(store, proc));
        // 999 000 ms is 999 s, one second before btime 1000, so the pid file counts as left from
        // an earlier boot.
        assertTrue(pid.setLastModified(999_000)); // written before this boot
        assertFalse(ProcessRecord.ownedAlive(store, proc));
        assertTrue(pid.setLastModified(System.currentTimeMillis()));
        // The pid now belongs to a core of another store whose path only starts with this one.
        write(new File(proc, "42/cmdline"), "walkd\0--dir\0" + store + "-old\0");
        assertEquals("pid_owner_changed", assertThrows(IOException.class, () -> ProcessRecord.ownedAlive(store, proc)).getMessage());
        assertFalse(ProcessRecord.helperAlive(store, proc));
        // Without a matching pid file, helperAlive still finds pid 7 by scanning proc for a
        // cmdline naming the store.
        write(new File(proc, "7/cmdline"), "walkd\0--dir\0" + store + "\0");
        assertTrue(ProcessRecord.helperAlive(store, proc)); // found by the scan
        // A cmdline holding only a NUL, as for an exiting process, makes helperAlive throw instead
        // of returning false.
        write(new File(proc, "42/cmdline"), "\0"); // exiting, not yet reaped
        assertThrows(IOException.class, () -> ProcessRecord.helperAlive(store, proc));
        assertTrue(new File(proc, "42/cmdline").delete());
        assertFalse(ProcessRecord.helperAlive(store, proc)); // gone
    }

    @Test public void shellStateNamesRealFailures() throws Exception {
        int closed;
        // Opening and closing a server socket yields a loopback port that is very likely closed,
        // so connecting is refused.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) { closed = server.getLocalPort(); }
        IOException refused = assertThrows(IOException.class, () -> {
            try (Socket socket = new Socket()) { socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), closed), 2_000); }
        });
        // Without a failure word, the reason is the exception's simple class name, and
        // ConnectException counts as a network failure.
        assertEquals("ConnectException", ShellState.reason(refused));
        assertTrue(ShellState.network(ShellState.reason(refused)));
        // A word in the message wins over the cause, a wrapping RuntimeException yields its
        // cause's word, and an Error without one becomes "failure".
        assertEquals("shell_incomplete", ShellState.reason(new IOException("shell_incomplete", refused)));
        assertEquals("activation_not_requested",
                ShellState.reason(new RuntimeException(new IOException("activation_not_requested"))));
        assertEquals("failure", ShellState.reason(new NoClassDefFoundError("dev/ralnenex/Missing")));
        assertEquals("busy", ShellState.word("busy", "failed"));
        // word keeps its first argument only when it is a failure word; the refused connection's
        // message and null both give the fallback.
        assertEquals("failed", ShellState.word(refused.getMessage(), "failed"));
        assertEquals("failed", ShellState.word(null, "failed"));
    }

    @Test public void discoveryTracksTheLocalConnectService() {
        List<int[]> seen = new ArrayList<>();
        // The callback receives a pairing flag and the current ports; only connect-service updates
        // are recorded.
        LocalDiscovery discovery = new LocalDiscovery(RuntimeEnvironment.getApplication(), (pairing, ports) -> { if (!pairing) seen.add(ports); });
        discovery.start();
        ShadowNsdManager nsd = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));
        // Starting discovery also listens for the plain _adb._tcp type, besides the TLS connect
        // type.
        assertNotNull(nsd.getDiscoveryListeners("_adb._tcp"));
        NsdManager.DiscoveryListener listener = nsd.getDiscoveryListeners("_adb-tls-connect._tcp").get(0);
        // The found type carries a trailing dot and the resolved one a leading dot; both forms
        // must be accepted as the connect service.
        NsdServiceInfo found = service("_adb-tls-connect._tcp.", null, 0);
        listener.onServiceFound(found);
        shadowOf(Looper.getMainLooper()).idle();
        nsd.getResolveListeners(found).get(0).onServiceResolved(service("._adb-tls-connect._tcp", InetAddress.getLoopbackAddress(), 37_001));
        shadowOf(Looper.getMainLooper()).idle();
        // After resolution the latest report lists port 37 001; once the service is lost it is an
        // empty array.
        assertArrayEquals(new int[] {37_001}, seen.get(seen.size() - 1));
        listener.onServiceLost(found);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[0], seen.get(seen.size() - 1));
        discovery.close();
    }

    /**
     * Builds a service with a fixed name; host is set only when given, as a found service has none
     * yet.
     */
    private static NsdServiceInfo service(String type, InetAddress host, int port) {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName("adb-standin");
        service.setServiceType(type);
        if (host != null) service.setHost(host);
        service.setPort(port);
        return service;
    }
}
