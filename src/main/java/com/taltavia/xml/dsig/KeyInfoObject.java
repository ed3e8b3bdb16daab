/*
 * Maps KeyInfo type names to resolver class names, loaded once from a properties resource, and
 * creates a resolver for a name by reflection.
 */
package com.taltavia.xml.dsig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KeyInfoObject {
    private static Properties resources = new Properties ();
    private static Logger syslog = LoggerFactory.getLogger (KeyInfoObject.class.getName ());
    static {
        try {
            // Looked up relative to this class's package; if loading fails it is only logged, the
            // table stays empty, and getInstance then returns null for every name.
            InputStream is = KeyInfoObject.class.getResourceAsStream("KeyInfo.properties");
            if (is == null)
                throw new IOException ("no resource with KeyInfo.properties in classpath");
            resources.load (is);
            is.close ();
        }
        catch (IOException e) {
            syslog.error ("can't find KeyInfo.properties in ClassLoader resources " + e, e);
        }
    }

    public static KeyInfoResolver getInstance (String name) throws ClassNotFoundException, ClassCastException, IllegalAccessException, InstantiationException {
        if (name == null)
            return null;
        String className = resources.getProperty (name);
        if (className == null)
            return null;
        // The named class needs a public no-argument constructor; each call creates a new
        // instance, and a class that is not a KeyInfoResolver causes a ClassCastException.
        return (KeyInfoResolver) Class.forName (className).newInstance ();
    }
}
