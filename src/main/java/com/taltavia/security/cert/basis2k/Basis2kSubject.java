/*
 * Builds a principal name from a certificate as "CN=" plus hex of the encoded public key after its
 * first 12 bytes, then ", O=" plus the serial number's bytes in reverse order, then ", C=RU". Two
 * instances are equal when their names are equal.
 */
package com.taltavia.security.cert.basis2k;

import java.security.Principal;
import java.security.cert.X509Certificate;

public class Basis2kSubject implements Principal
{
	private String name = null;

	public Basis2kSubject(X509Certificate cert)
	{
		generateName(cert);
	}
	
	public String getName()
	{
		return toString();
	}

	public boolean equals(Object another)
	{
		return (another instanceof Basis2kSubject) && name.equals(((Basis2kSubject)another).name);
	}

	public int hashCode()
	{
		return name.hashCode();
	}

	public String toString()
	{
		return name;
	}

	private String generateName(X509Certificate cert)
	{
		StringBuilder sb = new StringBuilder("CN=");
		
		byte[] pk = cert.getPublicKey().getEncoded();
		// The loop skips the first 12 bytes of the encoding. A 20-byte encoding therefore gives 8
		// bytes, which is 16 hex digits. For a Byte argument, %02X prints negative values
		// unsigned, so -1 prints as "FF".
		for (int i = 12; i < pk.length; i++)
		{
			sb.append(String.format("%02X", pk[i]));
		}
		
		sb.append(", O=");
		
		byte[] sn = cert.getSerialNumber().toByteArray();
		// The bytes are walked from last to first. For example, serial 0x0102 gives toByteArray
		// {01, 02}, which prints as "0201".
		for (int i = sn.length - 1; i >= 0; i--)
		{
			sb.append(String.format("%02X", sn[i]));
		}
		
		sb.append(", C=RU");
	
		name = sb.toString();
		
		return name;
	}
}
