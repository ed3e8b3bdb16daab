package com.taltavia.dom.util;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Walks a DOM subtree in document order and reports each node to a NOOPVisitor.
 * <p>
 * Elements get visitElementPre before their children and visitElementPost after them. Text,
 * CDATA sections and processing instructions get their Pre method. Documents, document fragments
 * and entity references are not reported themselves; only their children are walked, so entity
 * references come out expanded. Comments, document types and other node types are skipped.
 * Attributes are left to the visitor (see NOOPVisitor#visitAttributePre).
 * </p>
 */
public class TreeTraversal
{
    protected NOOPVisitor visitor;

    public TreeTraversal(NOOPVisitor visitor)
    {
        this.visitor = visitor;
    }

    /**
     * Visits node and all its descendants. The first exception a visitor method throws stops the
     * walk and is passed on unchanged.
     *
     * @param node The root of the subtree; null is ignored.
     */
    public void traverse(Node node) throws Exception
    {
        if (node == null)
        {
            return;
        }
        switch (node.getNodeType())
        {
            case Node.ELEMENT_NODE:
                Element element = (Element)node;
                visitor.visitElementPre(element);
                traverseChildren(element);
                visitor.visitElementPost(element);
                break;

            case Node.TEXT_NODE:
                visitor.visitTextPre((Text)node);
                break;

            case Node.CDATA_SECTION_NODE:
                visitor.visitCDATASectionPre((CDATASection)node);
                break;

            case Node.PROCESSING_INSTRUCTION_NODE:
                visitor.visitProcessingInstructionPre((ProcessingInstruction)node);
                break;

            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
            case Node.ENTITY_REFERENCE_NODE:
                traverseChildren(node);
                break;

            default:
                // Comments, document types, notations and entities are not reported.
                break;
        }
    }

    private void traverseChildren(Node node) throws Exception
    {
        for (Node child = node.getFirstChild(); child != null;
                                                child = child.getNextSibling())
        {
            traverse(child);
        }
    }

} // class TreeTraversal
