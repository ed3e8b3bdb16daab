/*
 * Stand-in for the SKS key service (the JCA provider of the SKS security server, not available to
 * this build). Install it with Security.addProvider(new SKSProvider()).
 */
package com.taltavia.stubs.sks;

import java.security.Provider;

/**
 * A JCA provider with Signature.SKS (SKSSignature) and CertificateFactory.SKS
 * (SKSCertificateFactory). The certificate and its key handle come from the Cfg settings; see
 * SKSCertificateFactory.
 */
public class SKSProvider extends Provider {

    public SKSProvider() {
        super("SKS", "1.0", "SKS key service stand-in (HmacSHA1 keyed by the IDUPHandle token)");
        put("Signature.SKS", SKSSignature.class.getName());
        put("CertificateFactory.SKS", SKSCertificateFactory.class.getName());
    }
}
