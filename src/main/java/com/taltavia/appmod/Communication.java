/*
 * Contract for a registered communication channel: name, description, protocol, URI and a
 * replaceable parameter map.
 */
package com.taltavia.appmod;

import java.util.HashMap;

public interface Communication {
    public String getRegisteredName();
    public String getDescription();
    public String getRegisterdProtocol();
    public String getURI();
    public HashMap getParameters();
    public void setParameters(HashMap parameters);
}
