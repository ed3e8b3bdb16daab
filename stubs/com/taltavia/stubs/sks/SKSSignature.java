/*
 * Stand-in for the SKS key service's signature (Signature.SKS of the SKS provider, not available
 * to this build).
 */
package com.taltavia.stubs.sks;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.taltavia.gss.IDUPHandle;

/**
 * The SKS signature: HmacSHA1 over the data, keyed by the token of an IDUPHandle. The handle is
 * both the private key (EDIMgr signs with SKSCertificate.getPublicKey() cast to PrivateKey) and
 * the public key (VerifyDOM verifies with the key of the certificate from CertificateFactory.SKS),
 * so a signature verifies with the handle of the same token.
 */
public class SKSSignature extends SignatureSpi {

    private static final String MAC_ALGORITHM = "HmacSHA1";

    private Mac mac;

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        init(privateKey);
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        init(publicKey);
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        checkInitialized();
        mac.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        checkInitialized();
        mac.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        checkInitialized();
        return mac.doFinal();
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        checkInitialized();
        return MessageDigest.isEqual(mac.doFinal(), sigBytes);
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        throw new InvalidParameterException("No parameters for SKS");
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new InvalidParameterException("No parameters for SKS");
    }

    /**
     * @throws InvalidKeyException if the key is not an IDUPHandle or its token is empty
     */
    private void init(Key key) throws InvalidKeyException {
        if (!(key instanceof IDUPHandle)) {
            throw new InvalidKeyException("SKS needs an IDUPHandle key, not " + key);
        }
        byte[] token = ((IDUPHandle) key).token;
        if (token == null || token.length == 0) {
            throw new InvalidKeyException("IDUPHandle has no token");
        }
        try {
            mac = Mac.getInstance(MAC_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
        mac.init(new SecretKeySpec(token, MAC_ALGORITHM));
    }

    private void checkInitialized() throws SignatureException {
        if (mac == null) {
            throw new SignatureException("Signature not initialized");
        }
    }
}
