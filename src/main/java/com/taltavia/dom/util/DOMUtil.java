package com.taltavia.dom.util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers for DOM trees that may have been parsed or built without namespace awareness.
 * <p>
 * Such trees have no local names or namespace URIs on their nodes, so names are split at the
 * colon of getNodeName() and namespaces are found from the xmlns and xmlns:prefix attributes of
 * the element and its ancestors.
 * </p>
 */
public class DOMUtil
{
    /**
     * The namespace the xml prefix is bound to by definition.
     */
    private static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

    private DOMUtil()
    {
    }

    /**
     * Returns the first child element of el whose local part (see getLocalPart) is localName, in
     * any namespace. Only direct children are searched.
     *
     * @return the element, or null if el is null or has no such child.
     */
    public static Element getChildElement(Element el, String localName)
    {
        if (el == null)
        {
            return null;
        }
        for (Node ch = getFirstChild2(el); ch != null; ch = getNextSibling2(ch))
        {
            if (localName.equals(getLocalPart(ch)))
            {
                return (Element)ch;
            }
        }
        return null;
    }

    /**
     * Returns the first child of node that is an element, skipping text, comments and every
     * other kind of node.
     *
     * @return the element, or null if node is null or has no child element.
     */
    public static Node getFirstChild2(Node node)
    {
        if (node == null)
        {
            return null;
        }
        Node ch = node.getFirstChild();
        while (ch != null && ch.getNodeType() != Node.ELEMENT_NODE)
        {
            ch = ch.getNextSibling();
        }
        return ch;
    }

    /**
     * Returns the next sibling of node that is an element, skipping text, comments and every
     * other kind of node.
     *
     * @return the element, or null if node is null or no element follows it.
     */
    public static Node getNextSibling2(Node node)
    {
        if (node == null)
        {
            return null;
        }
        Node ch = node.getNextSibling();
        while (ch != null && ch.getNodeType() != Node.ELEMENT_NODE)
        {
            ch = ch.getNextSibling();
        }
        return ch;
    }

    /**
     * Returns the node name without its prefix: "ds:Signature" gives "Signature" and "Signature"
     * is returned whole, as is a name that starts with a colon. The split is made on
     * getNodeName(), because getLocalName() is null in trees built without namespace awareness.
     */
    public static String getLocalPart(Node node)
    {
        String name = node.getNodeName();
        int index = name.indexOf(':');
        return index <= 0 ? name : name.substring(index + 1);
    }

    /**
     * Returns the namespace URI of the element from the declaration in scope for the prefix of its
     * name, or for the default namespace when the name has no prefix.
     *
     * @return the namespace URI, or null if the element is in no namespace.
     */
    public static String getNamespace(Element el)
    {
        String name = el.getNodeName();
        int index = name.indexOf(':');
        return getNamespaceForPrefix(index <= 0 ? "" : name.substring(0, index), el);
    }

    /**
     * Finds the namespace URI bound to prefix where node stands, by looking at the xmlns:prefix
     * attribute (the xmlns attribute for a null or empty prefix) of the node and then of each
     * ancestor element; the innermost declaration wins. An attribute node is looked up from its
     * owner element, any other non-element node from its parent. The xml prefix is always bound
     * to the XML namespace and the xmlns prefix to none.
     *
     * @return the namespace URI, or null if the prefix is not declared or its innermost
     *         declaration is empty (such as xmlns="").
     */
    public static String getNamespaceForPrefix(String prefix, Node node)
    {
        if (prefix == null)
        {
            prefix = "";
        }
        if ("xml".equals(prefix))
        {
            return XML_NAMESPACE;
        }
        if ("xmlns".equals(prefix))
        {
            return null;
        }
        String attrName = prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix;

        Node n = node;
        if (n != null && n.getNodeType() == Node.ATTRIBUTE_NODE)
        {
            n = ((Attr)n).getOwnerElement();
        }
        for (; n != null; n = n.getParentNode())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                Attr attr = ((Element)n).getAttributeNode(attrName);
                if (attr != null)
                {
                    String uri = attr.getValue();
                    return uri.length() == 0 ? null : uri;
                }
            }
        }
        return null;
    }

    /**
     * Returns the string value of the node as XPath defines it: for an element or a document the
     * text of all its descendant text and CDATA nodes in document order, for other nodes their
     * value. Nothing is trimmed.
     */
    public static String getStringValue(Node node)
    {
        switch (node.getNodeType())
        {
            case Node.ELEMENT_NODE:
            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
            case Node.ENTITY_REFERENCE_NODE:
                StringBuffer buf = new StringBuffer();
                appendText(buf, node);
                return buf.toString();
            default:
                return node.getNodeValue();
        }
    }

    private static void appendText(StringBuffer buf, Node node)
    {
        for (Node ch = node.getFirstChild(); ch != null; ch = ch.getNextSibling())
        {
            int type = ch.getNodeType();
            if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE)
            {
                buf.append(ch.getNodeValue());
            }
            else if (type == Node.ELEMENT_NODE || type == Node.ENTITY_REFERENCE_NODE)
            {
                appendText(buf, ch);
            }
        }
    }

    /**
     * Returns the text of the element (its string value) with leading and trailing white space
     * removed.
     *
     * @return the text, or null if el is null.
     */
    public static String getValue(Element el)
    {
        if (el == null)
        {
            return null;
        }
        return getStringValue(el).trim();
    }

    /**
     * Returns getValue of the first child element of el named childName (see getChildElement).
     *
     * @return the text, or null if there is no such child.
     */
    public static String getValue(Element el, String childName)
    {
        return getValue(getChildElement(el, childName));
    }

    /**
     * Returns node and its subtree as XML text, written as write does.
     *
     * @return the text, or null if node is null.
     */
    public static String toString(Node node)
    {
        if (node == null)
        {
            return null;
        }
        StringWriter sw = new StringWriter();
        try
        {
            write(sw, node);
        }
        catch (IOException ioe)
        {
            // A StringWriter does not throw.
            throw new RuntimeException("Internal Error: " + ioe.getMessage(), ioe);
        }
        return sw.toString();
    }

    /**
     * Writes node and its subtree as XML text with a ToXMLVisitor: no XML declaration, attributes
     * (namespace declarations included) as they are, text escaped. The writer is neither flushed
     * nor closed.
     */
    public static void write(Writer writer, Node node) throws IOException
    {
        try
        {
            new TreeTraversal(new ToXMLVisitor(writer)).traverse(node);
        }
        catch (IOException ioe)
        {
            throw ioe;
        }
        catch (RuntimeException re)
        {
            throw re;
        }
        catch (Exception e)
        {
            // ToXMLVisitor throws nothing else, but the visitor methods are declared wider.
            throw new RuntimeException("Internal Error: " + e.getMessage(), e);
        }
    }

} // class DOMUtil
