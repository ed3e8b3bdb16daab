/*
 * Turns the Base64 text of a security-token element into an X.509 certificate and its public key.
 * process stores both in fields inherited from KeyInfoResolver, and getCertificate and
 * getPublicKey hand them back afterwards.
 */
package com.taltavia.xml.dsig;

import com.taltavia.dom.util.DOMUtil;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.w3c.dom.Element;

/**
 * Resolver for certificate (saved in &lt;w:BinarySecurityToken&gt; element)
 *
 */
public class BinarySecurityTokenResolver extends KeyInfoResolver
{
    public BinarySecurityTokenResolver()
    {
    }

    public PublicKey getPublicKey()
    {
        return key;
    }

    /**
     * Only certificate parsing failures become SignatureVerifyException. A later call overwrites
     * the certificate and key stored by an earlier one.
     */
    public void process(Element el) throws SignatureVerifyException
    {
        try
        {
            byte[] certbytes = Base64.decode(DOMUtil.getStringValue(el));

            ByteArrayInputStream bais = new ByteArrayInputStream(certbytes);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            cert = certFactory.generateCertificate(bais);
            key = cert.getPublicKey();
        }
        catch (CertificateException e)
        {
            throw new SignatureVerifyException("invalid certificate: " + e);
        }
    }

    public Certificate getCertificate()
    {
        return cert;
    }

    public String getObjectType()
    {
        return "BinarySecurityTokenResolver";
    }
}
