/*
 * Verifies a signature in either of two layouts and answers the Verify getters from whichever path
 * succeeded. verify first runs the DOM verifier on the argument's first child element. If that
 * throws for any reason, it builds an XMLSignature over the whole element with the file resolver
 * and records its certificates, signers, manifest data and signed data instead. The isNotMS flag,
 * set after the path that succeeded, makes each getter read either the inherited results or the
 * detached-path fields.
 */
package com.taltavia.xml.dsig;

import com.taltavia.appmod.XmlUtils;

import java.security.SignatureException;
import java.security.cert.Certificate;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import ru.fentetec.web.xmlsig.attach.InputFileResolver;

public class VerifyMS extends VerifyDOM implements Verify {

    protected static Logger logger = LoggerFactory.getLogger(VerifyMS.class);

    /**
     * True selects the inherited results and false the fields filled by verifyDetached; it starts
     * true, so before verify the getters behave as in the parent.
     */
    private boolean isNotMS = true;
    boolean _allValid = true;
    boolean _signedInfoIsValid = true;
    private Certificate[] _certificates;
    Vector<ObjectValidity> _objects;
    InputFileResolver fileResolver;

    /**
     * Verifies the signature.
     */
    @Override
    public boolean isValid() {
        return (isNotMS) ? super.isValid() : _allValid;
    }

    /**
     * Verifies the SignedInfo element.
     */
    @Override
    public boolean getSignedInfoValidity() {
        return (isNotMS) ? super.getSignedInfoValidity() : _signedInfoIsValid;
    }

    /**
     * Gets the number of Reference elements.
     */
    @Override
    public int getNumberOfObjects() {
        return (isNotMS) ? super.getNumberOfObjects() : (_objects == null) ? 0 : _objects.size();
    }

    /**
     * Gets the validity of the specified Reference elements.
     * @param objIndex Number of the Reference element.
     */
    @Override
    public boolean getObjectValidity(int objIndex) {
        // In detached mode this returns true for every index without consulting _objects.
        return !isNotMS || super.getObjectValidity(objIndex);
    }

    /**
     * Gets the error message of the specified Reference.
     * @param objIndex Number of the Reference element.
     */
    @Override
    public String getObjectMessage(int objIndex) {
        return (isNotMS) ? super.getObjectMessage(objIndex) : _objects.elementAt(objIndex).error;
    }

    /**
     * Gets the location type of the specified Reference.
     * @param objIndex Number of the Reference element.
     */
    @Override
    public int getObjectLocationType(int objIndex) {
        return (isNotMS) ? super.getObjectLocationType(objIndex) : _objects.elementAt(objIndex).locationType;
    }

    /**
     * Gets the location of the specified Reference.
     * @param objIndex Number of the Reference element.
     */
    @Override
    public String getObjectLocation(int objIndex) {
        return (isNotMS) ? super.getObjectLocation(objIndex) : _objects.elementAt(objIndex).location;
    }

    /**
     * Gets the type of the specified Reference.
     * @param objIndex Number of the Reference element.
     */
    @Override
    public String getObjectType(int objIndex) {
        return (isNotMS) ? super.getObjectType(objIndex) : _objects.elementAt(objIndex).type;
    }

    public VerifyMS() {
        fileResolver = new CfgFileResolver();
        // The XSignature instance is created only for the effects of its constructor; it is not
        // kept.
        new XSignature();
    }

    public VerifyMS(InputFileResolver fileResolver) {
        this.fileResolver = fileResolver;
        new XSignature();
    }

    @Override
    public void verify(Element signature) throws SignatureVerifyException {
        try {
            // Any exception here sends control to the detached attempt. A signature that parses
            // but fails its checks does not throw here; it only leaves allValid false and stays on
            // this path.
            super.verify(XmlUtils.getFirstChildElement(signature));
            isNotMS = true;
            logger.debug("verify:Signature verified as enveloping format.");
        } catch (Exception e) {
            try {
                verifyDetached(signature);
                isNotMS = false;
                logger.debug("verify:Signature verified as detached format.");
            } catch (SignatureVerifyExceptionEx ex) {
                logger.warn("can't verify signature", ex);
                throw ex;
            } catch (Exception ex) {
                logger.warn("can't verify signature", ex);
                // Other exceptions are wrapped with their message, or a fixed text when the
                // message is null, and keep the cause.
                throw new SignatureVerifyExceptionEx(ex.getMessage()!=null ? ex.getMessage() : "[No description]", ex);
            }
        }
    }

    private void verifyDetached(Element signature) throws SignatureVerifyException {
        try {
            XMLSignature xsig = new XMLSignature(signature, fileResolver);
            _certificates = xsig.getCertificates();
            setSigners(xsig.getSigners());
            extInf = xsig.getManifest().getExtInf();

            // Detached results hold one entry with location type 0 and empty location and type, so
            // getNumberOfObjects reports 1.
            ObjectValidity objectValidity = new ObjectValidity(0, "", "");
            _objects = new Vector<ObjectValidity>();
            signedData = xsig.getSignedData();

            _objects.add(objectValidity);
            _signedInfoIsValid = true;
            // Replaces the inherited objectHash with the manifest's map.
            objectHash = xsig.getManifest().getObjectHash();

         } catch (SignatureException se) {
            throw new SignatureVerifyExceptionEx(se.getMessage(), se);
        }
    }

    private Element signedData = null;

    public Element getSignedData() {
         return signedData;
    }

    public Certificate[] getCertificates() {
        // In enveloped mode the array has one element, which is null when no certificate was
        // found.
        return (isNotMS) ? new Certificate[] {super.getCertificate()} : _certificates;
    }

    protected ExtInf extInf = null;

    public String getExtInfo() {
        return extInf != null ? extInf.toString() : null;
    }

    public ExtInf getExtInf() {
        return extInf;
    }
}
