/*
 * Wraps an X509Certificate and forwards nearly every X.509 accessor, signature check, equality
 * test and encoding call to it. Four things are replaced: the public key, and the subject and
 * issuer in both their plain and X500 forms. The constructor builds the key first, then the
 * subject and issuer principals, and last the X500 principals. That order matters because the X500
 * principals are parsed from the principals' names.
 */
package com.taltavia.security.cert.basis2k;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class Basis2kCertificate extends X509Certificate
{
	/**
	 * The wrapped certificate, which every delegating method calls through.
	 */
	protected X509Certificate cert;

	protected Basis2kPublicKey publicKey;

	protected X500Principal x500subject;
	protected X500Principal x500issuer;

	protected Principal subject;
	protected Principal issuer;

	public Basis2kCertificate(X509Certificate cert) throws CertificateEncodingException
	{
		this.cert = cert;

		// The CertificateEncodingException declared by this constructor can come from building
		// this key.
		this.publicKey = new Basis2kPublicKey(cert);

		// Subject and issuer must exist before the X500 principals are made at the next two calls.
		// Otherwise createX500Subject and createX500Issuer would call getName on null.
		this.createSubject();
		this.createIssuer();

		this.createX500Subject();
		this.createX500Issuer();
	}

	protected void createSubject()
	{
		// The null guard means a repeat call keeps the principal that already exists instead of
		// rebuilding it.
		if (subject == null)
		{
			subject = new Basis2kSubject(cert);
		}
	}

	protected void createIssuer()
	{
		if (issuer == null)
		{
			// The issuer is always the fixed Basis2kIssuer name, whatever issuer the wrapped
			// certificate carries.
			issuer = new Basis2kIssuer();
		}
	}

	protected void createX500Subject()
	{
		// X500Principal parses the subject's generated string, which has the form "CN=<hex>,
		// O=<hex>, C=RU". A name that fails to parse throws IllegalArgumentException from inside
		// the constructor.
		x500subject = new X500Principal(subject.getName());
	}

	protected void createX500Issuer()
	{
		x500issuer = new X500Principal(issuer.getName());
	}

	public X509Certificate getCert()
	{
		return this.cert;
	}

	public int getBasicConstraints()
	{
		return cert.getBasicConstraints();
	}

	public int getVersion()
	{
		return cert.getVersion();
	}

	public void checkValidity()
	throws
		CertificateExpiredException,
		CertificateNotYetValidException
	{
		cert.checkValidity();
	}

	public byte[] getSigAlgParams()
	{
		return cert.getSigAlgParams();
	}

	public byte[] getSignature()
	{
		return cert.getSignature();
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException
	{
		return cert.getTBSCertificate();
	}

	public boolean[] getIssuerUniqueID()
	{
		return cert.getIssuerUniqueID();
	}

	public boolean[] getKeyUsage()
	{
		return cert.getKeyUsage();
	}

	public boolean[] getSubjectUniqueID()
	{
		return cert.getSubjectUniqueID();
	}

	public String getSigAlgName()
	{
		return cert.getSigAlgName();
	}

	public String getSigAlgOID()
	{
		return cert.getSigAlgOID();
	}

	public BigInteger getSerialNumber()
	{
		return cert.getSerialNumber();
	}

	public Principal getIssuerDN()
	{
		// This returns the replacement issuer principal, not the wrapped certificate's own issuer
		// DN.
		return issuer;
	}

	public Principal getSubjectDN()
	{
		// This returns the Basis2kSubject built from the key and serial number, not the wrapped
		// certificate's subject DN.
		return subject;
	}

	/**
	 * @see java.security.cert.X509Certificate#getIssuerAlternativeNames()
	 */
	public Collection getIssuerAlternativeNames()
			throws CertificateParsingException
	{
		return cert.getIssuerAlternativeNames();
	}

	/**
	 * @see java.security.cert.X509Certificate#getSubjectAlternativeNames()
	 */
	public Collection getSubjectAlternativeNames()
			throws CertificateParsingException
	{
		return cert.getSubjectAlternativeNames();
	}

	public Date getNotAfter()
	{
		return cert.getNotAfter();
	}

	public Date getNotBefore()
	{
		return cert.getNotBefore();
	}

	/**
	 * @see java.security.cert.X509Certificate#checkValidity(Date)
	 */
	public void checkValidity(Date date)
			throws CertificateExpiredException, CertificateNotYetValidException
	{
		cert.checkValidity(date);
	}

	/**
	 * @see java.security.cert.X509Certificate#getExtendedKeyUsage()
	 */
	public List getExtendedKeyUsage() throws CertificateParsingException
	{
		return cert.getExtendedKeyUsage();
	}

	/**
	 * @see java.security.cert.X509Extension#getCriticalExtensionOIDs()
	 */
	public Set getCriticalExtensionOIDs()
	{
		return cert.getCriticalExtensionOIDs();
	}

	/**
	 * @see java.security.cert.X509Extension#getNonCriticalExtensionOIDs()
	 */
	public Set getNonCriticalExtensionOIDs()
	{
		return cert.getNonCriticalExtensionOIDs();
	}

	public X500Principal getIssuerX500Principal()
	{
		return x500issuer;
	}

	public X500Principal getSubjectX500Principal()
	{
		return x500subject;
	}

	public int hashCode()
	{
		// Hashing the wrapped certificate keeps this consistent with equals, which also compares
		// wrapped certificates.
		return cert.hashCode();
	}

	public byte[] getEncoded() throws CertificateEncodingException
	{
		return cert.getEncoded();
	}

	public boolean equals(Object another)
	{
		// Another wrapper is unwrapped so that the two inner certificates are compared. Any other
		// argument is passed directly to the inner certificate's equals, so a wrapper counts as
		// equal to the plain certificate it wraps.
		if (another instanceof Basis2kCertificate)
		{
			return cert.equals(((Basis2kCertificate)another).getCert());
		}
		else
		{
			return cert.equals(another);
		}
	}

	public String toString()
	{
		return cert.toString();
	}

	public PublicKey getPublicKey()
	{
		// This returns the Basis2kPublicKey built in the constructor rather than
		// cert.getPublicKey().
		return this.publicKey;
	}

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
	{
		// The signature check runs on the wrapped certificate, using whatever key the caller
		// passes in.
		cert.verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
	{
		cert.verify(key, sigProvider);
	}

	public boolean hasUnsupportedCriticalExtension()
	{
		return cert.hasUnsupportedCriticalExtension();
	}

	public byte[] getExtensionValue(String oid)
	{
		return cert.getExtensionValue(oid);
	}

}
