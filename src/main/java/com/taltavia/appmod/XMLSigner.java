package com.taltavia.appmod;

import com.taltavia.xml.dsig.TransformException;

import java.io.IOException;
import java.io.Writer;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;

import org.w3c.dom.Element;

import ru.fentetec.web.xmlsig.attach.FileReference;

/**
 * Implements XML dsig signer/counter signer engine
 *
 */
public class XMLSigner extends EDIMgr {

    /**
     * Sign docX509 node with given privateKey and certificate.
     * Result is written to given Writer writer
     *
     * @param writer      Writer where to stob result
     * @param node        Element to be signed
     * @param privateKey  signer's private key
     * @param certificate signer's cerificate
     * @throws java.io.IOException
     * @throws java.security.KeyStoreException
     * @throws java.security.cert.CertificateException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.InvalidKeyException
     * @throws java.security.SignatureException
     * @throws java.security.UnrecoverableKeyException
     * @throws com.taltavia.xml.dsig.TransformException
     */

    public void signEnveloping(Writer writer, Element node, PrivateKey privateKey,
                               Certificate certificate, boolean isMeaning)
            throws java.io.IOException, java.security.KeyStoreException,
            java.security.cert.CertificateException, java.security.NoSuchAlgorithmException,
            java.security.InvalidKeyException, java.security.SignatureException,
            java.security.UnrecoverableKeyException, com.taltavia.xml.dsig.TransformException {


        // Delegates to the inherited five-argument sign with the caller's isMeaning and no
        // stylesheet reference, property list or algorithm URIs. Nothing is caught here, so every
        // checked exception from the base method reaches the caller unchanged; that is why all
        // overloads repeat the same throws list.
        sign(writer, node, privateKey, certificate, isMeaning);

    }

    /**
     * Sign docX509 node with given privateKey and certificate.
     * Result is written to given Writer writer.
     *
     * @param writer          Writer where to stob result
     * @param node            Element to be signed
     * @param privateKey      signer's private key
     * @param certificate     signer's cerificate
     * @param xslTransfromRef Uri for stylesheet application into Transform tag
     * @throws java.io.IOException
     * @throws java.security.KeyStoreException
     * @throws java.security.cert.CertificateException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.InvalidKeyException
     * @throws java.security.SignatureException
     * @throws java.security.UnrecoverableKeyException
     * @throws com.taltavia.xml.dsig.TransformException
     */

    public void signEnveloping(Writer writer, Element node, PrivateKey privateKey,
                               Certificate certificate, boolean isMeaning, String xslTransfromRef)
            throws java.io.IOException, java.security.KeyStoreException,
            java.security.cert.CertificateException, java.security.NoSuchAlgorithmException,
            java.security.InvalidKeyException, java.security.SignatureException,
            java.security.UnrecoverableKeyException, com.taltavia.xml.dsig.TransformException {

        // Passes xslTransfromRef through without checking it. Whether a null reference is accepted
        // or rejected is decided by the six-argument sign, not here.
        sign(writer, node, privateKey, certificate, isMeaning, xslTransfromRef);

    }

    /**
     * Sign docX509 node with given privateKey and certificate.
     * Result is written to given Writer writer.
     *
     * @param writer                Writer where to stob result
     * @param node                  Element to be signed
     * @param privateKey            signer's private key
     * @param certificate           signer's cerificate
     * @param xslTransfromRef       Uri for stylesheet application into Transform tag
     * @param additionalPropsHashes additional signature properties those should be signed
     * @throws java.io.IOException
     * @throws java.security.KeyStoreException
     * @throws java.security.cert.CertificateException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.InvalidKeyException
     * @throws java.security.SignatureException
     * @throws java.security.UnrecoverableKeyException
     * @throws com.taltavia.xml.dsig.TransformException
     */

