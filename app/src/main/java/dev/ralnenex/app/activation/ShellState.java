/*
 * Static helpers for activation: choosing listen addresses, deciding whether stored state is kept,
 * imported or replaced, and moving replaced state aside. They also turn exceptions, core output
 * and log tails into short lowercase reason tokens.
 */
package dev.ralnenex.app.activation;

import java.util.Arrays;

public final class ShellState {
    public enum Action { KEEP, IMPORT, REPLACE }
    public static final String DEFAULT_LISTEN = ":45921";
    public static final String DEFAULT_CONTENT_LISTEN = ":45922";

    /* 按是否启用核心 IPC 与应用 ID 选择监听地址。 */
    public static String[] listenAddresses(String applicationId, boolean coreIpcEnabled, boolean ephemeral) {
        // Ephemeral runs get empty addresses for both listeners.
        if (ephemeral) return new String[] { "", "" };
        // Only this exact application ID with core IPC on gets the fixed ports. Every other case
        // gets ":0" for both.
        return coreIpcEnabled && "dev.ralnenex.app".equals(applicationId)
                ? new String[] { DEFAULT_LISTEN, DEFAULT_CONTENT_LISTEN }
                : new String[] { ":0", ":0" };
    }

    public static Action decide(boolean clone, byte[] requested, java.io.File store, java.io.File requestedState) throws java.io.IOException {
        java.io.File identity = new java.io.File(store, "identity.json");
        // Clone runs never import or replace, and they require an existing identity.
        if (clone) {
            if (!identity.isFile()) throw new java.io.IOException("legacy_identity_missing");
            return Action.KEEP;
        }
        if (!identity.isFile()) return Action.IMPORT;
        // With an identity present, no request keeps it and different bytes replace it. Equal
        // bytes give KEEP only if requestedState exists, and IMPORT otherwise.
        if (requested == null) return Action.KEEP;
        if (!Arrays.equals(java.nio.file.Files.readAllBytes(identity.toPath()), requested)) return Action.REPLACE;
        return requestedState.exists() ? Action.KEEP : Action.IMPORT;
    }

    public static void setAside(java.io.File store, java.io.File temp) throws java.io.IOException {
        java.io.File previous = new java.io.File(store, "state-replaced");
        // The symlink check also catches a dangling link, for which exists() is false.
        if (previous.exists() || java.nio.file.Files.isSymbolicLink(previous.toPath())) remove(previous);
        java.nio.file.Files.move(temp.toPath(), previous.toPath());
        java.nio.file.Files.deleteIfExists(new java.io.File(store, "imported").toPath());
    }

    static void remove(java.io.File file) throws java.io.IOException {
        // Links are deleted as links, so the recursion never enters a link's target.
        if (java.nio.file.Files.isSymbolicLink(file.toPath())) {
            java.nio.file.Files.deleteIfExists(file.toPath());
            return;
        }
        // listFiles returns null for a plain file, which is then deleted directly.
        java.io.File[] children = file.listFiles();
        if (children != null) for (java.io.File child : children) remove(child);
        java.nio.file.Files.deleteIfExists(file.toPath());
    }

    /* 取异常链中最深一条匹配的消息；没有则退回匹配的类名，否则为 failure。 */
    public static String reason(Throwable error) {
        String token = null;
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            String message = cause.getMessage();
            // Later causes overwrite token, so the deepest matching message wins: "x" wrapping
            // "pid_invalid" gives "pid_invalid".
            if (message != null && message.matches("[a-z_]+")) token = message;
            // Stops on a cause that points to itself.
            if (cause.getCause() == cause) break;
        }
        if (token != null) return token;
        // A null error skips the loop and ends as "failure".
        String name = error == null ? "" : error.getClass().getSimpleName();
        return name.matches("[A-Za-z]+Exception") ? name : "failure";
    }

    public static String coreExit(String errors) {
        String text = errors == null ? "" : errors;
        String[][] known = {{"不在已信任设备组","not_in_group"},{"属于其他设备组","membership_mismatch"},
                {"已存信任根不一致","membership_mismatch"},{"成员持久状态没有本机","membership_mismatch"},
                {"核心已在运行","already_running"},{"身份文件缺失","identity_missing"},{"身份正在初始化","identity_missing"},
                {"address already in use","port_in_use"},{"状态文件不可读","state_unreadable"},{"成员持久状态版本无效","state_unreadable"}};
        // The first phrase found, in table order, decides the token.
        for (String[] mapping : known) if (text.contains(mapping[0])) return mapping[1];
        return "core_exited";
    }

    /* 只读取文件末尾至多 4096 字节，返回其中最后一条非空行。 */
    public static String lastLine(java.io.File file) {
        try {
            if (!file.isFile()) return "";
            long length = file.length();
            byte[] bytes;
            try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "r")) {
                int window = (int) Math.min(length, 4096L);
                // For a 10000-byte file, window is 4096 and reading starts at byte 5904, so the
                // first line in the window may be cut.
                raf.seek(length - window);
                bytes = new byte[window];
                raf.readFully(bytes);
            }
            String[] lines = new String(bytes, java.nio.charset.StandardCharsets.UTF_8).split("\n");
            for (int i = lines.length - 1; i >= 0; i--)
                if (!lines[i].trim().isEmpty()) return lines[i].trim();
        } catch (java.io.IOException ignored) {}
        return "";
    }

    /* 仅显式枚举的原因视为网络故障。 */
    public static boolean network(String reason) {
        return "no_port".equals(reason) || "connect_failed".equals(reason)
                || "SocketTimeoutException".equals(reason) || "ConnectException".equals(reason)
                || "NoRouteToHostException".equals(reason);
    }

    public static String word(String value, String fallback) {
        // Accepts only lowercase tokens, so arbitrary text is replaced by the fallback.
        return value != null && value.matches("[a-z_]+") ? value : fallback;
    }
}
