/*
 * Static helpers for reading a DOM tree: finding elements by tag name under the document element,
 * collecting the trimmed text of an element or of a named child, rendering a node through DOMUtil,
 * and finding a node's first element child. The text readers and toString catch any exception, log
 * it and return null, so null can mean either missing data or a failure.
 */
package com.taltavia.appmod;

import com.taltavia.dom.util.DOMUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlUtils {

    /**
     * Shared by all helpers. The text readers log failures at error level, while printNodeTypes
     * writes only at debug level and so prints nothing unless debug is enabled for this class.
     */
    private static Logger syslog =
            LoggerFactory.getLogger(XmlUtils.class.getName());

    /**
     * returns Element object
     *
     * @param doc     Document obj
     * @param tagName tag for looking
     * @param index   tag index
     * @return Element
     */
    public static Element getElement(Document doc, String tagName, int index) {
        // Searches the descendants of the root element in document order, not the root itself. An
        // index past the last match makes item return null, so the result is null rather than an
        // exception.
        return (Element) doc.getDocumentElement().getElementsByTagName(tagName).item(index);

    }


    /**
     * returns count of elements in document
     *
     * @param doc     Document obj
     * @param tagName tag for looking
     * @return int size
     */
    public static int getSize(Document doc, String tagName) {
        // Counts matches with the same scope as getElement, so valid indexes for getElement run
        // from 0 to this value minus one.
        return doc.getDocumentElement().getElementsByTagName(tagName).getLength();
    }

    /**
     * Получить значение поля
     *
     * @param e       Element
     * @param tagName String
     * @return String
     */
    public static String getValue(Element e, String tagName) {
        try {
            if (e != null && tagName != null) {
                Node field = null;
                String tmp = null;
                NodeList children = e.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    // Only direct children are checked, and the first one whose node name equals
                    // tagName exactly wins; later children with the same name are ignored.
                    if (tagName.equals(children.item(i).getNodeName())) {
                        field = children.item(i);
                        break;
                    }
                }
                NodeList fieldChildren = null;
                if (field != null) {
                    fieldChildren = field.getChildNodes();
                }

                if (fieldChildren != null) {
                    String result = null;

                    for (int i = 0; i < fieldChildren.getLength(); i++) {
                        // Element children have a null node value and are skipped. Each remaining
                        // value is trimmed and appended with no separator, so the children " ab ",
                        // an element, and "cd" followed by a newline give "abcd"; if nothing
                        // survives, result stays null.
                        if ((tmp = fieldChildren.item(i).getNodeValue()) != null) {
                            tmp = tmp.trim();
                            if (!"".equals(tmp) && !"\r".equals(tmp))
                                result = (result == null) ? tmp : (result + tmp);
                        }
                    }

                    return result;
                }

            }
            return null;
        } catch (Exception ex) {
            syslog.error("getValue: " + ex, ex);
            return null;
        }
    }

    /**
     * Получить значение текстового поля
     *
     * @param e Element
     * @return String
     */
    public static String getTextValue(Element e) {
        // Applies the same joining rule as getValue to the element's own children. A null element,
        // no child values, or only whitespace values all give null.
        try {
            if (e == null)
                return null;
            NodeList nodes = e.getChildNodes();
            if (nodes == null)
                return null;
            String result = null;
            String tmp;
            for (int i = 0; i < nodes.getLength(); i++) {
                if ((tmp = nodes.item(i).getNodeValue()) != null) {
                    tmp = tmp.trim();
                    if (!"".equals(tmp) && !"\r".equals(tmp))
                        result = (result == null) ? tmp : (result + tmp);
                }
            }
            return result;
        } catch (Exception ex) {
            syslog.error("getTextValue: " + ex, ex);
            return null;
        }
    }


    public static void printNodeTypes(NodeList listOfItems) {
        Node n;
        syslog.debug("\tenumerating NodeList (of Elements):");
        syslog.debug("\tClass\tNT\tNV");
        for (int i = 0; i < listOfItems.getLength(); i++) {
            n = listOfItems.item(i);
            syslog.debug((n instanceof Element) ? "\tElement" : "\tNode");
            syslog.debug("\t" + n.getNodeType() + "\t" + n.getNodeValue());
        }
        syslog.debug("\n");
    }

    public static String toString(Node node) {
        try {
            return DOMUtil.toString(node);
        } catch (Exception e) {
            syslog.error("XmlUtils::toString:" + e);
        }
        return null;
    }

    public static Element getFirstChildElement(Node node) {
        Node ch = DOMUtil.getFirstChild2(node);

        while (ch != null) {
            if (ch.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) ch;
            }

            ch = DOMUtil.getNextSibling2(ch);
        }

        return null;
    }
}
