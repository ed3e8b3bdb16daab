/*
 * Checked exception declared by processEvent and propagateProcess, carrying a parent throwable and
 * optional fault details. The fault fields and the common fields are independent and stay null
 * until their setters are called. toString lists the wrapped exception and every field but not the
 * message given to the constructor.
 */
package com.taltavia.base.exceptions;

import java.math.BigDecimal;

public class ComponentProcessException extends ComponentException {

    /**
     * Set only by the two-argument constructor; super receives just the message, so the parent is
     * reached through getWrappedException.
     */
    private Throwable wrappedException;
    /**
     * faultCode, faultActor and faultString form one group of details; callers fill any subset of
     * them.
     */
    private String faultCode;
    private String faultActor;
    private String faultString;
    private String commonAdvice;
    private String commonErrorStack;
    private String commonMessage;
    /**
     * A BigDecimal code, printed by toString through its own toString and shown as null when
     * unset.
     */
    private BigDecimal commonCode;
    private String commonSourceDocument;

    public ComponentProcessException(String message, Throwable parent) {
        super(message);
        this.wrappedException = parent;
    }

    public Throwable getWrappedException() {
        return wrappedException;
    }

    /**
     * Leaves wrappedException null, so getWrappedException returns null for exceptions built this
     * way.
     */
    public ComponentProcessException(String message) {
        super(message);
    }

    public String getFaultCode() {
        return faultCode;
    }

    public void setFaultCode(String faultCode) {
        this.faultCode = faultCode;
    }

    public String getFaultActor() {
        return faultActor;
    }

    public void setFaultActor(String faultActor) {
        this.faultActor = faultActor;
    }

    public String getFaultString() {
        return faultString;
    }

    public void setFaultString(String faultString) {
        this.faultString = faultString;
    }

    public String getCommonAdvice() {
        return commonAdvice;
    }

    public void setCommonAdvice(String commonAdvice) {
        this.commonAdvice = commonAdvice;
    }

    public String getCommonErrorStack() {
        return commonErrorStack;
    }

    public void setCommonErrorStack(String commonErrorStack) {
        this.commonErrorStack = commonErrorStack;
    }

    public String getCommonMessage() {
        return commonMessage;
    }

    public void setCommonMessage(String commonMessage) {
        this.commonMessage = commonMessage;
    }

    public BigDecimal getCommonCode() {
        return commonCode;
    }

    public void setCommonCode(BigDecimal commonCode) {
        this.commonCode = commonCode;
    }

    public String getCommonSourceDocument() {
        return commonSourceDocument;
    }

    public void setCommonSourceDocument(String commonSourceDocument) {
        this.commonSourceDocument = commonSourceDocument;
    }

  public static String classVersion() {
    return "$Id$";
  }

  @Override
  public String toString() {
    return "ComponentProcessException{" +
        "wrappedException=" + wrappedException +
        ", faultCode='" + faultCode + '\'' +
        ", faultActor='" + faultActor + '\'' +
        ", faultString='" + faultString + '\'' +
        ", commonAdvice='" + commonAdvice + '\'' +
        ", commonErrorStack='" + commonErrorStack + '\'' +
        ", commonMessage='" + commonMessage + '\'' +
        ", commonCode=" + commonCode +
        ", commonSourceDocument='" + commonSourceDocument + '\'' +
        '}';
  }
}
