/*
 * Checks three parts of ShellStarter: starting one core process per state store and upgrading it,
 * carrying the app's exported state into that store, and building the shell command that launches
 * it. The start test runs the libwalkd.so script that Host.installCore writes, and steers upgrade
 * decisions by rewriting the settings file that script's core is given. The carry test takes its
 * export bundle from the app's content provider and checks each Action together with the files it
 * leaves in the store. All tests share one store path and rely on the After hook to end the
 * processes they start.
 */
package dev.ralnenex.app.activation;

import static org.junit.Assert.*;

import android.app.Application;
import android.os.Bundle;

import dev.ralnenex.app.MainActivity;
import dev.ralnenex.app.activation.HelperUpgrade.Result;
import dev.ralnenex.app.activation.ShellState.Action;
import dev.ralnenex.app.host.Host;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shell-side launcher's decisions over the stand-in core, its state carry and its command. */
@RunWith(RobolectricTestRunner.class)
public class ShellStarterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The store sits two levels under the cache dir, so its parent, shell/, is where start is
     * expected to write app.pid; proc is the /proc root passed to ProcessRecord.helperAlive and
     * upgrade.
     */
    private final File store = new File(app.getCacheDir(), "shell/state"), proc = new File("/proc");

    /**
     * Ending every child process here keeps a core started by one test from outliving it into the
     * next.
     */
    @After public void stop() throws Exception { Host.stopChildren(); }

    private static String read(File file) throws IOException { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }

    @Test public void launcherKeepsOneCorePerStoreAndUpgradesItOnlyWhenIdle() throws Exception {
        File settings = Host.installCore(app, new JSONObject());
        // installCore has pointed nativeLibraryDir at its temp dir, so this path is the executable
        // script it wrote.
        File library = new File(app.getApplicationInfo().nativeLibraryDir, "libwalkd.so");
        assertTrue(store.mkdirs());
        assertFalse(ProcessRecord.helperAlive(store, proc));
        Process core;
        // take yields null when another process already has the port, and try-with-resources skips
        // closing a null resource, so either way 45921 is busy while start runs.
        try (ServerSocket taken = take(45921)) {
            core = ShellStarter.start(store, app.getPackageName(), library, "", "build-1"); // the core says "port in use": retried on :0
        }
        // The port the core reports in admin.json must differ from the busy 45921.
        assertNotEquals(45921, new JSONObject(read(new File(store, "admin.json"))).getInt("port"));
        // app.pid sits beside the store, not in it, and holds the core's pid as bare decimal text.
        assertEquals(Long.toString(core.pid()), read(new File(store.getParentFile(), "app.pid")));
        assertTrue(ProcessRecord.helperAlive(store, proc));
        // A second start on the same live store must refuse, with already_running as the reason
        // ShellState.reason reads from the exception.
        assertEquals("already_running", ShellState.reason(assertThrows(IOException.class,
                () -> ShellStarter.start(store, app.getPackageName(), library, "", "build-1"))));
        assertEquals(Result.CURRENT, ShellStarter.upgrade(store, proc, "build-1", library));
        // Settings showing a file transfer in the receiving state must block the upgrade to
        // build-2: BUSY, and the old core keeps running.
        Files.write(settings.toPath(), "{\"file_transfer\": {\"generation\": 1, \"state\": \"receiving\"}}".getBytes(StandardCharsets.UTF_8));
        assertEquals(Result.BUSY, ShellStarter.upgrade(store, proc, "build-2", library));
        assertTrue(core.isAlive());
        Files.write(settings.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        // With empty settings the upgrade goes ahead: REPLACED, after which the old core must exit
        // within 10 seconds and the helper no longer count as alive.
        assertEquals(Result.REPLACED, ShellStarter.upgrade(store, proc, "build-2", library));
        assertTrue(core.waitFor(10, TimeUnit.SECONDS));
        assertFalse(ProcessRecord.helperAlive(store, proc));
    }

    /** Holds the port, or null when something else already holds it: taken either way. */
    private static ServerSocket take(int port) {
        // Binds on loopback only, with a backlog of 1; an IOException means the port is already
        // bound elsewhere, which serves the test just as well.
        try { return new ServerSocket(port, 1, InetAddress.getLoopbackAddress()); } catch (IOException held) { return null; }
    }

    @Test public void carryImportsKeepsOrReplacesTheAppsState() throws Exception {
        File state = new File(app.getFilesDir(), "ordinary-runtime/state");
        assertTrue(state.mkdirs() && store.mkdirs());
        // Each file gets its own content, such as {"account.json": 1}, so a copy can be matched to
        // its source.
        for (String name : new String[] {"identity.json", "device.json", "account.json"})
            Files.write(new File(state, name).toPath(), ("{\"" + name + "\": 1}").getBytes(StandardCharsets.UTF_8));
        app.getSharedPreferences("activation", 0).edit().putBoolean("enabled", true).commit();
        // On an empty store the first carry imports: the copies must match byte for byte, be
        // readable and writable by the owner alone, and leave an imported marker file.
        assertEquals(Action.IMPORT, ShellStarter.carry(store, export()));
        assertEquals(read(new File(state, "account.json")), read(new File(store, "account.json")));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(store, "account.json").toPath())));
        assertTrue(new File(store, "imported").isFile());
        Files.write(new File(store, "layout.json").toPath(), new byte[] {'{', '}'});
        // With layout.json present and the app's state unchanged, carry keeps the store as it is.
        assertEquals(Action.KEEP, ShellStarter.carry(store, export()));
        Files.write(new File(state, "identity.json").toPath(), "{\"secret\": 2}".getBytes(StandardCharsets.UTF_8));
        // Once the app's identity differs, carry replaces: the new identity is copied in and the
        // store's previous copy is kept under state-replaced/.
        assertEquals(Action.REPLACE, ShellStarter.carry(store, export()));
        assertEquals("{\"secret\": 2}", read(new File(store, "identity.json")));
        assertEquals("{\"identity.json\": 1}", read(new File(store, "state-replaced/identity.json")));
        Bundle legacy = new Bundle();
        legacy.putBoolean("legacy", true);
        // An export holding only legacy=true carries no state files; over a populated store it
        // keeps what is there.
        assertEquals(Action.KEEP, ShellStarter.carry(store, legacy));
        // remove must delete the store directory itself, since mkdirs on the next line returns
        // true only when it creates it.
        ShellState.remove(store);
        assertTrue(store.mkdirs());
        // Over the freshly emptied store the same legacy export has nothing to keep, so carry
        // fails with legacy_identity_missing.
        assertEquals("legacy_identity_missing", assertThrows(IOException.class, () -> ShellStarter.carry(store, legacy)).getMessage());
    }

    /** What the shell side asks the app for, through the provider. */
    private Bundle export() { return app.getContentResolver().call("dev.ralnenex.app.images", "activation.export", null, new Bundle()); }

    @Test public void commandPassesQuotedArgumentsToTheHelper() throws Exception {
        // Paths containing a space make the command quote them.
        app.getApplicationInfo().sourceDir = "/data/app/x y/base.apk";
        app.getApplicationInfo().nativeLibraryDir = "/data/app/x y/lib";
        // The claim mixes both quote kinds, $HOME and a semicolon, each of which breaks an
        // unquoted or badly quoted shell word.
        String claim = "it's \"a\" $HOME;", command = ShellStarter.command(app, claim);
        // sh -n only parses, so exit status 0 shows the whole command is valid shell syntax
        // without running it.
        assertEquals(0, new ProcessBuilder("/bin/sh", "-n", "-c", command).start().waitFor());
        // Cuts out the arguments between "app_process " (12 characters, hence +12) and the stdin
        // redirect; printf '%s\n' then prints each word as the shell splits it, one per line.
        String launch = command.substring(command.indexOf("app_process ") + 12, command.indexOf(" </dev/null"));
        Process shell = new ProcessBuilder("/bin/sh", "-c", "printf '%s\\n' " + launch).start();
        // The shell must yield exactly these eight words in this order, with each spaced path and
        // the claim kept as one word.
        assertEquals(Arrays.asList("-Djava.class.path=/data/app/x y/base.apk", "/", ShellStarter.class.getName(),
                "dev.ralnenex.app", "dev.ralnenex.app.images", "/data/app/x y/lib", MainActivity.BUILD_VERSION, claim),
                List.of(new String(shell.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\n")));
    }
}
