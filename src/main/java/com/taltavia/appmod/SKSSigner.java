package com.taltavia.appmod;

/**
 * Class that stores information about the owner of the digital signature of the SKS
 */
public class SKSSigner {
  /**
   * owner
   */
  private String issuer;
  /**
   * version
   */
  private String version;

  /**
   * object constructor
   */
  public SKSSigner() {
  }

  /**
   * object constructor
   *
   * @param issuer  owner
   * @param version version
   */
  public SKSSigner(final String issuer, final String version) {
    // RequestEvent passes the SKS certificate's subject here, so issuer holds that value.
    this.issuer = issuer;
    this.version = version;
  }

  /**
   * get the name of the issuer
   *
   * @return name of the issuer (String)
   */
  public String getIssuer() {
    return issuer;
  }

  /**
   * set the issuer name
   *
   * @param aIssuer name of the issuer
   */
  public void setIssuer(final String aIssuer) {
    issuer = aIssuer;
  }

  /**
   * get the version of the SKS certificate
   *
   * @return String a string containing the version number
   */
  public String getVersion() {
    return version;
  }

  /**
   * set the certificate version
   *
   * @param aVersion version
   */
  public void setVersion(final String aVersion) {
    version = aVersion;
  }

  /**
   * printing detailed information about the owner
   *
   * @return detailed information about the owner
   */
  @Override
  public String toString() {
    // Null fields print as "null".
    return "SKSSigner(issuer=" + issuer + ", version=" + version + ")";
  }
}
