/*
 * Stand-in for com.taltavia.security.gpk.GPKClientException, the error of the GPK crypto service
 * client (not available to this build).
 */
package com.taltavia.security.gpk;

/**
 * A GPK crypto operation failed.
 */
public class GPKClientException extends Exception {

    public GPKClientException(String message) {
        super(message);
    }

    public GPKClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
