/*
 * Presents an IDUPHandle as a java.security Certificate. Callers must first attach the handle with
 * setIdupHandle. After that, the encoded form, public key, issuer, subject and version are all
 * read straight from the handle's fields. The serial number and validity dates come from private
 * fields, which the code shown here never assigns.
 */
package com.taltavia.gss;

import com.taltavia.tools.Syslog;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Date;

public class SKSCertificate extends java.security.cert.Certificate
{

	private byte[] cert = null;

	private String issuer = null;
	private String subject = null;
	private String serialNumber = null;
	private Date validFrom = null;
	private Date validTo = null;
	private String version = null;

    private IDUPHandle idupHandle;

	protected SKSCertificate(String type)
	{
		super(type);
	    Syslog.dbg(10, "SKSCertificate::SKSCertificate <- " + type + ":");
	}

	public byte[] getEncoded()
	{
	    Syslog.dbg(10, "SKSCertificate::getEncoded:");
		// There is no null check here, unlike getIssuer, so calling this before setIdupHandle
		// throws NullPointerException.
		return idupHandle.getEncoded();
	}

	public String toString()
	{
	    Syslog.dbg(10, "SKSCertificate::toString:");
		return "SKSCertificate:" + cert;
	}

	public void verify(PublicKey key)
	throws
		CertificateException,
		NoSuchAlgorithmException,
		InvalidKeyException,
		NoSuchProviderException,
		SignatureException
	{
	    Syslog.dbg(10, "SKSCertificate::verify <- publicKey=" + key + ":");
		throw new CertificateException("Not implemented yet.");
	}

	public void verify(PublicKey key, String provider)
	throws
		CertificateException,
		NoSuchAlgorithmException,
		InvalidKeyException,
		NoSuchProviderException,
		SignatureException
	{
	    Syslog.dbg(10, "SKSCertificate::verify <- publicKey=" + key + ", provider=" + provider + ":");
		throw new CertificateException("Not implemented yet.");
	}

	public PublicKey getPublicKey()
	{
	    Syslog.dbg(10, "SKSCertificate::getPublicKey:");
		// This returns the handle object itself, since IDUPHandle implements PublicKey. The result
		// is null until setIdupHandle has been called.
		return idupHandle;
	}

	public void setIdupHandle(IDUPHandle handle)
	{
	    idupHandle = handle;
	}

	public String getIssuer()
	{
	    if (idupHandle == null) return null;
	    return idupHandle.issuer;
	}

	public String getSubject()
	{
	    if (idupHandle == null) return null;
	    return idupHandle.signer;
	}

	public String getSerialNumber()
	{
	    return serialNumber;
	}

	public Date getValidFrom()
	{
	    return validFrom;
	}

	public Date getValidTo()
	{
	    return validTo;
	}

	public String getVersion()
	{
	    // With no handle the result is the fixed text "0". Otherwise the int field becomes decimal
	    // text, so version 3 gives "3".
	    if (idupHandle == null) return "0";
	    return "" + idupHandle.version;
	}
}
