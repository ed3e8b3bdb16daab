/*
 * A DataAuthentication for the message origin, built from either certificate data or a principal
 * id, never both at construction. Meaning stays false unless it is set.
 */
package com.taltavia.appmod.events.ext;

/**
 * Аутентификация источника
 */
public final class OriginAuthentication extends DataAuthentication {

    public OriginAuthentication(X509Data x509Data) {
        super(x509Data);
    }

    public OriginAuthentication(PrincipalId principalId) {
        super(principalId);
    }

    public static String classVersion() {
        return "$Id$";
    }

}
