/*
 * Copies a fixed list of state files from one directory into another and records their bytes as a
 * snapshot. changed() later lists which files in a store differ from that snapshot. Files missing
 * from the source are neither written nor recorded.
 */
package dev.ralnenex.app.activation;

import java.util.Map;

final class StateCarry {
    private StateCarry() {}

    // 需要随状态一起复制的文件。
    static final java.util.List<String> FILES = java.util.List.of(
            "identity.json", "account.json", "account-pending.json", "device.json",
            "membership.json", "application.json", "automatic-sharing.json", "display-memory.json",
            "arranged-geometry.json", "member-absence.json", "scan-join.json", "license.json",
            "trial-members.json", "update.json", "update-state.json", "update-installed.json",
            "update-failed.json", "update-delay.json", "update-receipt.json");

    record Snapshot(Map<String, byte[]> files) {}

    static Snapshot copy(java.nio.file.Path source, java.nio.file.Path target) throws java.io.IOException {
        Map<String, byte[]> copied = new java.util.LinkedHashMap<>();
        for (String file : FILES) {
            byte[] bytes = read(source.resolve(file));
            if (bytes == null) continue;
            // CREATE_NEW throws if the target file already exists, which stops the copy with the
            // earlier files already written.
            java.nio.file.Files.write(target.resolve(file), bytes,
                    java.nio.file.StandardOpenOption.CREATE_NEW,
                    java.nio.file.StandardOpenOption.WRITE);
            // Files whose names start with "account" are limited to owner read and write.
            if (file.startsWith("account")) java.nio.file.Files.setPosixFilePermissions(target.resolve(file),
                    java.util.Set.of(java.nio.file.attribute.PosixFilePermission.OWNER_READ,
                            java.nio.file.attribute.PosixFilePermission.OWNER_WRITE));
            copied.put(file, bytes);
        }
        return new Snapshot(java.util.Collections.unmodifiableMap(copied));
    }

    static java.util.List<String> changed(java.nio.file.Path store, Snapshot source) throws java.io.IOException {
        java.util.List<String> different = new java.util.ArrayList<>();
        // Arrays.equals treats two nulls as equal, so a file absent both at copy time and now is
        // not listed. A file that appears, disappears or changes its bytes is listed.
        for (String file : FILES) if (!java.util.Arrays.equals(read(store.resolve(file)), source.files().get(file)))
            different.add(file);
        return different;
    }

    private static byte[] read(java.nio.file.Path path) throws java.io.IOException {
        return java.nio.file.Files.isRegularFile(path) ? java.nio.file.Files.readAllBytes(path) : null;
    }
}
