/*
 * Stand-in for com.taltavia.security.x509b2k.Basis2000PublicKey, the public key of the Basis 2000
 * crypto provider (not available to this build). It carries the certificate's own key.
 */
package com.taltavia.security.x509b2k;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * The public key of a certificate: its algorithm and its X.509 (SubjectPublicKeyInfo) encoding,
 * from which a verifier can translate it.
 */
public class Basis2000PublicKey implements PublicKey {

    private final String algorithm;
    private final byte[] encoded;

    /**
     * @throws CertificateEncodingException if the certificate has no encoded public key
     */
    public Basis2000PublicKey(Certificate cert) throws CertificateEncodingException {
        PublicKey key = cert.getPublicKey();
        encoded = key == null ? null : key.getEncoded();
        if (encoded == null) {
            throw new CertificateEncodingException("Certificate has no encoded public key");
        }
        algorithm = key.getAlgorithm();
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }

    @Override
    public String toString() {
        return "Basis2000PublicKey [algorithm=" + algorithm + ", format=X.509, " + encoded.length + " bytes]";
    }
}
