/*
 * A mutable handle object that serves as an algorithm parameter spec, a public key and a private
 * key all at once. Callers assign its public fields directly. Both getAlgorithm and getFormat
 * report "SKS", and getEncoded hands out the token array.
 */
package com.taltavia.gss;

public
class IDUPHandle
implements
	java.security.spec.AlgorithmParameterSpec,
	java.security.PublicKey,
	java.security.PrivateKey
{
	public int hEnv;
	public int hSKS;

	public String db_user;
	public String db_passwd;
	public String db_host;

	public String CAD;

	public byte [] token;

	public IDUPHandle()
	{
		db_user	= null;
		db_passwd	= null;
		db_host	= null;

		CAD		= null;

		// Starting with an empty array rather than null means getEncoded returns a non-null value
		// until a caller assigns null to token.
		token	= new byte[0];

		pin		= null;
		passwd	= null;

		signer		= null;
		issuer		= null;
	}

	public String getAlgorithm()
	{
		return "SKS";
	}

	public byte [] getEncoded()
	{
		return token;
	}

	public String getFormat()
	{
		return "SKS";
	}

	public String pin;
	public String passwd;

	public String signer;	// Информация о подписанте (субъект сертификата)
	public String issuer;	// Информация об УЦ (издатель сертификата)
	public int    version;	// версия сертификата

	public long signTime;

	public String toString()
	{
		return "IDUPHandle: user=" + db_user + ", host=" + db_host + ", CAD=" + CAD;
	}
}
