/*
 * Builds XML digital signatures over DOM elements and streams them to a Writer, in three forms.
 * sign makes a signature referencing the element plus a timestamped property block. addSig adds a
 * signature to a document that already holds a Manifest, re-emitting the root element around it.
 * signDetached1 builds a Manifest that references the element and optional file attachments. Every
 * path picks a signature method from the certificate's public-key algorithm through a static map,
 * then a matching digest method, unless explicit URIs are passed. The shorter overloads pass null
 * for the arguments they lack down to the longest form.
 */
package com.taltavia.appmod;

import com.taltavia.base.Handler;
import com.taltavia.base.InEvent;
import com.taltavia.base.OutEvent;
import com.taltavia.base.exceptions.ComponentConfigurationException;
import com.taltavia.base.exceptions.ComponentProcessException;
import com.taltavia.dom.util.DOMUtil;
import com.taltavia.gss.SKSCertificate;
import com.taltavia.xml.IDGenerator;
import com.taltavia.xml.dsig.Canonicalizer;
import com.taltavia.xml.dsig.DigestMethod;
import com.taltavia.xml.dsig.KeyInfoGenerator;
import com.taltavia.xml.dsig.KeyInfoGeneratorSKS;
import com.taltavia.xml.dsig.KeyInfoGeneratorX509;
import com.taltavia.xml.dsig.Manifest;
import com.taltavia.xml.dsig.ObjectReference;
import com.taltavia.xml.dsig.SignatureMethod;
import com.taltavia.xml.dsig.TransformException;
import com.taltavia.xml.dsig.XMLSignature;
import com.taltavia.xml.dsig.XSignature;
import com.taltavia.xml.dsig.transform.Ztransform;

import java.io.FileInputStream;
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
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.fentetec.web.xmlsig.attach.FileReference;
import ru.fentetec.web.xmlsig.safetouch.SafeTouchCanonicalizer;
import ru.fentetec.web.xmlsig.safetouch.SafeTouchXslResolveException;

public class EDIMgr extends Handler implements AppConstants {
  private Logger syslog = LoggerFactory.getLogger(EDIMgr.class);
  /**
   * Always throws UnsupportedOperationException, so this handler cannot be driven through the
   * generic event entry point; subclasses call the protected signing methods instead.
   */
  public OutEvent processEvent(InEvent request) throws ComponentProcessException {
    throw new UnsupportedOperationException();
  }

  public void setup() throws ComponentConfigurationException {}

  /**
   * Passes null for the XSL reference and the extra properties, so the SignatureProperty gets
   * neither an xsl_uri element nor caller-supplied entries.
   */
  protected void sign(Writer writer, Element element, PrivateKey key,
                      Certificate cert, boolean isMeaning)
      throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException,
             InvalidKeyException, SignatureException, UnrecoverableKeyException, TransformException {
    sign( writer, element, key, cert, isMeaning, null, null);
  }

  protected void sign(Writer writer, Element element, PrivateKey key,
                      Certificate cert, boolean isMeaning, String xslRef)
      throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException,
             InvalidKeyException, SignatureException, UnrecoverableKeyException, TransformException {
    sign(writer, element, key, cert, isMeaning, xslRef, null);
  }


  /**
   * Null digest and signature method URIs make both methods be chosen from the certificate's key
   * algorithm.
   */
  protected void sign(Writer writer, Element element, PrivateKey key,
                      Certificate cert, boolean isMeaning, String xslRef, List<SignatureProperty> additionalProperties)
      throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException,
             InvalidKeyException, SignatureException, UnrecoverableKeyException, TransformException {
      sign(writer, element, key, cert, isMeaning, xslRef, additionalProperties, null, null);
  }

