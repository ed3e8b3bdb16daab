/*
 * Holds an X.509 issuer name and subject name as plain strings. The setters accept only a non-null
 * value of at most 256 characters, while the constructor stores both values as given.
 */
package com.taltavia.appmod.events.ext;

public final class X509Data {
    private String issuerName;
    public static final int MAX_ISSUER_LENGTH = 256;
    private String subjectName;
    public static final int MAX_SUBJECT_LENGTH = 256;

    public X509Data(String issuerName, String subjectName) {
        this.issuerName = issuerName;
        this.subjectName = subjectName;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public void setIssuerName(String issuerName) {
        // A length of exactly 256 passes and 257 fails; a rejected value throws
        // IllegalArgumentException and leaves the old name unchanged.
        if (issuerName == null || issuerName.length() > MAX_ISSUER_LENGTH) {
            throw new IllegalArgumentException("Illegal issuer name " + issuerName);
        }
        this.issuerName = issuerName;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        if (subjectName == null || subjectName.length() > MAX_SUBJECT_LENGTH) {
            throw new IllegalArgumentException("Illegal subject name " + subjectName);
        }
        this.subjectName = subjectName;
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
