/*
 * Wraps a certificate like MessageProCertificate but names its subject after the certificate's
 * serial number, and keeps the superclass's issuer handling.
 */
package com.taltavia.security.cert.mespro;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public class MdmCertificate extends MessageProCertificate {

    public MdmCertificate(X509Certificate cert) throws CertificateEncodingException {
        super(cert);
    }

    @Override
    protected void createSubject() {
        if (subject == null) {
            // The superclass constructor calls this, so the subject exists before
            // createX500Subject runs.
            subject = new MdmPrincipal(cert.getSerialNumber());
        }
    }

    @Override
    protected void createX500Subject() {
        if (x500subject == null) {
            createSubject();
            // The X500 form comes from the serial-based name, not from the certificate's own
            // subject.
            x500subject = new X500Principal(subject.getName());
        }
    }
}
