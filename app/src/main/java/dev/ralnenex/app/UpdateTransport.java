/*
 * Runs an update operation through the bundled native helper libwalkd.so as a child process. It
 * writes JSON to the helper's stdin with the resolved addresses of the update host and the
 * device's trusted CA certificates, then reads a single JSON reply from stdout; the helper's
 * stderr goes to update.log in the cache directory. await limits the wait for the process and
 * kills it on timeout.
 */
package dev.ralnenex.app;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdateTransport {
    static JSONObject exchange(Context context, String operation) throws Exception {
        String base = "https://updates.example/elephant-walk";
        URI baseUri = new URI(base);
        JSONArray addresses = new JSONArray();
        JSONArray roots = new JSONArray();
        // The host is resolved in Java and every address is passed on as text.
        for (InetAddress address : InetAddress.getAllByName(baseUri.getHost())) {
            addresses.put(address.getHostAddress());
        }
        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustFactory.init((java.security.KeyStore) null);
        // Each root from the platform's default trust store is passed as Base64 of its DER
        // encoding on one line (NO_WRAP).
        for (TrustManager trustManager : trustFactory.getTrustManagers()) {
            if (!(trustManager instanceof X509TrustManager)) continue;
            for (X509Certificate root : ((X509TrustManager) trustManager).getAcceptedIssuers()) {
                roots.put(Base64.encodeToString(root.getEncoded(), Base64.NO_WRAP));
            }
        }
        File helper = new File(context.getApplicationInfo().nativeLibraryDir, "libwalkd.so");
        File temporary = new File(context.getCacheDir(), "updates");
        Process process = new ProcessBuilder(helper.getAbsolutePath(),
                "--android-update", operation, "--dir", temporary.getAbsolutePath())
                .redirectError(new File(context.getCacheDir(), "update.log"))
                .start();
        try {
            // Closing stdin marks the end of the request for the helper.
            try (OutputStream stdin = process.getOutputStream()) {
                stdin.write(new JSONObject().put("roots", roots).put("addresses", addresses).toString()
                        .getBytes(StandardCharsets.UTF_8));
            }
            byte[] output;
            try (java.io.InputStream stdout = process.getInputStream()) {
                // Asks for at most 65537 bytes, one more than the limit below, so output longer
                // than 65536 bytes can be detected and rejected.
                output = CompatInput.readNBytes(stdout, 65537);
            }
            await(process);
            // A non-zero exit code or a reply over 65536 bytes fails the operation before any JSON
            // is parsed.
            if (process.exitValue() != 0 || output.length > 65536) {
                throw new java.io.IOException("update_failed");
            }
            return new JSONObject(new String(output, StandardCharsets.UTF_8));
        } finally {
            // Makes sure an early exception, such as a failed write, never leaves the helper
            // running.
            if (process.isAlive()) process.destroy();
        }
    }

    static void await(Process process) throws Exception {
        try {
            // The wait is capped at 610 seconds; a process still running after that is forcibly
            // killed and a "timeout" IOException is thrown.
            if (!process.waitFor(610L, TimeUnit.SECONDS)) throw new java.io.IOException("timeout");
        } finally {
            if (process.isAlive()) process.destroyForcibly();
        }
    }

}
