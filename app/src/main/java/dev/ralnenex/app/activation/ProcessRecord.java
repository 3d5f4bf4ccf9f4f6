/*
 * Decides whether the process recorded in app.pid beside the owner file is still alive and still
 * running for that owner, reading boot time and command lines from the given proc directory.
 * ownedAlive checks only the recorded pid. helperAlive falls back to scanning every process when
 * the recorded pid now belongs to another command. States that cannot be judged are thrown as
 * IOExceptions carrying short token messages.
 */
package dev.ralnenex.app.activation;

import java.io.IOException;

public final class ProcessRecord {
    /* owner 自己的 pid 文件：存在、不早于系统启动时间、且 pid 的 cmdline 仍指向 owner。 */
    public static boolean ownedAlive(java.io.File owner, java.io.File proc) throws IOException {
        java.io.File pid = new java.io.File(owner.getParentFile(), "app.pid");
        if (!pid.isFile()) return false;
        long boot = 0;
        try { for (String line : java.nio.file.Files.readAllLines(
                new java.io.File(proc, "stat").toPath())) if (line.startsWith("btime ")) {
            // btime is in seconds since the epoch. Multiplying by 1000 makes it comparable with
            // the pid file's millisecond modification time.
            boot = Math.multiplyExact(Long.parseLong(line.substring(6).trim()), 1000L);
            break; } } catch (NumberFormatException | ArithmeticException e) {
            throw new IOException("boot_unknown", e); }
        // A missing btime line leaves boot at 0, which is treated as an error rather than as a
        // stale file.
        if (boot <= 0) throw new IOException("boot_unknown");
        // A pid file written before this boot names a pid from an earlier boot.
        if (pid.lastModified() < boot) return false;
        String value = new String(java.nio.file.Files.readAllBytes(pid.toPath()),
                java.nio.charset.StandardCharsets.UTF_8).trim();
        if (!value.matches("[0-9]+")) throw new IOException("pid_invalid");
        java.io.File identity = new java.io.File(proc, value + "/cmdline");
        // No cmdline means no process has that pid.
        if (!identity.exists()) return false;
        if (!matchesState(new String(java.nio.file.Files.readAllBytes(identity.toPath()), java.nio.charset.StandardCharsets.UTF_8),
                owner.getAbsolutePath(), owner.getCanonicalPath()))
            throw new IOException("pid_owner_changed");
        return true;
    }

    private static boolean matchesState(String identity, String absolute, String canonical) {
        // cmdline separates arguments with NUL, so the path must be a whole argument with a NUL on
        // each side. "helper\0/data/x/owner\0" matches, but a longer path or argv[0] alone does
        // not.
        return identity.contains("\0" + absolute + "\0") || identity.contains("\0" + canonical + "\0");
    }

    public static boolean helperAlive(java.io.File owner, java.io.File proc) throws IOException {
        try { return ownedAlive(owner, proc); } catch (IOException e) {
            if (!"pid_owner_changed".equals(e.getMessage())) throw e;
            java.io.File pid = new java.io.File(owner.getParentFile(), "app.pid");
            String value = new String(java.nio.file.Files.readAllBytes(pid.toPath()), java.nio.charset.StandardCharsets.UTF_8).trim();
            java.io.File identity = new java.io.File(proc, value + "/cmdline");
            if (!identity.exists()) return false;
            // An empty command line gives nothing to match against, so the original
            // pid_owner_changed error is rethrown.
            if (new String(java.nio.file.Files.readAllBytes(identity.toPath()), java.nio.charset.StandardCharsets.UTF_8).replace("\0", "").isEmpty()) throw e;
            /* 扫描全部进程，只接受 cmdline 显式匹配 owner 的进程。 */
            String absolute = owner.getAbsolutePath(), canonical = owner.getCanonicalPath();
            java.io.File[] processes = proc.listFiles(); if (processes != null) for (java.io.File processDirectory : processes) {
                if (!processDirectory.getName().matches("[0-9]+")) continue;
                java.io.File processIdentity = new java.io.File(processDirectory, "cmdline");
                if (processIdentity.isFile()) try {
                    if (matchesState(new String(java.nio.file.Files.readAllBytes(processIdentity.toPath()), java.nio.charset.StandardCharsets.UTF_8), absolute, canonical)) return true;
                } catch (IOException ignored) {}
            }
            return false; }
    }
}
