/*
 * Stand-in for com.taltavia.tools.Cfg, the application's settings reader (not available to this
 * build). Settings are read from the properties file named by the system property "cfg.file".
 */
package com.taltavia.tools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application settings. Every call reads the properties file named by the system property
 * {@value #FILE_PROPERTY}, so a test may point that property at another file, or rewrite the
 * file, between calls. With the property unset, or the file unreadable, no setting is defined.
 */
public class Cfg {
    private static final Logger logger = LoggerFactory.getLogger(Cfg.class);

    /**
     * The system property that names the settings file.
     */
    public static final String FILE_PROPERTY = "cfg.file";

    /**
     * @param name setting name
     * @return the setting's value, or null if it is not defined
     */
    public static String getProperty(String name) {
        return load().getProperty(name);
    }

    /**
     * @param name setting name
     * @param defaultValue value returned when the setting is not defined
     * @return the setting's value, or defaultValue if it is not defined
     */
    public static String getProperty(String name, String defaultValue) {
        return load().getProperty(name, defaultValue);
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
            logger.warn("Cannot read settings file " + fileName + " (" + FILE_PROPERTY + "): " + e);
        }
        return props;
    }
}
