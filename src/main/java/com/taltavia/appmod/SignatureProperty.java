package com.taltavia.appmod;

import org.w3c.dom.Element;

/**
 * Named signature property that can be written as an XML element.
 */
public class SignatureProperty {
  /**
   * the meaning of the signature
   */
  public static final String MEANING_CODE = "MeaningCode";
  /**
   * external signature
   */
  public static final String ON_BEHALF_OF = "OnBehalfOf";
  /**
   * logon configuration type
   */
  public static final String LITE_LOGIN_TYPE = "LiteLoginType";

  /**
   * safe handling
   */
  public static final String AFM_SAFETOUCH = "AFMSafeTouch";

  /**
   * additional user authentication properties
   */
  public static final String AUX_AUTH = "AuxAuth";
  /**
   * link to the XSLT transformation
   */
  public static final String XSL_URI = "xsl_uri";

  public static final String SSA_HASH = "ssa-hash";
  public static final String SSA_HASH_2 = "ssa-hash-2";
  public static final String SSA_CSA_ASP_KEY = "csa-asp-key";
  public static final String SSA_CSA_SID = "csa-sid";
  /**
   * object name
   */
  protected String name;
  /**
   * value
   */
  protected String value;

  /**
   * object constructor.
   *
   * @param name object name
   * @param value value
   */
  public SignatureProperty(String name, String value) {
    this.name = name;
    this.value = value;
  }

  /**
   * get the object name
   *
   * @return name (String)
   */
  public String getName() {
    return name;
  }

  /**
   * set the object name
   *
   * @param name name
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * getting the object value
   *
   * @return value (String)
   */
  public String getValue() {
    return value;
  }

  /**
   * setting the object value
   *
   * @param value value
   */
  public void setValue(String value) {
    this.value = value;
  }

  /**
   * adding signature information as an XML element into the parent
   *
   * @param parentElement parent element
   */
  public void toDOM(Element parentElement) {
    // createElement rejects a name that is not a legal XML name with a DOMException.
    Element myElement = parentElement.getOwnerDocument().createElement(getName());
    // The value is written as one text node. OnBehalfOfProperty overrides this method to write
    // attributes instead.
    myElement.appendChild(parentElement.getOwnerDocument().createTextNode(getValue()));
    parentElement.appendChild(myElement);
  }

  public void fromDOM(Element myElement) {
  }
}
