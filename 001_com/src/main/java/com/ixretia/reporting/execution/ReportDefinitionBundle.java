package com.ixretia.reporting.execution;

import java.util.Locale;
import java.util.Properties;

/**
 * The translations of a report definition or library for one locale.
 */
public class ReportDefinitionBundle {

    private final Locale locale;

    private final Properties bundle;

    public ReportDefinitionBundle(Locale locale, Properties bundle) {
        this.locale = locale;
        this.bundle = bundle;
    }

    public Locale getLocale() {
        return locale;
    }

    public Properties getBundle() {
        return bundle;
    }
}
