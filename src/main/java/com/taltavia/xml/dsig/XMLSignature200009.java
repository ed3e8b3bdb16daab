/*
 * Builds and writes XML signatures in the 2000/09 xmldsig namespace. Every reference from
 * createObjectReference gets the inherited default digester, an exclusive C14N transform and this
 * namespace. sign assembles SignedInfo (CanonicalizationMethod, SignatureMethod, one element per
 * reference), signs its canonical bytes and writes the Signature text, followed by every
 * non-external reference object. The canonicalizer, the signature method and at least one
 * reference must be set before sign is called, or it throws a RuntimeException.
 */
package com.taltavia.xml.dsig;

import com.taltavia.dom.util.ToXMLVisitor;
import com.taltavia.dom.util.TreeTraversal;
import com.taltavia.xml.dsig.transform.TransformC14NExclusive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SignatureException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XMLSignature200009 extends XSignature {

    public static final String XMLDSIG_NAMESPACE_200009 = "http://www.w3.org/2000/09/xmldsig#";
    private Logger syslog = LoggerFactory.getLogger(XMLSignature200009.class.getName());

    public XMLSignature200009() {
        // The namespace is handed to XSignature, which holds the shared signing state used by
        // sign.
        super(XMLDSIG_NAMESPACE_200009);
    }

    /**
     * Creates a new {@link ObjectReference} instance over raw data, associated with this signature.
     *
     * @param data referenced data.
     * @param uri  local name of reference.
     * @return a new {@link ObjectReference} instance associated with this signature.
     */
    @Override
    public ObjectReference createObjectReference(byte[] data, String uri) {
        CustomObjectReference or = new CustomObjectReference.General(data, uri);
        or.setDigestMethod(this.defaultDigester);
        or.setDefaultTransformer(new TransformC14NExclusive());
        or.setDefaultXmldsigNamespace(XMLDSIG_NAMESPACE_200009);
        return or;
    }

    @Override
    public ObjectReference createObjectReference(boolean embed, Node xml, String uri) {
        CustomObjectReference or = null;
        // Only embedded references URL-decode their name, using the platform default charset, for
        // example "a%20b" becomes "a b"; external names are kept unchanged.
        if (embed)
            or = new CustomObjectReference.EmbededDOMXML(xml, URLDecoder.decode(uri));
        else {
            // For a node that is not a document, its owner document is passed, so the reference
            // points at the whole document and not just the node.
            if (xml.getNodeType() == Node.DOCUMENT_NODE) {
                or = new CustomObjectReference.ExternalDOMXML((Document) xml, uri);
            } else {
                or = new CustomObjectReference.ExternalDOMXML(xml.getOwnerDocument(), uri);
            }
        }

        or.setDigestMethod(this.defaultDigester);
        or.setDefaultTransformer(new TransformC14NExclusive());
        or.setDefaultXmldsigNamespace(XMLDSIG_NAMESPACE_200009);

        return or;
    }

    @Override
    protected Element createSignedInfo() {
        Element signature = factory.createElement("Signature");
        // The namespace is set as a plain xmlns attribute on a Signature element that sign never
        // serializes; sign writes its own Signature header instead.
        signature.setAttribute("xmlns", XMLDSIG_NAMESPACE_200009);

        Element signedInfo = factory.createElementNS("xmldsig", "SignedInfo");
        signature.appendChild(signedInfo);
        return signedInfo;
    }

    /**
     * Performs the actual signing operation given a {@link PrivateKey}.
     *
     * @throws IOException
     * @throws TransformException
     */
    @Override
    public synchronized void sign(PrivateKey key, Writer out) throws IOException, InvalidKeyException, SignatureException, TransformException {
        // build signedinfo and children
        Element signedInfo = createSignedInfo();
        Element ch;
        // CanonicalizationMethod
        signedInfo.appendChild(factory.createTextNode("\n    "));
        ch = factory.createElement("CanonicalizationMethod");
        if (c11r != null) {
            ch.setAttribute("Algorithm", c11r.getURI());
        } else {
            throw new RuntimeException("You must specify a CanonicalizationMethod in this implementation.");
        }

        signedInfo.appendChild(ch);

        signedInfo.appendChild(factory.createTextNode("\n    "));
        ch = factory.createElement("SignatureMethod");
        if (signatureMethod != null) {
            ch.setAttribute("Algorithm", signatureMethod.getURI());
        } else {
            throw new RuntimeException("You must specify a SignatureMethod.");
        }

        signedInfo.appendChild(ch);

        signedInfo.appendChild(factory.createTextNode("\n    "));

        if (objects == null || objects.size() == 0) {
            throw new RuntimeException("No Reference instances");
        }

        for (int i = 0; i < objects.size(); i++) {
            CustomObjectReference ref = (CustomObjectReference) objects.elementAt(i);
            ch = ref.createObjectReferenceElement(factory);
            signedInfo.appendChild(ch);
            // The last reference is followed by a shorter indent so that the closing SignedInfo
            // tag lines up.
            signedInfo.appendChild(i == objects.size() - 1
                    ? factory.createTextNode("\n  ")
                    : factory.createTextNode("\n    "));
        }

        {
            // Digest&Sign SignedInfo
            // сделать контейнер для сайненых даннных
            ByteArrayOutputStream dos = new ByteArrayOutputStream();
            // The canonical SignedInfo bytes are the only input to the signature; the references
            // are covered through their own digests.
            c11r.canonicalize(new Infoset(signedInfo), dos);
            if (syslog.isDebugEnabled()) {
                syslog.debug("sign:Canonical data = [" + new String(dos.toByteArray()) + "]");
            }

            // подпись
            signatureMethod.initSign(key);
            // initSign must come before update, so the key is bound before any data is fed in.
            signatureMethod.update(dos.toByteArray());
            byte[] signature = signatureMethod.sign();
            // write header
            out.write("<Signature xmlns=\"");
            // The Signature wrapper is written by hand, and only the SignedInfo subtree is
            // serialized from the DOM.
            out.write(XMLDSIG_NAMESPACE_200009);
            out.write("\">\n  ");
            // сохраняемые данные
            try {
                (new TreeTraversal(new ToXMLVisitor(out))).traverse(signedInfo);
            } catch (IOException ioe) {
                throw ioe;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            out.write("\n");
            out.write("  <SignatureValue>\n    ");
            Base64.encode(signature, 0, signature.length, out);
            out.write("\n  </SignatureValue>\n");

            // keyGen output, if present, is written inside Signature after SignatureValue.
            if (keyGen != null)
                keyGen.write(out);
            out.write("</Signature>\n");
            {
                for (int i = 0; i < objects.size(); i++) {
                    CustomObjectReference ref = (CustomObjectReference) objects.elementAt(i);
                    // Embedded objects are written after the closing Signature tag, while external
                    // ones appear only as references in SignedInfo.
                    if (!ref.isExternal()) {
                        ref.writeObject(out);
                    }
                }
            }
        }
    }

}
