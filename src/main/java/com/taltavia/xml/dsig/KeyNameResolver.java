package com.taltavia.xml.dsig;

import com.taltavia.dom.util.DOMUtil;

import java.security.PublicKey;
import java.security.cert.Certificate;

import org.w3c.dom.Element;

/**
 * Resolver for a KeyName element. A name gives no key by itself; VerifyDOM takes the key of a
 * KeyName "SKS" from the SKS certificate factory.
 */
public class KeyNameResolver extends KeyInfoResolver {

    private String name;

    public void process(Element el) throws SignatureVerifyException {
        name = DOMUtil.getStringValue(el);
    }

    public Certificate getCertificate() {
        return cert;
    }

    public PublicKey getPublicKey() {
        return key;
    }

    public String getObjectType() {
        return "KeyName:" + name;
    }
}