  /**
   * Canonicalization here is always the W3C canonicalizer; unlike addSig and signDetached1, an
   * AFMSafetouchProperty in the list does not switch it. The element is referenced first and the
   * SignatureProperties block second, and the library writes the result to writer.
   */
  protected void sign(Writer writer, Element element, PrivateKey key,
                      Certificate cert, boolean isMeaning, String xslRef, List<SignatureProperty> additionalProperties,
                      String digestMethodUri, String signatureMethodUri)
        throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException,
               InvalidKeyException, SignatureException, UnrecoverableKeyException, TransformException {
    if (syslog.isDebugEnabled()) syslog.debug("sign: <- " + XmlUtils.toString(element) + ":");
    KeyInfoGenerator keyInfoGenerator;
    PrivateKey privateKey;
    SignatureMethod signatureMethod;
    DigestMethod digestMethod;
    // For X.509 the signature method comes from the public key's algorithm name, and the key
    // argument is used as given.
    if (cert instanceof X509Certificate) {
        signatureMethod = selectSignatureMethod(cert.getPublicKey().getAlgorithm(), signatureMethodUri);
        digestMethod = selectDigestMethod(digestMethodUri, signatureMethod);
        privateKey = key;
        keyInfoGenerator = new KeyInfoGeneratorX509((X509Certificate)cert);
    } else if (cert instanceof SKSCertificate) {
      // In this branch the key parameter is not used: the object returned by getPublicKey is cast
      // to PrivateKey and passed to signing. No GOST rule in selectDigestMethod matches this fixed
      // URI, so the digest falls to the configured default unless digestMethodUri is given.
      signatureMethod = SignatureMethod.getInstance("http://www.w3.org/2000/01/xmldsig/sks");
      digestMethod = selectDigestMethod(digestMethodUri, signatureMethod);
      privateKey = (PrivateKey)cert.getPublicKey();
      keyInfoGenerator = new KeyInfoGeneratorSKS((SKSCertificate)cert);
    } else {
      // Any other certificate type, including a null cert (instanceof is false for null), ends
      // here with a SignatureException before anything is written.
      syslog.error("sign:Invalid certificate:" + cert);
      throw new SignatureException("Invalid certificate");
    }
    XSignature signature = new XSignature();
    // A fresh empty document is handed to the signature as its node factory; addSig instead uses
    // the element's own document.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder;
    try {
      builder = factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      syslog.error("signDetached:" + e);
      throw new SignatureException(e.getMessage());
    }
    signature.setNodeFactory(builder.newDocument());
    signature.setCanonicalizer(Canonicalizer.getInstance(Canonicalizer.W3C));
    signature.setSignatureMethod(signatureMethod);
    signature.setKeyInfoGenerator(keyInfoGenerator);
    signature.setDefaultDigestMethod(digestMethod);
    // One generator supplies ids for both references, the element first and then
    // SignatureProperties.
    IDGenerator idg = new IDGenerator("Res", 0);
    ObjectReference obj = signature.createObjectReference(true, element, idg.generate(element));
    signature.addObjectReference(obj);
    // These elements are created in the element's document but never attached to it, so the
    // element's tree is left unchanged.
    Element signatureProperties = element.getOwnerDocument().createElement("SignatureProperties");
    Element signatureProperty = element.getOwnerDocument().createElement("SignatureProperty");
    // MeaningCode carries the literal text "1" and is present only when isMeaning is true.
    if (isMeaning)  {
      Element meaningCode = element.getOwnerDocument().createElement("MeaningCode");
      meaningCode.appendChild(element.getOwnerDocument().createTextNode("1"));
      signatureProperty.appendChild(meaningCode);
    }
    if (xslRef != null) {
      Element xslElement = element.getOwnerDocument().createElement("xsl_uri");
      xslElement.appendChild(element.getOwnerDocument().createTextNode(xslRef));
      signatureProperty.appendChild(xslElement);
    }
    if (additionalProperties != null && additionalProperties.size() > 0) {
        for (int i = 0; i < additionalProperties.size(); i++) {
            SignatureProperty sp = additionalProperties.get(i);
            sp.toDOM(signatureProperty);
        }
    }
    // The random stamp makes two property blocks differ even when they are made in the same
    // millisecond.
    Element randomStamp   = element.getOwnerDocument().createElement("randomstamp");
    randomStamp.appendChild(element.getOwnerDocument().createTextNode(random()));
    signatureProperty.appendChild(randomStamp);
    // One Date feeds both formats, so date and time describe the same instant in the JVM's default
    // time zone; the time pattern puts a colon before milliseconds, giving text like 14:05:09:007.
    Date d = new Date();
    Element date = element.getOwnerDocument().createElement("date");
    java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd");
    date.appendChild(element.getOwnerDocument().createTextNode(df.format(d)));
    Element time = element.getOwnerDocument().createElement("time");
    df = new java.text.SimpleDateFormat("HH:mm:ss:SSS");
    time.appendChild(element.getOwnerDocument().createTextNode(df.format(d)));
    signatureProperty.appendChild(date);
    signatureProperty.appendChild(time);
    signatureProperty.setAttribute("Target", "TimeStamp");
    signatureProperties.appendChild(signatureProperty);
          // The property block is created and added only after all its children are in place.
          obj = signature.createObjectReference(true, signatureProperties,
              idg.generate(signatureProperties));
          signature.addObjectReference(obj);
          signature.sign(privateKey, writer);
  }