    public void signEnveloping(Writer writer, Element node, PrivateKey privateKey,
                               Certificate certificate, boolean isMeaning, String xslTransfromRef,
                               List<SignatureProperty> additionalPropsHashes, String digestMethod,
                               String signatureMethod)
            throws java.io.IOException, java.security.KeyStoreException,
            java.security.cert.CertificateException, java.security.NoSuchAlgorithmException,
            java.security.InvalidKeyException, java.security.SignatureException,
            java.security.UnrecoverableKeyException, com.taltavia.xml.dsig.TransformException {

        // digestMethod goes before signatureMethod, in the order the nine-argument sign takes
        // them. Both are plain Strings, so swapping them still compiles and only shows up when the
        // signature is produced or checked.
        sign(writer, node, privateKey, certificate, isMeaning,
                xslTransfromRef, additionalPropsHashes, digestMethod, signatureMethod);

    }

    /**
     * Sign docX509 node with given privateKey and certificate.
     * Result is written to given Writer writer.
     *
     * @param writer      Writer where to stob result
     * @param node        Element to be signed
     * @param privateKey  signer's private key
     * @param certificate signer's cerificate
     * @throws java.io.IOException
     * @throws java.security.KeyStoreException
     * @throws java.security.cert.CertificateException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.InvalidKeyException
     * @throws java.security.SignatureException
     * @throws java.security.UnrecoverableKeyException
     * @throws com.taltavia.xml.dsig.TransformException
     */

    public void signEnveloping(Writer writer, Element node, PrivateKey privateKey,
                               Certificate certificate)
            throws java.io.IOException, java.security.KeyStoreException,
            java.security.cert.CertificateException, java.security.NoSuchAlgorithmException,
            java.security.InvalidKeyException, java.security.SignatureException,
            java.security.UnrecoverableKeyException, com.taltavia.xml.dsig.TransformException {


        // Same as the five-argument overload called with isMeaning set to false.
        sign(writer, node, privateKey, certificate, false);

    }

    /**
     * Sign docX509 node with given privateKey and certificate.
     * Create SignedInfo tag
     *
     * @param writer      Writer where to stob result
     * @param node        Element to be signed
     * @param privateKey  PrivateKey[] signer's private key
     * @param certificate Certificate[] signer's cerificate
     * @param attaches    attaches files
     *                    Result is written to given Writer writer
     * @throws java.io.IOException
     * @throws java.security.KeyStoreException
     * @throws java.security.cert.CertificateException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.InvalidKeyException
     * @throws java.security.SignatureException
     * @throws java.security.UnrecoverableKeyException
     * @throws com.taltavia.xml.dsig.TransformException
     */

    public void signDetached(Writer writer, Element node, PrivateKey[] privateKey,
                             java.security.cert.Certificate[] certificate, FileReference[] attaches, boolean isMeaning)
            throws java.io.IOException, java.security.KeyStoreException,
            java.security.cert.CertificateException, java.security.NoSuchAlgorithmException,
            java.security.InvalidKeyException, java.security.SignatureException,
            java.security.UnrecoverableKeyException, com.taltavia.xml.dsig.TransformException {

        // Both the XSL reference and the property list go to signDetached1 as null. The key and
        // certificate arrays are passed as given; nothing here checks that they are non-null or of
        // equal length.
        signDetached1(writer, node, privateKey, certificate, attaches, isMeaning, null, null);

    }

    /**
     * Sign docX509 node with given privateKey and certificate.
     * Create SignedInfo tag
     *
     * @param writer       Writer where to stob result
     * @param node         Element to be signed
     * @param privateKey   PrivateKey[] signer's private key
     * @param certificate  Certificate[] signer's cerificate
     * @param attaches     attaches files
     * @param xslReference XSL Uristring reference
     *                     Result is written to given Writer writer
     * @throws java.io.IOException
     * @throws java.security.KeyStoreException
     * @throws java.security.cert.CertificateException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.InvalidKeyException
     * @throws java.security.SignatureException
     * @throws java.security.UnrecoverableKeyException
     * @throws com.taltavia.xml.dsig.TransformException
     */

    public void signDetached(Writer writer, Element node, PrivateKey[] privateKey,
                             java.security.cert.Certificate[] certificate, FileReference[] attaches, boolean isMeaning, String xslReference)
            throws java.io.IOException, java.security.KeyStoreException,
            java.security.cert.CertificateException, java.security.NoSuchAlgorithmException,
            java.security.InvalidKeyException, java.security.SignatureException,
            java.security.UnrecoverableKeyException, com.taltavia.xml.dsig.TransformException {

        // Only the property list is null here; the XSL reference is passed as given.
        signDetached1(writer, node, privateKey, certificate, attaches, isMeaning, xslReference, null);

    }

