/*
 * An event processor for incoming traffic, set up from an IOBean, that reads InEvent objects and
 * reports errors.
 */
package com.taltavia.protocol;

import com.taltavia.base.InEvent;

import java.io.IOException;

public
interface InEventProcessor extends EventProcessor
{

	public void init(IOBean oIOBean) throws IOException;

	public InEvent receiveInEvent() throws IOException;

	public void sendError(Throwable e);

}
