package com.taltavia.xml.sax;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * This class outputs a stream of SAX events in a simple canonical format.
 * <p>
 * The format is as follows:
 * </p>
 * <ol>
 *    <li>
 *       <b>Elements:</b> an element without a namespace is written with
 *       its plain local name.  An element with a namespace is written with
 *       the prefix <b>n1:</b>, and <b>xmlns:n1</b> is declared on the
 *       element itself.
 *    </li>
 *    <li>
 *       <b>Attributes:</b> namespace declarations (<b>xmlns</b> and
 *       <b>xmlns:*</b>) are dropped.  The remaining attributes are sorted
 *       by namespace, then by local name, with non-namespaced attributes
 *       first.  Each namespaced attribute gets its own numbered prefix
 *       (continuing after the element's <b>n1:</b>, if any), declared
 *       right after the attribute.
 *    </li>
 *    <li>
 *       <b>Character data:</b> &lt;, &amp;, &gt; and carriage return are
 *       escaped.  Character data outside the document element is dropped.
 *    </li>
 *    <li>
 *       <b>Processing instructions:</b> PI's are passed through
 *       unmolested (with the exception of trimming leading whitespace
 *       from their data).  Outside the document element each one is
 *       followed by a newline.
 *    </li>
 * </ol>
 * <p>
 * The qnames of elements and attributes are <b><i>dropped</i></b>
 * upon being SAX-C'ed, as are the document's own prefixes.
 * </p>
 *
 * @see com.taltavia.xml.sax.NSDocumentHandler
 */
public class SAXCanonicalizer implements NSDocumentHandler {

    Writer writer;

    /**
     * The depth of the document in the element tree.
     * <p>
     * Zero means outside the document element: character data is dropped
     * there, and end tags and processing instructions are followed by
     * a newline.
     * </p>
     */
   int depth;

    /**
     * This method resets this class to reuse it for a new Document.
     *
     * @param wr The <code>Writer</code> to write out the Document.
     */
    public void setWriter (Writer wr) {
        writer = wr;
        depth = 1;
    }
    

    /**
     * Create a new canonicalizing handler.
     * 
     * @param wr The <code>Writer</code> to write out the Document.
     */
    public SAXCanonicalizer (Writer wr)  {
        super();
        writer = wr;
        depth = 1;
    }

    //////////////////////////////////////////////////////////////////////
    // Private static utility functions.
    //////////////////////////////////////////////////////////////////////

    /**
     * Write out an attribute value, escaping &lt;, &amp;,
     * &#x9; ( \t ), &#xA; ( \n ), &#xD; ( \r )
     * and &quot;.
     * @param string The value to write out.
     * @param writer Where to write it.
     */
    private static void writeEscapedAttribute (
            String string,
            Writer writer)
        throws IOException
    {
        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            if ('<' == ch) {
                writer.write("&lt;");
            } else if ('&' == ch) {
                writer.write("&amp;");
            } else if ('\t' == ch) { // 0x09
                writer.write("&#x9;");
            } else if ('\n' == ch) { // 0x0A
                writer.write("&#xA;");
            } else if ('\r' == ch) { // 0x0D
                writer.write("&#xD;");
            } else if ('"' == ch) {
                writer.write("&quot;");
            } else {
                writer.write(ch);
            }
        }
    }

    /**
     * Create an "expanded name" used for lexigraphical sorting of 
     * attributes.
     * @param namespace The namespace URI.
     * @param localname The localname
     * @return A single string that, when sorted in lexicographical order,
     *   will produce a set of attributes sorted as demanded by SAX-C.
     */
    private static String createExpandedName (
            String namespace, 
            String localname) {
        String ret;
        if (namespace == null)
            ret = '\u0000' + localname;
        else
            ret = namespace + '\u0000' + localname;
        return ret;
    }

    /**
     * Write out a character data event, escaping &lt;, &amp;, &gt;
     * and carriage return (0x0D, decimal 13).
     * @param data The character array to write out.
     * @param start The offset into the array of the data to write.
     * @param length The length of the data to write.
     * @param writer Where to write.
     */
    private static void writeEscapedCharData (
            char[] data, 
            int start, 
            int length,
            Writer writer)
        throws IOException
    {
        for (int i = start; i < start + length; i++) {
            char ch = data[i];
            if ('<' == ch) {
                writer.write("&lt;");
            } else if ('&' == ch) {
                writer.write("&amp;");
            } else if ('>' == ch) {
                writer.write("&gt;");
            } else if ('\r' == ch) {
                writer.write("&#xD;");
            } else {
                writer.write(ch);
            }
        }
    }

    // Tab, newline and carriage return in attribute values are escaped,
    // so that their values do not change when the output is read back
    // and attribute values are normalized.

    public void startElement (String namespace, String prefix, 
            String localName, String qName, NSAttributeList atts) 
        throws SAXException {
        depth++;
        int nsIndex = 0;
        try {
            // We never use default declarations:
            // if the namespace is empty, write no prefix, otherwise 
            // we use a prefix and declare it.
            // We ignore all other declared prefixes, since they are of
            // no real use to us.
            if (namespace == null) {
                writer.write("<");
                writer.write(localName);
            } else {
                writer.write("<n1:");
                writer.write(localName);
                writer.write(" xmlns:n1=\"");
                writeEscapedAttribute(namespace, writer);
                writer.write("\"");
                nsIndex++;
            }
            
            // Now we do the attributes.  The xmlns and xmlns:* declarations
            // are skipped; every namespaced attribute gets its own
            // numbered prefix instead.
            int atlen = atts.getLength();
            int lenWithoutXmlns = 0;
            String[] expandedNames = new String[atlen];
            int[] indexMap = new int[atlen];
            for (int i = 0; i < atlen; i++) {
                if (!atts.getName(i).equals("xmlns")) {
                    String p = atts.getPrefix(i);
                    if (p == null || !p.equals("xmlns")) {
                        indexMap[lenWithoutXmlns++] = i;
                        expandedNames[i] = createExpandedName(
                                atts.getNamespace(i), atts.getLocalPart(i));
                    }
                }
            }
            // Sort an index of attribute positions by expanded name, so the
            // keys stay aligned with the original attribute positions.
            heapSort(indexMap, expandedNames, lenWithoutXmlns);
            for (int i = 0; i < lenWithoutXmlns; i++) {
                int attIndex = indexMap[i];
                String ns = atts.getNamespace(attIndex);
                if (ns == null) {
                    writer.write(" ");
                    writer.write(atts.getLocalPart(attIndex));
                    writer.write("=\"");
                    writeEscapedAttribute(atts.getValue(attIndex), writer);
                    writer.write("\"");
                } else {
                    nsIndex++;
                    writer.write(" n");
                    writer.write(Integer.toString(nsIndex, 10));
                    writer.write(":");
                    writer.write(atts.getLocalPart(attIndex));
                    writer.write("=\"");
                    writeEscapedAttribute(atts.getValue(attIndex), writer);
                    writer.write("\" xmlns:n");
                    writer.write(Integer.toString(nsIndex, 10));
                    writer.write("=\"");
                    writeEscapedAttribute(ns, writer);
                    writer.write("\"");
                }
            }
            writer.write(">");
        } catch (IOException ioe) {
            throw new SAXException(ioe);
        }
    }
    
    public void endElement (String namespace, String prefix, 
            String lName, String qName) throws SAXException {
        depth--;

        try {
            // Same prefix rules as in startElement.
            if (namespace == null) {
                writer.write("</");
                writer.write(lName);
                writer.write(">");
            } else {
                writer.write("</n1:");
                writer.write(lName);
                writer.write(">");
            }

            // A newline after the document element.
            if (depth == 0)
                writer.write("\n");
        } catch (IOException ioe) {
            throw new SAXException(ioe);
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Implementation of NSDocumentHandler.
    //////////////////////////////////////////////////////////////////////


    public void characters (char[] ch, int start, int length) 
        throws SAXException {
        try {
            if (depth > 0)
                writeEscapedCharData(ch, start, length, writer);
        } catch (IOException ioe) {
            throw new SAXException(ioe);
        }
    }

    public void ignorableWhitespace (char[] ch, int start, int length) 
        throws SAXException {
        try {
            if (depth > 0)
                writeEscapedCharData(ch, start, length, writer);
        } catch (IOException ioe) {
            throw new SAXException(ioe);
        }
    }

    public void processingInstruction (String target, String data) 
        throws SAXException {
        try {
            writer.write("<?");
            writer.write(target);
            if (data != null && data.length() > 0) {
                // According to the regexps in the Recommendation, there can
                // be one or more characters between the PI-target and PI-data.
                // Ergo: writing repeated whitespace is really silly.
                int start = -1;
                for (int i = 0; i < data.length(); i++) {
                    char ch = data.charAt(i);
                    if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
                        start = i;
                        break;
                    }
                }
                if (start == 0) {
                    writer.write(" ");
                    writer.write(data);
                } else if (start > 0) {  // "extra" whitespace there
                    writer.write(" ");
                    writer.write(data.substring(start));
                }
            }
            writer.write("?>");

            // At the Document Element level, put a "newline" to avoid
            // all the trailing/leading PI's from getting cozy.
            if (depth == 0)
                writer.write("\n");
        } catch (IOException ioe) {
            throw new SAXException(ioe);
        }
    }


    //////////////////////////////////////////////////////////////////////
    // Remaining NSDocumentHandler events
    //////////////////////////////////////////////////////////////////////

    public void setDocumentLocator(Locator locator) {
    }

    public void startDocument () throws SAXException {
        depth = 0;   // Prepare for trailing Processing Instructions...
    }

    public void endDocument () throws SAXException {
    }
    
    //////////////////////////////////////////////////////////////////////
    // Private methods for doing heapsort to order attributes.
    //////////////////////////////////////////////////////////////////////
    
    /**
     * A simple heapsort that orders the first <code>length</code> entries
     * of the index so that the keys they refer to are in ascending order.
     * The keys themselves are not moved.
     *
     * @param index An array of integers representing the permutation of
     *   the sorted keys.
     * @param keys The sort keys, indexed by the values in <code>index</code>.
     * @param length The logical length of the index vector.
     *   Only elements up to `length' will appear in the sorted result index.
     */
    private static void heapSort (
            int[] index, String[] keys, int length) {

        // First: the "heapify" step, building a max-heap.
        for (int i = length / 2; i >= 0; i--) {
            fall(index, keys, length, i);
        }

        // Next: the "sort" step:
        // By swapping the head of the unsorted part of the array for an
        // element that is known to be greater, and re-heapifying, we 
        // end up with a properly sorted (small to large) array.
        for (int i = length - 1; i > 0; i--) {
            int t = index[0];
            index[0] = index[i];
            index[i] = t;
            fall(index, keys, i, 0);
        }
    }

    
    // Sift the entry at position i down into the max-heap of size n.
    private static void fall(int[] index, String[] keys, int n, int i)
    {
        int j = 2*i + 1;
        if (j < n) {
            if ((j+1) < n && 0 > keys[index[j]].compareTo(keys[index[j+1]]))
                j = 2*i + 2;
            if (0 > keys[index[i]].compareTo(keys[index[j]])) {
                int t = index[i];
                index[i] = index[j];
                index[j] = t;
                fall(index, keys, n, j);
            }
        }
    }

}
