package com.taltavia.appmod;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Element;

public class AFMSafetouchProperty extends AFMProperty{
    URL xslUrl;

    /**
     * A null string leaves xslUrl null; a malformed one throws MalformedURLException from the URL
     * constructor.
     */
    public AFMSafetouchProperty(String xslUrl) throws MalformedURLException {
        super(AFM_SAFETOUCH, null);
        if(xslUrl!=null)
            this.xslUrl = new URL(xslUrl);
    }
    
    public AFMSafetouchProperty(URL url) {
        super(AFM_SAFETOUCH, null);
        xslUrl=url;
    }

    public URL getXslUrl() {
        return xslUrl;
    }

    @Override
    public void toDOM(Element parentElement) {
    }
}
