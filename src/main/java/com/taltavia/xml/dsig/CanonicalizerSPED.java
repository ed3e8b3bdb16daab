/*
 * Canonicalizes SPED data, either by walking a DOM tree with a canonicalizing visitor or by
 * replaying SAX events into a SAX canonicalizer. Both paths write UTF-8 text to the caller's
 * stream. For DOM input, the node actually written can be replaced by content under a SPEDData
 * element found anywhere in its document. Each instance creates one visitor and one SAX handler on
 * first use and reuses them on later calls, only pointing them at the new writer.
 * Canonicalizer.getInstance gives each lookup a fresh instance through createNewInstance.
 */
package com.taltavia.xml.dsig;

import com.taltavia.dom.util.CanonicalizerVisitor;
import com.taltavia.dom.util.CanonicalizerVisitorFactory;
import com.taltavia.dom.util.TreeTraversal;
import com.taltavia.xml.sax.SAXCanonicalizer;
import com.taltavia.xml.sax.SAXEventProducer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A canonicalizer for SPED data.
 */
class CanonicalizerSPED extends Canonicalizer
{
    static final String URI = "http://www.ftc.ru/2004/04/sped-canonic-0#";

    CanonicalizerVisitor c11rv = null;

    SAXCanonicalizer saxc11r = null;

    public CanonicalizerSPED()
    {
    }

    public String getURI()
    {
        return URI;
    }

    public void canonicalize(Infoset info, OutputStream stream)
            throws IOException
    {
        if (info.isDOM())
        {
            canonicalize(info.getNode(), stream);
        }
        else
        {
            canonicalize(info.getSAX(), stream);
        }
    }

    /**
     * Creates new instance of the Canonicalizer
     *
     * @return new instance of canonicalizer
     */
    public Canonicalizer createNewInstance()
    {
        return new CanonicalizerSPED();
    }

    private void canonicalize(Node node, OutputStream stream)
            throws IOException
    {
        // The writer is flushed but never closed, so the caller's stream stays open after
        // canonicalization.
        Writer wr = new OutputStreamWriter(stream, "UTF8");
        // If the owner document has a SPEDData element, canonicalize its first child;
        // otherwise canonicalize the given node as is.
        Document doc = node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
        // The lookup runs by tag name over the whole document, so the choice does not depend on
        // where the passed node sits in the tree.
        NodeList nl = doc.getElementsByTagName("SPEDData");
        if (nl != null && nl.getLength() != 0)
        {
            node = nl.item(0).getFirstChild();
        }

        if (c11rv == null)
        {
            c11rv = CanonicalizerVisitorFactory.getInstance(wr);
        }
        else
        {
            c11rv.setWriter(wr);
        }
        try
        {
            TreeTraversal tr = new TreeTraversal(c11rv);
            tr.traverse(node);
            wr.flush();
        }
        catch (IOException ioe)
        {
            // IOExceptions pass through unchanged; any other failure is printed and wrapped in an
            // unchecked exception.
            throw ioe;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException("Internal Error: " + e);
        }
    }

    private void canonicalize(SAXEventProducer sax, OutputStream stream)
            throws IOException
    {
        Writer wr = new OutputStreamWriter(stream, "UTF8");
        if (saxc11r == null)
        {
            saxc11r = new SAXCanonicalizer(wr);
        }
        else
        {
            saxc11r.setWriter(wr);
        }
        sax.setDocumentHandler(saxc11r);
        try
        {
            sax.start();
            wr.flush();
        }
        catch (SAXException saxe)
        {
            // A SAXException that wraps an IOException is unwrapped, so the caller sees the I/O
            // failure as the declared IOException.
            Exception ex = saxe.getException();
            if (ex != null && ex instanceof IOException)
            {
                throw (IOException) ex;
            }
            saxe.printStackTrace();
            throw new RuntimeException("Internal Error: " + saxe);
        }
    }
}
