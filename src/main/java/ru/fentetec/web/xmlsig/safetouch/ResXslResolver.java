/*
 * Resolves SafeTouch stylesheets from bundled SafeTouch resources, matched by the file name of the
 * requested URL. The constructor reads safetouch.properties and loads its xsl entry as the default
 * stylesheet. Any failure there becomes a RuntimeException, so no instance exists without a
 * default. A null URL yields that default for both signing and verification. Verifying a real URL
 * also passes the loaded stylesheet's hash to checkHash.
 */
package ru.fentetec.web.xmlsig.safetouch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.fentetec.web.xmlsig.safetouch.res.SafeTouchResource;

public class ResXslResolver extends SafeTouchXslResolver {
    private static final Logger logger = LoggerFactory.getLogger(ResXslResolver.class);
    SafeTouchXsl defaultXsl;

    public ResXslResolver(HashCheckMode hashCheckMode) {
        super(hashCheckMode, true);
        try {
            Properties props = new Properties();
            try (InputStream in = getSafeTouchResource("safetouch.properties").openStream()) {
                props.load(in);
            }
            String defaultXslName = props.getProperty("xsl");
            if (defaultXslName == null)
                throw new IOException("No xsl property found in res/safetouch.properties");
            // A bare name such as basic-pi.xsl becomes file:/basic-pi.xsl, whose file name the
            // resource lookup extracts back into the same resource name.
            defaultXslName = "file:/" + defaultXslName;
            // The URL is non-null, so the override goes to the superclass even though defaultXsl
            // is still unset at this point.
            defaultXsl = getFromLocalForSign(new URL(defaultXslName));
        } catch (IOException e) {
            throw new RuntimeException("ResXslResolver init error: " + e.getMessage(), e);
        } catch (SafeTouchXslResolveException e) {
            throw new RuntimeException("ResXslResolver init error: " + e.getMessage(), e);
        }
    }

    private URL getSafeTouchResource(String resource) {
        return new SafeTouchResource(resource).get();
    }

    @Override
    public SafeTouchXsl getFromLocalForSign(URL url) throws SafeTouchXslResolveException {
        return (url == null ? defaultXsl : super.getFromLocalForSign(url));
    }

    @Override
    public SafeTouchXsl getFromExternalForVerify(URL url) throws SafeTouchXslResolveException {
        if (url == null) {
            // Unlike signing, a null URL here is logged as a warning before the default is used.
            logger.warn("getFromExternalForVerify - no URL given, using default: " + defaultXsl.localUrl);
            return defaultXsl;
        } else {
            return super.getFromExternalForVerify(url);
        }
    }

    @Override
    protected SafeTouchXsl resolveLocalForSign(URL url)
            throws SafeTouchXslResolveException {
        return loadFromLocalUrl(convertToLocal(url));
    }

    @Override
    public SafeTouchXsl getDefaultXsl() {
        return defaultXsl;
    }

    @Override
    protected SafeTouchXsl resolveExternalForVerify(URL url)
            throws SafeTouchXslResolveException {
        SafeTouchXsl xsl = loadFromLocalUrl(convertToLocal(url));
        checkHash(url, xsl.getHash());
        return xsl;
    }

    private URL convertToLocal(URL url) throws SafeTouchXslResolveException {
        // host/xsl/v301/basic-pi.xsl => basic-pi.xsl
        String file = extractFileName(url);

        URL res = getSafeTouchResource(file);
        // A file name with no bundled resource fails here rather than passing null on.
        if (res == null) {
            throw new SafeTouchXslResolveException("No local resource found for URL: " + url);
        } else {
            return res;
        }

    }

}
