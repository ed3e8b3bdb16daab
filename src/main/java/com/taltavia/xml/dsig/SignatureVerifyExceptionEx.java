package com.taltavia.xml.dsig;

/**
 * SignatureVerifyException that keeps the cause, thrown by VerifyMS when a detached signature
 * fails.
 */
public class SignatureVerifyExceptionEx extends SignatureVerifyException {

    public SignatureVerifyExceptionEx(String message, Throwable cause) {
        super(message);
        initCause(cause);
    }
}
