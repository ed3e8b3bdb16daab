/*
 * JCA provider named SafeTouch, version 1.0, whose only registered service maps the Signature
 * algorithm SafeTouch to the class SafeTouchSignature. The put runs inside
 * AccessController.doPrivileged, so it uses this code's own permissions rather than its callers'.
 * Because run returns the provider itself, a completed run leads to Config.logProvider logging the
 * provider.
 */
package ru.fentetec.web.xmlsig.safetouch;

import com.taltavia.security.gpk.Config;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafeTouchProvider
        extends Provider {
    private static final Logger logger = LoggerFactory.getLogger(SafeTouchProvider.class);

    public SafeTouchProvider() {
        super(
            "SafeTouch",
            1.0,
            "SafeTouch Cryptographic Service Provider for Java (verify only)");
        logger.debug("Init...");
        
        @SuppressWarnings("rawtypes")
		Object result =AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                logger.debug("run: <- Registering SafeTouch algorithms");
                // The class is named by string, so the JCA loads it only when the algorithm is
                // requested.
                put("Signature.SafeTouch", "ru.fentetec.web.xmlsig.safetouch.SafeTouchSignature");
                
                logger.debug("run: -> SafeTouch algorithms registered");
                return SafeTouchProvider.this;
            }
        });
        if (result == null) {
        	logger.debug("SafeTouch: -> Initialization failed");
        } else {
            Config.logProvider(this, logger);
            logger.debug("SafeTouch: -> Initialization complete");
        }        
        logger.debug("Init done.");
    }

}
