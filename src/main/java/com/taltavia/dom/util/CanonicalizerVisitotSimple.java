/*
 * Canonicalizer variant that writes each attribute from its string value instead of from its child
 * nodes.
 */
package com.taltavia.dom.util;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Attr;

public class CanonicalizerVisitotSimple extends CanonicalizerVisitor{
    
    public CanonicalizerVisitotSimple(Writer w)
    {
        super(w);
    }
    
    @Override
    protected void printEntityReferenceInAttribute(Attr attr) throws IOException
    {
        // Escapes attr.getValue() in one pass, so attributes with other child node types are
        // written instead of raising an exception.
        writeEscapedAttribute(writer, attr.getValue());
    }
    
}
