// Part of the payment server's replacement (see PayServer). Before any test or the start opens
// HTTPS, it makes the server's certificate for the hosts that the app names, writes the server's
// key store, and points the JVM's trust store at a file that trusts that certificate. The JVM
// reads its trust store once, so this runs once per JVM, as a JUnit run listener.
package payserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;

import okhttp3.tls.HeldCertificate;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class TrustSetup extends RunListener {
    static final String KEY_STORE = "payserver.keyStore";
    static final char[] PASSWORD = "payserver".toCharArray();

    @Override
    public void testRunStarted(Description description) throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .commonName("payserver")
                .addSubjectAlternativeName("*.payments.example")
                .addSubjectAlternativeName("*.paylib.example")
                .build();
        File dir = Files.createTempDirectory("payserver").toFile();
        dir.deleteOnExit();

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, PASSWORD);
        trust.setCertificateEntry("payserver", certificate.certificate());
        File trustFile = write(trust, new File(dir, "trust.p12"));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, PASSWORD);
        keys.setKeyEntry("payserver", certificate.keyPair().getPrivate(), PASSWORD,
                new Certificate[]{certificate.certificate()});
        File keyFile = write(keys, new File(dir, "server.p12"));

        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty(KEY_STORE, keyFile.getPath());
    }

    private static File write(KeyStore store, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD);
        }
        file.deleteOnExit();
        return file;
    }
}
