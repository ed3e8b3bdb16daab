/*
 * Wraps every given certificate as an MdmCertificate, so callers get subject names built from the
 * serial number.
 */
package com.taltavia.security.cert.mespro;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class MessageProCertificateBuilder {
    
    public static X509Certificate build(X509Certificate cert) throws CertificateEncodingException {
        return new MdmCertificate(cert);
    }
}
