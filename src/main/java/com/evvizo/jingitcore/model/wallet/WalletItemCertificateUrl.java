/*
 * Wraps the certificate object of a JSON response and exposes its uri as the certificate URL.
 */
package com.evvizo.jingitcore.model.wallet;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WalletItemCertificateUrl implements Serializable {
    @SerializedName("certificate")
    private CertificateUrlHolder certificateUrlHolder;

    public WalletItemCertificateUrl() {
        super();
        // The pre-built holder makes getUrl return an empty string instead of failing when no
        // certificate object replaces it.
        certificateUrlHolder = new CertificateUrlHolder();
    }

    public final String getUrl() {
        return certificateUrlHolder.uri;
    }

    private class CertificateUrlHolder implements Serializable {

        @SerializedName("uri")
        private String uri = "";
    }
}
