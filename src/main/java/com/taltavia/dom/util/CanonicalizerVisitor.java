package com.taltavia.dom.util;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Writes a DOM tree in a canonical form. Namespace prefixes are renamed to n1, n2, … and
 * attributes are sorted by expanded name.
 */
public class CanonicalizerVisitor extends NOOPVisitor
{
    protected Writer writer = null;
    protected int nsIndex; // For adding prefix names.
    protected boolean escapeNL = true;
    protected boolean escapeCR = true;

    public CanonicalizerVisitor(Writer w)
    {
      writer = w;
    }

    public void setWriter(Writer w)
    {
      writer = w;
    }

    public void setEscapeNL(boolean escapeNL)
    {
      this.escapeNL = escapeNL;
    }

    public void setEscapeCR(boolean escapeCR)
    {
      this.escapeCR = escapeCR;
    }

    //************************************************************
    // DOM NODE VISITORS
    //************************************************************

    public void visitElementPre(Element element) throws Exception
    {
        // Note:
        //   We output the namespace prefix declared for the target element
        //   if the namespace is qualified.
        //   The following is the remaining issue.
        //   The same namespace prefix can be used for the other namespaces
        //   in the element.

        // Get base name and namespace of the element.
        String name = element.getNodeName();
        String baseName = getBaseName(name);
        String expandedName = CanonicalizerVisitor.createExpandedName(element, element);
        // An expanded name starts with SEPARATOR only when no namespace URI was found, so a
        // leading NUL means unqualified.
        boolean qualified = expandedName.charAt(0) != SEPARATOR;

        // Write element name.
        nsIndex = 0;
        // nsIndex becomes 1 here when the element takes n1. Its attributes then number from n2,
        // and on an unqualified element they number from n1.
        if (qualified)
        {
            // Generate and write a prefix for the namespace.
            String nsuri = DOMUtil.getNamespaceForPrefix(getPrefix(name), element);
            writer.write("<n1:" + baseName + " xmlns:n1=\"");
            writeEscapedAttribute(writer, nsuri);
            writer.write("\"");
            nsIndex++;
        }
        else
        {
            // Non-namespace-qualified element.
            writer.write("<" + baseName);
        }

        // 1. Collect the attributes except for the "xmlns" ones.
        NamedNodeMap nnm = element.getAttributes();
        int atlen = nnm.getLength();
        int lenWithoutXmlns = 0;
        //   Note
        //      expandedNames[] and attrs[] contain info for only "visible" attrs (ie.
        //      those attrs that count toward lenWithoutXmlns).
        //      indexMap[] is of size atlen. However, if there are any
        //      invisible attributes, then some of the array entries in
        //      indexMap will not be touched.
        String[] expandedNames = new String[atlen];
        int[] indexMap = new int[atlen];
        Attr[] attrs = new Attr[atlen];

        for (int i = 0; i < atlen; i++)
        {
            Attr attr = (Attr)nnm.item(i);
            if ("xmlns".equals(attr.getName()) ||
                    "xmlns".equals(getPrefix(attr.getName())))
            {
                continue;
            }
            // Only the first lenWithoutXmlns entries of indexMap are set, to the identity order
            // that heapSort then permutes.
            indexMap[lenWithoutXmlns] = lenWithoutXmlns;
            attrs[lenWithoutXmlns] = attr;
            expandedNames[lenWithoutXmlns++] = createExpandedName(attr, element);
        }
        // 2. Sort (expandedNames, attrs).
        heapSort(indexMap, expandedNames, lenWithoutXmlns);

        // 3. Write "nsX:attrName" to element.
        for (int i = 0; i < lenWithoutXmlns; i++)
        {
            // indexMap[i] gives the position of the i-th attribute in sorted order. Attribute
            // prefixes are numbered in this order.
            visitAttributePre(attrs[indexMap[i]], element);
        }

        // 4. Write the element tag close.
        writer.write(">");
    }

    public void visitElementPost(Element element) throws Exception
    {
        String expandedName = createExpandedName(element, element);
        boolean qualified = expandedName.charAt(0) != SEPARATOR;
        // This must use the same test as visitElementPre so that the end tag matches the n1 prefix
        // chosen for the start tag.
        if (qualified)
        {
          writer.write("</n1:" + getBaseName(element.getNodeName()));
        }
        else
        {
          writer.write("</" + getBaseName(element.getNodeName()));
        }
        writer.write(">");

        Node parent = element.getParentNode();
        // Only the document element gets a trailing newline. Nested end tags are written with
        // nothing after them.
        if (parent != null && parent.getNodeType() == Node.DOCUMENT_NODE)
        {
            writer.write("\n");
        }
    }

