package com.taltavia.appmod;

import org.w3c.dom.Element;

/**
 * Class for describing external signing
 */
public class OnBehalfOfProperty extends SignatureProperty {
  /**
   * DN of the subject
   */
  private String subject;
  /**
   * DN of certificate issuer
   */
  private String issuer;

  /**
   * object constructor
   *
   * @param subject DN of the subject
   * @param issuer  DN of certificate issuer
   */
  public OnBehalfOfProperty(String subject, String issuer) {
    // The value stays null; this property carries subject and issuer as XML attributes instead of
    // a text value.
    super(ON_BEHALF_OF, null);

    this.subject = subject;
    this.issuer = issuer;
  }

  /**
   * get the DN of the subject
   *
   * @return DN of the subject
   */
  public String getSubject() {
    return subject;
  }

  /**
   * get the DN issuer
   *
   * @return DN issuer
   */
  public String getIssuer() {
    return issuer;
  }

  /**
   * adds signature information as XML
   *
   * @param parentElement XML element to which information is added
   **/
  @Override
  public void toDOM(Element parentElement) {
    // Writes an empty element named by getName() with subject and issuer attributes, unlike the
    // text-node form of the parent class.
    Element myElement = parentElement.getOwnerDocument().createElement(getName());
    myElement.setAttribute("subject", getSubject());
    myElement.setAttribute("issuer", getIssuer());
    parentElement.appendChild(myElement);
  }
}
