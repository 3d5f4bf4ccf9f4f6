package dev.ralnenex.app.activation;

import android.content.Context;
import android.os.Build;
import android.util.AtomicFile;

import io.github.muntashirakon.adb.AbsAdbConnectionManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;

final class LocalAdb extends AbsAdbConnectionManager {
    private final PrivateKey key;
    private final Certificate certificate;

    static boolean hasIdentity(Context context) {
        return new java.io.File(context.getNoBackupFilesDir(), "wireless-adb/identity.p12").isFile();
    }

    LocalAdb(Context context) throws Exception {
        setApi(Build.VERSION.SDK_INT);
        setHostAddress("127.0.0.1");
        setTimeout(8, TimeUnit.SECONDS);
        var directory = new java.io.File(context.getNoBackupFilesDir(), "wireless-adb");
        // mkdir creates only the last directory; the no-backup directory itself is provided by the
        // platform.
        if (!directory.isDirectory() && !directory.mkdir()) throw new java.io.IOException("key_directory");
        var file = new AtomicFile(new java.io.File(directory, "identity.p12"));
        var keys = KeyStore.getInstance("PKCS12");
        // The keystore uses an empty password both when saving and when loading.
        char[] password = new char[0];
        if (file.getBaseFile().exists()) {
            try (var input = file.openRead()) { keys.load(input, password); }
        } else {
            keys.load(null, password);
            var generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            var identity = generator.generateKeyPair();
            var builder = new X509V3CertificateGenerator();
            var subject = new X500Principal("CN=Elephant Walk");
            builder.setSubjectDN(subject);
            builder.setIssuerDN(subject);
            // Adding one to a random 128-bit value keeps the serial number positive.
            builder.setSerialNumber(new BigInteger(128, new SecureRandom()).add(BigInteger.ONE));
            // Valid from one day before creation until 630,720,000,000 ms (20 × 365 days) after.
            builder.setNotBefore(new Date(System.currentTimeMillis() - 86_400_000L));
            builder.setNotAfter(new Date(System.currentTimeMillis() + 630720000000L));
            builder.setPublicKey(identity.getPublic());
            builder.setSignatureAlgorithm("SHA256withRSA");
            var generated = builder.generate(identity.getPrivate());
            keys.setKeyEntry("adb", identity.getPrivate(), password, new Certificate[]{generated});
            java.io.FileOutputStream output = null;
            try {
                output = file.startWrite();
                keys.store(output, password);
                file.finishWrite(output);
            } catch (Exception error) {
                // failWrite discards the partial write, so an interrupted first run does not leave
                // a half-written identity file.
                if (output != null) file.failWrite(output);
                throw error;
            }
        }
        // Both the loaded and the generated paths store their entry under the alias adb, so this
        // lookup works for either.
        key = (PrivateKey) keys.getKey("adb", password);
        certificate = keys.getCertificate("adb");
        if (key == null || certificate == null) throw new java.io.IOException("key_unavailable");
    }

    /**
     * Each key and certificate given here must form a matching 2048-bit RSA pair. A certificate
     * whose key is not RSA fails the cast with ClassCastException rather than
     * activation_key_invalid. A LocalAdb instance made earlier keeps the old key in memory; only a
     * new instance reads the replaced file.
     */
    static void importIdentity(Context context, byte[] encodedKey, byte[] encodedCertificate) throws Exception {
        var key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
        var certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(encodedCertificate));
        var publicKey = (RSAPublicKey) certificate.getPublicKey();
        // Comparing the two moduli confirms that the private key belongs to the certificate's
        // public key.
        if (publicKey.getModulus().bitLength() != 2048
                || !((RSAPrivateKey) key).getModulus().equals(publicKey.getModulus())) {
            throw new java.io.IOException("activation_key_invalid");
        }
        var directory = new java.io.File(context.getNoBackupFilesDir(), "wireless-adb");
        if (!directory.isDirectory() && !directory.mkdir()) throw new java.io.IOException("key_directory");
        var keys = KeyStore.getInstance("PKCS12");
        char[] password = new char[0];
        keys.load(null, password);
        keys.setKeyEntry("adb", key, password, new Certificate[]{certificate});
        var file = new AtomicFile(new java.io.File(directory, "identity.p12"));
        var output = file.startWrite();
        try {
            keys.store(output, password);
            file.finishWrite(output);
        } catch (Exception error) {
            file.failWrite(output);
            throw error;
        }
    }

    @Override
    protected PrivateKey getPrivateKey() { return key; }

    @Override
    protected Certificate getCertificate() { return certificate; }

    @Override
    protected String getDeviceName() { return "RalneNex"; }

    String shell(String command) throws Exception {
        return shell(command, 30_000);
    }

    String shell(String command, long timeoutMs) throws Exception {
        // Running the command in a subshell and then printing a marker lets completion be told
        // apart from a stream that just stops; a stream that ends early is reported as
        // shell_incomplete.
        try (var stream = openStream("shell:( " + command + " ); printf '\\nEW_COMMAND_COMPLETE\\n'")) {
            // The daemon timer closes the stream once timeoutMs has passed, so a blocked read
            // fails with shell_incomplete; it is cancelled in finally after a normal return.
            var timer = new Timer("local-command-timeout", true);
            timer.schedule(new TimerTask() {
                @Override public void run() { try { stream.close(); } catch (IOException ignored) { } }
            }, timeoutMs);
            try {
                var output = new ByteArrayOutputStream();
                var buffer = new byte[1024];
                while (true) {
                    int length;
                    try {
                        length = stream.read(buffer, 0, buffer.length);
                    } catch (IOException error) {
                        throw new IOException("shell_incomplete", error);
                    }
                    if (length < 0) throw new IOException("shell_incomplete");
                    // Output is capped at 16,384 bytes, counted before the write.
                    if (output.size() + length > 16_384) throw new IOException("shell_result_limit");
                    output.write(buffer, 0, length);
                    // The whole buffer is decoded again after each read, because the marker may be
                    // split across reads; CRLF is normalised so the marker matches either way.
                    String text = output.toString("UTF-8").replace("\r\n", "\n");
                    if (text.endsWith("\nEW_COMMAND_COMPLETE\n")) {
                        // The marker is cut off and whitespace trimmed, so a command with no
                        // output returns an empty string.
                        return text.substring(0, text.length() - "\nEW_COMMAND_COMPLETE\n".length()).trim();
                    }
                }
            } finally { timer.cancel(); }
        }
    }
}