    /**
     * Sign docX509 node with given privateKey and certificate.
     * Create SignedInfo tag
     *
     * @param writer       Writer where to stob result
     * @param node         Element to be signed
     * @param privateKey   PrivateKey[] signer's private key
     * @param certificate  Certificate[] signer's cerificate
     * @param attaches     attaches files
     * @param xslReference XSL Uristring reference
     * @param additionalProps Colection of SignatureProperty
     * @throws java.io.IOException
     * @throws java.security.KeyStoreException
     * @throws java.security.cert.CertificateException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.InvalidKeyException
     * @throws java.security.SignatureException
     * @throws java.security.UnrecoverableKeyException
     * @throws com.taltavia.xml.dsig.TransformException
     *          <p/>
     *          Result is written to given Writer writer
     */

    public void signDetached(Writer writer, Element node, PrivateKey[] privateKey,
                             Certificate[] certificate, FileReference[] attaches, boolean isMeaning, String xslReference,
                             List additionalProps)
            throws IOException, KeyStoreException,
            CertificateException, NoSuchAlgorithmException,
            InvalidKeyException, SignatureException,
            UnrecoverableKeyException, TransformException {

        // The list is raw, so the type of its elements is not checked at this point. The
        // enveloping overloads, by contrast, take List<SignatureProperty>.
        signDetached1(writer, node, privateKey, certificate, attaches, isMeaning, xslReference, additionalProps);

    }

    /**
     * Sign docX509 node with given privateKey[] and certificate[]
     * Create SignedInfo tag
     *
     * @param writer      Writer where to stob result
     * @param node        Element to be signed
     * @param privateKey  PrivateKey[] signer's private key
     * @param certificate Certificate[] signer's cerificate
     * @param attaches    attached files
     *                    Result is written to given Writer writer
     * @throws java.io.IOException
     * @throws java.security.KeyStoreException
     * @throws java.security.cert.CertificateException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.InvalidKeyException
     * @throws java.security.SignatureException
     * @throws java.security.UnrecoverableKeyException
     * @throws com.taltavia.xml.dsig.TransformException
     */

    @Override
    public void signDetached(Writer writer, Element node, PrivateKey[] privateKey,
                             java.security.cert.Certificate[] certificate, FileReference[] attaches)
            throws java.io.IOException, java.security.KeyStoreException,
            java.security.cert.CertificateException, java.security.NoSuchAlgorithmException,
            java.security.InvalidKeyException, java.security.SignatureException,
            java.security.UnrecoverableKeyException, com.taltavia.xml.dsig.TransformException {

        // This is the only signDetached that overrides the base class, so a caller holding an
        // EDIMgr reaches this form. It fixes isMeaning to false and passes a null XSL reference
        // and a null property list.
        signDetached1(writer, node, privateKey, certificate, attaches, false, null, null);

    }

    /**
     * Sign docX509 node with given privateKey and certificate.
     * Result is written to given Writer writer.
     *
     * @param writer                Writer where to stob result
     * @param node                  Element to be signed
     * @param privateKey            signer's private key
     * @param certificate           signer's cerificate
     * @param xslTransfromRef       Uri for stylesheet application into Transform tag
     * @param additionalPropsHashes additional signature properties those should be signed
     * @param signatureMethod       signature method uri
     * @param digestMethod          digest method uri
     * @throws java.io.IOException
     * @throws java.security.KeyStoreException
     * @throws java.security.cert.CertificateException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.InvalidKeyException
     * @throws java.security.SignatureException
     * @throws java.security.UnrecoverableKeyException
     * @throws com.taltavia.xml.dsig.TransformException
     */

