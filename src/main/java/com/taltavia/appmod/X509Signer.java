package com.taltavia.appmod;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Class that describes a document signer.
 */
public class X509Signer {
  /**
   * Issuer.
   */
  private String issuer;
  /**
   * Signature owner.
   */
  private String subject;
  /**
   * Operator identifier.
   */
  private String operatorId;
  /**
   * date and time of signing.
   */
  private Date signatureDate;
  /**
   * Signature algorithm.
   */
  private String signatureAlgorithm;
  /**
   * signer certificate.
   */
  private X509Certificate certificate;
  /**
   * Если установлен - то только по поручению.
   */
  private boolean isMeaning = false;
  /**
   * Определен только для поручения.
   */
  private X509Signer onBehalfOf = null;
  /**
   * logon configuration identifier to confirm the signature.
   */
  private String liteLoginType;
  /**
   * uri for xslt transformation.
   */
  private String xslUri;
  /**
   * Safe handling flag of the signature.
   */
  private boolean isSafeTouch;
  /**
   * additional authentication property.
   */
  private AuxAuthProperty auxAuthProperty;

  /**
   * Getter for the property <tt>operatorId</tt>.
   *
   * @return the operator id <tt>string</tt>.
   */
  public String getOperatorId() {
    return operatorId;
  }

  /**
   * setter for the property <tt>operatorId</tt>.
   *
   * @param operatorId the value needs to be attached to the property <tt>operatorId</tt>.
   */
  public void setOperatorId(String operatorId) {
    this.operatorId = operatorId;
  }

  /**
   * get signature meaning
   *
   * @return whether the signature has <code>MeaningCode</code> as a property
   */
  public boolean getMeaning() {
    return isMeaning;
  }

  /**
   * make the signature by order
   *
   * @param meaning status of the signature
   */
  public void setMeaning(boolean meaning) {
    // Independent of onBehalfOf; setting one does not set or clear the other.
    this.isMeaning = meaning;
  }

  /**
   * object constructor.
   */
  public X509Signer() {
  }

  /**
   * @param issuer  Issuer
   * @param subject Signature owner
   * @param operatorId Operator identifier
   */
  public X509Signer(String issuer, String subject, String operatorId) {
    // Fields not set here keep their defaults: flags false, references null.
    this.issuer = issuer;
    this.subject = subject;
    this.operatorId = operatorId;
  }

  /**
   * object constructor.
   *
   * @param issuer  Issuer
   * @param subject Signature owner
   */
  public X509Signer(String issuer, String subject) {
    // RequestEvent passes the certificate's issuer DN first and the subject DN second, matching
    // this order.
    this.issuer = issuer;
    this.subject = subject;
  }

  /**
   * The name of the issuer
   *
   * @return the issuer name as <code>String</code>
   */
  public String getIssuer() {
    return issuer;
  }

  /**
   * installation of the name of the issuer
   *
   * @param aIssuer name
   */
  public void setIssuer(String aIssuer) {
    issuer = aIssuer;
  }

  /**
   * Getting The Name Of The Signature Owner
   *
   * @return The Name Of The Signature Owner
   */
  public String getSubject() {
    return subject;
  }

  /**
   * Install The Signature Owner Name
   *
   * @param aSubject signature owner name
   */
  public void setSubject(String aSubject) {
    subject = aSubject;
  }

  /**
   * Print Signer Information
   *
   * @return signer information
   */
  @Override
  public String toString() {
    // Brackets keep the commas inside a DN apart from the field separators. signatureDate is
    // always printed, even when null. onBehalfOf, liteLoginType and xslUri are printed only when
    // set. certificate, signatureAlgorithm, isSafeTouch and auxAuthProperty are never printed.
    StringBuilder buf = new StringBuilder("X509Signer");
    buf.append("{issuer=[").append(issuer).append("]");
    buf.append(",subject=[").append(subject).append("]");
    buf.append(",operatorId=").append(operatorId);
    buf.append(",isMeaning=").append(isMeaning);
    buf.append(",signatureDate=").append(signatureDate);

    if (onBehalfOf != null) {
      // Prints the delegating signer recursively; an onBehalfOf chain that loops back would
      // recurse until the stack overflows.
      buf.append(",onBehalfOf=").append(onBehalfOf.toString());
    }

    if (liteLoginType != null) {
      buf.append(", liteLoginType=").append(liteLoginType);
    }

    if (xslUri != null) {
      buf.append(", xsl_uri=").append(xslUri);
    }

    buf.append('}');

    return buf.toString();
  }

