/*
 * Builds a TLS socket factory and the X509 trust manager installed in it, from optional
 * certificate streams and an optional key store stream. createSslSettings loads each certificate
 * stream into an in-memory key store; when that succeeds, the first X509 manager is wrapped in
 * FallbackTrustManager, which consults the platform trust store before the bundled certificates,
 * and otherwise the platform manager is used alone. Key managers come from a BKS key store only
 * when both its stream and password are given. The loading helpers print failures only under
 * LogHelper.DEBUG and return null, while any failure inside createSslSettings itself becomes an
 * AssertionError.
 */
package com.alibaba.pdns.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.alibaba.pdns.sysinfo.LogHelper;

public class SslFactory {
    /**
     * Carries the two results together; trustManager is the same instance handed to the SSLContext
     * that produced socketFactory.
     */
    public static class SslSettings {
        public SSLSocketFactory socketFactory;
        public X509TrustManager trustManager;
    }
    
    private class AcceptAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }
    
    /**
     * trustStoreStream may be null or empty, which selects platform-only trust; each certificate
     * stream is closed by loadTrustManagers once it has been parsed.
     */
    public static SslSettings createSslSettings(InputStream[] trustStoreStream,
                                                InputStream keyStoreStream, String keyStorePass) {
        SslSettings settings = new SslSettings();
        try {
            // A malformed certificate makes loadTrustManagers return null, so this case falls
            // through to the platform-only branch instead of failing.
            final TrustManager[] trustManagers = loadTrustManagers(trustStoreStream);
            // Null here means no key material; SSLContext.init accepts a null key manager array.
            KeyManager[] keyManagers = loadKeyManagers(keyStoreStream, keyStorePass);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            X509TrustManager trustManager = null;
            if (trustManagers != null) {
                trustManager = new FallbackTrustManager(findX509TrustManager(trustManagers));
            } else {
                // No bundled certificates: rely on the platform trust store.
                TrustManagerFactory factory = TrustManagerFactory.getInstance
                        (TrustManagerFactory.getDefaultAlgorithm());
                // Passing a null KeyStore makes the factory load the platform's default trust
                // anchors.
                factory.init((KeyStore) null);
                trustManager = findX509TrustManager(factory.getTrustManagers());
            }
            // Exactly one trust manager is installed, and a null SecureRandom lets the context
            // pick its default source.
            sslContext.init(keyManagers, new TrustManager[] { trustManager }, null);
            settings.socketFactory = sslContext.getSocketFactory();
            settings.trustManager = trustManager;
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        } catch (KeyManagementException e) {
            throw new AssertionError(e);
        } catch (KeyStoreException e) {
            throw new AssertionError(e);
        } catch (Exception | Error e) {
            throw new AssertionError(e);
        }
        return settings;
    }

    // Checks the system trust store first, then the bundled certificates.
    private static class FallbackTrustManager implements X509TrustManager {
        /**
         * Built once per instance from the platform default trust store in the constructor.
         */
        private X509TrustManager systemTrustManager;
        private X509TrustManager customTrustManager;
        public FallbackTrustManager(X509TrustManager customTrustManager) throws NoSuchAlgorithmException,
                KeyStoreException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance
                    (TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore)null);
            systemTrustManager = findX509TrustManager
                    (factory.getTrustManagers());
            this.customTrustManager = customTrustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            try {
                // Any CertificateException or other Throwable from the system check gives the
                // bundled manager a second try, and only its exception propagates; a chain signed
                // by a bundled CA but unknown to the platform therefore passes, while one rejected
                // by both throws from the bundled manager.
                systemTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                customTrustManager.checkServerTrusted(chain, authType);
            } catch (Exception | Error e) {
                customTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }

    }

    /**
     * Returns the first X509TrustManager in array order, or null when none is present.
     */
    private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) {
        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        return null;
    }

    /**
     * Each stream must hold one certificate, stored under its position as alias, so two streams
     * become entries "0" and "1"; null or zero streams return null.
     */
    private static TrustManager[] loadTrustManagers(InputStream... streams) {
        if (streams == null || streams.length <= 0) {
            return null;
        }

        try {
            final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null initialises an empty store, which must happen before
            // setCertificateEntry or that call throws KeyStoreException.
            keyStore.load(null);
            int index = 0;
            for (InputStream stream : streams) {
                final String certificateAlias = Integer.toString(index++);
                final Certificate certificate = certificateFactory.generateCertificate(stream);
                keyStore.setCertificateEntry(certificateAlias, certificate);

                // Closing happens right after the certificate is parsed; a close failure is only
                // printed in debug mode and does not stop the loop.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        if (LogHelper.DEBUG) {
                            e.printStackTrace();
                        }
                    } catch (Exception | Error e) {
                        if (LogHelper.DEBUG) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance
                    (TrustManagerFactory.getDefaultAlgorithm());
            // The factory trusts only the bundled certificates here; platform anchors are added
            // separately by FallbackTrustManager.
            trustManagerFactory.init(keyStore);

            return trustManagerFactory.getTrustManagers();
        }
        catch (NoSuchAlgorithmException e) {
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }
        } catch (CertificateException e) {
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }
        } catch (KeyStoreException e) {
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }
        } catch (Exception | Error e) {
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Needs both the stream and the password; the same password unlocks the store and recovers its
     * private keys.
     */
    private static KeyManager[] loadKeyManagers(InputStream stream, String password) {
        if (stream == null || password == null) {
            return null;
        }

        KeyManager[] keyManager = null;
        try {
            // BKS must be supplied by an installed security provider, otherwise getInstance throws
            // KeyStoreException and null is returned.
            KeyStore keyStore = KeyStore.getInstance("BKS");
            keyStore.load(stream, password.toCharArray());

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, password.toCharArray());
            keyManager = keyManagerFactory.getKeyManagers();
        }
        catch (KeyStoreException e) {
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }
        } catch (NoSuchAlgorithmException e) {
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }
        } catch (UnrecoverableKeyException e) {
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }
        } catch (CertificateException e) {
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }
        } catch (Exception | Error e) {
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }
        }
        // Stays null when any step throws, leaving the TLS context without explicit key managers.
        return keyManager;
    }
}
