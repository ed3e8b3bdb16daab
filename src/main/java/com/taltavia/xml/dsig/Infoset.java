package com.taltavia.xml.dsig;

import com.taltavia.xml.sax.SAXEventProducer;

import org.w3c.dom.Node;

/**
 * Input of a canonicalizer: a DOM node, or a producer of SAX events.
 */
public class Infoset {

    private Node node;
    private SAXEventProducer sax;

    public Infoset(Node node) {
        this.node = node;
    }

    public Infoset(SAXEventProducer sax) {
        this.sax = sax;
    }

    public boolean isDOM() {
        return node != null;
    }

    public Node getNode() {
        return node;
    }

    public SAXEventProducer getSAX() {
        return sax;
    }
}
