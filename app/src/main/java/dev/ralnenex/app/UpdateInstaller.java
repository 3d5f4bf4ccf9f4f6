/*
 * Installs this app's own updates through PackageInstaller and tracks the single pending install
 * session in the "update-install" preferences, under the keys session, confirmation and
 * retryAfter, plus an in-memory confirmation intent guarded by LOCK. install checks the downloaded
 * APK's SHA-256, package name, higher version code and signers, streams it into a new session, and
 * commits with a broadcast PendingIntent aimed back at this receiver. onReceive either keeps the
 * system's user-action intent or clears the session and sets a backoff, then runs the registered
 * listener. UI code calls confirm or launchConfirmation to reopen the stored prompt, and
 * clearConfirmation abandons the session and wipes both stores.
 */
package dev.ralnenex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.MessageDigest;

import org.json.JSONArray;

public final class UpdateInstaller extends BroadcastReceiver {
    /**
     * LOCK guards the three statics below; liveConfirmation is only trusted when
     * liveConfirmationSession equals the stored session id, and -1 means no live intent.
     */
    private static final Object LOCK = new Object();
    private static Runnable stateListener;
    /**
     * Held only in memory, so it is lost with the process; the "confirmation" preference keeps a
     * URI copy that survives a restart.
     */
    private static Intent liveConfirmation;
    private static int liveConfirmationSession = -1;

