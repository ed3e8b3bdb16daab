package com.taltavia.appmod;

/**
 * Thrown when a reply of the Application System does not follow the appmod protocol, for example
 * when AppUtils.validateReply finds an action with the wrong set of fields.
 */
public class AppmodProtocolException extends Exception {

    public AppmodProtocolException(String message) {
        super(message);
    }
}
