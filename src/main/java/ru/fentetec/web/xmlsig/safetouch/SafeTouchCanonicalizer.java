/*
 * Canonicalizer for a SafeTouch signature URI: the canonical bytes come from standard W3C
 * canonicalization, and buildTLV also turns the document into TLV data for the SafeTouch message.
 * The stylesheet that drives that step, metaXsl, travels as the single auxiliary parameter
 * METAXSL. When signing, setXslUrlForSign chooses it and getAuxParameters publishes its external
 * URL; when verifying, setAuxParameter resolves that URL again. buildTLV runs the stylesheet over
 * the root element and maps the resulting element to a payment, free-text, group or autosign
 * message, passing the canonical digest along. Every stylesheet lookup goes through whichever
 * resolver SafeTouch holds at that call.
 */
package ru.fentetec.web.xmlsig.safetouch;

import com.taltavia.appmod.AppUtils;
import com.taltavia.dom.util.DOMUtil;
import com.taltavia.xml.dsig.Canonicalizer;
import com.taltavia.xml.dsig.CanonicalizerW3C;
import com.taltavia.xml.dsig.Infoset;
import com.taltavia.xml.dsig.TransformException;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SignatureException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Canonicalize document using external canonicalizer and extract TLV data.
 */
public class SafeTouchCanonicalizer extends Canonicalizer {
    private static final Logger logger = LoggerFactory.getLogger(SafeTouchCanonicalizer.class);
    public final static String uri = "http://www.w3.org/TR/1999/WD-xml-c14n-19991115#safetouch";
    private static final String METAXSL = "METAXSL";
    private static final String[] auxParameters = { METAXSL };

    public String getURI() {
        return uri;
    }
    /**
     * Canonical output is plain W3C canonicalization by a fresh CanonicalizerW3C; the
     * SafeTouch-specific work happens only in buildTLV.
     */
    public void canonicalize(Infoset inSet, OutputStream os) throws IOException {
        CanonicalizerW3C canon = new CanonicalizerW3C();
        canon.canonicalize(inSet, os);        
    }

    /**
     * Field initializers run before the constructor body, so every instance starts with the
     * resolver's default XSL. Under BaseDirXslResolver there is none: it stays null.
     */
    protected SafeTouchXsl metaXsl = SafeTouch.getSafeTouchXslResolver().getDefaultXsl();

    /**
     * The new instance takes the resolver's current default stylesheet from its field initializer,
     * not this instance's metaXsl.
     */
    public Canonicalizer createNewInstance() {
        return new SafeTouchCanonicalizer();
    }

    public String[] needAuxParameters() {
        return auxParameters;
    }

    /**
     * Retries the default lazily, which picks up a resolver installed after construction. If it is
     * still null, transform fails on getTransformer and reports SignatureException.
     */
    private SafeTouchXsl getMetaXsl() throws SafeTouchXslResolveException {
        if (metaXsl == null) {
            logger.warn("metaXsl == null, try default...");
            metaXsl =SafeTouch.getSafeTouchXslResolver().getDefaultXsl();
            logger.warn("metaXsl == null, use default: " + metaXsl);
        }
        return metaXsl;
    }

