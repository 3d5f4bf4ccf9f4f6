package dev.ralnenex.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowProcess;

/**
 * The host's part for tests and the start: this process's real ids for the app, the stand-in core
 * from stubs/ installed as libwalkd.so, the stand-in adbd, and a main looper run in real time.
 */
public final class Host {
    private Host() {}

    public static int realUid() throws Exception {
        for (String line : Files.readAllLines(Paths.get("/proc/self/status")))
            if (line.startsWith("Uid:")) return Integer.parseInt(line.split("\\s+")[1]);
        throw new IllegalStateException("uid");
    }

    /** The core checks that it and its helper descend from the app: the app is this JVM. */
    public static void becomeThisProcess() throws Exception {
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        ShadowProcess.setUid(realUid());
    }

    static String java() { return Paths.get(System.getProperty("java.home"), "bin", "java").toString(); }

    static String stubsClassPath() {
        return System.getProperty("stubs.classes") + File.pathSeparator + System.getProperty("android.all.jar")
                + File.pathSeparator + System.getProperty("bcprov.jar", "");
    }

    /** Writes settings and the libwalkd.so launcher into the app's native library dir. */
    public static File installCore(Context context, JSONObject settings) throws Exception {
        becomeThisProcess();
        File dir = Files.createTempDirectory("native-lib").toFile();
        File file = new File(dir, "core-settings.json");
        Files.write(file.toPath(), settings.toString().getBytes(StandardCharsets.UTF_8));
        File core = new File(dir, "libwalkd.so");
        Files.write(core.toPath(), ("#!/bin/sh\nexec '" + java() + "' -cp '" + stubsClassPath() + "' -Dstandin.settings='"
                + file + "' stubs.core.StandInCore \"$@\"\n").getBytes(StandardCharsets.UTF_8));
        if (!core.setExecutable(true)) throw new IllegalStateException("libwalkd.so");
        context.getApplicationInfo().nativeLibraryDir = dir.getAbsolutePath();
        return file;
    }

    /** Starts the stand-in adbd on a free loopback port, trusting the given keys file; returns its port. */
    public static int startAdbd(File keys) throws Exception {
        File portFile = new File(keys.getParentFile(), "adbd.port");
        new ProcessBuilder(java(), "-cp", stubsClassPath(), "stubs.adbd.StandInAdbd", "--keys", keys.getPath(),
                "--port-file", portFile.getPath()).redirectErrorStream(true)
                .redirectOutput(new File(keys.getParentFile(), "adbd.log")).start();
        long end = System.currentTimeMillis() + 20_000;
        while (!portFile.isFile() && System.currentTimeMillis() < end) Thread.sleep(50);
        return Integer.parseInt(new String(Files.readAllBytes(portFile.toPath()), StandardCharsets.UTF_8).trim());
    }

    /** Runs the main looper in real time until the condition holds or the time is up. */
    public static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /** Ends every child this JVM started (cores, helpers, adbd), and the app's runtime with them. */
    public static void stopChildren() throws Exception {
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
        for (ProcessHandle child : ProcessHandle.current().descendants().toArray(ProcessHandle[]::new))
            child.onExit().get(10, java.util.concurrent.TimeUnit.SECONDS);
        // OrdinaryRuntime keeps one instance per process; the next test runs a new app.
        java.lang.reflect.Field shared = Class.forName("dev.ralnenex.app.OrdinaryRuntime").getDeclaredField("shared");
        shared.setAccessible(true);
        shared.set(null, null);
    }
}