    public void signDetached(Writer writer, Element node, PrivateKey[] privateKey,
                             Certificate[] certificate, FileReference[] attaches, boolean isMeaning, String xslTransfromRef,
                             List additionalPropsHashes, String digestMethod,
                             String signatureMethod)
            throws java.io.IOException, java.security.KeyStoreException,
            java.security.cert.CertificateException, java.security.NoSuchAlgorithmException,
            java.security.InvalidKeyException, java.security.SignatureException,
            java.security.UnrecoverableKeyException, com.taltavia.xml.dsig.TransformException {

        // This is the only detached overload that passes digest and signature algorithm URIs. As
        // with the enveloping form, digestMethod comes first, and swapping the two Strings would
        // still compile.
        signDetached1(writer, node, privateKey, certificate, attaches, isMeaning,
                xslTransfromRef, additionalPropsHashes, digestMethod, signatureMethod);

    }

    /*
    * Counter signing
    */

    /**
     * Counter sign SignatureValue in docX509 with given privateKey and certificate.
     *
     * @param writer      Writer where to stob result
     * @param node        Element to be signed
     * @param privateKey  signer's private key
     * @param certificate signer's cerificate
     * @throws java.io.IOException
     * @throws java.security.KeyStoreException
     * @throws java.security.cert.CertificateException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.InvalidKeyException
     * @throws java.security.SignatureException
     * @throws java.security.UnrecoverableKeyException
     * @throws com.taltavia.xml.dsig.TransformException
     */
    public void addSignature(Writer writer, Element node, PrivateKey privateKey,
                             Certificate certificate, List<SignatureProperty> additionalPropsHashes,
                             String digestMethod, String signatureMethod)
            throws java.io.IOException, java.security.KeyStoreException,
            java.security.cert.CertificateException, java.security.NoSuchAlgorithmException,
            java.security.InvalidKeyException, java.security.SignatureException,
            java.security.UnrecoverableKeyException, com.taltavia.xml.dsig.TransformException {

        // Counter-signing with explicit algorithm URIs goes to the seven-argument addSig. The
        // digest and signature URIs are passed in that order.
        addSig(writer, node, privateKey, certificate, additionalPropsHashes, digestMethod, signatureMethod);

    }

    /**
     * Counter sign SignatureValue in docX509 with given privateKey and certificate.
     *
     * @param writer           Writer where to stob result
     * @param node             Element to be signed
     * @param privateKey       signer's private key
     * @param certificate      signer's cerificate
     * @param additionalPropsHashes additional signature properties those should be signed
     * @throws java.io.IOException
     * @throws java.security.KeyStoreException
     * @throws java.security.cert.CertificateException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.InvalidKeyException
     * @throws java.security.SignatureException
     * @throws java.security.UnrecoverableKeyException
     * @throws com.taltavia.xml.dsig.TransformException
     */
    public void addSignature(Writer writer, Element node, PrivateKey privateKey,
                             Certificate certificate, List<SignatureProperty> additionalPropsHashes)
            throws java.io.IOException, java.security.KeyStoreException,
            java.security.cert.CertificateException, java.security.NoSuchAlgorithmException,
            java.security.InvalidKeyException, java.security.SignatureException,
            java.security.UnrecoverableKeyException, com.taltavia.xml.dsig.TransformException {

        // Uses the five-argument addSig, which takes no algorithm URIs, so whatever the base
        // method uses when none are given applies.
        addSig(writer, node, privateKey, certificate, additionalPropsHashes);

    }


    /**
     * Counter sign SignatureValue in docX509 with given privateKey and certificate.
     *
     * @param writer      Writer where to stob result
     * @param node        Element to be signed
     * @param privateKey  signer's private key
     * @param certificate signer's cerificate
     * @throws java.io.IOException
     * @throws java.security.KeyStoreException
     * @throws java.security.cert.CertificateException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.InvalidKeyException
     * @throws java.security.SignatureException
     * @throws java.security.UnrecoverableKeyException
     * @throws com.taltavia.xml.dsig.TransformException
     */
    public void addSignature(Writer writer, Element node, PrivateKey privateKey,
                             Certificate certificate)
            throws java.io.IOException, java.security.KeyStoreException,
            java.security.cert.CertificateException, java.security.NoSuchAlgorithmException,
            java.security.InvalidKeyException, java.security.SignatureException,
            java.security.UnrecoverableKeyException, com.taltavia.xml.dsig.TransformException {

        // Passes a null property list to the same five-argument addSig. Calling this is therefore
        // identical to calling the overload above with null.
        addSig(writer, node, privateKey, certificate, null);

    }


}
