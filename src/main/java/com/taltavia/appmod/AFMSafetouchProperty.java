package com.taltavia.appmod;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Element;

public class AFMSafetouchProperty extends AFMProperty{
    URL xslUrl;

    /**
     * A null string leaves xslUrl null, while a malformed one throws.
     */
    public AFMSafetouchProperty(String s) throws MalformedURLException {
        super("AFMSafeTouch", null);
        if(s!=null)
            xslUrl = new URL(s);
    }
    
    public AFMSafetouchProperty(URL url) {
        super("AFMSafeTouch", null);
        xslUrl=url;
    }

    public URL getXslUrl() {
        return xslUrl;
    }

    /**
     * Writes nothing, so this property never appears in the DOM output.
     */
    @Override
    public void toDOM(Element parentElement) {
    }
}
