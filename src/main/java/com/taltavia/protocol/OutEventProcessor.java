/*
 * An event processor for outgoing traffic over a URLConnection that it is given and exposes,
 * reading back ResponseEvent replies.
 */
package com.taltavia.protocol;

import com.taltavia.appmod.ResponseEvent;

import java.io.IOException;
import java.net.URLConnection;

public interface OutEventProcessor extends EventProcessor
{

	public void init(URLConnection oCon);
	public URLConnection getConnection();

	public ResponseEvent receiveOutEvent() throws IOException;

}
