/*
 * A localized message whose keys are looked up in the commonsmessages bundle of this class's own
 * package.
 */
package org.ixretia.reporting.localization;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.ixretia.localization.L10n;

/**
 * Messages shared by the parts come from the commonsmessages bundle in this package.
 */
public final class L10nCommons extends L10n {

    private static final long serialVersionUID = 6181380021574356224L;
    private static final String BUNDLE_NAME = L10nCommons.class.getPackage().getName() + ".commonsmessages";
    /**
     * The bundle is loaded once, for the JVM default locale, when the class initializes; a missing
     * bundle makes that initialization fail with MissingResourceException.
     */
    private static ResourceBundle defaultBundle = ResourceBundle.getBundle(BUNDLE_NAME);

    public L10nCommons(String key) {
        super(key);
    }

    public L10nCommons(String key, Object[] arguments) {
        super(key, arguments);
    }

    /**
     * ResourceBundle caches bundles and falls back through the locale's parents to the base
     * bundle.
     */
    protected ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }

    protected ResourceBundle getDefaultBundle() {
        return defaultBundle;
    }
}
