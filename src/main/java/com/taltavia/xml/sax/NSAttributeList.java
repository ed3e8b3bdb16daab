package com.taltavia.xml.sax;

/**
 * The attributes of one element, with their namespaces.
 * <p>
 * Like the SAX 1.0 AttributeList, but each attribute also carries its prefix, its local part and
 * the namespace its prefix is bound to. Unprefixed attributes have a null prefix and a null
 * namespace. Namespace declarations (xmlns and xmlns:*) stay in the list.
 * </p>
 *
 * @see com.taltavia.xml.sax.NSDocumentHandler#startElement
 */
public interface NSAttributeList
{
	/**
	 * Return the number of attributes in this list.
	 *
	 * @return The number of attributes in the list.
	 */
	public int getLength();

	/**
	 * Return the qualified name (prefix included) of an attribute in this
	 * list (by position).
	 *
	 * @param i The index of the attribute in the list (starting at 0).
	 * @return The name of the indexed attribute, or null
	 *         if the index is out of range.
	 */
	public String getName(int i);

	/**
	 * Return the type of an attribute in the list (by position):
	 * "CDATA", "ID", "IDREF", ... as in the SAX 1.0 AttributeList.
	 *
	 * @param i The index of the attribute in the list (starting at 0).
	 * @return The attribute type as a string, or
	 *         null if the index is out of range.
	 */
	public String getType(int i);

	/**
	 * Return the value of an attribute in the list (by position).
	 *
	 * @param i The index of the attribute in the list (starting at 0).
	 * @return The attribute value as a string, or
	 *         null if the index is out of range.
	 */
	public String getValue(int i);

	/**
	 * Return the type of an attribute in the list (by qualified name).
	 *
	 * @param name The name of the attribute, prefix included.
	 * @return The attribute type as a string, or null if no
	 *         such attribute exists.
	 */
	public String getType(String name);

	/**
	 * Return the value of an attribute in the list (by qualified name).
	 *
	 * @param name The name of the attribute, prefix included.
	 * @return The attribute value as a string, or null if
	 *         no such attribute exists.
	 */
	public String getValue(String name);

	/**
	 * Get the NS prefix portion of the i'th attribute.
	 *
	 * @param i The index of the attribute.
	 * @return The prefix, or null if the name has none or the index
	 *         is out of range.
	 */
	public String getPrefix(int i);

	/**
	 * Get the local part (without prefix) of the i'th attribute.
	 *
	 * @param i The index of the attribute.
	 * @return The local part, or null if the index is out of range.
	 */
	public String getLocalPart(int i);

	/**
	 * Get the namespace to which the i'th attribute belongs, if any.
	 *
	 * @param i The index of the attribute.
	 * @return The namespace URI, or null if the attribute is in no
	 *         namespace or the index is out of range.
	 */
	public String getNamespace(int i);
}
