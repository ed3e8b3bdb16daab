package com.taltavia.xml.dsig;

import java.security.PublicKey;
import java.security.cert.Certificate;

import org.w3c.dom.Element;

/**
 * Resolves key information from KeyInfo Element
 * The KeyInfo Element is assumed to be a certificate and a public key
 */
public  abstract class KeyInfoResolver {

	protected Certificate cert;
	protected PublicKey key;
	/**
	 * Fills cert and public key depending on content of
	 * the KeyInfo Element
	 *
	 * @param keyInfo a KeyInfo Element
	 *
	 * @exception SignatureVerifyException if cannot get any useful
	 * information from the KeyInfo
	 */
	public abstract void process(Element keyInfo) throws SignatureVerifyException;
	/**
	 * Returns the Certificate if found in the KeyInfo
	 *
	 * @return Certificate if present
	 */
	public abstract Certificate getCertificate() ;
	/**
	 * Returns the PublicKey
	 *
	 * @return PublicKey
	 */
	public abstract PublicKey getPublicKey()  ;
	/**
	 * Returns a string representing the type of KeyInfo that was encountered
	 *
	 * @return the KeyInfo type
	 */
	public abstract String getObjectType() ;

}
