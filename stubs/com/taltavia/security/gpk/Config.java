/*
 * Stand-in for com.taltavia.security.gpk.Config, the settings of the GPK crypto service client
 * (not available to this build). Settings are read from the properties file named by the system
 * property "gpk.config".
 */
package com.taltavia.security.gpk;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GPK settings. Every call reads the properties file named by the system property
 * {@value #FILE_PROPERTY}, so a test may point that property at another file between calls. With
 * the property unset, or the file unreadable, no setting is defined.
 * <p>
 * Keys read here and by GPKClient:
 * <ul>
 * <li>{@code provider.<key algorithm>} - crypto provider name for a key algorithm or its OID, as
 * returned by {@link #getProviderByOID(String)}; for example {@code provider.RSA=MessagePRO}</li>
 * <li>{@code signature.<key algorithm>} - JCA signature algorithm for keys of that algorithm,
 * overriding GPKClient's table</li>
 * <li>{@code keystore.file}, {@code keystore.type}, {@code keystore.password}, {@code key.alias},
 * {@code key.password} - the signing key of GPKClient.signMsgPro</li>
 * <li>any other key through {@link #getString(String)}, for example
 * {@code com.taltavia.x509cp.host} and {@code com.taltavia.x509cp.port}</li>
 * </ul>
 */
public class Config {
    private static final Logger log = LoggerFactory.getLogger(Config.class);

    /**
     * The system property that names the settings file.
     */
    public static final String FILE_PROPERTY = "gpk.config";

    /**
     * @param key setting name
     * @return the setting's value, or null if it is not defined
     */
    public static String getString(String key) {
        return load().getProperty(key);
    }

    /**
     * Maps a key algorithm, by name or OID, to the name of the provider that handles it.
     *
     * @param algorithm key algorithm name or OID, as PublicKey.getAlgorithm returns it
     * @return the provider name set as {@code provider.<algorithm>}, for example "MessagePRO", or
     *         null if none is set
     */
    public static String getProviderByOID(String algorithm) {
        if (algorithm == null) {
            return null;
        }
        return load().getProperty("provider." + algorithm);
    }

    /**
     * Logs at debug level the provider's name, version, description and registered services.
     */
    public static void logProvider(Provider provider, Logger logger) {
        if (provider == null || logger == null || !logger.isDebugEnabled()) {
            return;
        }
        logger.debug("Provider " + provider.getName() + " " + provider.getVersionStr() + ": "
                + provider.getInfo());
        for (Provider.Service service : provider.getServices()) {
            logger.debug("  " + service.getType() + "." + service.getAlgorithm() + " -> "
                    + service.getClassName());
        }
    }

    private static Properties load() {
        Properties props = new Properties();
        String fileName = System.getProperty(FILE_PROPERTY);
        if (fileName == null || fileName.length() == 0) {
            return props;
        }
        try (InputStream is = new FileInputStream(fileName)) {
            props.load(is);
        } catch (IOException e) {
            log.warn("Cannot read GPK settings file " + fileName + " (" + FILE_PROPERTY + "): " + e);
        }
        return props;
    }
}
