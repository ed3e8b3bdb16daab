package com.taltavia.xml.dsig;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fentetec.web.xmlsig.safetouch.SafeTouchCanonicalizer;

/**
 * Base class and registry of canonicalization algorithms, keyed by URI. Registered objects serve
 * only as prototypes; getInstance hands out fresh copies.
 */
public abstract class Canonicalizer
{
    private static Logger logger = LoggerFactory.getLogger(Canonicalizer.class);

    public static final String W3C = "http://www.w3.org/TR/1999/WD-xml-c14n-19991115";

    /**
     * Filled once in the static block. A second implementation with the same URI replaces the
     * first.
     */
    protected static HashMap<String, Canonicalizer> implementations = new HashMap<String, Canonicalizer>(6);

    static
    {
        addImplementation(new CanonicalizerW3C());
        addImplementation(new CanonicalizerW3CSKSB());
        addImplementation(new CanonicalizerExclOmitComments());
        addImplementation(new Canonicalizer20010315OmitComments());
        addImplementation(new CanonicalizerSPED());
        addImplementation(new SafeTouchCanonicalizer());
    }

    private static void addImplementation(Canonicalizer can)
    {
        implementations.put(can.getURI(), can);
    }

    /**
     * Creates new instance of canonicalizer corresponding to specified URI.
     *
     * @param uri string, URI specifying algorithm
     * @return instance of Canonicalizer or null if such algorithm is not supported
     */
    public static Canonicalizer getInstance(String uri)
    {
        // A null URI returns null without logging; an unknown URI is logged, then returns null.
        if (uri == null)
            return null;
        Canonicalizer prototype = implementations.get(uri);
        if (prototype == null)
        {
            logger.error("Canonicalizer for uri: " + uri + " not defined");
            return null;
        }
        // A new instance per call keeps per-instance state, such as cached visitors and writers,
        // out of the shared prototype.
        return prototype.createNewInstance();
    }

    /**
     * @return URI which is used as an identifier for this Canonicalizer.
     */
    public abstract String getURI();

    /**
     * Canonicalizes infoset set and sends canonicalized bytes to the specified
     * outputstream. DOM data model has a precedence over SAX data model in this
     * Canonicalizer. In cases where exceptions are thrown by agenst involved in
     * this operation, they are wrapped into IOException and thrown to the user.
     *
     * @param info   Infoset for canonicalization
     * @param stream OutputStream for sending canonicalized data
     * @throws IOException if exceptions thrown in slave agents are wrapped. It
     *                     could also thrown when outputstream throws IOException.
     */
    public abstract void canonicalize(Infoset info, OutputStream stream)
            throws IOException;

    /**
     * Creates new instance of the Canonicalizer
     *
     * @return new instance of canonicalizer
     */
    public abstract Canonicalizer createNewInstance();

    /**
     * If algorithm accepts auxilary parameters it overrides this method in sets
     * list in supported parameters
     *
     * @return auxilary parameters supported by algorithm
     */
    public String[] needAuxParameters()
    {
        // Null or an empty array both mean the algorithm takes no auxiliary parameters, and
        // CanonicalizeUtil then never calls setAuxParameter.
        return null;
    }

    /**
     * If algorithm supports auxilary parameters, method sets corresponding
     * parameter to requested value
     *
     * @param name  name of auxilary parameter
     * @param value value of auxilary parameter
     */
    public void setAuxParameter(String name, String value)
    {
    }

    /**
     * Returns aux. parameter and itc value
     *
     * @return map
     */
    public Map<String, String> getAuxParameters() throws TransformException
    {
        return null;
    }

    /**
     * Does nothing unless a subclass overrides it.
     */
    public void setSKSBCompatible(boolean sksbCompatible)
    {
    }
}
