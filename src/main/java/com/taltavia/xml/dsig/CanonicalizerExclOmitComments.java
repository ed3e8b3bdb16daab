/*
 * Adapts the Apache XML Security implementation of exclusive canonicalization without comments to
 * this package's Canonicalizer contract, under the exc-c14n URI. A DOM infoset's subtree is
 * canonicalized in one pass to bytes and written out, and the caller's stream is then flushed and
 * closed. SAX infosets are refused with an IOException.
 */
package com.taltavia.xml.dsig;

import java.io.OutputStream;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.w3c.dom.Node;

public class CanonicalizerExclOmitComments extends Canonicalizer
{
    static final String URI = "http://www.w3.org/2001/10/xml-exc-c14n#";

    public String getURI()
    {
        return URI;
    }

    public void canonicalize(Infoset info, OutputStream stream)
            throws java.io.IOException
    {
        if (info.isDOM())
        {
            canonicalize(info.getNode(), stream);
        }
        else
        {
            throw new java.io.IOException("Infoset is not supported SAX for " + URI);
        }
    }

    public Canonicalizer createNewInstance()
    {
        return new CanonicalizerExclOmitComments();
    }

    private void canonicalize(Node node, OutputStream stream)
            throws java.io.IOException
    {
        // A new engine is made on every call, so nothing carries over from one canonicalization to
        // the next.
        org.apache.xml.security.c14n.implementations.Canonicalizer20010315ExclOmitComments xc =
                new org.apache.xml.security.c14n.implementations.Canonicalizer20010315ExclOmitComments();
        try
        {
            stream.write(xc.engineCanonicalizeSubTree(node));

            stream.flush();
            stream.close();
        }
        catch (CanonicalizationException ce)
        {
            throw new java.io.IOException(ce.getMessage());
        }
    }
}
