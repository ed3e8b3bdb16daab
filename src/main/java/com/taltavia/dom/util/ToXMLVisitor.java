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
 * Writes the visited nodes as XML text, so that parsing the text gives back the same tree.
 * <p>
 * Element and attribute names are written as the nodes carry them, and attributes keep their DOM
 * order. Namespace declarations (xmlns and xmlns:*) are ordinary attributes here and are written
 * like the others; no declaration is added or dropped. An element without children is written as
 * an empty-element tag. Text, attribute values and CDATA sections are escaped so that a parser
 * reads back the same characters, CR, tab and LF included. No XML declaration is written, and
 * comments are not written because TreeTraversal does not report them.
 * </p>
 */
public class ToXMLVisitor extends NOOPVisitor
{
    protected Writer writer = null;

    public ToXMLVisitor(Writer w)
    {
        writer = w;
    }

    //************************************************************
    // DOM NODE VISITORS
    //************************************************************

    public void visitElementPre(Element element) throws Exception
    {
        writer.write("<");
        writer.write(element.getNodeName());

        NamedNodeMap nnm = element.getAttributes();
        int atlen = nnm.getLength();
        for (int i = 0; i < atlen; i++)
        {
            visitAttributePre((Attr)nnm.item(i), element);
        }

        // The same test is made in visitElementPost, so the two always agree.
        if (element.hasChildNodes())
        {
            writer.write(">");
        }
        else
        {
            writer.write("/>");
        }
    }

    public void visitElementPost(Element element) throws Exception
    {
        if (element.hasChildNodes())
        {
            writer.write("</");
            writer.write(element.getNodeName());
            writer.write(">");
        }
    }

    public void visitAttributePre(Attr attribute, Element el) throws Exception
    {
        writer.write(" ");
        writer.write(attribute.getName());
        writer.write("=\"");
        writeEscapedAttribute(writer, attribute.getValue());
        writer.write("\"");
    }

    public void visitTextPre(Text text) throws Exception
    {
        CanonicalizerVisitor.writeEscapedCharData(writer, text.getData());
    }

    /**
     * Written as a CDATA section. A "]]>" inside the data ends the section after "]]" and opens a
     * new one for the ">".
     */
    public void visitCDATASectionPre(CDATASection cdata) throws Exception
    {
        String data = cdata.getData();
        writer.write("<![CDATA[");
        int start = 0;
        int index;
        while ((index = data.indexOf("]]>", start)) >= 0)
        {
            writer.write(data, start, index + 2 - start);
            writer.write("]]><![CDATA[");
            start = index + 2;
        }
        writer.write(data, start, data.length() - start);
        writer.write("]]>");
    }

    public void visitProcessingInstructionPre(ProcessingInstruction pi)
            throws Exception
    {
        writer.write("<?" + pi.getTarget());
        if (pi.getData() != null && pi.getData().length() > 0)
        {
            writer.write(" " + pi.getData());
        }
        writer.write("?>");
        // At document level each processing instruction goes on a line of its own.
        Node parent = pi.getParentNode();
        if (parent != null && parent.getNodeType() == Node.DOCUMENT_NODE)
        {
            writer.write("\n");
        }
    }

    //************************************************************
    // UTILITY METHODS
    //************************************************************

    /**
     * Escapes <, &, " and >, and writes tab, LF and CR as character references, because a parser
     * would turn them into spaces when it normalizes the value.
     */
    protected static void writeEscapedAttribute(Writer writer, String string)
            throws IOException
    {
        for (int i = 0; i < string.length(); ++i)
        {
            char ch = string.charAt(i);
            if ('<' == ch)
            {
                writer.write("&lt;");
            }
            else if ('>' == ch)
            {
                writer.write("&gt;");
            }
            else if ('&' == ch)
            {
                writer.write("&amp;");
            }
            else if ('"' == ch)
            {
                writer.write("&quot;");
            }
            else if ('\t' == ch)
            {
                writer.write("&#x9;");
            }
            else if ('\n' == ch)
            {
                writer.write("&#xA;");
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

} // class ToXMLVisitor
