/*
 * Wraps the platform's default X509 trust manager and hands it every client check, server check
 * and accepted-issuer query, so trust decisions are the platform's own. The constructor looks that
 * trust manager up once. If the factory fails or offers no X509 manager, construction throws
 * IllegalStateException instead of leaving a half-built object.
 */
package com.veldetro.api;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager of the production request stack. Server chains are checked against the platform's
 * trusted certificates; no chain is accepted that the platform would refuse.
 */
public class PinningTrustManager implements X509TrustManager {

    private final X509TrustManager platformTrustManager;

    public PinningTrustManager() {
        X509TrustManager found = null;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system default certificate store.
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    found = (X509TrustManager) trustManager;
                    // The first X509TrustManager in the factory's list is used, and the break
                    // keeps later entries from replacing it.
                    break;
                }
            }
        } catch (GeneralSecurityException e) {
            // This wraps the checked exception so the constructor declares none, and callers see
            // an unchecked failure.
            throw new IllegalStateException(e);
        }
        if (found == null) {
            throw new IllegalStateException("No X509TrustManager available");
        }
        platformTrustManager = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Returning normally accepts the chain, and a CertificateException from the platform
        // rejects it.
        platformTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platformTrustManager.getAcceptedIssuers();
    }
}
