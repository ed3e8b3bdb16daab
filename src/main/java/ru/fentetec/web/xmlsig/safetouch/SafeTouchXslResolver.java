/*
 * Loads XSL stylesheets through SafeTouchXsl. Subclasses supply the actual lookups for signing, by
 * local URL, and for verification, by external URL. loadFromLocalUrl reads and hashes local
 * content, then builds an external URL whose query carries that hash. checkHash compares such a
 * declared hash with a computed one under the configured mode. When caching is on, each URL is
 * resolved once and the result is kept in one of two maps that are shared across threads.
 */
package ru.fentetec.web.xmlsig.safetouch;

import com.taltavia.xml.dsig.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SafeTouchXslResolver {

	public enum HashCheckMode { No, Warn, Error }
	public enum HashAlgo { md5, sha1 }

	/**
	 * The default is overwritten by the constructor. No disables checkHash entirely.
	 */
	HashCheckMode hashCheckMode = HashCheckMode.No;
	/**
	 * One setting drives three things: the digest used in loadFromLocalUrl, the query key written
	 * by fillExternalUrl and the key required by extractHash. They must agree for a stored URL to
	 * pass checkHash.
	 */
	HashAlgo hashAlgo = HashAlgo.md5;
	boolean useCache = false;
	// Read without the lock on a hit, so the maps themselves are synchronized.
	final Map<URL, SafeTouchXsl> externalCache = Collections.synchronizedMap(new HashMap<URL, SafeTouchXsl>());
	final Map<URL, SafeTouchXsl> localCache = Collections.synchronizedMap(new HashMap<URL, SafeTouchXsl>());

	private static final Logger logger = LoggerFactory.getLogger(SafeTouchXslResolver.class);
	

	protected SafeTouchXslResolver(HashCheckMode hashCheckMode, boolean useCache) {
		this.hashCheckMode = hashCheckMode;
		this.useCache = useCache;
	}

	public abstract SafeTouchXsl getDefaultXsl();
	/**
	 * Prefix for every external URL built by fillExternalUrl. Subclasses may override it.
	 */
	protected String getExternalUrlBase() {
		return "http://www.xsl-provider.example/stylesheets/";
	}

	protected abstract SafeTouchXsl resolveExternalForVerify(URL url) throws SafeTouchXslResolveException;
	protected abstract SafeTouchXsl resolveLocalForSign(URL url) throws SafeTouchXslResolveException;

	/**
	 * Without the cache every call resolves again. With it, a hit is returned without locking. A
	 * miss re-checks under the map's lock, so concurrent misses on one URL resolve it only once.
	 */
	public SafeTouchXsl getFromLocalForSign(URL localUrl) throws SafeTouchXslResolveException {
		if(logger.isTraceEnabled())	logger.trace("getFromLocalForSign: " + localUrl);
		if(! useCache) {
			SafeTouchXsl xsl = resolveLocalForSign(localUrl);
			logger.trace("getFromLocalForSign(!useCache) = " + xsl);
			return xsl;
		}
		SafeTouchXsl xsl = localCache.get(localUrl);
		if (xsl != null) {
			if(logger.isTraceEnabled()) logger.trace("getFromLocalForSign - return cached: " + xsl);
			return xsl;
		}
		synchronized (localCache) {
			xsl = localCache.get(localUrl);
			if (xsl != null) {
				if(logger.isTraceEnabled()) logger.trace("getFromLocalForSign - return cached: " + xsl);
				return xsl;
			}
			xsl = resolveLocalForSign(localUrl);
			localCache.put(localUrl, xsl);
			if(logger.isTraceEnabled()) logger.trace("getFromLocalForSign - add to cache: " + xsl);
			return xsl;
		}
	}

	/**
	 * Same caching pattern as getFromLocalForSign, but it uses the separate external map and
	 * resolver.
	 */
	public SafeTouchXsl getFromExternalForVerify(URL externalUrl) throws SafeTouchXslResolveException {
		if(logger.isTraceEnabled()) logger.trace("getFromExternalForVerify: " + externalUrl);
		if(! useCache) {
			SafeTouchXsl xsl = resolveExternalForVerify(externalUrl);
			logger.trace("getFromExternalForVerify(!useCache) = " + xsl);
			return xsl;
		}

		SafeTouchXsl xsl = externalCache.get(externalUrl);
		if (xsl != null) {
			if(logger.isTraceEnabled()) logger.trace("getFromExternalForVerify - return cached: " + xsl);
			return xsl;
		}
		synchronized (externalCache) {
			xsl = externalCache.get(externalUrl);
			if (xsl != null) {
				if(logger.isTraceEnabled()) logger.trace("getFromExternalForVerify - return cached: " + xsl);
				return xsl;
			}
			xsl = resolveExternalForVerify(externalUrl);
			externalCache.put(externalUrl, xsl);
			if(logger.isTraceEnabled()) logger.trace("getFromExternalForVerify - add to cache: " + xsl);
			return xsl;
		}
	}

	/**
	 * In Warn and Error modes the declared hash is taken from the URL query. extractHash can
	 * therefore throw even in Warn mode when the query is missing or malformed. A mismatch is only
	 * logged in Warn mode and throws in Error mode.
	 */
	protected void checkHash(URL externalUrl, byte[] actual) throws SafeTouchXslResolveException {
		if(hashCheckMode == HashCheckMode.No) return;
		byte[] declared = extractHash(externalUrl);
		if(!Arrays.equals(declared, actual)) {
			String msg = "Resolve error: declared hash and actual hash does not match for url: " + externalUrl;
			if(hashCheckMode == HashCheckMode.Error) {
				logger.error(msg);
				throw new SafeTouchXslResolveException(msg);
			}
			logger.warn(msg);
		}
	}

	/**
	 * Makes Base64 usable in a URL query: '+' becomes '-', '/' becomes '_', and trailing padding
	 * is cut. For example "ab+/cQ==" becomes "ab-_cQ".
	 */
	public static String urlSafeEncode(byte[] data) {
		String res = Base64.encode(data);
		res = res.replace('+', '-').replace('/', '_');
		if(res.indexOf('=') >0 ) res = res.substring(0, res.indexOf('='));
		return res;
	}
	/**
	 * Reverses urlSafeEncode and pads back to a multiple of 4. For example "ab-_cQ" (length 6)
	 * gets 4 - 6 % 4 = 2 '=' characters, giving "ab+/cQ==".
	 */
	public static byte[] urlSafeDecode(String safeData) {
		safeData = safeData.replace('-', '+').replace('_', '/');
		if(safeData.length() % 4 != 0) {
			for (int i = 4 - safeData.length() % 4; i > 0; i--)
				safeData += "=";
		}
		return Base64.decode(safeData);
	}

	/**
	 * Keeps the last path segment: "/x/y/page.xsl" gives "page.xsl". A path with no '/' is
	 * returned whole.
	 */
	protected String extractFileName(URL url) {
		String file = url.getPath();
		if(file.lastIndexOf('/') >= 0) file = file.substring(file.lastIndexOf('/') + 1);
		return file;
	}

	/**
	 * The query must begin with the algorithm name plus '=', as in "md5=...". Everything after
	 * that prefix is decoded as the hash.
	 */
	protected byte[] extractHash(URL url) throws SafeTouchXslResolveException {
		String q = url.getQuery();
		if(q == null) 
			throw new SafeTouchXslResolveException("Empty url sha1 parameter: " + url.toString());
		if(q.indexOf(hashAlgo.toString() + '=') == 0)
			return urlSafeDecode(q.substring(hashAlgo.toString().length() + 1));
		else 
			throw new SafeTouchXslResolveException("Bad xsl url format: " + url.toString());
	}

	/**
	 * The result is the base, then the local file name, then "?md5=" followed by the encoded
	 * digest. For example page.xsl gives base + "page.xsl?md5=<encoded hash>".
	 */
	protected void fillExternalUrl(SafeTouchXsl xsl) throws MalformedURLException {
		String file = extractFileName(xsl.getLocalUrl()) + '?' + hashAlgo + '=' + urlSafeEncode(xsl.getHash());
		URL url = new URL(getExternalUrlBase() + file);
		xsl.setExternalUrl(url);
	}

	/**
	 * Each 512-byte chunk goes to both the buffer and the digest, so the hash covers exactly the
	 * stored content. "SHA" is the JCA name for SHA-1. The stream is closed in finally, and I/O or
	 * missing-algorithm failures are wrapped in SafeTouchXslResolveException.
	 */
	protected SafeTouchXsl loadFromLocalUrl(URL url) throws SafeTouchXslResolveException {
		try {
			SafeTouchXsl xsl = new SafeTouchXsl();
			xsl.setLocalUrl(url);
			InputStream is = url.openStream();
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[512];
				int c;
				MessageDigest md = MessageDigest.getInstance(hashAlgo == HashAlgo.sha1 ? "SHA" : "MD5");
				while((c = is.read(buf))>=0) {
					baos.write(buf, 0, c);
					md.update(buf, 0, c);
				}
				baos.close();
				xsl.setContent(baos.toByteArray());
				xsl.setHash(md.digest());
			} finally {
				is.close();
			}
			fillExternalUrl(xsl);
			return xsl;
		} catch (IOException e) {
			throw new SafeTouchXslResolveException("Safetouch.xsl resolve error", e);
		} catch (NoSuchAlgorithmException e) {
			throw new SafeTouchXslResolveException("Safetouch.xsl resolve error", e);
		}
	}
	
}
