/*
 * Holds the five security parts of an event, authentication, access management, data
 * confidentiality, data integrity and non-repudiation, each created as a default instance when the
 * object is built. Setters replace a part but reject null, and the fields are private and assigned
 * nowhere else, so the getters never return null.
 */
package com.taltavia.appmod.events.ext;

public final class SecureInfo {
    /**
     * Each part starts as a fresh instance, so a new SecureInfo can be read without any setter
     * being called first.
     */
    private Authentication authentication = new Authentication();
    private SecureAccessManagement secureAccessManagement = new SecureAccessManagement();
    private DataConfidentiality dataConfidentiality = new DataConfidentiality();
    private DataIntegrity dataIntegrity = new DataIntegrity();
    private NonRepudation nonRepudation = new NonRepudation();

    public SecureInfo() {
    }

    public Authentication getAuthentication() {
        return authentication;
    }

    /**
     * Passing null throws IllegalArgumentException and leaves the current part in place; the other
     * four setters follow the same rule.
     */
    public void setAuthentication(Authentication authentication) {
		if (authentication == null) {
			throw new IllegalArgumentException("authentication is null");
		}
        this.authentication = authentication;
    }

    public void setSecureAccessManagement(SecureAccessManagement secureAccessManagement) {
		if (secureAccessManagement == null) {
			throw new IllegalArgumentException("secureAccessManagement is null");
		}
        this.secureAccessManagement = secureAccessManagement;
    }

    public void setDataConfidentiality(DataConfidentiality dataConfidentiality) {
		if (dataConfidentiality == null) {
			throw new IllegalArgumentException("dataConfidentiality is null");
		}
        this.dataConfidentiality = dataConfidentiality;
    }

    public void setDataIntegrity(DataIntegrity dataIntegrity) {
		if (dataIntegrity == null) {
			throw new IllegalArgumentException("dataIntegrity is null");
		}
        this.dataIntegrity = dataIntegrity;
    }

    public void setNonRepudation(NonRepudation nonRepudation) {
		if (nonRepudation == null) {
			throw new IllegalArgumentException("nonRepudation is null");
		}
        this.nonRepudation = nonRepudation;
    }

    public SecureAccessManagement getSecureAccessManagement() {
        return secureAccessManagement;
    }

    public DataConfidentiality getDataConfidentiality() {
        return dataConfidentiality;
    }

    public DataIntegrity getDataIntegrity() {
        return dataIntegrity;
    }

    public NonRepudation getNonRepudation() {
        return nonRepudation;
    }

    public static String classVersion() {
        return "$Id$";
    }

  @Override
  public String toString() {
    return "SecureInfo{" +
        "authentication=" + authentication +
        ", secureAccessManagement=" + secureAccessManagement +
        ", dataConfidentiality=" + dataConfidentiality +
        ", dataIntegrity=" + dataIntegrity +
        ", nonRepudation=" + nonRepudation +
        '}';
  }
}