  /**
   * Fills 16 bytes from java.util.Random and returns them encoded with the signature library's
   * Base64 encoder.
   */
  protected static String random() {
    java.util.Random r = new java.util.Random();
    byte[] b = new byte[16];
    r.nextBytes(b);
    return com.taltavia.xml.dsig.Base64.encode(b);
  }

  /**
   * Built once when the class loads, so the signature-algorithm system properties are read only at
   * that moment; later changes to them have no effect.
   */
  private static final Map<String,String> signatureMethodUriMap = getSignatureMethodUriMap();

  /**
   * Entries are put in this order: GOST 2012-256 codes, GOST 2012-512 codes, the two fixed GOST-94
   * codes, then the CryptoPro codes. A later put replaces an earlier one, so a code listed both in
   * the gost2012-256 property and in the cryptopro2 property ends up mapped to the
   * gostr34102001-gostr3411 URI.
   */
  private static HashMap<String, String> getSignatureMethodUriMap() {
    HashMap<String, String> map = new HashMap<String, String>();

    for (String code : getGost2012_256SignatureAlgorithmCodes()) {
        map.put(code, "http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-256");
    }

    for (String code : getGost2012_512SignatureAlgorithmCodes()) {
        map.put(code, "http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512");
    }

    map.put("1.2.643.2.2.20", "http://www.w3.org/2000/01/xmldsig/GOST_R34.11-94withGOST_R34.10-94");
    map.put("1.3.643.3.3.19", "http://www.w3.org/2000/01/xmldsig/GOST_R34.11-94withBicryptSG");
    
    for (String code : getCryptoPro2SignatureAlgorithmCodes()) {
      map.put(code, "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411");
    }

    return map;
  }

  /**
   * The built-in OID and provider name come first, then the comma-separated values of the system
   * property. The values are not trimmed, so "A, B" adds "A" and " B".
   */
  private static List<String> getGost2012_256SignatureAlgorithmCodes() {
      ArrayList<String> algorithms = new ArrayList<String>();

      algorithms.add("1.2.643.7.1.1.1.1");        //Гост Р 34.10-2012 (256 бит)
      algorithms.add("GOST3410_2012_256");        //Гост Р 34.10-2012 (256 бит)

      String[] props = System.getProperty("appmod.signature_algorithm.gost2012-256", "").split(",");

      algorithms.addAll(Arrays.asList(props));

      return algorithms;
  }

  /**
   * Same scheme as the 256-bit list, reading the gost2012-512 property.
   */
  private static List<String> getGost2012_512SignatureAlgorithmCodes() {
      ArrayList<String> algorithms = new ArrayList<String>();

      algorithms.add("1.2.643.7.1.1.1.2");        //ГОСТ Р 34.10-2012 (512 бит)
      algorithms.add("GOST3410_2012_512");        //ГОСТ Р 34.10-2012 (512 бит)

      String[] props = System.getProperty("appmod.signature_algorithm.gost2012-512", "").split(",");

      algorithms.addAll(Arrays.asList(props));

      return algorithms;
  }

  /**
   * Collects the OIDs and provider names that map to the GOST R 34.10-2001 URI, plus any codes
   * from the cryptopro2 property.
   */
  private static List<String> getCryptoPro2SignatureAlgorithmCodes() {
      ArrayList<String> algorithms = new ArrayList<String>();

      algorithms.add("1.2.643.2.2.19");        //ECGOST 3410
      algorithms.add("ECGOST3410");            //ECGOST3410
      algorithms.add("GOST3410");              //ECGOST3410
      algorithms.add("1.2.643.2.3");           //GOST3410EL
      algorithms.add("GOST3410EL");            //GOST3410EL

      String[] props = System.getProperty("appmod.signature_algorithm.cryptopro2", "").split(",");

      algorithms.addAll(Arrays.asList(props));

      return algorithms;
  }


