package com.taltavia.xml.dsig;

import org.w3c.dom.Node;

/**
 * The data a chain of transforms works on: a DOM node until a transform sets octets.
 */
public class TransformObject {

    private Node node;
    private byte[] octets;

    public TransformObject(Node node) {
        this.node = node;
    }

    /**
     * @return 1 while the object holds a DOM node, 0 once it holds octets
     */
    public int getType() {
        return octets == null ? 1 : 0;
    }

    public Node getDOM() {
        return node;
    }

    /**
     * @return the octets, or null while the object holds a DOM node
     */
    public byte[] getOctets() {
        return octets;
    }

    /**
     * Replaces the content with octets.
     */
    public void set(byte[] octets) {
        this.octets = octets;
        this.node = null;
    }
}
