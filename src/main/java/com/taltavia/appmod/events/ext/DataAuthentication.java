/*
 * Names the party whose authentication covers the data, by certificate data, by principal id or by
 * both, plus a meaning flag that defaults to false. The constructors store whatever they receive,
 * and the one-argument forms leave the other field null, while the setters refuse null.
 */
package com.taltavia.appmod.events.ext;

/**
 * Эти данные аутентифицированы
 */
public class DataAuthentication {

    private X509Data x509Data;
    private PrincipalId principalId;
    private boolean isMeaning = false;

    public DataAuthentication(X509Data x509Data, PrincipalId principalId) {
        this.x509Data = x509Data;
        this.principalId = principalId;
    }

    public boolean isMeaning() {
        return isMeaning;
    }

    public void setMeaning(boolean meaning) {
        isMeaning = meaning;
    }

    public DataAuthentication(X509Data x509Data) {
        this.x509Data = x509Data;
    }

    public DataAuthentication(PrincipalId principalId) {
        this.principalId = principalId;
    }

    /**
     * Информация о сертификате
     */
    public X509Data getX509Data() {
        return x509Data;
    }

    /**
     * Because null is rejected here, a field that was set can be replaced but not cleared. The
     * getters can still return null for a field that no constructor filled.
     */
    public void setX509Data(X509Data x509Data) {
        if (x509Data == null)
            throw new IllegalArgumentException("X509Data is null");
        this.x509Data = x509Data;
    }

    /**
     * Информация о принципале
     */
    public PrincipalId getPrincipalId() {
        return principalId;
    }

    public void setPrincipalId(PrincipalId principalId) {
        if (principalId == null)
            throw new IllegalArgumentException("PrincipalId is null");
        this.principalId = principalId;
    }

    public static String classVersion() {
        return "$Id$";
    }

    @Override
    public String toString() {
        return "DataAuthentication{" +
                "x509Data=" + x509Data +
                ", principalId=" + principalId +
                ", isMeaning=" + isMeaning +
                '}';
    }

}