  /**
   * An explicit URI always wins. Otherwise the key algorithm name is looked up in the map, so
   * "GOST3410_2012_256" yields the 2012-256 URI. A name absent from the map, such as "RSA", falls
   * back to rsa-sha1.
   */
  private SignatureMethod selectSignatureMethod(String sigAlgo, String signatureMethodUri) {
      if (signatureMethodUri != null) {
          syslog.debug("selectSignatureMethod: created by specified uri: " + signatureMethodUri);
          return SignatureMethod.getInstance(signatureMethodUri);
      }

      if (syslog.isDebugEnabled()) syslog.debug("selectSignatureMethod: Alg = " + sigAlgo);
      if (signatureMethodUriMap.containsKey(sigAlgo)) {
          signatureMethodUri = signatureMethodUriMap.get(sigAlgo);
          syslog.debug("selectSignatureMethod: selected " + signatureMethodUri);
          return SignatureMethod.getInstance(signatureMethodUri);
      } else {
          syslog.debug("selectSignatureMethod: selected default - RSA.");
          return SignatureMethod.getInstance("http://www.w3.org/2000/01/xmldsig/rsa-sha1");
      }
  }

  /**
   * An explicit URI always wins. Otherwise only the three GOST signature URIs get a matching GOST
   * digest. Every other method, including rsa-sha1, the two GOST-94 URIs and the sks method, uses
   * the default digest property, which is read on each call.
   */
  private DigestMethod selectDigestMethod(String digestMethodUri, SignatureMethod sm) {
      if (digestMethodUri != null) {
          syslog.debug("selectDigestMethod: created by specified uri: " + digestMethodUri);
          return DigestMethod.getInstance(digestMethodUri);
      }
    if ("http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411".equals(sm.getURI())) {
      syslog.debug("selectDigestMethod: selected GOST3411.");
      return DigestMethod.getInstance(DigestMethod.URI_GOST3411);
    } else if ("http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-256".equals(sm.getURI())) {
      syslog.debug("selectDigestMethod: selected GOST3411_2012_256.");
      return DigestMethod.getInstance(DigestMethod.URI_GOST3411_2012_256);
    } else if ("http://www.w3.org/2001/04/xmldsig-more#gostr34102012-gostr34112012-512".equals(sm.getURI())) {
      syslog.debug("selectDigestMethod: selected GOST3411_2012_512.");
      return DigestMethod.getInstance(DigestMethod.URI_GOST3411_2012_512);
    } else {
      syslog.debug("selectDigestMethod: selected default - SHA-1.");
      final String defaultMessageDigestUri = System.getProperty("com.taltavia.appmod.digest-method.default.uri", DigestMethod.URI_200009SHA1);
      return DigestMethod.getInstance(defaultMessageDigestUri);
    }
  }

  /**
   * Null URIs let the signature and digest methods follow the certificate's key algorithm.
   */
  protected void addSig(Writer writer, Element element, PrivateKey key,
                        Certificate cert, List<SignatureProperty> additionalProperties)
      throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException,
             InvalidKeyException, SignatureException, UnrecoverableKeyException, TransformException
  {
      addSig(writer, element, key, cert, additionalProperties, null, null);
  }

