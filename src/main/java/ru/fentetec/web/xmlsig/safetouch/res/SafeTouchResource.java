package ru.fentetec.web.xmlsig.safetouch.res;

import java.net.URL;

/**
 * A SafeTouch resource bundled in this package (safetouch.properties, the meta-XSLs), named by its
 * file name.
 */
public class SafeTouchResource {
    private final String name;

    public SafeTouchResource(String name) {
        this.name = name;
    }

    /**
     * @return the resource's URL, or null if there is no resource of that name beside this class.
     *         A name that is empty or holds a '/' names nothing here and gives null.
     */
    public URL get() {
        if (name == null || name.length() == 0 || name.indexOf('/') >= 0) {
            return null;
        }
        return SafeTouchResource.class.getResource(name);
    }
}
