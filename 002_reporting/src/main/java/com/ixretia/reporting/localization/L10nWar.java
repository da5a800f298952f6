/*
 * Binds the inherited L10n message lookup to one bundle: requests for a locale load it by name,
 * and a default copy is loaded once.
 */
package com.ixretia.reporting.localization;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.ixretia.localization.L10n;

/**
 * Messages of the REST server come from the warmessages bundle in this package.
 */
public final class L10nWar extends L10n {

    private static final long serialVersionUID = 3862250470150391526L;
    private static final String BUNDLE_NAME = L10nWar.class.getPackage().getName() + ".warmessages";
    /**
     * Loaded in the default locale when the class initializes; if the bundle cannot be found,
     * class initialization fails.
     */
    private static ResourceBundle defaultBundle = ResourceBundle.getBundle(BUNDLE_NAME);

    public L10nWar(String key) {
        super(key);
    }

    public L10nWar(String key, Object[] arguments) {
        super(key, arguments);
    }

    protected ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }

    protected ResourceBundle getDefaultBundle() {
        return defaultBundle;
    }
}
