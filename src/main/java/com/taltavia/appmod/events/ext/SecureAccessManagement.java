/*
 * Two independent flags for peer authentication and context protection. Both start false, and the
 * setters store any value without checks.
 */
package com.taltavia.appmod.events.ext;

/**
 * Защита от атак
 */
public final class SecureAccessManagement {

    /**
     * Neither flag affects the other, so all four combinations can be stored.
     */
    private boolean peerAuthentication;
    private boolean secureContext;

    /**
     * Аутентификация участников
     */
    public boolean isPeerAuthentication() {
        return peerAuthentication;
    }

    public void setPeerAuthentication(boolean peerAuthentication) {
        this.peerAuthentication = peerAuthentication;
    }

    /**
     * Защита контекста
     */
    public boolean isSecureContext() {
        return secureContext;
    }

    public void setSecureContext(boolean secureContext) {
        this.secureContext = secureContext;
    }

    public static String classVersion() {
        return "$Id$";
    }

    /**
     * A fresh instance prints SecureAccessManagement{peerAuthentication=false,
     * secureContext=false}.
     */
    @Override
    public String toString() {
        return "SecureAccessManagement{" +
                "peerAuthentication=" + peerAuthentication +
                ", secureContext=" + secureContext +
                '}';
    }

}
