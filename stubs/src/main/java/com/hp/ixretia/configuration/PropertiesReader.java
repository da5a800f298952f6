package com.hp.ixretia.configuration;

import java.util.Properties;

/**
 * Stand-in for the platform's configuration reader: the shared settings (such as
 * shared.default.locale), handed over by the Spring context that declares it.
 */
public class PropertiesReader {

    private Properties properties = new Properties();

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }
}
