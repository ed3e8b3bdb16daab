package com.taltavia.xml.sax;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.LocatorImpl;
import org.xml.sax.helpers.ParserFactory;

/**
 * Utility that turns any normal SAX 1.0 parser into a SAX 2.0 NS-aware parser.
 * <p>
 * The NS SAX 2.0 support contains two interfaces:
 * 
 * <ol>
 * <li>NSDocumentHandler
 * <li>NSAttributeList
 * </ol>
 * 
 * The NSAttributeList in turn is used in this NSDocumentHandler method:
 * 
 * <ol>
 * <li>startElement()
 * </ol>
 * 
 * <p>
 * The NSDocumentHandler interface is like the SAX-1.0 DocumentHandler interface
 * except it combines elements and attributes with namespaces.
 * </p>
 */
public class NamespaceAdapter implements DocumentHandler, ErrorHandler, SAXEventProducer
{

	protected NSDocumentHandler handler;
	protected ErrorHandler errorHandler = null;
	protected Stack elementStack;
	protected NSAttributeListImpl attlist;
	/**
	 * Starts as an empty LocatorImpl so that namespace errors raised before setDocumentLocator
	 * still carry a locator.
	 */
	protected Locator lastLocator = new LocatorImpl();
	protected Parser parser;
	protected InputSource source;

	// For the ElementInfo
	// ----------------------------------------------
	private static class ElementInfo
	{

		/**
		 * Stays null for an unprefixed name; it is never "".
		 */
		String prefix = null;
		String localPart;
		String namespace = null;
		String qname;
		/**
		 * Maps each prefix declared on this element, with "" for the default, to the value as
		 * written; empty values are kept.
		 */
		Hashtable xmlns;

		ElementInfo(String name)
		{
			qname = name;
			xmlns = new Hashtable();
		}

		void put(String prefix, String namespace)
		{
			xmlns.put(prefix, namespace);
		}

		String get(String prefix)
		{
			return (String) xmlns.get(prefix);
		}

	}

	// end of ElementInfo
	// --------------------------------------------------------------

	// Constructors
	// ------------------------------------------------------------------

	/**
	 * Create a new NamespaceAdapter wrapping the DEFAULT SAX PARSER.
	 */
	public NamespaceAdapter()
		throws
			ClassNotFoundException,
			IllegalAccessException,
			InstantiationException,
			ClassCastException
	{
		// ParserFactory.makeParser() picks the class named by the org.xml.sax.parser system
		// property and throws if it is unset or cannot be loaded.
		this(ParserFactory.makeParser());
	}

	/**
	 * Create a new NamespaceAdapter with a specific SAX parser.
	 * @param saxParserName The SAX parser to use.
	 */
	public NamespaceAdapter(String saxParserName)
		throws
			ClassNotFoundException,
			IllegalAccessException,
			InstantiationException,
			ClassCastException
	{
		this(ParserFactory.makeParser(saxParserName));
	}

	/**
	 * Create a new NamespaceAdapter wrapping a specific SAX parser.
	 * <p>
	 * For efficiency, each of your applications should construct a single
	 * NamespaceAdapter and always reuse it.
	 * </p>
	 * @param base The SAX parser to use.
	 */
	public NamespaceAdapter(Parser base)
	{
		// The adapter registers itself as the parser's document and error handler. Setting either
		// directly on the wrapped parser afterwards bypasses namespace processing.
		parser = base;
		parser.setDocumentHandler(this);
		parser.setErrorHandler(this);
		elementStack = new Stack();
		// The initial capacity of 10 is only a hint; startElement grows the list as needed.
		attlist = new NSAttributeListImpl(10);
	}

	// SAXEventProducer Implementation
	// --------------------------------------------------------------

	/**
	 * SAX parse the document from the given input source.
	 *
	 * @exception java.io.IOException If any IO error occurs.
	 * @exception org.xml.sax.SAXException Any SAX exception, possibly
	 *            wrapping another exception.
	 * @see org.xml.sax.EntityResolver
	 * @see org.xml.sax.InputSource
	 * @see #parse(java.lang.String)
	 */
	public void parse(InputSource source)
		throws SAXException, IOException
	{
		parser.parse(source);
	}

	/**
	 * SAX parse the document from a system identifier (URI).
	 *
	 * <p>If you do not supply an entity resolver, the SAX parser must
	 * be able to resolve the system identifier itself, which requires
	 * that it be a fully-qualified URI.</p>
	 *
	 * @exception java.io.IOException If any IO error occurs.
	 * @exception org.xml.sax.SAXException Any SAX exception, possibly
	 *            wrapping another exception.
	 * @see #parse(org.xml.sax.InputSource)
	 */
	public void parse(String systemId)
		throws SAXException, IOException
	{
		parser.parse(systemId);
	}

