package com.taltavia.xml.dsig;

/**
 * Thrown when a transform or canonicalization of signed data fails.
 */
public class TransformException extends Exception {

    public TransformException(String message) {
        super(message);
    }

    public TransformException(String message, Throwable cause) {
        super(message, cause);
    }
}
