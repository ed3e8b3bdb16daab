/*
 * Stand-in for com.taltavia.security.gpk.SVC4JAVASignature, the JCA signature engine of the GPK
 * crypto service client (not available to this build). Subclasses such as
 * ru.fentetec.web.xmlsig.safetouch.SafeTouchSignature supply the hooks; this class runs them from
 * the SignatureSpi engine methods.
 */
package com.taltavia.security.gpk;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A signature engine that collects the data given to update and hands it, with the key, to a
 * GPKClient. On each init a new GPKClient is made from the "svc4java:host" and "svc4java:port"
 * parameters. The order is:
 * <ul>
 * <li>initSign: beforeInitSign, then afterInitSign with the client and the data buffer</li>
 * <li>initVerify: beforeInitVerify, then afterInitVerify</li>
 * <li>update: the bytes are added to the buffer, then afterUpdateBuffer</li>
 * <li>sign: beforeSign, then sign; verify: beforeVerify, then verify. The buffer is emptied
 * afterwards, as a JCA Signature is reset by sign and verify.</li>
 * </ul>
 * GPKClientException from a hook becomes InvalidKeyException on init and SignatureException
 * otherwise.
 */
public abstract class SVC4JAVASignature extends SignatureSpi {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Names accepted by engineSetParameter. Subclasses add theirs in their constructor.
     */
    protected final Set<String> supportedParams = new HashSet<String>();

    /**
     * Parameter values set through engineSetParameter.
     */
    protected final Map<String, Object> parameters = new HashMap<String, Object>();

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private GPKClient gpkClient;
    private Key key;

    protected abstract void beforeInitSign(PrivateKey key) throws InvalidKeyException;

    protected abstract void afterInitSign(PrivateKey privateKey, GPKClient gpkClient, ByteArrayOutputStream data)
            throws InvalidKeyException, GPKClientException;

    protected abstract void beforeInitVerify(PublicKey key) throws InvalidKeyException;

    protected abstract void afterInitVerify(PublicKey key, GPKClient gpkClient, ByteArrayOutputStream data)
            throws InvalidKeyException, GPKClientException;

    protected abstract void afterUpdateBuffer(GPKClient gpkClient, ByteArrayOutputStream data)
            throws GPKClientException;

    protected abstract void beforeSign(GPKClient gpkClient, Key key, ByteArrayOutputStream data)
            throws GPKClientException;

    protected abstract byte[] sign(GPKClient gpkClient, Key key, ByteArrayOutputStream data)
            throws GPKClientException;

    protected abstract void beforeVerify(GPKClient gpkClient, Key key, ByteArrayOutputStream data)
            throws GPKClientException;

    protected abstract boolean verify(GPKClient gpkClient, Key key, ByteArrayOutputStream data, byte[] signature)
            throws GPKClientException;

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        beforeInitSign(privateKey);
        key = privateKey;
        gpkClient = createClient();
        try {
            afterInitSign(privateKey, gpkClient, data);
        } catch (GPKClientException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        beforeInitVerify(publicKey);
        key = publicKey;
        gpkClient = createClient();
        try {
            afterInitVerify(publicKey, gpkClient, data);
        } catch (GPKClientException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        engineUpdate(new byte[] { b }, 0, 1);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        checkInitialized();
        data.write(b, off, len);
        try {
            afterUpdateBuffer(gpkClient, data);
        } catch (GPKClientException e) {
            throw new SignatureException(e.getMessage(), e);
        }
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        checkInitialized();
        try {
            beforeSign(gpkClient, key, data);
            return sign(gpkClient, key, data);
        } catch (GPKClientException e) {
            throw new SignatureException(e.getMessage(), e);
        } finally {
            data.reset();
        }
    }

    @Override
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        checkInitialized();
        try {
            beforeVerify(gpkClient, key, data);
            return verify(gpkClient, key, data, sigBytes);
        } catch (GPKClientException e) {
            throw new SignatureException(e.getMessage(), e);
        } finally {
            data.reset();
        }
    }

    /**
     * @throws InvalidParameterException if the name is not in supportedParams
     */
    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        if (!supportedParams.contains(param)) {
            throw new InvalidParameterException("Unsupported parameter: " + param);
        }
        parameters.put(param, value);
    }

    /**
     * @throws InvalidParameterException if the name is not in supportedParams
     */
    @Override
    @Deprecated
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        if (!supportedParams.contains(param)) {
            throw new InvalidParameterException("Unsupported parameter: " + param);
        }
        return parameters.get(param);
    }

    private GPKClient createClient() {
        Object host = parameters.get("svc4java:host");
        Object port = parameters.get("svc4java:port");
        return new GPKClient(host != null ? host.toString() : null,
                port instanceof Integer ? (Integer) port : null);
    }

    private void checkInitialized() throws SignatureException {
        if (gpkClient == null) {
            throw new SignatureException("Signature not initialized");
        }
    }
}
