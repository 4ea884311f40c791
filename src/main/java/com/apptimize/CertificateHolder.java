/*
 * A mutable attribute map, filled once at construction from the certificate, which is also kept in
 * a field.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * The attributes of a CUSTOM_DEBUG_CERTIFICATE event: the certificate a debuggable app is signed with.
 */
class CertificateHolder extends HashMap<String, Object> {
    final X509Certificate certificate;

    CertificateHolder(X509Certificate certificate) {
        super();
        this.certificate = certificate;
        this.put("subject", certificate.getSubjectX500Principal().getName());
        this.put("issuer", certificate.getIssuerX500Principal().getName());
        // BigInteger.toString gives the serial number in decimal.
        this.put("serial", certificate.getSerialNumber().toString());
    }
}
