/*
 * Variant of the 1999 W3C canonical XML draft, registered under that draft's URI with a #SKSB
 * fragment. Compared with CanonicalizerW3C, it differs only in switching on newline escaping in
 * its DOM visitor. DOM nodes are walked by TreeTraversal and SAX events go to a SAXCanonicalizer,
 * and both write UTF-8 to the caller's stream. The visitor and handler are built once per instance
 * and reused with a fresh writer on later calls.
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

public class CanonicalizerW3CSKSB extends Canonicalizer
{

    private static Logger logger = LoggerFactory.getLogger(CanonicalizerW3CSKSB.class);

    static final String URI = "http://www.w3.org/TR/1999/WD-xml-c14n-19991115#SKSB";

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
        return new CanonicalizerW3CSKSB();
    }

    private void canonicalize(Node node, OutputStream stream)
            throws IOException
    {
        // The writer is flushed after traversal rather than closed, which leaves the caller's
        // stream open.
        Writer wr = new OutputStreamWriter(stream, "UTF8");

        if (c11rv == null)
        {
            c11rv = CanonicalizerVisitorFactory.getInstance(wr);
            // Escaping is set only when the visitor is created. Later calls reuse the same visitor
            // object, so the setting made here stays with it.
            c11rv.setEscapeNL(true);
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
            throw new RuntimeException("Internal Error: " + e.getMessage(), e);
        }
    }

    private void canonicalize(SAXEventProducer sax, OutputStream stream)
            throws IOException
    {
        // No newline-escaping setting is applied on the SAX path.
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
            // An IOException wrapped in a SAXException is rethrown unwrapped; anything else
            // becomes unchecked with the cause attached.
            Exception ex = saxe.getException();
            if (ex != null && ex instanceof IOException)
            {
                throw (IOException) ex;
            }
            throw new RuntimeException("Internal Error: " + saxe.getMessage(), saxe);
        }
    }
}
