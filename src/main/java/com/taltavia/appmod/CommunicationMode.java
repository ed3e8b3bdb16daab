/*
 * Creates a Communication by registered name through reflection; SSL and HTTPS map to the same
 * implementation class name.
 */
package com.taltavia.appmod;

import java.util.HashMap;

public class CommunicationMode {
    private static HashMap communications = new HashMap();

    static {
	    communications.put("SSL" , "com.taltavia.appmod.SSLCommunication");
        communications.put("HTTPS", "com.taltavia.appmod.SSLCommunication");
    }

    public static Communication getCommunication(String registeredName)
	throws ClassNotFoundException, IllegalAccessException, InstantiationException 
    {
	// Each call loads the class and creates a new instance, so the class needs an accessible
	// no-arg constructor.
	return (Communication)Class.forName((String)communications.get(registeredName)).newInstance();
    }
}
