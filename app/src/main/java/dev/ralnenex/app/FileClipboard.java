/*
 * Keeps a private store of files in the cache directory and exposes each one as a content URI, so
 * a set of files can travel on the clipboard as a custom clip kind. Entries are created through
 * call("files.allocate"). They are filled by publish, by importShare, or by a shell-side writer
 * through open in write mode. An entry becomes readable only once its length matches the size in
 * its JSON sidecar. call also handles selection, removal, progress broadcasts and pasting. When
 * pasting, save copies each entry into the shared Downloads collection and records the resulting
 * row in a ".saved" sidecar so a later paste reuses it.
 */
package dev.ralnenex.app;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FileClipboard {
  /**
   * MIME type placed first in every clip description built by publish and importShare, marking the
   * clip as a list of this store's entries.
   */
  public static final String KIND = "application/x-elephant-files";
  /**
   * Per-file ceiling for allocate. It is also the ceiling on the running total of bytes in one
   * save, stage or importShare.
   */
  private static final long LIMIT = 2_000_000_000L;
  /**
   * Lock shared by select, the completeness check in save, and the whole paste path of call.
   */
  private static final Object STORE = new Object();

  /**
   * Called by save once for each Downloads row it creates during that call, after the row has been
   * published.
   */
  public interface MediaRefreshHook {
    void refresh(Context context, Uri uri, String absolutePath, String mimeType);
  }

  /**
   * Declared volatile so a replacement is seen by other threads. save reads it once into a local,
   * so one paste uses a single hook, and null disables refreshing.
   */
  static volatile MediaRefreshHook mediaRefreshHook = FileClipboard::defaultRefreshMediaStore;

  /**
   * Each step has its own try block, so a failure in the media scanner still lets the change
   * notifications go out. A null or empty path skips the scan entirely.
   */
  static void defaultRefreshMediaStore(
      Context context, Uri downloadUri, String absolutePath, String mimeType) {
    if (context == null) return;
    ContentResolver resolver = context.getContentResolver();
    try {
      if (absolutePath != null && !absolutePath.isEmpty()) {
        MediaScannerConnection.scanFile(
            context.getApplicationContext(), new String[] {absolutePath}, new String[] {mimeType}, null);
      }
    } catch (Exception ignored) {
    }
    try {
      if (downloadUri != null) resolver.notifyChange(downloadUri, null);
      resolver.notifyChange(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null);
      // Only the image and video collections are notified besides Downloads; every other type
      // notifies Downloads alone.
      if (mimeType != null && mimeType.startsWith("image/")) {
        resolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
      } else if (mimeType != null && mimeType.startsWith("video/")) {
        resolver.notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Prefers the DATA column of the row itself. Falls back to the public Downloads directory joined
   * with the display name. Returns an empty string when neither is available, which the default
   * hook treats as no path.
   */
  static String resolveMediaStorePath(Context context, Uri downloadUri, String displayName) {
    if (context != null && downloadUri != null) {
      try (Cursor cursor =
          context
              .getContentResolver()
              .query(downloadUri, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          String value = cursor.getString(0);
          if (value != null && !value.isEmpty()) return value;
        }
      } catch (Exception ignored) {
      }
    }
    try {
      File downloads =
          Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
      if (downloads != null && displayName != null && !displayName.isEmpty()) {
        return new File(downloads, displayName).getAbsolutePath();
      }
    } catch (Exception ignored) {
    }
    return "";
  }

  /**
   * Called on every access, so the directory is recreated if the cache was cleared. The result of
   * mkdirs is not checked here; a missing directory surfaces later as a failed create or open.
   */
  private static File root(Context context) {
    File result = new File(context.getCacheDir(), "files-clipboard");
    result.mkdirs();
    return result;
  }

  /**
   * Accepts only the shape allocate generates: exactly two segments, "files" followed by 32
   * lowercase hex digits. The resulting name therefore never contains a separator. The authority
   * is not checked.
   */
  private static File file(Context context, Uri uri) throws IOException {
    if (uri.getPathSegments().size() != 2
        || !"files".equals(uri.getPathSegments().get(0))
        || !uri.getLastPathSegment().matches("[0-9a-f]{32}")) throw new IOException("invalid_file");
    return new File(root(context), uri.getLastPathSegment());
  }

  /**
   * Reads the "<entry>.json" sidecar holding the name and declared size. A missing or unparsable
   * sidecar throws, so the entry counts as absent.
   */
  private static JSONObject metadata(Context context, Uri uri) throws Exception {
    File file = file(context, uri);
    return new JSONObject(
        new String(
            Files.readAllBytes(new File(file + ".json").toPath()), StandardCharsets.UTF_8));
  }

  /**
   * "report.pdf" passes. "a/b.txt", "C:x", ".." and any name containing a control character 0 to
   * 31 fail, as does any name longer than 240 characters.
   */
  private static boolean validName(String name) {
    return !name.isEmpty()
        && name.length() <= 240
        && !name.equals(".")
        && !name.equals("..")
        && !name.matches(".*[\\\\/:\\x00-\\x1f].*");
  }

  /**
   * Checks only the segment count and the "files" prefix. The hex-id check happens later in file.
   */
  public static boolean owns(Uri uri) {
    return uri != null
        && uri.getPathSegments().size() == 2
        && uri.getPathSegments().get(0).equals("files");
  }

  /**
   * allocate, invalidate and progress read their own extras. Every other command needs a "uris"
   * array of 1 to 1024 entries before dispatch.
   */
  public static Bundle call(Context context, String command, Bundle extras) throws Exception {
    if (command.equals("files.allocate")) {
      // A size of -1 means the length is unknown; anything below -1 is rejected.
      long size = extras.getLong("size", -1);
      String name = extras.getString("name", "");
      if (size < -1 || size > LIMIT || !validName(name)) throw new IOException("invalid_files");
      long reserved = 0;
      // Each existing entry counts the larger of its bytes on disk and its declared size. For
      // example, an entry allocated at 500 MB with 100 MB written counts 500 MB, while an
      // unknown-size entry counts only its bytes on disk.
      File[] existingFiles = root(context).listFiles();
      if (existingFiles != null)
        for (File existing : existingFiles)
          if (existing.getName().matches("[0-9a-f]{32}")) {
            // An entry not yet written holds the size it was allocated with.
            File sidecar = new File(existing + ".json");
            reserved += Math.max(existing.length(), sidecar.isFile() ? new JSONObject(new String(
                Files.readAllBytes(sidecar.toPath()), StandardCharsets.UTF_8)).optLong("size") : 0);
          }
      // Caps all entries together at 4,000,000,000 bytes, with an unknown new size counted as 0.
      // Example: 3,500,000,000 already reserved plus a 600,000,000-byte request exceeds
      // 3,400,000,000 and fails.
      if (reserved > 4_000_000_000L - Math.max(0, size)) throw new IOException("file_storage_full");
      // The authority is that of the provider registered for the Images component. A UUID with its
      // dashes removed yields the 32 hex digits that file accepts.
      Uri uri =
          Uri.parse(
              "content://"
                  + context
                      .getPackageManager()
                      .getProviderInfo(new ComponentName(context, Images.class), 0)
                      .authority
                  + "/files/"
                  + UUID.randomUUID().toString().replace("-", ""));
      File item = file(context, uri);
      // createNewFile returns false if the id already exists, so a collision fails instead of
      // sharing an entry.
      if (!item.createNewFile()) throw new IOException("file_storage_failed");
      // The sidecar is written after the empty file exists. Readers are refused until the file's
      // length reaches the recorded size.
      try (FileOutputStream output = new FileOutputStream(new File(item + ".json"))) {
        output.write(
            new JSONObject()
                .put("name", name)
                .put("size", size)
                .toString()
                .getBytes(StandardCharsets.UTF_8));
      }
      // Lets the shell user open the entry for writing; open checks the caller's uid as well.
      context.grantUriPermission("com.android.shell", uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      Bundle result = new Bundle();
      result.putString("uri", uri.toString());
      result.putString("mime", mime(name));
      return result;
    }
    // Returns an empty bundle with no other effect; select and ready still route through it after
    // updating the selection.
    if (command.equals("files.invalidate")) return Bundle.EMPTY;
    if (command.equals("files.progress")) {
      progress(context, extras);
      return Bundle.EMPTY;
    }
    String[] uris = extras.getStringArray("uris");
    if (uris == null || uris.length == 0 || uris.length > 1024)
      throw new IOException("invalid_files");
    // "files.ready" is select followed by a paste of the same URIs; "files.select" stops after the
    // selection.
    if (command.equals("files.ready") || command.equals("files.select")) {
      select(context, uris);
      if (command.equals("files.select")) {
        call(context, "files.invalidate", Bundle.EMPTY);
        return Bundle.EMPTY;
      }
      call(context, "files.invalidate", Bundle.EMPTY);
      return call(context, "files.paste", extras);
    } else if (command.equals("files.remove")) {
      // Deletes the entry, both sidecars and the grant for each URI in order. A malformed URI
      // throws partway, leaving earlier entries already removed.
      for (String value : uris) {
        Uri uri = Uri.parse(value);
        File item = file(context, uri);
        item.delete();
        new File(item + ".json").delete();
        new File(item + ".saved").delete();
        context.revokeUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
      return Bundle.EMPTY;
    } else if (!command.equals("files.paste")) throw new IOException("unsupported_files_operation");
    // The lock is held for the whole save; save's own synchronized block re-enters it on the same
    // thread.
    synchronized (STORE) {
      return save(context, uris);
    }
  }

  /**
   * Works in three phases. First, under the lock, it checks every entry is complete and within the
   * total limit and opens its stream. Next it copies each entry into a new pending Downloads row,
   * unless an earlier row is reused. Finally it publishes the rows, writes the ".saved" sidecars
   * and runs the hook. The output list keeps the same index order as uris.
   */
  private static Bundle save(Context context, String[] uris) throws Exception {
    ArrayList<FileInputStream> streams = new ArrayList<>();
    ArrayList<JSONObject> metadata = new ArrayList<>();
    ArrayList<Uri> output = new ArrayList<>();
    ArrayList<Uri> pending = new ArrayList<>();
    try {
      synchronized (STORE) {
        long total = 0;
        for (String value : uris) {
          Uri uri = Uri.parse(value);
          JSONObject item = metadata(context, uri);
          File file = file(context, uri);
          long size = item.getLong("size");
          total += size;
          // Two 1,500,000,000-byte entries total 3,000,000,000, above LIMIT, and fail. A length
          // mismatch means the writer has not finished, or an unknown size was never recorded.
          if (total > LIMIT || file.length() != size) throw new IOException("incomplete_file");
          metadata.add(item);
          streams.add(new FileInputStream(file));
        }
      }
      for (int index = 0; index < streams.size(); index += 1) {
        JSONObject item = metadata.get(index);
        File saved = new File(file(context, Uri.parse(uris[index])) + ".saved");
        if (saved.isFile()) {
          // Reuse an earlier download if it is still readable.
          try {
            // If the recorded row was deleted or cannot be opened, the exception is swallowed and
            // a fresh row is inserted below.
            Uri existing = Uri.parse(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
            try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(existing, "r")) {
              if (descriptor != null) {
                output.add(existing);
                continue;
              }
            }
          } catch (Exception ignored) {
          }
        }
        long time = System.currentTimeMillis() / 1000;
        String name = item.getString("name");
        String mimeType = mime(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, name);
        values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
        values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
        values.put(MediaStore.Downloads.DATE_ADDED, time);
        values.put(MediaStore.Downloads.DATE_MODIFIED, time);
        // A pending row stays hidden from other apps until the final update clears the flag.
        values.put(MediaStore.Downloads.IS_PENDING, 1);
        Uri destination =
            context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        if (destination == null) throw new IOException("file_storage_failed");
        // Recorded as pending before any bytes are written, so a failed copy deletes the partial
        // row.
        output.add(destination);
        pending.add(destination);
        try (OutputStream stream = context.getContentResolver().openOutputStream(destination)) {
          if (stream == null) throw new IOException("file_storage_failed");
          FileInputStream input = streams.get(index);
          byte[] buffer = new byte[64 * 1024];
          for (int read = input.read(buffer); read != -1; read = input.read(buffer))
            stream.write(buffer, 0, read);
        }
      }
      // Rows are published only after every copy succeeded. Each update must touch exactly one
      // row, or the whole paste fails and its rows are deleted.
      long finishedTime = System.currentTimeMillis() / 1000;
      for (Uri destination : pending) {
        ContentValues done = new ContentValues();
        done.put(MediaStore.Downloads.IS_PENDING, 0);
        done.put(MediaStore.Downloads.DATE_MODIFIED, finishedTime);
        if (context.getContentResolver().update(destination, done, null, null) != 1)
          throw new IOException("file_storage_failed");
      }
      MediaRefreshHook hook = mediaRefreshHook;
      // A ".saved" sidecar is written for every index, including reused rows, whose sidecar is
      // rewritten with the same URI.
      for (int index = 0; index < uris.length; index += 1) {
        Files.write(
            new File(file(context, Uri.parse(uris[index])) + ".saved").toPath(),
            output.get(index).toString().getBytes(StandardCharsets.UTF_8));
        // Reused rows are not in pending, so they are neither refreshed here nor deleted on
        // failure.
        if (hook != null && pending.contains(output.get(index))) {
          String name = metadata.get(index).getString("name");
          String mimeType = mime(name);
          String path = resolveMediaStorePath(context, output.get(index), name);
          hook.refresh(context, output.get(index), path, mimeType);
        }
      }
    } catch (Throwable error) {
      // Closes every opened stream and deletes only the rows inserted during this call, then
      // rethrows the original error.
      for (FileInputStream stream : streams)
        try {
          stream.close();
        } catch (IOException ignored) {
        }
      for (Uri destination : pending)
        context.getContentResolver().delete(destination, null, null);
      throw error;
    }
    for (FileInputStream stream : streams)
      try {
        stream.close();
      } catch (IOException ignored) {
      }
    Bundle result = new Bundle();
    // "uri" carries the first destination for single-file callers; "uris" carries all of them in
    // input order.
    result.putString("uri", output.get(0).toString());
    result.putStringArray(
        "uris", output.stream().map(Uri::toString).toArray(String[]::new));
    return result;
  }

  /**
   * Write mode truncates the entry. Reads are allowed only in mode "r" and only once the entry is
   * complete. Any other mode is rejected.
   */
  static ParcelFileDescriptor open(Context context, Uri uri, String mode) throws Exception {
    File file = file(context, uri);
    // Read before the mode check, so an entry without a sidecar cannot be opened even for writing.
    JSONObject item = metadata(context, uri);
    if ("w".equals(mode)) {
      int uid = Binder.getCallingUid();
      // Only the shell user (uid 2000) and this app may write allocated files.
      if (uid != android.os.Process.SHELL_UID && uid != android.os.Process.myUid()) throw new SecurityException();
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
    }
    // An entry declared at 1000 bytes with 400 written gives incomplete_file.
    if (!"r".equals(mode) || file.length() != item.getLong("size")) throw new IOException("incomplete_file");
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  static String type(Context context, Uri uri) {
    try {
      // Falls back to a generic binary type when the sidecar cannot be read.
      return mime(metadata(context, uri).getString("name"));
    } catch (Exception error) {
      return "application/octet-stream";
    }
  }

  static Cursor query(Context context, Uri uri, String[] columns) throws Exception {
    JSONObject item = metadata(context, uri);
    // A null projection returns the display name and size.
    if (columns == null) columns = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    MatrixCursor cursor = new MatrixCursor(columns);
    Object[] row = new Object[columns.length];
    // Any requested column other than SIZE, including an unknown one, is filled with the name.
    for (int index = 0; index < columns.length; index += 1)
      row[index] =
          columns[index].equals(OpenableColumns.SIZE)
              ? item.getLong("size")
              : item.getString("name");
    cursor.addRow(row);
    return cursor;
  }

  /**
   * Uses the text after the last dot, lowercased. "Photo.JPG" looks up "jpg", "archive.tar.gz"
   * looks up "gz", and a name without a dot looks up an empty extension.
   */
  private static String mime(String name) {
    int dot = name.lastIndexOf('.');
    String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    String value = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    return value == null ? "application/octet-stream" : value;
  }

  /**
   * Replaces the stored selection. Entries in the old list but not the new one are deleted with
   * their sidecars; their grants are not revoked.
   */
  private static void select(Context context, String[] uris) throws Exception {
    synchronized (STORE) {
      HashSet<String> next = new HashSet<>(Arrays.asList(uris));
      SharedPreferences preferences = context.getSharedPreferences("files", Context.MODE_PRIVATE);
      // A malformed URI in the old list throws before the new list is stored, leaving the old
      // selection in place.
      JSONArray old = new JSONArray(preferences.getString("selected", "[]"));
      for (int index = 0; index < old.length(); index += 1) {
        String uri = old.getString(index);
        if (!next.contains(uri)) {
          File item = file(context, Uri.parse(uri));
          item.delete();
          new File(item + ".json").delete();
          new File(item + ".saved").delete();
        }
      }
      // apply writes asynchronously, while the in-memory preferences already return the new list.
      preferences.edit().putString("selected", new JSONArray(Arrays.asList(uris)).toString()).apply();
    }
  }

  static JSONObject stage(Context context, File directory, JSONObject input) throws Exception {
    // Runs the staging copy with a check that never interrupts it.
    return stage(context, directory, input, () -> {});
  }

  /**
   * Copies each content URI into a fresh uniquely named subdirectory, using the provider's display
   * name as the file name. Returns the copied paths and the staging directory. check runs at the
   * start, roughly once per MiB and at the end; if it throws, the copy aborts.
   */
  static JSONObject stage(Context context, File directory, JSONObject input, Check check)
      throws Exception {
    check.verify();
    JSONArray selected = input.getJSONArray("paths");
    if (selected.length() == 0 || selected.length() > 1024) throw new IOException("invalid_files");
    File staging = new File(directory, "files-source-" + UUID.randomUUID());
    if (!staging.mkdir()) throw new IOException("file_storage_failed");
    JSONArray paths = new JSONArray();
    boolean completed = false;
    long total = 0;
    try {
      for (int index = 0; index < selected.length(); index += 1) {
        Uri uri = Uri.parse(selected.getString(index));
        String name;
        long declaredSize;
        try (Cursor cursor =
            context
                .getContentResolver()
                .query(
                    uri,
                    new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                    null,
                    null,
                    null)) {
          if (cursor == null || !cursor.moveToFirst())
            throw new IOException("file_metadata_unavailable");
          name = cursor.getString(0);
          // A null size becomes -1, leaving only the running-total limit to bound the copy.
          declaredSize = cursor.isNull(1) ? -1 : cursor.getLong(1);
        }
        if (!validName(name)
            || declaredSize > LIMIT - total) throw new IOException("invalid_files");
        File target = new File(staging, name);
        // Two sources with the same display name map to one path, so the second fails with
        // duplicate_file.
        if (!target.createNewFile()) throw new IOException("duplicate_file");
        try (InputStream stream = context.getContentResolver().openInputStream(uri);
            FileOutputStream output = new FileOutputStream(target)) {
          if (stream == null) throw new IOException("file_unavailable");
          byte[] buffer = new byte[64 * 1024];
          long size = 0;
          for (int read = stream.read(buffer); read != -1; read = stream.read(buffer)) {
            size += read;
            // Stops as soon as the bytes exceed the budget or the declared size.
            if (size > LIMIT - total
                || declaredSize >= 0 && size > declaredSize) throw new IOException("file_changed");
            // With full 64 KiB reads, the remainder drops below the buffer length once per MiB.
            // For example, at 1,048,576 bytes the remainder is 0, so verify runs.
            if (size % (1024 * 1024) < buffer.length) check.verify();
            output.write(buffer, 0, read);
          }
          // A file shorter than its declared size fails as well.
          if (declaredSize >= 0 && size != declaredSize) throw new IOException("file_changed");
          total += size;
        }
        paths.put(target.getPath());
      }
      check.verify();
      completed = true;
      return new JSONObject().put("paths", paths).put("staging", staging.getPath());
    } finally {
      // Cleans up only on failure. The directory holds only plain files created here, so deleting
      // them first lets the directory delete succeed.
      if (!completed) {
        File[] files = staging.listFiles();
        if (files != null)
          for (File item : files) item.delete();
        staging.delete();
      }
    }
  }

  static ClipData publish(Context context, File shareRoot, JSONArray paths) throws Exception {
    // Publishes with a check that never interrupts.
    return publish(context, shareRoot, paths, () -> {});
  }

  /**
   * Copies files from under shareRoot into newly allocated entries and builds a clip of their
   * URIs. The clip carries KIND, plus the file's MIME type when there is a single file. Any
   * failure removes every entry allocated so far.
   */
  static ClipData publish(
      Context context, File shareRoot, JSONArray paths, Check check) throws Exception {
    check.verify();
    if (paths.length() == 0 || paths.length() > 1024) throw new IOException("invalid_files");
    ArrayList<String> allocated = new ArrayList<>();
    try {
      ClipData result = null;
      for (int index = 0; index < paths.length(); index += 1) {
        // The canonical path resolves ".." and symbolic links before the prefix test. The trailing
        // "/" keeps a sibling directory whose name merely starts with the root's name from
        // matching.
        File source = new File(paths.getString(index)).getCanonicalFile();
        if (!source.getPath().startsWith(shareRoot.getCanonicalPath() + "/") || !source.isFile())
          throw new IOException("invalid_file_path");
        Bundle request = new Bundle();
        request.putString("name", source.getName());
        // Declares the length seen now. If the source changes during the copy, the entry's length
        // no longer matches and it stays unreadable.
        request.putLong("size", source.length());
        // Allocating through call applies name validation and the overall storage cap.
        Uri uri = Uri.parse(call(context, "files.allocate", request).getString("uri"));
        allocated.add(uri.toString());
        try (FileInputStream input = new FileInputStream(source);
            FileOutputStream output = new FileOutputStream(file(context, uri))) {
          byte[] buffer = new byte[64 * 1024];
          long copied = 0;
          for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
            copied += read;
            if (copied % (1024 * 1024) < buffer.length) check.verify();
            output.write(buffer, 0, read);
          }
        }
        // The first entry creates the clip with the label from UiText; later entries are appended.
        if (result == null)
          result =
              new ClipData(
                  new ClipDescription(
                      UiText.text("files_label"),
                      paths.length() == 1
                          ? new String[] {KIND, mime(source.getName())}
                          : new String[] {KIND}),
                  new ClipData.Item(uri));
        else result.addItem(new ClipData.Item(uri));
      }
      check.verify();
      return result;
    } catch (Throwable error) {
      // Removal also goes through call, so grants are revoked along with the files.
      if (!allocated.isEmpty()) {
        Bundle removal = new Bundle();
        removal.putStringArray("uris", allocated.toArray(new String[0]));
        call(context, "files.remove", removal);
      }
      throw error;
    }
  }

  /**
   * Copies a single entry into Downloads through the paste path; the result bundle is discarded.
   */
  static void pastedByApp(Context context, Uri uri) throws Exception {
    Bundle request = new Bundle();
    request.putStringArray("uris", new String[] {uri.toString()});
    call(context, "files.paste", request);
  }

  /**
   * Removes the entries behind every item of the clip, in one call.
   */
  static void discard(Context context, ClipData clip) throws Exception {
    String[] uris = new String[clip.getItemCount()];
    for (int index = 0; index < uris.length; index += 1)
      uris[index] = clip.getItemAt(index).getUri().toString();
    Bundle removal = new Bundle();
    removal.putStringArray("uris", uris);
    call(context, "files.remove", removal);
  }

  static ClipData importShare(Context context, Intent intent) throws Exception {
    // Imports with a check that never interrupts.
    return importShare(context, intent, () -> {});
  }

  /**
   * Collects EXTRA_STREAM URIs from a send or send-multiple intent and copies each into an
   * allocated entry. It then makes the new entries the current selection, which deletes previously
   * selected entries not included.
   */
  static ClipData importShare(Context context, Intent intent, Check check) throws Exception {
    check.verify();
    ArrayList<Uri> sources = new ArrayList<>();
    if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
      ArrayList<Uri> values = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (values != null) sources.addAll(values);
    } else {
      Uri value = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (value != null) sources.add(value);
    }
    if (sources.isEmpty() || sources.size() > 1024) throw new IOException("invalid_files");
    ArrayList<String> destinations = new ArrayList<>();
    ClipData result = null;
    try {
      long total = 0;
      for (Uri source : sources) {
        // Used when the provider returns no row; the label must still pass validName.
        String name = UiText.text("files_label");
        // Stays -1 when the provider reports no size, and is allocated as an unknown length.
        long size = -1;
        try (Cursor cursor =
            context
                .getContentResolver()
                .query(source, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
          if (cursor != null && cursor.moveToFirst()) {
            name = cursor.getString(0);
            size = cursor.isNull(1) ? -1 : cursor.getLong(1);
          }
        }
        if (!validName(name) || size > LIMIT - total) throw new IOException("invalid_files");
        Bundle request = new Bundle();
        request.putLong("size", size);
        request.putString("name", name);
        Uri destination = Uri.parse(call(context, "files.allocate", request).getString("uri"));
        destinations.add(destination.toString());
        try (InputStream input = context.getContentResolver().openInputStream(source);
            FileOutputStream output = new FileOutputStream(file(context, destination))) {
          if (input == null) throw new IOException("file_unavailable");
          byte[] buffer = new byte[64 * 1024];
          long copied = 0;
          for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
            copied += read;
            // A source that grows past its reported size, or past the remaining budget, aborts the
            // import.
            if (copied > LIMIT - total || size >= 0 && copied > size) throw new IOException("file_changed");
            if (copied % (1024 * 1024) < buffer.length) check.verify();
            output.write(buffer, 0, read);
          }
          if (size >= 0 && copied != size) throw new IOException("file_changed");
          // The actual bytes copied count toward the running total, so unknown-size sources use
          // the budget too.
          total += copied;
        }
        if (size < 0) {
          // Record the actual size once the unknown-length copy is complete.
          File destinationFile = file(context, destination);
          // Rewrites the sidecar with the real length, so open in read mode and save accept the
          // entry.
          JSONObject metadata = metadata(context, destination).put("size", destinationFile.length());
          try (FileOutputStream output = new FileOutputStream(new File(destinationFile + ".json"))) {
            output.write(metadata.toString().getBytes(StandardCharsets.UTF_8));
          }
        }
        if (result == null)
          result =
              new ClipData(
                  new ClipDescription(
                      UiText.text("files_label"),
                      sources.size() == 1
                          ? new String[] {KIND, mime(name)}
                          : new String[] {KIND}),
                  new ClipData.Item(destination));
        else result.addItem(new ClipData.Item(destination));
      }
      check.verify();
      Bundle selection = new Bundle();
      selection.putStringArray("uris", destinations.toArray(new String[0]));
      // Selection happens only after every copy and the final check, so a failed import leaves the
      // previous selection untouched.
      call(context, "files.select", selection);
      return result;
    } catch (Throwable error) {
      if (!destinations.isEmpty()) {
        Bundle removal = new Bundle();
        removal.putStringArray("uris", destinations.toArray(new String[0]));
        call(context, "files.remove", removal);
      }
      throw error;
    }
  }

  /** A helper's transfer progress; MainActivity's receiver hands it to the file-transfer capsule. */
  public static void progress(Context context, Bundle extras) throws Exception {
    // Each extra is converted with JSONObject.wrap. The broadcast is limited to this app's own
    // package.
    JSONObject transfer = new JSONObject();
    for (String key : extras.keySet()) transfer.put(key, JSONObject.wrap(extras.get(key)));
    context.sendBroadcast(new Intent("dev.ralnenex.FILES").setPackage(context.getPackageName()).putExtra("transfer", transfer.toString()));
  }

  /**
   * Called by long copies at checkpoints; throwing from verify aborts the copy and triggers its
   * cleanup.
   */
  interface Check {
    void verify() throws Exception;
  }
}
