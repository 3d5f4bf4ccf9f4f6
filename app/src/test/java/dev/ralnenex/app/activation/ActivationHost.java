/*
 * Base class for the activation tests. Before each test it takes the Robolectric application and
 * the "activation" prefs and clears ActivationService's static trusted flag; after each it stops
 * child processes through Host. Helpers build a computer identity, an RSA-2048 key pair with a
 * self-signed certificate. They also set Settings.Global values and notify observers, mark the
 * active network as Wi-Fi, and deliver NSD discovery and resolution to the listeners the app
 * registered.
 */
package dev.ralnenex.app.activation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.provider.Settings;

import dev.ralnenex.app.host.Host;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Shared setup for the activation tests: a computer's RSA-2048 identity, Settings.Global, Wi-Fi and NSD. */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivationHost {
    /**
     * Package-private so subclasses in this package read them directly; both are reset by fresh()
     * before each test.
     */
    Application app;
    SharedPreferences prefs;

    @Before public void fresh() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("activation", 0);
        // The service's trust is process-wide and outlives the previous test's Application.
        Field trusted = ActivationService.class.getDeclaredField("trusted");
        trusted.setAccessible(true);
        trusted.set(null, false);
    }

    @After public void stop() throws Exception { Host.stopChildren(); }

    /** An identity as the computer makes it: RSA-2048 and a self-signed X.509 certificate. */
    static Object[] identity() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X509V3CertificateGenerator builder = new X509V3CertificateGenerator();
        builder.setSubjectDN(new X500Principal("CN=computer"));
        builder.setIssuerDN(new X500Principal("CN=computer"));
        builder.setSerialNumber(BigInteger.ONE);
        // Valid from one day (86,400,000 ms) before now to one day after.
        builder.setNotBefore(new Date(System.currentTimeMillis() - 86_400_000L));
        builder.setNotAfter(new Date(System.currentTimeMillis() + 86_400_000L));
        builder.setPublicKey(pair.getPublic());
        builder.setSignatureAlgorithm("SHA256withRSA");
        // Position 0 holds the KeyPair and position 1 the certificate; key() and certificate()
        // read them by these positions.
        return new Object[]{pair, builder.generate(pair.getPrivate())};
    }

    /**
     * The private key's standard encoding (PKCS#8 for RSA in the JCA).
     */
    static byte[] key(Object[] identity) { return ((KeyPair) identity[0]).getPrivate().getEncoded(); }

    static byte[] certificate(Object[] identity) throws Exception { return ((X509Certificate) identity[1]).getEncoded(); }

    /**
     * 32 zero-padded lowercase hex digits, e.g. claim(7) is thirty-one zeros followed by 7.
     */
    static String claim(int n) { return String.format("%032x", n); }

    void global(String name, int value) {
        Settings.Global.putInt(app.getContentResolver(), name, value);
        // Notifying and then idling the main looper lets content observers registered on this
        // setting run before the method returns.
        app.getContentResolver().notifyChange(Settings.Global.getUriFor(name), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void wifi() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Attaches Wi-Fi capabilities to whichever network is currently active.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** An adb service on this device found and resolved to 127.0.0.1:port, as NsdManager reports it. */
    void nsd(String type, String name, int port) {
        NsdManager manager = app.getSystemService(NsdManager.class);
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType(type);
        // Only listeners already registered for this type hear of the service, so the app must
        // have started discovery first; idling lets it react, e.g. by asking to resolve.
        for (NsdManager.DiscoveryListener listener : shadowOf(manager).getDiscoveryListeners(type)) listener.onServiceFound(service);
        shadowOf(Looper.getMainLooper()).idle();
        // Host and port are set only after discovery, as NSD reports just the name and type when a
        // service is found.
        service.setHost(InetAddress.getLoopbackAddress());
        service.setPort(port);
        for (NsdManager.ResolveListener listener : shadowOf(manager).getResolveListeners(service)) listener.onServiceResolved(service);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
