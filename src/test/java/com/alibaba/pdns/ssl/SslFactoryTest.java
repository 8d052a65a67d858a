/*
 * Tests SslFactory.createSslSettings with PEM certificates from the /ssl/ test resources. With the
 * bundled certificate, its trust manager accepts that certificate on top of the platform store.
 * With no certificates it has only the platform store. The foreign certificate and, with no
 * bundle, the bundled one must be refused.
 */
package com.alibaba.pdns.ssl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
public class SslFactoryTest {

    private static InputStream pem(String name) {
        // getResourceAsStream gives null for a missing resource.
        return SslFactoryTest.class.getResourceAsStream("/ssl/" + name + ".pem");
    }

    private static X509Certificate[] chain(String name) throws Exception {
        // A chain of one certificate, parsed from the named PEM.
        return new X509Certificate[] {
                (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(pem(name))};
    }

    private static void assertRefused(X509TrustManager trustManager, X509Certificate[] chain) {
        try {
            trustManager.checkServerTrusted(chain, "ECDHE_ECDSA");
            // fail throws an AssertionError, which the CertificateException catch does not take,
            // so an accepted chain fails the test.
            fail("trusted a certificate it should not know");
        } catch (CertificateException expected) {
        }
    }

    @Test
    public void bundledCertificateIsTrustedBesideThePlatformStore() throws Exception {
        SslFactory.SslSettings settings = SslFactory.createSslSettings(new InputStream[] {pem("bundled")}, null, null);
        assertNotNull(settings.socketFactory);
        settings.trustManager.checkServerTrusted(chain("bundled"), "ECDHE_ECDSA");
        assertRefused(settings.trustManager, chain("foreign"));
    }

    @Test
    public void withoutCertificatesOnlyThePlatformStoreCounts() throws Exception {
        SslFactory.SslSettings settings = SslFactory.createSslSettings(null, null, null);
        assertNotNull(settings.socketFactory);
        // The platform store must have some issuers for the refusal below to mean anything.
        assertTrue(settings.trustManager.getAcceptedIssuers().length > 0);
        assertRefused(settings.trustManager, chain("bundled"));
    }
}
