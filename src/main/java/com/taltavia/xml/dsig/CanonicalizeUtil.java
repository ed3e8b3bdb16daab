/*
 * Canonicalizes a DOM element into a byte array, choosing the algorithm from the element's
 * CanonicalizationMethod child when there is one. getCanonicalizer builds a fresh canonicalizer
 * for that child's Algorithm URI, or for the 1999 W3C draft URI when the child is absent. It then
 * fills in any auxiliary parameters the canonicalizer asks for from the same child's attributes.
 * getCanonic runs the canonicalizer over the element into memory.
 */
package com.taltavia.xml.dsig;

import com.taltavia.dom.util.DOMUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class CanonicalizeUtil
{
    private final static Logger logger = LoggerFactory.getLogger(CanonicalizeUtil.class);

    public static byte[] getCanonic(Element el)
    {
        return getCanonic(el, getCanonicalizer(el));
    }

    public static byte[] getCanonic(Element el, Canonicalizer canonicalizer)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            canonicalizer.canonicalize(new Infoset(el), baos);
            baos.close();
            byte[] res = baos.toByteArray();
            // The bytes are decoded as UTF-8 only to build the trace message; the returned array
            // is untouched.
            if (logger.isTraceEnabled())
            {
                String canonString = new String(res, "utf-8");
                logger.trace("Canicalized element: " + canonString);
            }
            return res;
        }
        catch (IOException e)
        {
            throw new RuntimeException("Unable to canonicalize data.");
        }
    }

    public static Canonicalizer getCanonicalizer(Element el)
    {
        Element canonicalizerElement = DOMUtil.getChildElement(el, "CanonicalizationMethod");
        Canonicalizer canonicalizer = Canonicalizer.getInstance(canonicalizerElement != null ? canonicalizerElement.getAttribute("Algorithm") : Canonicalizer.W3C);

        if (canonicalizerElement != null)
        {
            String[] auxParameters = canonicalizer.needAuxParameters();
            if (auxParameters != null && auxParameters.length > 0)
            {
                for (String p : auxParameters)
                {
                    // DOM getAttribute yields an empty string for an absent attribute, so every
                    // requested parameter is set, possibly to the empty string.
                    canonicalizer.setAuxParameter(p, canonicalizerElement.getAttribute(p));
                }
            }
        }

        return canonicalizer;
    }

}
