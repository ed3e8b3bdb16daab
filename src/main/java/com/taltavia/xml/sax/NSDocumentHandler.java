package com.taltavia.xml.sax;

import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Receive notification of document events, with namespaces resolved.
 * <p>
 * Like the SAX 1.0 DocumentHandler interface, except that elements are reported with their
 * namespace, prefix, local part and qualified name, and their attributes as an NSAttributeList.
 * A null namespace means the name is in no namespace; a null prefix means the name has none.
 * </p>
 *
 * @see com.taltavia.xml.sax.NamespaceAdapter
 * @see com.taltavia.xml.sax.NSAttributeList
 */
public interface NSDocumentHandler
{
	/**
	 * Receive an object for locating the origin of document events.
	 *
	 * @param locator An object that can return the location of
	 *                any document event.
	 */
	public void setDocumentLocator(Locator locator);

	/**
	 * Receive notification of the beginning of a document.
	 *
	 * @exception org.xml.sax.SAXException Any SAX exception, possibly
	 *            wrapping another exception.
	 */
	public void startDocument() throws SAXException;

	/**
	 * Receive notification of the end of a document.
	 *
	 * @exception org.xml.sax.SAXException Any SAX exception, possibly
	 *            wrapping another exception.
	 */
	public void endDocument() throws SAXException;

	/**
	 * Receive notification of the beginning of an element.
	 * <p>
	 * The attribute list may be reused by the caller once this method
	 * returns; copy it to keep it.
	 * </p>
	 *
	 * @param namespace The namespace of the element, or null.
	 * @param prefix The prefix of the element name, or null.
	 * @param localName The element name without its prefix.
	 * @param qName The element name as written.
	 * @param atts The attributes attached to the element, if any.
	 * @exception org.xml.sax.SAXException Any SAX exception, possibly
	 *            wrapping another exception.
	 */
	public void startElement(
		String namespace,
		String prefix,
		String localName,
		String qName,
		NSAttributeList atts)
		throws SAXException;

	/**
	 * Receive notification of the end of an element.
	 *
	 * @param namespace The namespace of the element, or null.
	 * @param prefix The prefix of the element name, or null.
	 * @param localName The element name without its prefix.
	 * @param qName The element name as written.
	 * @exception org.xml.sax.SAXException Any SAX exception, possibly
	 *            wrapping another exception.
	 */
	public void endElement(
		String namespace,
		String prefix,
		String localName,
		String qName)
		throws SAXException;

	/**
	 * Receive notification of character data.
	 *
	 * @param ch The characters from the XML document.
	 * @param start The start position in the array.
	 * @param length The number of characters to read from the array.
	 * @exception org.xml.sax.SAXException Any SAX exception, possibly
	 *            wrapping another exception.
	 */
	public void characters(char[] ch, int start, int length)
		throws SAXException;

	/**
	 * Receive notification of ignorable whitespace in element content.
	 *
	 * @param ch The characters from the XML document.
	 * @param start The start position in the array.
	 * @param length The number of characters to read from the array.
	 * @exception org.xml.sax.SAXException Any SAX exception, possibly
	 *            wrapping another exception.
	 */
	public void ignorableWhitespace(char[] ch, int start, int length)
		throws SAXException;

	/**
	 * Receive notification of a processing instruction.
	 *
	 * @param target The processing instruction target.
	 * @param data The processing instruction data, or null if
	 *        none was supplied.
	 * @exception org.xml.sax.SAXException Any SAX exception, possibly
	 *            wrapping another exception.
	 */
	public void processingInstruction(String target, String data)
		throws SAXException;
}
