package com.taltavia.xml.sax;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * A source of namespace-aware document events, such as a NamespaceAdapter over a parser and its
 * input.
 *
 * @see com.taltavia.xml.sax.NamespaceAdapter
 */
public interface SAXEventProducer
{
	/**
	 * Register the handler that receives the events of the next start().
	 *
	 * @param handler The namespace document handler.
	 */
	public void setDocumentHandler(NSDocumentHandler handler);

	/**
	 * Produce the events of the whole document, in order, to the
	 * registered handler.
	 *
	 * @exception java.io.IOException If any IO error occurs.
	 * @exception org.xml.sax.SAXException Any SAX exception, possibly
	 *            wrapping another exception.
	 */
	public void start() throws SAXException, IOException;
}