	/**
	 * Set the input source for the document.
	 * <p>
	 * This is the input source that this adapter will parse when
	 * {@link #start} is called.
	 * </p>
	 *
	 * <p>If you do not supply an entity resolver, the SAX parser must
	 * be able to resolve the system identifier itself, which requires
	 * that it be a fully-qualified URI.</p>
	 *
	 * @see #start
	 */
	public void setInputSource(InputSource src)
	{
		this.source = src;
	}

	/**
	 * @see com.taltavia.xml.sax.SAXEventProducer#start()
	 */
	public void start() throws SAXException, IOException
	{
		// Parses whatever setInputSource last stored, and the field is never cleared. Without a
		// prior setInputSource, null is handed to the parser.
		parser.parse(source);
	}

	// end of SAXEventProducer implementation
	// ----------------------------------------------------------

	/**
	 * Allow an application to register the namespace document handler.
	 * <p>
	 * If no handler is registered, document events are ignored.
	 * </p>
	 *
	 * @param handler The namespace document handler.
	 */
	public void setDocumentHandler(NSDocumentHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * Allow an application to register a DTD event handler.
	 *
	 * <p>If the application does not register a DTD handler, all DTD
	 * events reported by the SAX parser will be silently ignored.</p>
	 *
	 * <p>Applications may register a new or different handler in the
	 * middle of a parse, and the SAX parser must begin using the new
	 * handler immediately.</p>
	 *
	 * @param handler The DTD handler.
	 */
	public void setDTDHandler(DTDHandler handler)
	{
		parser.setDTDHandler(handler);
	}

	/**
	 * Allow an application to register a custom entity resolver.
	 *
	 * <p>If the application does not register an entity resolver, the
	 * SAX parser will resolve system identifiers and open connections
	 * to entities itself (this is the default behaviour implemented in
	 * HandlerBase).</p>
	 *
	 *
	 * <p>Applications may register a new or different resolver in the
	 * middle of a parse, and the SAX parser must begin using the new
	 * resolver immediately.</p>
	 *
	 * @param resolver The object for resolving entities.
	 * @see org.xml.sax.EntityResolver
	 */
	public void setEntityResolver(EntityResolver resolver)
	{
		parser.setEntityResolver(resolver);
	}

	/**
	 * Allow an application to register an error event handler.
	 *
	 * <p>If the application does not register an error handler, all
	 * error events reported by the SAX parser will be silently
	 * ignored; however, normal processing may not continue.  It is
	 * highly recommended that all SAX applications implement an
	 * error handler to avoid unexpected bugs.</p>
	 *
	 * <p>Applications may register a new or different handler in the
	 * middle of a parse, and the adapter will begin using the new
	 * handler immediately.</p>
	 *
	 * @param handler The error handler.
	 */
	public void setErrorHandler(ErrorHandler handler)
	{
		// Stored here rather than passed to the parser, because the adapter stays the parser's
		// error handler. Parser errors and the adapter's own namespace errors both reach this
		// handler.
		errorHandler = handler;
	}

	/**
	 * Allow an application to request a locale for errors and warnings.
	 *
	 * <p>SAX parsers are not required to provide localisation for errors
	 * and warnings; if they cannot support the requested locale,
	 * however, they must throw a SAX exception.  Applications may
	 * not request a locale change in the middle of a parse.</p>
	 *
	 * @param locale A Java Locale object.
	 * @exception org.xml.sax.SAXException Throws an exception
	 *            (using the previous or default locale) if the
	 *            requested locale is not supported.
	 * @see org.xml.sax.SAXException
	 * @see org.xml.sax.SAXParseException
	 */
	public void setLocale(Locale locale) throws SAXException
	{
		parser.setLocale(locale);
	}

	/**
	 * Receive notification of the beginning of an element.
	 *
	 * <p>Here we must determine the namespace to which the element belongs.
	 * </p>
	 *
	 * @param name The element type name.
	 * @param atts The attributes attached to the element, if any.
	 * @exception org.xml.sax.SAXException Any SAX exception, possibly
	 *            wrapping another exception.
	 * @see com.taltavia.xml.sax.NSDocumentHandler#startElement
	 */
	public void startElement(String name, AttributeList atts)
		throws SAXException
	{
		// Handle the xmlns attributes
		ElementInfo einfo = new ElementInfo(name);
		// Namespace declarations are collected before the element's own name is resolved, so a
		// prefix declared on this element applies to its name and its attributes. The default
		// declaration is stored under the key "".
		for (int i = 0; i < atts.getLength(); i++)
		{
			String aname = atts.getName(i);
			if (aname.equals("xmlns"))
			{
				// xmlns="" is kept as an empty string, which searchForNamespace turns into null.
				// This undeclares the default namespace for this scope.
				einfo.put("", atts.getValue(i));
			}
			else if (aname.startsWith("xmlns:"))
			{
				// substring(6) drops the six characters of "xmlns:". For example, "xmlns:a" stores
				// its value under the prefix "a".
				einfo.put(aname.substring(6).intern(), atts.getValue(i));
			}
		}
		// Pushed before any lookup, because searchForNamespace scans the stack and must see this
		// element's declarations.
		elementStack.push(einfo);

		// Find the proper namespace for this element.
		int index = name.indexOf(':');
		// An unprefixed element takes the innermost default declaration. If there is none, its
		// namespace is null and no error is raised.
		if (index < 0)
		{
			einfo.prefix = null;
			einfo.localPart = name;
			einfo.namespace = searchForNamespace("");
		}
		else
		{
			einfo.prefix = name.substring(0, index).intern();
			einfo.localPart = name.substring(index + 1).intern();
			if (einfo.prefix.length() == 0)
			{
				// Reported through error(), which only forwards to a registered handler. Unless
				// that handler throws, the element is still reported, with an empty prefix.
				error(new SAXParseException("No prefix: `" + name + "'." ,
					lastLocator));
			}
			if (einfo.localPart.length() == 0)
			{
				error(new SAXParseException("No localPart: `"
					+ name
					+ "'." ,
					lastLocator));
			}
			// An undeclared prefix is reported as an error and leaves the namespace null.
			einfo.namespace = searchForNamespace(einfo.prefix);
		}

		// Now take care of the attributes.
		int alen = atts.getLength();
		// The same list object is reused for every element, so a handler that keeps the list past
		// its startElement call sees it emptied and refilled. A lasting copy can be taken with the
		// NSAttributeListImpl(NSAttributeList) constructor.
		attlist.removeAll();
		attlist.ensureCapacity(alen);
		for (int i = 0; i < alen; i++)
		{
			String aname = atts.getName(i);
			int ind = aname.indexOf(':');

			// Unprefixed attributes get a null namespace, not the default namespace. A plain
			// "xmlns" attribute also lands here.
			if (ind < 0)
			{
				// Attribute has no namespace and no prefix.
				attlist.addAttribute(
					null,
					null,
					aname,
					aname,
					atts.getType(i),
					atts.getValue(i));
			}
			else
			{
				// Attribute has a namespace and prefix.
				String prefix = aname.substring(0, ind).intern();
				String localPart = aname.substring(ind + 1).intern();
				if (prefix.length() == 0)
					error(new SAXParseException("No prefix: `"
						+ aname
						+ "'." ,
						lastLocator));
				if (localPart.length() == 0)
					error(new SAXParseException("No localPart: `"
						+ aname
						+ "'." ,
						lastLocator));
				// Declarations such as "xmlns:a" stay in the list. Their prefix "xmlns" resolves
				// to null without an error.
				attlist.addAttribute(
					searchForNamespace(prefix),
					prefix,
					localPart,
					aname,
					atts.getType(i),
					atts.getValue(i));
			}
		}

		// Without a handler the stack is still maintained, so scopes stay balanced if a handler is
		// registered later.
		if (handler != null)
			handler.startElement(
				einfo.namespace,
				einfo.prefix,
				einfo.localPart,
				einfo.qname,
				attlist);
	}

	/**
	 * Receive notification of the end of an element.
	 *
	 * <p>The NamespaceAdapter first ends the mappings that were started
	 * with this element and then invokes the user's endElement method.
	 * If the name does not match the innermost open element, the event
	 * is ignored.</p>
	 *
	 * @param name The element type name
	 * @exception org.xml.sax.SAXException Any SAX exception, possibly
	 *            wrapping another exception.
	 * @see com.taltavia.xml.sax.NSDocumentHandler#endElement
	 */
	public void endElement(String name) throws SAXException
	{
		// An end event with no open element is dropped.
		if (elementStack.empty())
		{
			return;
		}
		ElementInfo einfo = (ElementInfo) elementStack.peek();
		// On a name mismatch the event is dropped and the element stays on the stack, so its
		// declarations remain in scope.
		if (!einfo.qname.equals(name))
		{
			return;
		}
		// Popped before the handler runs, so lookups made from the handler's endElement no longer
		// see this element's declarations.
		elementStack.pop();

		if (handler != null)
			handler.endElement(
				einfo.namespace,
				einfo.prefix,
				einfo.localPart,
				einfo.qname);
	}

	/**
	 * Search for a namespace for the prefix given.
	 * <p>
	 * Searches the element stack for namespace declarations of the prefix
	 * given, innermost scope first.
	 * </p>
	 * <p>
	 * This method handles the special namespaces named <b>"xmlns"</b> (which
	 * has no namespace) and <b>"xml"</b> (whose namespace is, by definition,
	 * <b>"http://www.w3.org/XML/1998/namespace"</b>).
	 * </p>
	 * @param prefix The prefix to look for.
	 * @return The namespace associated with the prefix given or
	 *         <code>null</code> if the namespace is not found.
	 * @exception SAXException If the error handler rejects a prefix that is
	 *            never declared.
	 */
	public String searchForNamespace(String prefix) throws SAXException
	{
		// These two prefixes are checked before the stack, so a document declaration cannot rebind
		// them.
		if (prefix.equals("xmlns"))
			return null;
		else if (prefix.equals("xml"))
			return "http://www.w3.org/XML/1998/namespace";
		else
		{
			// Stack extends Vector; the loop holds its lock so size() and elementAt(i) stay
			// consistent.
			synchronized (elementStack)
			{
				// The top of the Stack is its last element, so scanning from size()-1 down finds
				// the innermost declaration first.
				for (int i = elementStack.size() - 1; i >= 0; i--)
				{
					ElementInfo einfo = (ElementInfo) elementStack.elementAt(i);
					String namespace = einfo.get(prefix);
					// The first declaration found wins, even an empty one. An inner xmlns=""
					// therefore hides an outer default.
					if (namespace != null)
					{
						// Return namespace, unless it is empty string. :-)
						return (namespace.length() == 0) ? null : namespace;
					}
				}
			}

			// Handle default
			if (prefix.length() == 0)
				return null;

			// Only a non-empty prefix with no declaration gets here; an undeclared default returns
			// null silently above.
			error(new SAXParseException("No namespace declaration for prefix `"
				+ prefix
				+ "'." ,
				lastLocator));
			// Reached only when the error handler returns normally.
			return null;
		}
	}

	/**
	 * Holds one NSAttribute per attribute in insertion order. Only startElement fills the shared
	 * instance, clearing it first.
	 */
	static class NSAttributeListImpl implements NSAttributeList
	{
		Vector values;

		public NSAttributeListImpl(int len)
		{
			values = new Vector(len);
		}

		/**
		 * Copies every entry into fresh NSAttribute objects, so the copy is unaffected when the
		 * source list is later cleared.
		 */
		public NSAttributeListImpl(NSAttributeList atts)
		{
			int len = atts.getLength();
			this.values = new Vector(len);
			for (int i = 0; i < len; i++)
			{
				this.values.addElement(
					new NSAttribute(
						atts.getNamespace(i),
						atts.getPrefix(i),
						atts.getLocalPart(i),
						atts.getName(i),
						atts.getType(i),
						atts.getValue(i)));
			}
		}

		// NSAttributeList Implementation
		// ----------------------------------------------------------
		/**
		 * Return the number of attributes in this list.
		 * 
		 * <p>The SAX parser may provide attributes in any
		 * arbitrary order, regardless of the order in which they were
		 * declared or specified.  The number of attributes may be
		 * zero.</p>
		 *
		 * @return The number of attributes in the list.
		 * @see org.xml.sax.AttributeList#getName(int)
		 * @see org.xml.sax.AttributeList#getType(int)
		 * @see org.xml.sax.AttributeList#getValue(int)
		 */
		public int getLength()
		{
			return values.size();
		}

		/**
		 * Return the name of an attribute in this list (by position).
		 *
		 * <p>The names must be unique: the SAX parser shall not include the
		 * same attribute twice.  Attributes without values (those declared
		 * #IMPLIED without a value specified in the start tag) will be
		 * omitted from the list.</p>
		 *
		 * <p>If the attribute name has a namespace prefix, the prefix
		 * will still be attached.</p>
		 *
		 * @param i The index of the attribute in the list (starting at 0).
		 * @return The name of the indexed attribute, or null
		 *         if the index is out of range.
		 * @see #getLength
		 */
		public String getName(int i)
		{
			if (i >= values.size())
				return null;
			return ((NSAttribute) values.elementAt(i)).qname;
		}

		/**
		 * Return the type of an attribute in the list
		 * (by position).
		 * 
		 * <p>The attribute type is one of the strings "CDATA", "ID",
		 * "IDREF", "IDREFS", "NMTOKEN", "NMTOKENS", "ENTITY", "ENTITIES",
		 * or "NOTATION" (always in upper case).</p>
		 *
		 * <p>If the parser has not read a declaration for the attribute,
		 * or if the parser does not report attribute types, then it must
		 * return the value "CDATA" as stated in the XML 1.0 Recommendation
		 * (clause 3.3.3, "Attribute-Value Normalization").</p>
		 *
		 * <p>For an enumerated attribute that is not a notation, the
		 * parser will report the type as "NMTOKEN".</p>
		 *
		 * @param i The index of the attribute in the list (starting at 0).
		 * @return The attribute type as a string, or
		 *         null if the index is out of range.
		 * @see #getLength
		 * @see #getType(java.lang.String)
		 */
		public String getType(int i)
		{
			if (i >= values.size())
				return null;
			return ((NSAttribute) values.elementAt(i)).type;
		}

		/**
		 * Return the value of an attribute in the list (by position).
		 * 
		 * <p>If the attribute value is a list of tokens (IDREFS,
		 * ENTITIES, or NMTOKENS), the tokens will be concatenated
		 * into a single string with each token separated by a
		 * single space.</p>
		 *
		 * @param i The index of the attribute in the list (starting at 0).
		 * @return The attribute value as a string, or
		 *         null if the index is out of range.
		 * @see #getLength
		 * @see #getValue(java.lang.String)
		 */
		public String getValue(int i)
		{
			if (i >= values.size())
				return null;
			return ((NSAttribute) values.elementAt(i)).value;
		}

		/**
		 * Return the type of an attribute in the list (by name).
		 * 
		 * <p>The return value is the same as the return value for
		 * getType(int).</p>
		 *
		 * <p>If the attribute name has a namespace prefix in the document,
		 * the application must include the prefix here.</p>
		 *
		 * @param name The name of the attribute.
		 * @return The attribute type as a string, or null if no
		 *         such attribute exists.
		 * @see #getType(int)
		 */
		public String getType(String name)
		{
			// The lookup compares against the qualified name exactly, prefix included. A null name
			// throws NullPointerException.
			synchronized (values)
			{
				for (int i = 0; i < values.size(); i++)
				{
					NSAttribute nattr = (NSAttribute) values.elementAt(i);
					// The first match wins if the same qualified name occurs twice.
					if (name.equals(nattr.qname))
					{
						return nattr.type;
					}
				}
				return null;
			}
		}

		/**
		 * Return the value of an attribute in the list (by name).
		 * 
		 * <p>The return value is the same as the return value for
		 * getValue(int).</p>
		 *
		 * <p>If the attribute name has a namespace prefix in the document,
		 * the application must include the prefix here.</p>
		 *
		 * @param name The name of the attribute.
		 * @return The attribute value as a string, or null if
		 *         no such attribute exists.
		 * @see #getValue(int)
		 */
		public String getValue(String name)
		{
			// Same exact qualified-name match as getType(String).
			synchronized (values)
			{
				for (int i = 0; i < values.size(); i++)
				{
					NSAttribute nattr = (NSAttribute) values.elementAt(i);
					if (name.equals(nattr.qname))
						return nattr.value;
				}
				return null;
			}
		}

		/**
		 * Get the NS prefix portion of the i'th attribute.
		 *
		 * @param i The index of the attribute.
		 * @return The NS prefix portion of the i'th attribute.
		 */
		public String getPrefix(int i)
		{
			if (i >= values.size())
				return null;
			else
				return ((NSAttribute) values.elementAt(i)).prefix;
		}

		/**
		 * Get the local part (without prefix) of the i'th attribute.
		 *
		 * @param i The index of the attribute.
		 * @return The local part (without prefix) of the i'th attribute.
		 */
		public String getLocalPart(int i)
		{
			if (i >= values.size())
				return null;
			else
				return ((NSAttribute) values.elementAt(i)).localPart;
		}

		/**
		 * Get the namespace to which the i'th attribute belongs, if any.
		 *
		 * @param i The index of the attribute.
		 * @return The namespace to which the i'th attribute belongs
		 *         if any or null otherwise.
		 */
		public String getNamespace(int i)
		{
			if (i >= values.size())
				return null;
			else
				return ((NSAttribute) values.elementAt(i)).namespace;
		}

		public void addAttribute(
			String namespace,
			String prefix,
			String localPart,
			String qname,
			String type,
			String value)
		{
			values.addElement(
				new NSAttribute(namespace, prefix, localPart, qname, type, value));
		}

		public void removeAll()
		{
			values.removeAllElements();
		}

		/**
		 * Only pre-sizes the backing Vector; the list's length is unchanged.
		 */
		public void ensureCapacity(int cap)
		{
			values.ensureCapacity(cap);
		}

	}

	/**
	 * A plain record of one attribute; its fields are set once, in the constructor.
	 */
	private static class NSAttribute
	{
		String qname;
		String prefix;
		String localPart;
		String namespace;
		String value;
		String type;

		NSAttribute(
			String namespace,
			String prefix,
			String localPart,
			String qname,
			String type,
			String value)
		{
			this.qname = qname;
			this.prefix = prefix;
			this.localPart = localPart;
			this.namespace = namespace;
			this.value = value;
			this.type = type;
		}
	}

	/**
		* Receive an object for locating the origin of events.
		*
		* <p>If the application installs a locator before starting the
		* parse, the SAX parser will inform it at key stages of the
		* parsing process. The locator allows the application to report
		* the exact document location of errors. It may be queried at any
		* time, but the results are defined only during certain calls to
		* SAX handler (not error handler) methods:</p>
		*
		* <ul>
		* <li>setDocumentLocator(): immediately</li>
		* <li>startElement()</li>
		* <li>endElement()</li>
		* <li>characters()</li>
		* <li>ignorableWhitespace()</li>
		* <li>processingInstruction()</li>
		* </ul>
		*
		* <p>Under no other circumstances need the locator return useful
		* information.</p>
		*
		* @param locator An object that can return the location of
		*                any SAX document event.
		* @see org.xml.sax.Locator
		*/
	public void setDocumentLocator(Locator locator)
	{
		// Later namespace errors report positions from this locator.
		this.lastLocator = locator;
		if (handler != null)
			handler.setDocumentLocator(locator);
	}

	/**
	* Receive notification of the beginning of the document.
	*
	* @see com.taltavia.xml.sax.NSDocumentHandler#startDocument
	*/
	public void startDocument() throws SAXException
	{
		// A reused adapter drops the scopes of a parse that stopped midway.
		elementStack.removeAllElements();
		if (handler != null)
			handler.startDocument();
	}

	/**
	* Receive notification of the end of the document.
	*
	* @see com.taltavia.xml.sax.NSDocumentHandler#endDocument
	*/
	public void endDocument() throws SAXException
	{
		if (handler != null)
			handler.endDocument();
	}

	/**
	* Receive notification of character data.
	*
	* @see com.taltavia.xml.sax.NSDocumentHandler#characters
	*/
	public void characters(char[] ch, int start, int length)
		throws SAXException
	{
		if (handler != null)
			handler.characters(ch, start, length);
	}

	/**
	* Receive notification of ignorable whitespace in element content.
	*
	* @see com.taltavia.xml.sax.NSDocumentHandler#ignorableWhitespace
	*/
	public void ignorableWhitespace(char[] ch, int start, int length)
		throws SAXException
	{
		if (handler != null)
			handler.ignorableWhitespace(ch, start, length);
	}

	/**
	* Receive notification of a processing instruction.
	*
	* @see com.taltavia.xml.sax.NSDocumentHandler#processingInstruction
	*/
	public void processingInstruction(String target, String data)
		throws SAXException
	{
		if (handler != null)
			handler.processingInstruction(target, data);
	}

	// Warning events
	public void warning(SAXParseException exception) throws SAXException
	{
		// Warnings are dropped when no error handler is registered.
		if (errorHandler != null)
			errorHandler.warning(exception);
	}

	// Recoverable errors
	public void error(SAXParseException exception) throws SAXException
	{
		if (errorHandler != null)
			errorHandler.error(exception);
	}

	// Nonrecoverable errors
	public void fatalError(SAXParseException exception) throws SAXException
	{
		// With no handler registered, fatal errors are not rethrown here. Whether parsing stops is
		// then up to the parser.
		if (errorHandler != null)
			errorHandler.fatalError(exception);
	}
}