  /**
   * The certificate is cast to X509Certificate without a type check, so any other type raises
   * ClassCastException. The element's own document serves as node factory.
   */
  protected void addSig(Writer writer, Element element, PrivateKey key,
                        Certificate cert, List<SignatureProperty> additionalProperties,
                        String digestMethodUri, String signatureMethodUri)
      throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException,
             InvalidKeyException, SignatureException, UnrecoverableKeyException, TransformException
  {
    if (syslog.isDebugEnabled()) syslog.debug("addSignature: <- " + XmlUtils.toString(element));
    KeyInfoGenerator keyInfoGenerator = new KeyInfoGeneratorX509((X509Certificate)cert);
    SignatureMethod signatureMethod = selectSignatureMethod(cert.getPublicKey().getAlgorithm(), signatureMethodUri);

    DigestMethod digestMethod = selectDigestMethod(digestMethodUri, signatureMethod);
    XMLSignature signature = new XMLSignature();
    // Looks up a Manifest element in the owner document; when none is found the method throws
    // before anything is written to writer.
    Element manifestElement = XmlUtils.getElement(element.getOwnerDocument(),"Manifest",0);
    if (manifestElement == null) throw new SignatureException("input Element must be signed in detached format in this implementation");
    signature.setNodeFactory(element.getOwnerDocument());
    signature.setSignatureMethod(signatureMethod);
    signature.setKeyInfoGenerator(keyInfoGenerator);
    signature.setDefaultDigestMethod(digestMethod);

    // The first AFMSafetouchProperty in the list switches canonicalization to
    // SafeTouchCanonicalizer. Its XSL URL is set only when non-null, and a failure to resolve it
    // is rethrown as TransformException.
    AFMSafetouchProperty afmSafetouchProperty = findAFMSafetouchProperty(additionalProperties);
    if (afmSafetouchProperty == null) {
      signature.setCanonicalizer(Canonicalizer.getInstance(Canonicalizer.W3C));
    } else {
      SafeTouchCanonicalizer canonicalizer = new SafeTouchCanonicalizer();
      try {
        if (afmSafetouchProperty.getXslUrl() != null){
          canonicalizer.setXslUrlForSign(afmSafetouchProperty.getXslUrl());
        }
      } catch (SafeTouchXslResolveException e) {
        throw new TransformException(e.getMessage(), e);
      }
      signature.setCanonicalizer(canonicalizer);
    }

    // Ids here use the "SIG" prefix, while sign and signDetached1 use "Res".
    IDGenerator idg = new IDGenerator("SIG", 0);
    Element signatureProperties = element.getOwnerDocument().createElement("SignatureProperties");
    Element signatureProperty = element.getOwnerDocument().createElement("SignatureProperty");

    // Unlike the other two signing paths, randomstamp, date and time come first here, and caller
    // properties are appended after them.
    Element randomStamp   = element.getOwnerDocument().createElement("randomstamp");
    randomStamp.appendChild(element.getOwnerDocument().createTextNode(random()));
    signatureProperty.appendChild(randomStamp);
    Date d = new Date();
    Element date = element.getOwnerDocument().createElement("date");
    java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd");
    date.appendChild(element.getOwnerDocument().createTextNode(df.format(d)));
    Element time = element.getOwnerDocument().createElement("time");
    df = new java.text.SimpleDateFormat("HH:mm:ss:SSS");
    time.appendChild(element.getOwnerDocument().createTextNode(df.format(d)));
    signatureProperty.appendChild(date);
    signatureProperty.appendChild(time);
    signatureProperty.setAttribute("Target", "TimeStamp");
    signatureProperties.appendChild(signatureProperty);

    addAdditionalProperties(signatureProperty, additionalProperties);
    ObjectReference obj = signature.createObjectReference(true, signatureProperties,
          idg.generate(signatureProperties));
    signature.addObjectReference(obj);
    // The Manifest found earlier becomes the second reference, after the SignatureProperties
    // block.
    obj = signature.createObjectReference(element, manifestElement);
    signature.addObjectReference(obj);
    // The opening tag is written by hand from the local name and only the stan attribute; for
    // example, an element with stan="7" and another attribute x="1" is written as the root tag
    // with stan="7" alone.
    String rootTag = DOMUtil.getLocalPart(element);
    if (element.getAttribute("stan").length() != 0)
      writer.write("<" + rootTag + " stan=\"" + element.getAttribute("stan") + "\">\n");
    else
      writer.write("<" + rootTag + ">\n");

    // Existing children, including earlier signatures, are serialized in order ahead of the new
    // signature, which the closing tag then follows.
    NodeList nl = element.getChildNodes();
      for (int i = 0; i < nl.getLength(); i++) {
      writer.write(DOMUtil.toString(nl.item(i)));
    }
    // getElementsByTagName matches qualified names, so plain Object is tried first and dsig:Object
    // only when none exist; Object elements under any other prefix are not found.
    if( afmSafetouchProperty != null ){ 
        Element mainDataElement = null;
        NodeList objectsNodes = element.getElementsByTagName("Object");
        if (objectsNodes.getLength() == 0)
        {
            objectsNodes = element.getElementsByTagName("dsig:Object");
        }
        if (objectsNodes.getLength() > 0)
        {
            ArrayList<Element> objects = new ArrayList<Element>(objectsNodes.getLength());
            for (int i = 0; i < objectsNodes.getLength(); ++i)
                    objects.add((Element) objectsNodes.item(i));
            mainDataElement = XMLSignature.findMainDataElement(objects);
        }
        
        // Without a main data element the path throws SecurityException, an unchecked exception,
        // rather than SignatureException.
        if (mainDataElement == null){
            throw new SecurityException("No main data element found (addSignature)");
        }
        signature.sign(mainDataElement, key, writer);
    }else{
        signature.sign(key, writer);  
    }
    writer.write("</" + rootTag + ">\n");
  }

