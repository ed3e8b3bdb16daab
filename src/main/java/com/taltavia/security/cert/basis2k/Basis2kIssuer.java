/*
 * A principal with one constant distinguished name. Any two instances are equal, and each hashes
 * to that name's hash.
 */
package com.taltavia.security.cert.basis2k;

import java.security.Principal;

public class Basis2kIssuer implements Principal
{
	private static final String NAME = "CN=Examplebank, C=RU";

	public Basis2kIssuer()
	{
	}

	public String getName()
	{
		return toString();
	}

	public boolean equals(Object another)
	{
		return (another instanceof Basis2kIssuer);
	}

	public int hashCode()
	{
		return NAME.hashCode();
	}

	public String toString()
	{
		return NAME;
	}
}
