/*
 * Resolves SafeTouch stylesheets to files in one local directory, matched by the file name of the
 * requested URL. Signing loads that file as is. Verification loads it and then passes its hash to
 * checkHash together with the original URL. It has no default stylesheet.
 */
package ru.fentetec.web.xmlsig.safetouch;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class BaseDirXslResolver extends SafeTouchXslResolver {
    File baseDir;

    public BaseDirXslResolver(HashCheckMode hashCheckMode, File baseDir) {
        super(hashCheckMode, true);
        this.baseDir = baseDir;
    }

    @Override
    protected SafeTouchXsl resolveLocalForSign(URL url)
            throws SafeTouchXslResolveException {
        return loadFromLocalUrl(convertToLocal(url));
    }

    @Override
    public SafeTouchXsl getDefaultXsl() {
        // This resolver has no default XSL: the canonicalizer takes it from the signature or from
        // setXslUrlForSign.
        return null;
    }

    @Override
    protected SafeTouchXsl resolveExternalForVerify(URL url)
            throws SafeTouchXslResolveException {
        SafeTouchXsl xsl = loadFromLocalUrl(convertToLocal(url));
        checkHash(url, xsl.getHash());
        return xsl;
    }

    /**
     * Only the file name survives. With baseDir /opt/xsl, host/xsl/v301/basic-pi.xsl becomes
     * file:/opt/xsl/basic-pi.xsl, and a URL error becomes SafeTouchXslResolveException.
     */
    private URL convertToLocal(URL url) throws SafeTouchXslResolveException {
        try {
            String file = extractFileName(url);
            return new File(baseDir, file).toURI().toURL();
        } catch (MalformedURLException e) {
            throw new SafeTouchXslResolveException(e.getMessage(), e);
        }
    }

}
