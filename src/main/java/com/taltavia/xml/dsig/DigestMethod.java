/*
 * Wraps a JCA MessageDigest as an OutputStream, so writers and streams can feed bytes straight
 * into a hash. A static registry maps algorithm URIs to a JCA algorithm name and an optional
 * provider name; getInstance looks a URI up there and builds a fresh instance. Callers call reset,
 * write the data, then call getDigest. The registry is shared by every caller in the JVM, and
 * clearImplementations and addImplementation change what later getInstance calls return.
 */
package com.taltavia.xml.dsig;

import com.taltavia.appmod.AppUtils;

import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DigestMethod extends OutputStream {
	private static Logger logger = LoggerFactory.getLogger(DigestMethod.class);
	
	public static final String URI_SHA1 = "http://www.w3.org/2000/01/xmldsig/sha1";
	public static final String URI_MD5 = "http://www.w3.org/2000/01/xmldsig/md5";
	public static final String URI_SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";
	public static final String URI_SHA512 = "http://www.w3.org/2001/04/xmlenc#sha512";
	public static final String URI_GOST3411 = "http://www.w3.org/2001/04/xmldsig-more#gostr3411";
	public static final String URI_GOST3411_2012_256 = "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-256";
	public static final String URI_GOST3411_2012_512 = "http://www.w3.org/2001/04/xmldsig-more#gostr34112012-512";

	public static final String URI_200009SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1";
	
    /**
     * Keyed by algorithm URI; a second put with the same URI replaces the earlier entry.
     */
    protected static HashMap<String, DigestMethodDesc> implementations = new HashMap();
    
    static {
        // Two URIs map to "SHA", the JCA name for SHA-1; a GOST name only works at getInstance
        // time if an installed provider supplies that algorithm.
        addImplementation(URI_SHA1, "SHA", null);
        addImplementation(URI_SHA256, "SHA-256", null);
        addImplementation(URI_SHA512, "SHA-512", null);
        addImplementation(URI_MD5, "MD5", null);
        addImplementation(URI_GOST3411, "GOST3411", null);
        addImplementation(URI_GOST3411_2012_256, "GOST3411-2012-256", null);
        addImplementation(URI_GOST3411_2012_512, "GOST3411-2012-512", null);
        addImplementation(URI_200009SHA1, "SHA", null);
    }

    /**
     * Also removes the defaults, so getInstance returns null for every URI until entries are added
     * again.
     */
    public static void clearImplementations() {
        implementations.clear();
    }
    
    /**
     * A null provider means the first installed provider offering the algorithm is used.
     */
    public static void addImplementation(String uri, String algorithm, String provider) {
    	implementations.put(uri, new DigestMethodDesc(uri, algorithm, provider));
    }

    /**
     * Returns null for a null or unregistered URI, logging a warning in the latter case; otherwise
     * each call yields a new object with its own MessageDigest state.
     */
    public static DigestMethod getInstance(String uri) {
        if(uri == null) {
        	return null;
        }
        
        DigestMethodDesc dmd = implementations.get(uri);
        if(dmd == null) {
        	if(logger.isWarnEnabled()) {
        		logger.warn("DigestMethod for uri: " + uri +" not defined");
        	}
        	return null;
        } else {
        	return new DigestMethod(dmd);
        }
    }
    
    protected String uri;
    protected String algo;
    protected MessageDigest digest;

    /**
     * Uses the algorithm name directly without consulting the registry.
     */
    protected DigestMethod(String uri, String algo) {
        this.uri = uri;
        this.algo = algo;

        try {
            digest = MessageDigest.getInstance(algo);
        } catch(NoSuchAlgorithmException nsae) {
            if(logger.isErrorEnabled()) {
                logger.error(this.getId() + ": Error creating DigestMethod for algo=" + algo, nsae);
            }
            throw new RuntimeException("Error creating DigestMethod for algo=" + algo + ". No such algorithm.");
        }
    }

    /**
     * A missing algorithm or provider is logged and rethrown as an unchecked RuntimeException.
     */
    protected DigestMethod(DigestMethodDesc dmd) {
    	this.uri = dmd.uri;
        this.algo = dmd.algorithm;
        
        try {
            if(dmd.provider == null) {
                digest = MessageDigest.getInstance(algo);
            } else {
                digest = MessageDigest.getInstance(algo, dmd.provider);
            }
        } catch(NoSuchAlgorithmException nsae) {
            if(logger.isErrorEnabled()) {
                logger.error(this.getId() + ": Error creating DigestMethod for algo=" + algo, nsae);
            }
            throw new RuntimeException("Error creating DigestMethod for algo=" + algo + ". No such algorithm.");
        } catch(NoSuchProviderException e) {
            if(logger.isErrorEnabled()) {
                logger.error(this.getId() + ": Error creating DigestMethod for algo=" + algo, e);
            }
            throw new RuntimeException("Error creating DigestMethod for algo=" + algo + " and provider=" + dmd.provider + ". No such provider.");
        }
    }

    protected String getId() {
        return "DigestMethod(" + this.algo + ")";
    }

    public String getURI() {
        return this.uri;
    }

    public void reset() {
    	if(logger.isTraceEnabled()) {
            logger.trace("reset");
        }
        this.digest.reset();
    }

    /**
     * MessageDigest.digest finishes the hash and resets it, so bytes written afterwards start a
     * new digest.
     */
    public byte[] getDigest() {
        byte[] data = this.digest.digest();
        if(logger.isDebugEnabled()) {
            logger.debug(this.getId() + ": getDigest: digest length: " + data.length);
            logger.debug(this.getId() + ": getDigest: (base64) [" + Base64.encode(data) + "]");
            // BigInteger reads the bytes as a signed number, so the hex form drops leading zero
            // bytes and starts with a minus sign when the first byte's top bit is set.
            BigInteger bi = new BigInteger(data);
            logger.debug(this.getId() + ": getDigest: (hex) [" + bi.toString(16).toUpperCase() + "]");
        }
        return data;
    }

    /**
     * The cast keeps the low 8 bits of b, as the OutputStream contract requires.
     */
    public void write(int b) {
        this.digest.update((byte) b);
    }

    /**
     * Only this overload logs its input at debug level; the offset-and-length overload used by
     * buffered writers does not.
     */
    public void write(byte[] b) {
        if(logger.isDebugEnabled()) {
            logger.debug(this.getId() + ": update: (hex) [" + AppUtils.toHexString(b).toUpperCase() + "]");
        }
        this.digest.update(b);
    }

    public void write(byte[] b, int off, int len) {
        this.digest.update(b, off, len);
    }
    
    /**
     * Holds one registry entry: the URI, the JCA algorithm name and an optional provider name.
     */
    private static class DigestMethodDesc {
        String uri;
        String algorithm;
        String provider;
                
        private DigestMethodDesc(String uri, String algorithm, String provider) {
            this.uri = uri;
            this.algorithm = algorithm;
            this.provider = provider;
            
        }
    }

}
