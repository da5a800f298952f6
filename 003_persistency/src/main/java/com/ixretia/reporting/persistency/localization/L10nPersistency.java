package com.ixretia.reporting.persistency.localization;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.ixretia.localization.L10n;

/**
 * Localized message keys for the reporting persistency layer.
 *
 */
public final class L10nPersistency extends L10n {

    private static final long serialVersionUID = 2908741826830973127L;

    /**
     * The name of the bundle file containing localized error message text.
     */
    private static final String BUNDLE_NAME = L10nPersistency.class.getPackage().getName() + ".persistencymessages";
    /**
     * Loaded once at class initialisation; if the bundle is missing, the class fails to load.
     */
    private static ResourceBundle defaultBundle = ResourceBundle.getBundle(BUNDLE_NAME);

    /**
     * Create new L10nPersistency with localization key.
     *
     * @param key localization key
     */
    public L10nPersistency(String key) {
        super(key);
    }

    /**
     * Create new L10nPersistency with localization key and arguments for
     * templatized message.
     *
     * @param key        localization key
     * @param arguments  array of message arguments where index from array is used
     *                   as key in message template (e.g. {0} equals first item in array).
     */
    public L10nPersistency(String key, Object arguments[]) {
        super(key, arguments);
    }

    /**
     * Return Bundle with error messages.
     *
     * @see L10n#getBundle(java.util.Locale)
     */
    protected ResourceBundle getBundle(Locale locale) {
        // Resolved on every call for the requested locale; ResourceBundle caches loaded bundles
        // itself.
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }

    /**
     * Return default bundle from classpath.
     *
     * @return default bundle
     */
    protected ResourceBundle getDefaultBundle() {
        return defaultBundle;
    }
}