  /**
   * Each entry is cast to SignatureProperty, so a list holding any other type throws
   * ClassCastException; a null or empty list adds nothing.
   */
  private void addAdditionalProperties(Element signaturePropertyElement, List additionalProperties) {
    if (additionalProperties != null && additionalProperties.size() > 0) {
            for (int i = 0; i < additionalProperties.size(); i++) {
                SignatureProperty sp = (SignatureProperty)additionalProperties.get(i);
                sp.toDOM(signaturePropertyElement);
            }
    }
  }

  protected void signDetached(Writer writer, Element element, PrivateKey[] keys,
                              Certificate[] certs, FileReference[] attaches)
      throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException,
             InvalidKeyException, SignatureException, UnrecoverableKeyException, TransformException {
    signDetached(writer, element, keys, certs, attaches, null, null);
  }

  /**
   * Delegates with isMeaning false, no XSL reference and no extra properties.
   */
  protected void signDetached(Writer writer, Element element, PrivateKey[] keys,
                              Certificate[] certs, FileReference[] attaches, String digestMethodUri, String signatureMethodUri)
      throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException,
             InvalidKeyException, SignatureException, UnrecoverableKeyException, TransformException {
      signDetached1(writer, element, keys, certs, attaches, false, null, null, digestMethodUri, signatureMethodUri);
  }

  protected void signDetached1(Writer writer, Element element, PrivateKey[] keys, Certificate[] certs, FileReference[] attaches, boolean isMeaning, String xslRef, List additionalProperties)
      throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, InvalidKeyException,
             SignatureException, UnrecoverableKeyException, TransformException
  {
      signDetached1(writer, element, keys, certs, attaches, isMeaning, xslRef, additionalProperties, null, null);
  }

