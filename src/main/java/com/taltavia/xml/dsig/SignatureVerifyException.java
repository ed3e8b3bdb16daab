package com.taltavia.xml.dsig;

/**
 * Thrown when a signature cannot be verified: a missing or malformed part, an unknown algorithm
 * or key, or a reference that cannot be resolved.
 */
public class SignatureVerifyException extends Exception {

    public SignatureVerifyException(String message) {
        super(message);
    }
}
