/*
 * Implements the 1999 W3C canonical XML draft for this package's Canonicalizer registry. It takes
 * either a DOM node, walked by a TreeTraversal with a canonicalizing visitor, or a SAX event
 * producer, fed to a SAXCanonicalizer. Both paths encode the output as UTF-8 onto the caller's
 * stream. The visitor and SAX handler are created on first use and kept on the instance, and later
 * calls only redirect them to a new writer. Canonicalizer.getInstance supplies a fresh instance
 * per lookup through createNewInstance.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class CanonicalizerW3C extends Canonicalizer
{

    private static Logger logger = LoggerFactory.getLogger(CanonicalizerW3C.class);

    /**
     * This is the same URI as Canonicalizer.W3C, the default that CanonicalizeUtil uses when no
     * CanonicalizationMethod is given.
     */
    static final String URI = "http://www.w3.org/TR/1999/WD-xml-c14n-19991115";

    CanonicalizerVisitor c11rv = null;

    SAXCanonicalizer saxc11r = null;

    public String getURI()
    {
        return URI;
    }

    public void canonicalize(Infoset info, OutputStream stream)
            throws IOException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("using " + (info.isDOM() ? "DOM" : "SAX") + " canonicalizer");
        }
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
        return new CanonicalizerW3C();
    }

    private void canonicalize(Node node, OutputStream stream)
            throws IOException
    {
        // The writer is never closed. The flush after traversal pushes the buffered encoded bytes
        // to the stream; without it, output would stay in the writer's buffer.
        Writer wr = new OutputStreamWriter(stream, "UTF8");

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
            throw ioe;
        }
        catch (Exception e)
        {
            // Non-I/O failures become unchecked exceptions that keep the original cause.
            throw new RuntimeException("Internal Error: " + e.getMessage(), e);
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
            Exception ex = saxe.getException();
            // An IOException carried inside a SAXException is rethrown as is, keeping to the
            // declared IOException.
            if (ex != null && ex instanceof IOException)
            {
                throw (IOException) ex;
            }
            throw new RuntimeException("Internal Error: " + saxe.getMessage(), saxe);
        }
    }
}
