/*
 * Holds the process-wide SafeTouch stylesheet resolver, initially a ResXslResolver with
 * HashCheckMode.Warn. It installs SafeTouch support by setting the SignatureMethod factory and
 * adding the SafeTouch JCA provider. Replacing the resolver affects only later lookups.
 */
package ru.fentetec.web.xmlsig.safetouch;

import com.taltavia.xml.dsig.SignatureMethod;

import java.security.Security;

public class SafeTouch {

    static SafeTouchXslResolver safeTouchXslResolver
            = new ResXslResolver(SafeTouchXslResolver.HashCheckMode.Warn);

    public static SafeTouchXslResolver getSafeTouchXslResolver() {
        return safeTouchXslResolver;
    }

    public static void setSafeTouchXslResolver(SafeTouchXslResolver safeTouchXslResolver) {
        SafeTouch.safeTouchXslResolver = safeTouchXslResolver;
    }

    public static void addProviderSafeTouchToMessagePro() {
        SignatureMethod.setFactory(new SignatureMethodFactorySafeTouchImpl());
        Security.addProvider(new SafeTouchProvider());
    }

}
