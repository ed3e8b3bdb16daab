/*
 * A Basis2000PublicKey built from a certificate, with a static test that inspects the
 * certificate's key algorithm name.
 */
package com.taltavia.security.cert.basis2k;

import com.taltavia.security.x509b2k.Basis2000PublicKey;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

public class Basis2kPublicKey extends Basis2000PublicKey
{
	public Basis2kPublicKey(Certificate cert) throws CertificateEncodingException
	{
		super(cert);
	}

	public static boolean isBasis2kPublicKey(Certificate cert)
	{
		// This returns true only when the certificate's public key reports exactly this fixed
		// algorithm string.
		return "".equals(cert.getPublicKey().getAlgorithm());
	}
}