    public void visitAttributePre(Attr attribute, Element el) throws Exception
    {
        writer.write(" ");
        String name = attribute.getName();
        int index = name.indexOf(':');
        // A name with no colon, or with a colon as its first character, counts as unprefixed.
        if (index <= 0)
        {
            // A non-namespace-qualified attribute.
            // Lexicographic order of the non-namspace-qualified attributes
            // is the same as that of expanded names.
            // (Note that this function is not called for xmlns attributes.)
            writer.write(name);
            writer.write("=\"");
            printEntityReferenceInAttribute(attribute);
            writer.write("\"");
        }
        else
        {
            // A namespace-qualified attribute
            String nsuri = DOMUtil.getNamespaceForPrefix(getPrefix(name), el);
            // Each namespace-qualified attribute gets its own new nX prefix, declared right after
            // the attribute. For example, two such attributes on an n1 element become n2 and n3.
            if (nsuri != null && !"".equals(nsuri))
            {
                ++nsIndex;
                writer.write("n" + nsIndex + ":");
            }
            writer.write(getBaseName(name));
            writer.write("=\"");
            printEntityReferenceInAttribute(attribute);
            writer.write("\"");
            if (nsuri != null && !"".equals(nsuri))
            {
              writer.write(" xmlns:n" + nsIndex + "=\"");
              writeEscapedAttribute(writer, nsuri);
              writer.write("\"");
            }
        }
    }

    /**
     * Builds the value from the attribute's child nodes and expands entity references recursively.
     * Any other child type is rejected.
     */
    protected void printEntityReferenceInAttribute(Attr attr) throws IOException
    {
        for (Node node = attr.getFirstChild(); node != null;
                                                node = node.getNextSibling())
        {
            int type = node.getNodeType();
            if (type == Node.TEXT_NODE)
            {
                writeEscapedAttribute(writer, node.getNodeValue());
            }
            else if (type == Node.ENTITY_REFERENCE_NODE)
            {
                printEntityReferenceInAttributeNode(node);
            }
            else
            {
                throw new RuntimeException("This attribute has invalid node.");
            }
        }
    }

    protected void printEntityReferenceInAttributeNode(Node entityRef) throws IOException
    {
        for (Node node = entityRef.getFirstChild(); node != null;
                                                node = node.getNextSibling())
        {
            int type = node.getNodeType();
            if (type == Node.TEXT_NODE)
            {
                writeEscapedAttribute(writer, node.getNodeValue());
            }
            else if (type == Node.ENTITY_REFERENCE_NODE)
            {
                printEntityReferenceInAttributeNode(node);
            }
            else
            {
                throw new RuntimeException("This attribute has invalid node.");
            }
        }
    }

    public void visitTextPre(Text text) throws Exception
    {
        writeEscapedCharData(writer, text.getData());
    }

    public void visitCDATASectionPre(CDATASection cdata) throws Exception
    {
        // Must output the value of the CDATASection as a Text node.
        writeEscapedCharData(writer, cdata.getData());
    }

    public void visitProcessingInstructionPre(ProcessingInstruction pi)
            throws Exception
    {
      writer.write("<?" + pi.getTarget());
      // A null or empty data part gives "<?target?>" with no trailing space.
      if (pi.getData() != null && pi.getData().length() > 0)
      {
        writer.write(" " + pi.getData());
      }
      writer.write("?>");
      // Processing instructions at document level are followed by a newline, like the document
      // element.
      if (pi.getParentNode().getNodeType() == Node.DOCUMENT_NODE)
      {
          writer.write("\n");
      }
    }

    //************************************************************
    // UTILITY METHODS
    //************************************************************

    protected void writeEscapedAttribute(
            Writer writer, String string) throws IOException
    {
        // Escapes the characters that would change an attribute value when it is read back: <, &,
        // ", tab, and LF and CR unless turned off. > is left as it is.
        for (int i = 0; i < string.length(); ++i)
        {
            char ch = string.charAt(i);
            if ('<' == ch)
            {
              writer.write("&lt;");
            }
            else if ('&' == ch)
            {
              writer.write("&amp;");
            }
            else if ('\t' == ch)
            {
                writer.write("&#x9;");
            }
            else if ('\n' == ch && escapeNL)
            {
                writer.write("&#xA;");
            }
            else if ('\r' == ch && escapeCR)
            {
                writer.write("&#xD;");
            }
            else if ('"' == ch)
            {
                writer.write("&quot;");
            }
            else
            {
                writer.write(ch);
            }
        }
    } // writeEscapedAttribute(Writer,String)