  /**
   * Getting information about the time of signing
   *
   * @return time of signing is <code>Date</code>
   */
  public Date getSignatureDate() {
    // Returns the stored Date instance itself, so changes to it change this signer.
    return signatureDate;
  }

  /**
   * Installing information about the time of signing
   *
   * @param signatureDate time of signing is <code>Date</code>
   */
  public void setSignatureDate(Date signatureDate) {
    // The Date is kept by reference, not copied.
    this.signatureDate = signatureDate;
  }

  /**
   * get a signature algorithm
   *
   * @return <code>String</code>
   */
  public String getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  /**
   * set the signature algorithm
   *
   * @param signatureAlgorithm signature algorithm
   */
  public void setSignatureAlgorithm(String signatureAlgorithm) {
    // This identifier is rewritten to the XML Signature rsa-sha1 URI so that later comparisons see
    // one form. Any other value, null included, is stored unchanged.
    if ("http://www.w3.org/2000/01/xmldsig/rsa-sha1".equals(signatureAlgorithm)) {
      this.signatureAlgorithm = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    }
    else {
      this.signatureAlgorithm = signatureAlgorithm;
    }
  }

  /**
   * get external signature
   *
   * @return external signature <code>X509Signer</code>
   */
  public X509Signer getOnBehalfOf() {
    return onBehalfOf;
  }

  /**
   * external signature
   *
   * @param onBehalfOf external signature
   */
  public void setOnBehalfOf(X509Signer onBehalfOf) {
    // No check is made against this signer or a cycle; toString follows the chain.
    this.onBehalfOf = onBehalfOf;
  }

  /**
   * get the logon configuration identifier to sign the document
   *
   * @return <code>String</code>
   */
  public String getLiteLoginType() {
    return liteLoginType;
  }

  /**
   * installing the logon configuration identifier to sign the document
   *
   * @param liteLoginType logon configuration identifier
   */
  public void setLiteLoginType(String liteLoginType) {
    this.liteLoginType = liteLoginType;
  }

  /**
   * getting the address for XSLT transformation
   *
   * @return address
   */
  public String getXslUri() {
    return xslUri;
  }

  /**
   * setting the address for XSLT transformation
   *
   * @param xslUri xslUri
   */
  public void setXslUri(String xslUri) {
    this.xslUri = xslUri;
  }

  /**
   * This signature is safe
   *
   * @return 'True' if this signature is safe
   */
  public boolean isSafeTouch() {
    return isSafeTouch;
  }

  /**
   * Mark as safe
   *
   * @param safeTouch signature status
   */
  public void setSafeTouch(boolean safeTouch) {
    // Defaults to false.
    isSafeTouch = safeTouch;
  }

  /**
   * get signer certificate
   *
   * @return <code>X509Certificate</code> signer's certificate
   */
  public X509Certificate getCertificate() {
    return certificate;
  }

  /**
   * set signer's certificate
   *
   * @param certificate <code>X509Certificate</code> signer's certificate
   */
  public void setCertificate(X509Certificate certificate) {
    // This is the java.security.cert type, not the javax.security.cert type that RequestEvent uses
    // for sslCert.
    this.certificate = certificate;
  }

  /**
   * Stored as given; toString does not include it.
   */
  public void setAuxAuthProperty(AuxAuthProperty auxAuthProperty) {
    this.auxAuthProperty = auxAuthProperty;
  }

  public AuxAuthProperty getAuxAuthProperty() {
    return auxAuthProperty;
  }
}
