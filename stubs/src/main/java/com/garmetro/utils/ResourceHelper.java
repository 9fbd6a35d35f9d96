// Stand-in for the analysis platform's resource API: plug-in resources from the class path.
package com.garmetro.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads context-class-loader resources; a missing or unreadable one throws
 * IllegalArgumentException.
 */
public final class ResourceHelper {
    private ResourceHelper() {
    }

    public static InputStream getResourceAsStream(String name) {
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IllegalArgumentException("Resource not found: " + name);
        }
        return in;
    }

    public static Properties loadPropertiesResource(String name) {
        Properties properties = new Properties();
        try (InputStream in = getResourceAsStream(name)) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read resource " + name, e);
        }
        return properties;
    }
}
