/*
 * Supplies a pair of input and output streams together with their character encoding name.
 */
package com.taltavia.protocol;

import java.io.InputStream;
import java.io.OutputStream;

public
interface IOBean
{

	public InputStream getInput();
	public OutputStream getOutput();
	public String getEncoding();

}
