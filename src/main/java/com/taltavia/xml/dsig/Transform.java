package com.taltavia.xml.dsig;

import com.taltavia.xml.dsig.transform.TransformC14NExclusive;
import com.taltavia.xml.dsig.transform.TransformC14NExclusiveWithComments;
import com.taltavia.xml.dsig.transform.W3CCanonicalizer;
import com.taltavia.xml.dsig.transform.Ztransform;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base class and registry of the transforms a Reference lists, keyed by URI.
 */
public abstract class Transform {

    /**
     * Factories of the registered transforms.
     */
    protected static HashMap<String, TransformFactory> implementations = new HashMap<String, TransformFactory>(4);

    static {
        addImplementation(new W3CCanonicalizer());
        addImplementation(new TransformC14NExclusive());
        addImplementation(new TransformC14NExclusiveWithComments());
        addImplementation(new Ztransform());
    }

    private static void addImplementation(TransformFactory factory) {
        implementations.put(factory.getUri(), factory);
    }

    /**
     * @param uri algorithm URI
     * @return a new instance of the transform, or null if the URI is not registered
     */
    public static Transform getInstance(String uri) {
        TransformFactory factory = uri == null ? null : implementations.get(uri);
        return factory == null ? null : factory.getInstance();
    }

    /**
     * @return URI of the transform
     */
    public abstract String getURI();

    /**
     * @return kind of the transform: "xml2bin", "bin2bin"
     */
    public abstract String getType();

    /**
     * @return charset of the octets the transform gives, or null
     */
    public abstract String getCharset();

    /**
     * Transforms src in place.
     */
    public abstract void transform(TransformObject src) throws TransformException;

    /**
     * @return a Transform element naming this transform in its Algorithm attribute
     */
    public Element createTransformElement(Document factory) {
        Element transform = factory.createElement("Transform");
        transform.setAttribute("Algorithm", getURI());
        return transform;
    }
}
