/*
 * Adapts SVC4JAVASignature to signing done by a remote GPK service. The constructor declares host
 * and port parameters and fills them from Config. The init hooks check the key and empty the
 * shared content buffer. The sign and verify methods hand the bytes gathered in that buffer to
 * GPKClient. Signing never takes a private key from the caller, while verification needs a
 * SafeTouchPublicKey whose encoded bytes are sent along with the data.
 */
package ru.fentetec.web.xmlsig.safetouch;

import com.taltavia.security.gpk.Config;
import com.taltavia.security.gpk.GPKClient;
import com.taltavia.security.gpk.GPKClientException;
import com.taltavia.security.gpk.SVC4JAVASignature;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * GPK signing Implementation.
 * 
 */
public class SafeTouchSignature extends SVC4JAVASignature {

	/**
	 * 
	 * This method creates a GPK Signature Algorithm.
	 */
	public SafeTouchSignature() {
		log.debug("SafeTouchSignature: <- ");

		// Both parameter names are declared before the engineSetParameter calls below, so those
		// calls refer to names this object lists as supported.
		supportedParams.add("svc4java:host");
		supportedParams.add("svc4java:port");

		// Either Config value may be missing and is then simply not applied. The port string is
		// turned into an Integer, so a non-numeric value makes the constructor throw
		// NumberFormatException.
		String host = Config.getString("com.taltavia.x509cp.host");
		String port = Config.getString("com.taltavia.x509cp.port");

		if(host != null) engineSetParameter("svc4java:host", host);
		if(port != null) engineSetParameter("svc4java:port", new Integer(port));

		if (log.isDebugEnabled()) {
			log.debug("SafeTouchSignature: -> params=" + parameters);
		}
	}//SafeTouchSignature

	/**
	 * Sign-side key rule, the reverse of the usual one: only a null private key is accepted and
	 * any real key raises InvalidKeyException. This matches sign() below, which never uses its key
	 * argument.
	 */
	protected void beforeInitSign(PrivateKey key) throws InvalidKeyException {
		if (log.isDebugEnabled()) {
			log.debug("beforeInitSign: <- private key=" + key);
		}

		if(key != null) {
			log.error("engineInitSign: Not null key");
			throw new InvalidKeyException("Unable to initalize sign - Private key error must be NULL [" + key + "]");
		}
		log.debug("beforeInitSign: -> ");
	}

	/**
	 * Emptying the buffer here keeps bytes from an earlier use of this object out of the next
	 * signature.
	 */
	protected void afterInitSign(PrivateKey privateKey, GPKClient gpkClient, ByteArrayOutputStream data) throws InvalidKeyException, GPKClientException {
		if (log.isDebugEnabled()) {
			log.debug("afterInitSign: <- gpkClient=" + gpkClient + " privateKey=" + privateKey);
		}

		// Clear content buffer for further signature accumulation
		data.reset();

		if (log.isDebugEnabled()) {
			log.debug("afterInitSign: -> ");
		}
	}
	/**
	 * Null is checked before the type so that each case gets its own message. Only
	 * SafeTouchPublicKey instances pass.
	 */
	protected void beforeInitVerify(PublicKey key) throws InvalidKeyException {
		if (log.isDebugEnabled()) {
			log.debug("beforeInitVerify: <- public key=" + key);
		}

		if(key == null) {
			log.error("engineInitVerify: Null public key");
			throw new InvalidKeyException("Unable to initalize verify - Public key not defined");
		}
		if(! (key instanceof SafeTouchPublicKey)) {
			log.error("engineInitVerify: Wrong public key " + key);
			throw new InvalidKeyException("Unable to initalize verify - Unsupported public key");
		}
		if (log.isDebugEnabled()) {
			log.debug("beforeInitVerify: -> ");
		}
	}
	/**
	 * Same reset as on the sign side, so verification covers only the data fed after this init.
	 */
	protected void afterInitVerify(PublicKey key, GPKClient gpkClient, ByteArrayOutputStream data) throws InvalidKeyException, GPKClientException {
		if (log.isDebugEnabled()) {
			log.debug("afterInitVerify: <- gpkClient=" + gpkClient + " public key=" + key);
		}

		// Clear content buffer for further signature accumulation
		data.reset();

		log.debug("afterInitVerify: -> ");
	}

	/**
	 * Both pre-hooks are empty, so the buffer reaches GPKClient exactly as accumulated.
	 */
	protected void beforeSign(GPKClient gpkClient, Key key, ByteArrayOutputStream data) throws GPKClientException {
	}//beforeSign

	protected void beforeVerify(GPKClient gpkClient, Key key, ByteArrayOutputStream data) throws GPKClientException {
	}//beforeVerify


	/**
	 * Updates only accumulate bytes; nothing is sent to the service until sign or verify.
	 */
	protected void afterUpdateBuffer(GPKClient gpkClient, ByteArrayOutputStream data) throws GPKClientException {
	}

    /**
     * The whole buffer is signed in one signMsgPro call, and the returned bytes are the signature.
     */
    protected byte[] sign(GPKClient gpkClient, Key key, ByteArrayOutputStream data) throws GPKClientException {
        return gpkClient.signMsgPro(data.toByteArray());
    }

	/**
	 * The service gets the signature, the buffered data and the public key's encoded form. Its
	 * boolean answer is the verification result.
	 */
	protected boolean verify(GPKClient gpkClient, Key key, ByteArrayOutputStream data, byte[] signature) throws GPKClientException {
		byte[] bData = data.toByteArray();
		byte[] bKey = key.getEncoded();
		log.trace("call to verifyMsgPro. signature.length="+signature.length+", data.length="+bData.length+", key.length="+bKey.length);
		return gpkClient.verifyMsgPro(signature, bData, bKey);
	}
}
