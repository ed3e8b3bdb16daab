/*
 * A contract for components that are configured from Properties and pass DseEvent objects onward,
 * reporting failures as IOException.
 */
package com.taltavia.protocol;

import com.taltavia.base.DseEvent;

import java.io.IOException;
import java.util.Properties;

public
interface EventProcessor
{

	public void setProperties(Properties props) throws IOException;

	/**
	 * Sends event to system.
	 */
	public void sendEvent(DseEvent event) throws IOException;

}