    /**
     * The version receipt lives in a separate "updates" file, so clearing this one leaves the
     * receipt alone.
     */
    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("update-install", Context.MODE_PRIVATE);
    }

    static boolean allowed(Context context) {
        // Reflects whether the user has let this package install unknown apps; authorize opens the
        // settings screen that grants it.
        return context.getPackageManager().canRequestPackageInstalls();
    }

    static void setListener(Runnable listener) {
        synchronized (LOCK) {
            stateListener = listener;
        }
    }

    static void clearListener(Runnable listener) {
        synchronized (LOCK) {
            // Clears only when the same instance is passed, so an old owner's cleanup cannot
            // remove a listener a newer owner has set.
            if (stateListener == listener) stateListener = null;
        }
    }

    static int pendingSession(Context context) {
        // -1 means no session is recorded.
        return state(context).getInt("session", -1);
    }

    static void clearBackoff(Context context) {
        // commit() writes synchronously, so the next install call sees the cleared backoff.
        state(context).edit().remove("retryAfter").commit();
    }

    static void clearConfirmation(Context context) {
        SharedPreferences prefs = state(context);
        int session = prefs.getInt("session", -1);
        if (session >= 0) {
            try {
                PackageInstaller installer = context.getPackageManager().getPackageInstaller();
                // Abandons only sessions the system still knows; any exception is swallowed so the
                // local state below is still wiped.
                if (installer != null && installer.getSessionInfo(session) != null) {
                    installer.abandonSession(session);
                }
            } catch (Exception ignored) {
            }
        }
        synchronized (LOCK) {
            liveConfirmation = null;
            liveConfirmationSession = -1;
        }
        prefs.edit().remove("session").remove("confirmation").commit();
    }

    /**
     * Returns true while a system install prompt is waiting, after first dropping local state for
     * a session the system has already forgotten.
     */
    static boolean confirmationPending(Context context) {
        SharedPreferences prefs = state(context);
        int session = prefs.getInt("session", -1);
        if (session >= 0) {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            if (installer != null && installer.getSessionInfo(session) == null) {
                clearConfirmation(context);
                return false;
            }
        }
        Intent intent;
        synchronized (LOCK) {
            intent = liveConfirmation;
            // A live intent tagged with another session is ignored; for example, an intent for
            // session 7 while the preferences hold 9 counts as absent.
            if (intent != null && session >= 0 && liveConfirmationSession != session) intent = null;
        }
        if (intent != null && session >= 0) return true;
        // Without a usable live intent, the persisted URI decides; an empty string means nothing
        // is pending.
        return !prefs.getString("confirmation", "").isEmpty();
    }

    static void authorize(Activity context) {
        new AlertDialog.Builder(context)
                .setTitle(UiText.text("update_auto_title"))
                .setMessage(UiText.text("update_auto_permission"))
                .setPositiveButton(UiText.text("update_auto_allow"), (dialog, which) ->
                        context.startActivity(new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + context.getPackageName()))))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Tries the live intent first, then the persisted URI, and clears all state when neither can
     * be started; returns true only when an activity was started.
     */
    static boolean launchConfirmation(Activity context) {
        SharedPreferences prefs = state(context);
        int session = prefs.getInt("session", -1);
        if (session >= 0) {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            if (installer != null && installer.getSessionInfo(session) == null) {
                clearConfirmation(context);
                return false;
            }
        }
        Intent intent;
        synchronized (LOCK) {
            intent = liveConfirmation;
            if (intent != null && session >= 0 && liveConfirmationSession != session) intent = null;
        }
        if (intent != null) {
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception ignored) {
                // The live intent failed to start, so the stored URI copy gets one attempt before
                // everything is cleared.
                String confirmation = prefs.getString("confirmation", "");
                if (!confirmation.isEmpty()) {
                    try {
                        context.startActivity(Intent.parseUri(confirmation, 0));
                        return true;
                    } catch (Exception ignoredAgain) {
                    }
                }
                clearConfirmation(context);
                return false;
            }
        }
        // This path runs after a process restart, when only the persisted URI remains.
        String confirmation = prefs.getString("confirmation", "");
        if (confirmation.isEmpty()) return false;
        try {
            context.startActivity(Intent.parseUri(confirmation, 0));
            return true;
        } catch (Exception ignored) {
            clearConfirmation(context);
            return false;
        }
    }

    /**
     * Returns true when something was shown to the user, either the system prompt or the
     * permission dialog; false means there is nothing for the user to do.
     */
    static boolean confirm(Activity context) {
        if (launchConfirmation(context)) return true;
        if (!allowed(context)) {
            authorize(context);
            return true;
        }
        return false;
    }

    /**
     * Synchronized on the class, so two callers cannot create sessions at the same time. Returns
     * silently when activation owns the device, install permission is missing, a committed session
     * is in flight, or the backoff is active. Before committing, the helper's notes and the running
     * version are kept as the receipt that PublicUpdates shows once the new version runs.
     */
    static synchronized void install(Context context, String path, String expectedHash, JSONArray notes) throws Exception {
        // Activation ownership and the install permission are checked again here because install
        // runs on a background thread long after scheduling.
        if (!UpdateOwnership.ordinary(context) || !allowed(context)) return;
        if (Thread.currentThread().isInterrupted()) return;
        SharedPreferences prefs = state(context);
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        int existing = prefs.getInt("session", -1);
        // A committed session is still waiting for its result broadcast, so install stops; a
        // recorded session that was never committed is left over and is abandoned before starting
        // again.
        if (existing >= 0) {
            PackageInstaller.SessionInfo information = installer.getSessionInfo(existing);
            if (information != null && information.isCommitted()) return;
            if (information != null) installer.abandonSession(existing);
            synchronized (LOCK) {
                if (liveConfirmationSession == existing) {
                    liveConfirmation = null;
                    liveConfirmationSession = -1;
                }
            }
            prefs.edit().remove("session").remove("confirmation").commit();
        }
        // retryAfter defaults to 0, so the check passes when no backoff was ever set.
        if (System.currentTimeMillis() < prefs.getLong("retryAfter", 0)) return;

        File apk = new File(path);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (var file = new java.io.FileInputStream(apk)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = file.read(buffer)) != -1) {
                // The interrupt flag is checked on every 64 KiB read so that UpdateJob.onStopJob
                // can cancel hashing quickly.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(UiText.text("update_failed"));
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder actualHash = new StringBuilder();
        // value & 255 removes sign extension, so byte -1 becomes "ff"; the result is 64 lowercase
        // hex characters, and expectedHash must match exactly, case included.
        for (byte value : digest.digest()) actualHash.append(String.format("%02x", value & 255));
        if (!actualHash.toString().equals(expectedHash)) throw new IOException("更新内容校验失败");

        PackageManager packages = context.getPackageManager();
        PackageInfo candidate = packages.getPackageArchiveInfo(path,
                PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
        PackageInfo current = packages.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        // Rejects an archive that failed to parse, has another package name, has signing info
        // missing, or has a version code that is not strictly higher; an equal version code is
        // rejected.
        if (candidate == null ||
                !context.getPackageName().equals(candidate.packageName) ||
                candidate.getLongVersionCode() <= current.getLongVersionCode() ||
                candidate.signingInfo == null)
            throw new IOException("更新版本无效");
        // Every signer of the candidate APK must already be a signing certificate of the installed
        // package, or an IOException is thrown.
        for (Signature signature : candidate.signingInfo.getApkContentsSigners()) {
            if (!packages.hasSigningCertificate(context.getPackageName(), signature.toByteArray(),
                    PackageManager.CERT_INPUT_RAW_X509))
                throw new IOException("更新签名不一致");
        }

        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        params.setSize(apk.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and later the system may install without a prompt; otherwise the result
            // broadcast arrives as STATUS_PENDING_USER_ACTION.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int id = installer.createSession(params);
        synchronized (LOCK) {
            liveConfirmation = null;
            liveConfirmationSession = -1;
        }
        // The id is saved before any bytes are written so onReceive can match the result; if the
        // save fails, the session is abandoned because nothing could match it later.
        if (!prefs.edit().putInt("session", id).remove("confirmation").commit()) {
            installer.abandonSession(id);
            throw new IOException("无法保存更新会话");
        }
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (var in = new java.io.FileInputStream(apk);
                    var out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException(UiText.text("update_failed"));
                    out.write(buffer, 0, read);
                }
                // fsync makes sure the written bytes are durable before commit reads them.
                session.fsync(out);
            }
            // An explicit intent to this receiver; the session id is used as the PendingIntent
            // request code, so each session gets its own PendingIntent.
            Intent returned = new Intent(context, UpdateInstaller.class)
                    .setAction(context.getPackageName() + ".UPDATE_RESULT");
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_MUTABLE is set on S and later because the installer adds status and session
            // extras to the intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
            // Checked last, because activation may have taken over the device while the APK was
            // being copied.
            if (Thread.currentThread().isInterrupted() || !UpdateOwnership.ordinary(context))
                throw new InterruptedIOException(UiText.text("update_failed"));
            // The receipt is written before commit because a successful install replaces the
            // running process; String.valueOf turns missing notes into "null".
            context.getSharedPreferences("updates", Context.MODE_PRIVATE).edit()
                    .putString("receipt", String.valueOf(notes)).putLong("from", current.getLongVersionCode()).commit();
            session.commit(PendingIntent.getBroadcast(context, id, returned, flags).getIntentSender());
        } catch (Exception error) {
            installer.abandonSession(id);
            synchronized (LOCK) {
                if (liveConfirmationSession == id) {
                    liveConfirmation = null;
                    liveConfirmationSession = -1;
                }
            }
            prefs.edit().remove("session").remove("confirmation")
                    .putLong("retryAfter", System.currentTimeMillis() + 15 * 60_000L).commit();
            throw error;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        // The defaults differ (-1 against -2), so a broadcast without a session id never matches
        // when no session is stored, and results for old sessions are ignored.
        if (id != state(context).getInt("session", -2)) return;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // The session stays recorded while the prompt is pending; the intent is kept in memory and
        // as a URI so confirm can reopen it.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                synchronized (LOCK) {
                    liveConfirmation = confirmation;
                    liveConfirmationSession = id;
                }
                state(context).edit().putString("confirmation", confirmation.toUri(0)).commit();
            }
        } else {
            synchronized (LOCK) {
                // For a final status, the live intent is cleared only if it belongs to this
                // session or to none, so a newer session's prompt survives.
                if (liveConfirmationSession == id || liveConfirmationSession < 0) {
                    liveConfirmation = null;
                    liveConfirmationSession = -1;
                }
            }
            // Success resets the backoff to 0; any other status, including the user cancelling,
            // blocks retries until now + 900000 ms.
            state(context).edit().remove("session").remove("confirmation")
                    .putLong("retryAfter", status == PackageInstaller.STATUS_SUCCESS ?
                            0 : System.currentTimeMillis() + 15 * 60_000L)
                    .commit();
        }
        Runnable listener;
        // The listener is read under LOCK but run outside it, so the callback cannot block other
        // threads waiting on LOCK.
        synchronized (LOCK) {
            listener = stateListener;
        }
        if (listener != null) listener.run();
    }
}
