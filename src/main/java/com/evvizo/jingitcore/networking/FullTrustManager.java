/*
 * Validates client and server certificate chains by delegating to the platform's default X509
 * trust manager, looked up when each instance is created. When no default can be found, every
 * check throws CertificateException instead of passing.
 */
package com.evvizo.jingitcore.networking;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks certificates against the platform's default trust store.
 */
public final class FullTrustManager implements X509TrustManager {

    private X509Certificate[] acceptedIssuers;
    /**
     * Field initializers run before the constructor body, so the lookup happens on every
     * construction; the result may be null.
     */
    private final X509TrustManager defaultTrustManager = findDefaultTrustManager();

    public FullTrustManager() {
        this.acceptedIssuers = new X509Certificate[]{};
    }

    private static X509TrustManager findDefaultTrustManager() {
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system default trust store.
            factory.init((KeyStore) null);
            // The first X509TrustManager found is used; any others are skipped.
            for (final TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    return (X509TrustManager) trustManager;
                }
            }
        } catch (final GeneralSecurityException e) {
            // no default trust manager; every certificate will be rejected
        }
        return null;
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        if (this.defaultTrustManager == null) {
            throw new CertificateException("No default trust manager available");
        }
        this.defaultTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        if (this.defaultTrustManager == null) {
            throw new CertificateException("No default trust manager available");
        }
        this.defaultTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Always the empty array assigned in the constructor, whatever the delegate would report.
        return this.acceptedIssuers;
    }
}
