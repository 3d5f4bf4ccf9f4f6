/*
 * A ContentProvider that keeps a small cache of PNG clipboard images under cache/clipboard, each
 * named by a 32-hex-character id, and also routes method calls. call requires the shell uid or
 * this app's uid. It passes "files." methods to FileClipboard and "activation." methods to
 * ActivationBridge, and handles license.feature, ui.build, bootstrap and allocate itself. allocate
 * evicts old images, creates an empty file and returns its URI. The caller then writes the file
 * through openFile in "w" mode, and readers open it in "r" mode. openFile, getType and query first
 * hand URIs owned by FileClipboard to it.
 */
package dev.ralnenex.app;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import dev.ralnenex.app.activation.ActivationBridge;
import dev.ralnenex.app.activation.ShellState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

public final class Images extends ContentProvider {
    private File root;
    private String authority;
    /**
     * LIMIT is the number of images kept, including the new one. The 16 MiB cap bounds both the
     * size allocate accepts and the files openFile will read.
     */
    private static final int LIMIT = 3, PENDING_CLIPBOARD_MAX_BYTES = 16 * 1024 * 1024;

    /**
     * Returns false, leaving the provider unusable, if the provider's manifest entry cannot be
     * read or the cache directory cannot be created.
     */
    public boolean onCreate() {
        try { authority = getContext().getPackageManager().getProviderInfo(new ComponentName(getContext(), Images.class), 0).authority; } catch (Exception e) { return false; }
        root = new File(getContext().getCacheDir(), "clipboard");
        return root.isDirectory() || root.mkdir();
    }

    // Only the shell (uid 2000) or this app itself may call in.
    private void owner() { int uid = Binder.getCallingUid(); if (uid != android.os.Process.SHELL_UID && uid != android.os.Process.myUid()) throw new SecurityException("local_helper_required"); }

    /**
     * Accepts only a URI with a single path segment of exactly 32 lowercase hex characters, and
     * maps it to root/<id>.png. Any other shape, such as two segments or uppercase hex, throws
     * FileNotFoundException.
     */
    private File file(Uri uri) throws FileNotFoundException {
        if (uri.getPathSegments().size() != 1 || !uri.getLastPathSegment().matches("[0-9a-f]{32}")) throw new FileNotFoundException("invalid_image");
        return new File(root, uri.getLastPathSegment() + ".png");
    }

