package com.taltavia.xml.sax;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An error handler that makes every error stop the parse.
 * <p>
 * Recoverable errors, such as a document that does not match its DTD or schema, are thrown like
 * fatal ones, as the raw SAXParseException the parser reported, so its line and column reach the
 * caller of parse(). A parser left with no error handler would only print them and go on.
 * Warnings do not stop the parse; they are logged.
 * </p>
 *
 * @see com.taltavia.xml.util.XMLParserPool
 */
public class RawErrorHandler implements ErrorHandler
{
	private static Logger logger = LoggerFactory.getLogger(RawErrorHandler.class);

	public RawErrorHandler()
	{
	}

	// Warning events
	public void warning(SAXParseException exception) throws SAXException
	{
		if (logger.isWarnEnabled())
			logger.warn(location(exception) + exception.getMessage());
	}

	// Recoverable errors
	public void error(SAXParseException exception) throws SAXException
	{
		throw exception;
	}

	// Nonrecoverable errors
	public void fatalError(SAXParseException exception) throws SAXException
	{
		throw exception;
	}

	/**
	 * Gives "systemId:line:column: " with whatever parts the exception has.
	 */
	private static String location(SAXParseException exception)
	{
		StringBuffer buf = new StringBuffer();
		if (exception.getSystemId() != null)
		{
			buf.append(exception.getSystemId()).append(':');
		}
		buf.append(exception.getLineNumber()).append(':');
		buf.append(exception.getColumnNumber()).append(": ");
		return buf.toString();
	}
}
