package com.taltavia.dom.util;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * A visitor for TreeTraversal whose methods all do nothing. Subclasses override only the events
 * they need.
 * <p>
 * TreeTraversal calls the element, text, CDATA section and processing instruction methods in
 * document order. It never calls visitAttributePre itself: a visitor that writes attributes calls
 * it from its own visitElementPre, in the order it chooses.
 * </p>
 *
 * @see com.taltavia.dom.util.TreeTraversal
 */
public class NOOPVisitor
{
    public NOOPVisitor()
    {
    }

    /**
     * Called before the children of the element are visited.
     */
    public void visitElementPre(Element element) throws Exception
    {
    }

    /**
     * Called after the children of the element have been visited.
     */
    public void visitElementPost(Element element) throws Exception
    {
    }

    /**
     * Called for one attribute of el, by the visitor itself rather than by TreeTraversal.
     */
    public void visitAttributePre(Attr attribute, Element el) throws Exception
    {
    }

    public void visitTextPre(Text text) throws Exception
    {
    }

    public void visitCDATASectionPre(CDATASection cdata) throws Exception
    {
    }

    public void visitProcessingInstructionPre(ProcessingInstruction pi)
            throws Exception
    {
    }

} // class NOOPVisitor