    public Bundle call(String method, String id, Bundle extras) {
        owner();
        if (method != null && method.startsWith("files.")) {
            // FileClipboard runs with this app's identity. The identity is restored in finally,
            // and failures are rethrown as files_operation_failed with the cause attached.
            long token = Binder.clearCallingIdentity();
            try { return FileClipboard.call(getContext(), method, extras); }
            catch (Exception e) { throw new IllegalStateException("files_operation_failed", e); }
            finally { Binder.restoreCallingIdentity(token); }
        }
        if (method != null && method.startsWith("activation.")) {
            // Activation errors reach the caller only as the reason string from ShellState; the
            // original exception is not chained.
            try { return ActivationBridge.call(getContext(), method, extras); }
            catch (Exception e) { throw new IllegalStateException(ShellState.reason(e)); }
        }
        if ("license.feature".equals(method)) { long token = Binder.clearCallingIdentity(); try { Bundle b = new Bundle(); b.putString("platform", "android"); b.putString("identifier", Settings.Secure.getString(getContext().getContentResolver(), "android_id")); return b; } finally { Binder.restoreCallingIdentity(token); } }
        if ("ui.build".equals(method)) { Bundle b = new Bundle(); b.putString("build_version", MainActivity.loadedBuildVersion()); return b; }
        // bootstrap requires a port in 1..65535 and a token of 64 lowercase hex characters. It
        // saves both with commit, so the write finishes before the READY broadcast, and a failed
        // commit throws instead. The broadcast is limited to this package.
        if ("bootstrap".equals(method)) { int port = extras.getInt("port"); String token = extras.getString("token", ""); if (port < 1 || port > 65535 || !token.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("invalid_bootstrap"); if (!getContext().getSharedPreferences("local", Context.MODE_PRIVATE).edit().putInt("port", port).putString("token", token).commit()) throw new IllegalStateException("save_failed"); getContext().sendBroadcast(new Intent("dev.ralnenex.READY").setPackage(getContext().getPackageName())); return Bundle.EMPTY; }
        // Any other method must be "allocate" with a size between 1 byte and 16 MiB. The size is
        // only checked here; nothing later enforces it on the write.
        if (!"allocate".equals(method) || extras == null || extras.getLong("size") < 1 || extras.getLong("size") > PENDING_CLIPBOARD_MAX_BYTES) throw new IllegalArgumentException("invalid_image");
        File[] old = root.listFiles();
        // Keep only the newest images so that, with the new one, at most LIMIT remain.
        if (old != null && old.length >= LIMIT) { Arrays.sort(old, Comparator.comparingLong((File f) -> f.lastModified()).reversed()); for (int i = LIMIT - 1; i < old.length; i++) { String name = old[i].getName(); if (!name.matches("[0-9a-f]{32}\\.png")) continue; long token = Binder.clearCallingIdentity(); try { getContext().revokeUriPermission(Uri.parse("content://" + authority + "/" + name.substring(0, 32)), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); } finally { Binder.restoreCallingIdentity(token); } if (!old[i].delete()) throw new IllegalStateException("image_storage_failed"); } }
        // A UUID string without hyphens is 32 lowercase hex characters, which matches the pattern
        // file() accepts.
        String value = UUID.randomUUID().toString().replace("-", "");
        File next = new File(root, value + ".png");
        try { if (!next.createNewFile()) throw new IOException(); } catch (IOException e) { throw new IllegalStateException("image_storage_failed"); }
        // The shell check has to run before clearCallingIdentity, because after that getCallingUid
        // reports this app's own uid.
        Uri uri = Uri.parse("content://" + authority + "/" + value); boolean shell = Binder.getCallingUid() == android.os.Process.SHELL_UID;
        long token = Binder.clearCallingIdentity();
        try { if (shell) getContext().grantUriPermission("com.android.shell", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); } finally { Binder.restoreCallingIdentity(token); }
        Bundle b = new Bundle(); b.putString("uri", uri.toString()); return b;
    }

    /**
     * Reads in "r" mode of FileClipboard URIs by any app other than the shell or this app are
     * first reported through pastedByApp. Any failure on that path becomes file_unavailable.
     */
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (FileClipboard.owns(uri)) { try { if ("r".equals(mode) && Binder.getCallingUid() != android.os.Process.SHELL_UID && Binder.getCallingUid() != android.os.Process.myUid()) { long token=Binder.clearCallingIdentity(); try { FileClipboard.pastedByApp(getContext(), uri); } finally { Binder.restoreCallingIdentity(token); } } return FileClipboard.open(getContext(), uri, mode); } catch (Exception e) { throw new FileNotFoundException("file_unavailable"); } }
        File target = file(uri);
        // Writing requires the owner check and truncates the file. Reading needs an existing file
        // within the size cap. Any other mode, such as "rw", ends in image_unavailable.
        if ("w".equals(mode)) { owner(); return ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE); }
        if ("r".equals(mode) && target.isFile() && target.length() <= PENDING_CLIPBOARD_MAX_BYTES) return ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_ONLY);
        throw new FileNotFoundException("image_unavailable");
    }

    public String getType(Uri uri) { return FileClipboard.owns(uri) ? FileClipboard.type(getContext(), uri) : "image/png"; }
    /**
     * Every requested column except _size gets the clipboard filename text; _size gets the file
     * length. A null projection means _display_name and _size. Any failure, including an invalid
     * URI, returns null.
     */
    public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { try { if (FileClipboard.owns(uri)) return FileClipboard.query(getContext(), uri, columns); File target = file(uri); if (columns == null) columns = new String[]{"_display_name", "_size"}; MatrixCursor cursor = new MatrixCursor(columns); Object[] row = new Object[columns.length]; for (int i = 0; i < row.length; i++) row[i] = "_size".equals(columns[i]) ? target.length() : UiText.text("clipboard_filename"); cursor.addRow(row); return cursor; } catch (Exception e) { return null; } }
    public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
