package com.taltavia.appmod;

import java.util.HashMap;

/**
 * The SSL (HTTPS) communication channel, registered in CommunicationMode under "SSL" and "HTTPS".
 * Its URI is the "URI" entry of its parameters, null until set.
 */
public class SSLCommunication implements Communication {

    private static final String URI_PARAMETER = "URI";

    private HashMap parameters = new HashMap();

    public String getRegisteredName() {
        return "SSL";
    }

    public String getDescription() {
        return "SSL/TLS (HTTPS) communication";
    }

    public String getRegisterdProtocol() {
        return "https";
    }

    public String getURI() {
        Object uri = parameters.get(URI_PARAMETER);
        return uri == null ? null : uri.toString();
    }

    public HashMap getParameters() {
        return parameters;
    }

    /**
     * A null map clears the parameters.
     */
    public void setParameters(HashMap parameters) {
        this.parameters = parameters == null ? new HashMap() : parameters;
    }
}
