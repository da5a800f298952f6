/*
 * Binds a message key, with optional arguments, to the toolsmessages resource bundle in this
 * package through the two bundle lookups overridden below.
 */
package com.ixretia.reporting.tools.localization;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.ixretia.localization.L10n;

/**
 * Class L10nTools provides tools localization.
 *
 */
public final class L10nTools
        extends L10n {

    private static final long serialVersionUID = 2908741826830973127L;

    private static final String BUNDLE_NAME = L10nTools.class.getPackage().getName() + ".toolsmessages";

    /**
     * Loaded once at class initialization for the default locale; if the bundle is missing,
     * initializing this class fails.
     */
    private static ResourceBundle defaultBundle = ResourceBundle.getBundle(BUNDLE_NAME);


    public L10nTools(String key) {
        super(key);
    }

    public L10nTools(String key, Object args[]) {
        super(key, args);
    }

    /**
     * Gets bundle.
     *
     * @param locale locale
     * @return resource bundle
     */
    protected ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }

    /**
     * Gets default bundle.
     *
     * @return default bundle
     */
    protected ResourceBundle getDefaultBundle() {
        return defaultBundle;
    }
}