    /**
     * For text, > is escaped but quotes are not. CR becomes &#xD;, while LF and tab are written as
     * they are.
     */
    static void writeEscapedCharData(Writer writer, String string)
            throws IOException
    {
        for (int i = 0; i < string.length(); ++i)
        {
            char ch = string.charAt(i);
            if ('<' == ch)
            {
                writer.write("&lt;");
            }
            else if ('&' == ch)
            {
                writer.write("&amp;");
            }
            else if ('>' == ch)
            {
                writer.write("&gt;");
            }
            else if ('\r' == ch)
            {
                writer.write("&#xD;");
            }
            else
            {
                writer.write(ch);
            }
        }
    }

    /**
     * Uses the last colon, so "a:b" gives "b", and a name with no colon or a leading colon is
     * returned whole.
     */
    private static String getBaseName(String name)
    {
        int index = name.lastIndexOf(':');
        return index <= 0 ? name : name.substring(index + 1);
    }

    /**
     * Uses the first colon, so "a:b" gives "a". A name with no colon or a leading colon gives "".
     */
    private static String getPrefix(String name)
    {
        int index = name.indexOf(':');
        return index <= 0 ? "" : name.substring(0, index);
    }

    private static String createExpandedName(Node node, Node element)
    {
        if (node.getNodeType() != Node.ELEMENT_NODE
                && node.getNodeType() != Node.ATTRIBUTE_NODE)
        {
            throw new IllegalArgumentException(
              "Requires Element or Attr node.");
        }
        String name = node.getNodeName();
        int index = name.indexOf(':');
        // The empty prefix looks up the default namespace for an element; an unprefixed
        // attribute has no namespace.
        String prefix = index <= 0 ? "" : name.substring(0, index).intern();
        String uri = node.getNodeType() == Node.ATTRIBUTE_NODE && index <= 0 ? null
                : DOMUtil.getNamespaceForPrefix(prefix, element);
        String ret;
        if (uri == null || uri.length() == 0)
        {
            // An unbound name keeps its full qualified name behind the leading NUL. For example
            // "a:x" with no binding for a gives "\0a:x".
            ret = SEPARATOR + name;
        }
        else
        {
            // For example "a:x" with a bound to "urn:p" gives "urn:p\0x". The local name is
            // compared after the URI.
            ret = uri + SEPARATOR + name.substring(index + 1).intern();
        }
        return ret;
    }

    /**
     * Sorts indexMap in ascending order of keys[indexMap[k]] and leaves keys unchanged. A length of 0
     * or 1 leaves the order as it is.
     */
    private static void heapSort(int[] indexMap, String[] keys, int length)
    {
        int i;
        // Starting at length/2 is one step above the last parent. fall() ignores nodes that have
        // no child inside n.
        for (i = length / 2 ; i >= 0 ; i--)
        {
            fall(indexMap, keys, length, i);
        }
        // Moves the current maximum to the end and shrinks the heap, which gives ascending order.
        for (i = length - 1 ; i > 0 ; i--)
        {
            int t = indexMap[0];
            indexMap[0] = indexMap[i];
            indexMap[i] = t;
            fall(indexMap, keys, i, 0);
        }
    }

    /**
     * Sifts entry i down a max-heap of size n, where the children of i are 2i+1 and 2i+2.
     */
    private static void fall(int[] indexMap, String[] keys, int n, int i)
    {
        int j = 2 * i + 1;
        if (j < n)
        {
            if (j + 1 < n && keys[indexMap[j]].compareTo(keys[indexMap[j + 1]]) < 0)
            {
                j = 2 * i + 2;
            }
            if (keys[indexMap[i]].compareTo(keys[indexMap[j]]) < 0)
            {
              int t = indexMap[i];
              indexMap[i] = indexMap[j];
              indexMap[j] = t;
              fall(indexMap, keys, n, j);
            }
        }
    }

    /**
     * NUL sorts before every other character, so unqualified attributes come before all
     * namespace-qualified ones.
     */
    private static final char SEPARATOR = '\000';

} // class CanonicalizerVisitor
