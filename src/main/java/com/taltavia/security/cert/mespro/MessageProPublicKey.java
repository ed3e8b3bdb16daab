/*
 * Adds a static check for whether a certificate's key belongs to the MessagePRO provider; the
 * constructor only passes the certificate to the superclass.
 */
package com.taltavia.security.cert.mespro;

import com.taltavia.security.gpk.Config;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

public class MessageProPublicKey extends com.taltavia.security.x509msgpro.MessageProPublicKey {
    
    public MessageProPublicKey(Certificate certificate) throws CertificateEncodingException {
        super(certificate);
    }


   public static boolean isMessageProPublicKey(Certificate cert) {
       // Config maps the key's algorithm name to a provider name; a null provider or any other
       // provider gives false.
       String provider = Config.getProviderByOID(cert.getPublicKey().getAlgorithm());
       return "MessagePRO".equals(provider);
   }

}
