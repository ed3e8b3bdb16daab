/*
 * Adapts the Apache XML Security implementation of inclusive canonical XML without comments to
 * this package's Canonicalizer contract, under its recommendation URI. Only DOM infosets are
 * accepted. The subtree is canonicalized in one call into a byte array and written to the caller's
 * stream, which is then flushed and closed.
 */
package com.taltavia.xml.dsig;

import java.io.OutputStream;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.w3c.dom.Node;

public class Canonicalizer20010315OmitComments extends Canonicalizer
{
    static final String URI = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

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
        return new Canonicalizer20010315OmitComments();
    }

    private void canonicalize(Node node, OutputStream stream)
            throws java.io.IOException
    {
        org.apache.xml.security.c14n.implementations.Canonicalizer20010315OmitComments xc =
                new org.apache.xml.security.c14n.implementations.Canonicalizer20010315OmitComments();
        try
        {
            stream.write(xc.engineCanonicalizeSubTree(node));

            stream.flush();
            stream.close();
        }
        catch (CanonicalizationException ce)
        {
            // Only the message is kept, turned into the IOException that the Canonicalizer
            // contract declares.
            throw new java.io.IOException(ce.getMessage());
        }
    }

}