    /**
     * Only METAXSL is handled; other names and blank values leave metaXsl as it is. The URL goes
     * through the verification path, so the local copy's hash is checked against it. A malformed
     * URL becomes IllegalArgumentException and a resolve failure becomes RuntimeException.
     */
    public void setAuxParameter(String name, String value) {
        if (!METAXSL.equals(name)) {
            return;
        }

        if (value == null || value.trim().length() == 0) {
            return;
        }

        try {
            metaXsl = SafeTouch.getSafeTouchXslResolver().getFromExternalForVerify(new URL(value));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Bad xsl URL: " + value);
        } catch (SafeTouchXslResolveException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Reads the field directly, not through getMetaXsl, so a null metaXsl here throws
     * NullPointerException instead of falling back to the default.
     */
    public Map<String,String> getAuxParameters() throws TransformException {
        HashMap<String,String> params = new HashMap<String,String>(1);
        params.put(METAXSL, metaXsl.getExternalUrl().toString());
        return params;
    }
    
    /**
     * Under ResXslResolver a null URL selects the default stylesheet.
     */
    public void setXslUrlForSign(URL xsl) throws SafeTouchXslResolveException {
        metaXsl=SafeTouch.getSafeTouchXslResolver().getFromLocalForSign(xsl); 
    }

    /**
     * document_type chooses the path. "d" runs the stylesheet and builds a message from the
     * element it yields, and "a" builds an autosign message straight from the digest. Any other
     * value throws RuntimeException, including an absent attribute, for which getAttribute gives
     * "". An element name other than infoblock, free, group or auto leaves the result null.
     * IOException from the TLV builders is wrapped in RuntimeException.
     */
    public byte[] buildTLV(Element root, byte[] canonicDigest)
            throws SignatureException {
        try {
            byte[] tlv = null;
            if ("d".equals(root.getAttribute("document_type"))) {
                Element element = transform(root);
                if (element!=null){
                    String name = element.getNodeName();
                    
                    if ("infoblock".equals(name)) {
                        // Amounts go in as cents, so 12.34 becomes "1234"; a missing child passes
                        // null.
                        tlv=TLV.buildPaymentMessage(
                                        makeAmountForTlv(getChildValue(element,"amount")),
                                        getChildValue(element,"currency"),
                                        getChildValue(element,"payee-bic"),
                                        getChildValue(element,"payee-account"),
                                        getChildValue(element,"payee-inn"),
                                        getChildValue(element,"payee-name"),
                                        canonicDigest);
                        
                    } else if ("free".equals(name)) {
                        tlv= TLV.buildFreeMessage(
                                        getChildValue(element,"line1"),
                                        getChildValue(element,"line2"),
                                        getChildValue(element,"line3"),
                                        getChildValue(element,"line4"),
                                        getChildValue(element,"line5"),
                                        canonicDigest);
                        
                    } else if ("group".equals(name)) {
                        tlv= TLV.buildGroupMessage(
                                        makeAmountForTlv(getChildValue(element,"amount")),
                                        getChildValue(element,"currency"),
                                        getChildValue(element,"doc-count"),
                                        canonicDigest);
                        
                    } else if ("auto".equals(name)) {
                        tlv= TLV.buildAutosignMessage(canonicDigest);
                    }
                } else {
                    // Cannot happen if metaXsl (transform) works as expected
                    throw new RuntimeException("Unable to build TLV data for '"+root.getTagName()+"'");
                }
            } else if ("a".equals(root.getAttribute("document_type"))) {
                tlv= TLV.buildAutosignMessage(canonicDigest);
            } else {
                throw new RuntimeException("Unable to build TLV data for unknown '"+root.getTagName()+"'");
            }
            if (logger.isTraceEnabled() && tlv!=null) {
                logger.trace("SafeTouch TLVs. Len: "+tlv.length+" ["+AppUtils.toHexString(tlv).toUpperCase()+"]");
            }
            return tlv;
        } catch (IOException ioe) {
            throw new RuntimeException("Unable to build TLV data.", ioe);
        }
    }

    /**
     * Converts a decimal amount to a count of cents. Values under 100 get a leading zero: "12.34"
     * gives "1234", "0.05" gives "05", "0.5" gives "050". Digits beyond two decimals are dropped
     * ("1.239" gives "123").
     */
    private String makeAmountForTlv(String amount) {
        if (amount == null) {
            return null;
        } else {
            String result;
            long amountInCents;
            try {
                amountInCents = new BigDecimal(amount).movePointRight(2).longValue();
                result = (amountInCents >= 100 ? String.valueOf(amountInCents): "0"
                        + String.valueOf(amountInCents));
            } catch (NumberFormatException e) {
                // A non-numeric amount is logged, and its NumberFormatException then propagates
                // out of buildTLV, which catches only IOException.
                logger.error("Wrong amount format after safetouch xsl transformation: " + amount);
                throw e;
            }
            return result;
        }        
    }
    
    private static String getChildValue(Element element, String childName){
        // Matches the child name in any namespace at any depth below element, in document order.
        // The first match's text content wins, and no match gives null.
        NodeList nl=element.getElementsByTagNameNS("*", childName);
        return nl.getLength()>0?nl.item(0).getTextContent(): null;
    }
    
    /**
     * @return null in case of weird XSL
     * @throws SignatureException
     */
    private Element transform(Element root) throws SignatureException {
        try {
            // The whole root goes through the stylesheet into a fresh DOM, and the first child
            // element of the result describes the message. Any failure, including a null
            // stylesheet, becomes SignatureException.
            Transformer transformer = getMetaXsl().getTransformer();
            DOMSource source = new DOMSource(root);
            DOMResult result = new DOMResult();
            transformer.transform(source, result);
            Node node = result.getNode();
            node = DOMUtil.getFirstChild2(node);

            if (logger.isTraceEnabled()) {
                logger.trace("SafeTouch transform result: "
                        + (node == null ? "null" : DOMUtil.toString(node)));
            }
            // getFirstChild2 returns the first child element, or null.
            return (Element)node;
        } catch (Exception exception) {
            throw new SignatureException("Error SafeTouch transform: " +exception.getMessage(), exception);
        }
    }

}
