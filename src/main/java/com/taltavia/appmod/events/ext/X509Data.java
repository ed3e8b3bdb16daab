package com.taltavia.appmod.events.ext;

/**
 * Holds an X.509 issuer and subject name, each at most 256 characters when set through the
 * setters.
 */
public final class X509Data {
    private String issuerName;
    public static final int MAX_ISSUER_LENGTH = 256;
    private String subjectName;
    public static final int MAX_SUBJECT_LENGTH = 256;

    public X509Data(String issuerName1, String subjectName1) {
        this.issuerName = issuerName1;
        this.subjectName = subjectName1;
    }

    public String getIssuerName() {
        return issuerName;
    }

    /**
     * Accepts lengths from 0 to MAX_ISSUER_LENGTH; a 257-character name or null throws and leaves
     * the old value in place.
     */
    public void setIssuerName(String issuerName1) {
        if (issuerName1 == null || issuerName1.length() > MAX_ISSUER_LENGTH) {
            throw new IllegalArgumentException("Illegal issuer name " + issuerName1);
        }
        issuerName = issuerName1;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName1) {
        if (subjectName1 == null || subjectName1.length() > MAX_SUBJECT_LENGTH) {
            throw new IllegalArgumentException("Illegal subject name " + subjectName1);
        }
        subjectName = subjectName1;
    }

    public static String classVersion() {
        return "$Id$";
    }

  @Override
  public String toString() {
    return "X509Data{" +
        "issuerName='" + issuerName + '\'' +
        ", subjectName='" + subjectName + '\'' +
        '}';
  }
}
