/*
 * Builds a certificate and public key from the X509Certificate children of an X509Data element, as
 * a KeyInfoResolver. process Base64-decodes each child, parses it as X.509 and then chooses the
 * key and certificate form. It uses the Basis2k or MessagePro wrappers when their checks accept
 * the certificate, and otherwise the certificate's own key. getCertificate and getPublicKey return
 * what the last parse stored.
 */
package com.taltavia.xml.dsig;

import com.taltavia.dom.util.DOMUtil;
import com.taltavia.security.cert.basis2k.Basis2kCertificate;
import com.taltavia.security.cert.basis2k.Basis2kPublicKey;
import com.taltavia.security.cert.mespro.MessageProCertificateBuilder;
import com.taltavia.security.cert.mespro.MessageProPublicKey;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** <br>Class to process ds:X509Data.<br> */
public class X509DataResolver extends KeyInfoResolver {

    private static Logger logger = LoggerFactory.getLogger(X509DataResolver.class);

    /**
     * Only stored and returned by getMeaning and setMeaning; process does not read it.
     */
    private boolean isMeaning = false;

    /**
     * Returns the certificate in X509Data.
     * @return an object that represents 'X509Certificate'
     */
    @Override
    public Certificate getCertificate() {
        // Returns what the most recent process call stored; a call that finds no X509Certificate
        // child leaves it unchanged.
        return cert;
    }

    /**
     * Returns the public key in X509Data.
     * @return an object that represents the public key
     */
    @Override
    public PublicKey getPublicKey() {
        return key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(Element el) throws SignatureVerifyException {
        try {
            // Each X509Certificate child overwrites cert and key, so with several children the
            // last one decides; all other children are skipped.
            for (Node x5=DOMUtil.getFirstChild2(el); x5!=null; x5=DOMUtil.getNextSibling2(x5)) {
                if (x5.getNodeType() == Node.ELEMENT_NODE) {
                    Element x5Element = (Element) x5;
                    String x5local = DOMUtil.getLocalPart(x5Element);
                    String x5ns = DOMUtil.getNamespace(x5Element);

                    if (XSignature.isXmldsig(x5ns) && "X509Certificate".equals(x5local)) {
                        byte[] certbytes = Base64.decode(DOMUtil.getStringValue(x5Element));
                        ByteArrayInputStream bais = new ByteArrayInputStream(certbytes);
                        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

                        cert  = certFactory.generateCertificate(bais);
                        if (logger.isDebugEnabled()) {
                           logger.debug("X509DataResolver.process algo: " + cert.getPublicKey().getAlgorithm());
                        }
                        // The checks run in this order, so a certificate accepted by both gets the
                        // Basis2k forms. The key is built from the parsed certificate before cert
                        // is replaced by its wrapper.
                        if (Basis2kPublicKey.isBasis2kPublicKey(cert)) {
                            key = new Basis2kPublicKey(cert);
                            cert = new Basis2kCertificate((X509Certificate) cert);
                        } else if (MessageProPublicKey.isMessageProPublicKey(cert)) {
                            key = new MessageProPublicKey(cert);
                            cert = MessageProCertificateBuilder.build((X509Certificate) cert);
                        } else {
                           key = cert.getPublicKey();
                        }
                    }
                }
            }
        } catch (CertificateException e) {
            // Parse failures become a SignatureVerifyException whose text includes the original
            // exception; the cause itself is not attached.
            throw new  SignatureVerifyException("invalid certificate: " + e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getObjectType() {
        return "X509DataResolver";
    }

    public boolean getMeaning() {
        return isMeaning;
    }

    public void setMeaning(boolean meaning) {
        this.isMeaning = meaning;
    }
}
