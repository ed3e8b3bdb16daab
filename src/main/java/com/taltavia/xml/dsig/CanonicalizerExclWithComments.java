/*
 * Exposes exclusive canonicalization with comments under its W3C URI. The class extends the Apache
 * XML Security class for the same algorithm, yet does the actual work through a separate new
 * instance of that class. DOM subtrees are written to the stream, which is then flushed and
 * closed; SAX infosets raise an IOException.
 */
package com.taltavia.xml.dsig;

import java.io.OutputStream;

import org.w3c.dom.Node;

public class CanonicalizerExclWithComments extends org.apache.xml.security.c14n.implementations.Canonicalizer20010315ExclWithComments
{

    static final String URI = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";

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

    private void canonicalize(Node node, OutputStream stream)
            throws java.io.IOException
    {
        org.apache.xml.security.c14n.implementations.Canonicalizer20010315ExclWithComments xc =
                new org.apache.xml.security.c14n.implementations.Canonicalizer20010315ExclWithComments();
        try
        {
            stream.write(xc.engineCanonicalizeSubTree(node));

            stream.flush();
            stream.close();
        }
        catch (org.apache.xml.security.c14n.CanonicalizationException ce)
        {
            // Library failures reach the caller as an IOException that carries only the message.
            throw new java.io.IOException(ce.getMessage());
        }
    }
}