  /**
   * Only certs[0] and keys[0] are used; an empty array throws ArrayIndexOutOfBoundsException, and
   * a certificate that is not X509Certificate throws ClassCastException.
   */
  protected void signDetached1(Writer writer, Element element, PrivateKey[] keys, Certificate[] certs, FileReference[] attaches, boolean isMeaning, String xslRef, List additionalProperties, String digestMethodUri, String signatureMethodUri)
    throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException, InvalidKeyException,
           SignatureException, UnrecoverableKeyException, TransformException {
    if (syslog.isDebugEnabled()) syslog.debug("signDetached: <- " + XmlUtils.toString(element));
    KeyInfoGenerator keyInfoGenerator;
    SignatureMethod signatureMethod;
    DigestMethod digestMethod;
    keyInfoGenerator = new KeyInfoGeneratorX509((X509Certificate)certs[0]);
    signatureMethod = selectSignatureMethod(certs[0].getPublicKey().getAlgorithm(), signatureMethodUri);
    digestMethod = selectDigestMethod(digestMethodUri, signatureMethod);

    XMLSignature signature = new XMLSignature();
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder;
    try {
      builder = factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      syslog.error("signDetached:" + e);
      throw new SignatureException(e.getMessage());
    }
    signature.setNodeFactory(builder.newDocument());

    AFMSafetouchProperty afmSafetouchProperty = findAFMSafetouchProperty(additionalProperties);
    if (afmSafetouchProperty == null) {
      signature.setCanonicalizer(Canonicalizer.getInstance(Canonicalizer.W3C));
    } else {
      SafeTouchCanonicalizer canonicalizer = new SafeTouchCanonicalizer();
      try {
        if (afmSafetouchProperty.getXslUrl() != null){
          canonicalizer.setXslUrlForSign(afmSafetouchProperty.getXslUrl());
        }
      } catch (SafeTouchXslResolveException e) {
        throw new TransformException(e.getMessage(), e);
      }
      signature.setCanonicalizer(canonicalizer);
    }

    signature.setSignatureMethod(signatureMethod);
    signature.setKeyInfoGenerator(keyInfoGenerator);
    signature.setDefaultDigestMethod(digestMethod);

    IDGenerator idg = new IDGenerator("Res", 0);
    String mainDataId = idg.generate(element);

    ObjectReference obj = signature.createObjectReference(true, element, mainDataId);
    // The Manifest uses the same digest method as the signature and its own fresh document. It
    // lists the element reference first, then the attachments in array order.
    Manifest manifest = new Manifest("metaData");
    manifest.setDigestMethod(digestMethod);
    manifest.setNodeFactory(builder.newDocument());
    manifest.addObjectReference(obj);

    if (attaches != null) {
      for (int i = 0; i < attaches.length; i++) {
        FileReference attach = attaches[i];
        // Each attachment is read from its local file and referenced by its manifest URI; the Z
        // transform is added only for attachments marked as transformed.
        obj = signature.createObjectReference(new FileInputStream(attach.getLocalFile()), attach.getManifestUri());
        if (attach.isTransformed()) {
          obj.addTransform(new Ztransform());
        }
        syslog.debug("signDetached: ZTransform added.");
        manifest.addObjectReference(obj);
      }
    }

    // The Manifest is added as a reference of the signature and also set as its manifest.
    signature.addObjectReference(manifest);
    signature.setManifest(manifest);
    Element signatureProperties = element.getOwnerDocument().createElement("SignatureProperties");
    Element signatureProperty = element.getOwnerDocument().createElement("SignatureProperty");
    if (isMeaning)  {
      Element meaningCode = element.getOwnerDocument().createElement("MeaningCode");
      meaningCode.appendChild(element.getOwnerDocument().createTextNode("1"));
      signatureProperty.appendChild(meaningCode);
    }
    if (xslRef != null) {
      Element xslElement = element.getOwnerDocument().createElement("xsl_uri");
      xslElement.appendChild(element.getOwnerDocument().createTextNode(xslRef));
      signatureProperty.appendChild(xslElement);
    }

    // Here, as in sign, caller properties come after MeaningCode and xsl_uri and before
    // randomstamp, date and time.
    addAdditionalProperties(signatureProperty, additionalProperties);
    Element randomStamp   = element.getOwnerDocument().createElement("randomstamp");
    randomStamp.appendChild(element.getOwnerDocument().createTextNode(random()));
    signatureProperty.appendChild(randomStamp);
    Date d = new Date();
    Element date = element.getOwnerDocument().createElement("date");
    java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("yyyy-MM-dd");
    date.appendChild(element.getOwnerDocument().createTextNode(df.format(d)));
    Element time = element.getOwnerDocument().createElement("time");
    df = new java.text.SimpleDateFormat("HH:mm:ss:SSS");
    time.appendChild(element.getOwnerDocument().createTextNode(df.format(d)));
    signatureProperty.appendChild(date);
    signatureProperty.appendChild(time);
    signatureProperty.setAttribute("Target", "TimeStamp");
    signatureProperties.appendChild(signatureProperty);
    obj = signature.createObjectReference(true, signatureProperties,
                                          idg.generate(signatureProperties));
    signature.addObjectReference(obj);

    // The Manifest XML goes to writer before the signature output.
    manifest.write(writer);
    signature.sign(element, keys[0], writer);

  }

  /**
   * Returns the first AFMSafetouchProperty in list order, or null when the list is null, empty or
   * holds none. An entry that is not a SignatureProperty throws ClassCastException before later
   * entries are checked.
   */
  private AFMSafetouchProperty findAFMSafetouchProperty(List additionalProperties) {
    if (additionalProperties != null && additionalProperties.size() > 0)
      for (Object additionalProperty : additionalProperties) {
        SignatureProperty sp = (SignatureProperty) additionalProperty;
        if (sp instanceof AFMSafetouchProperty) return (AFMSafetouchProperty) sp;
      }
    return null;
  }
}
