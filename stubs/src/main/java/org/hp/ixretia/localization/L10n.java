package org.hp.ixretia.localization;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the platform's localized message: a bundle key with its arguments, resolved by the
 * subclass's bundles as a {@link MessageFormat} pattern ({0} is the first argument). The context
 * locale is kept per thread and falls back to the JVM default.
 */
public abstract class L10n implements Serializable {

    private static final long serialVersionUID = -2754214458227403337L;

    private static final ThreadLocal contextLocale = new ThreadLocal();

    private final String key;

    private final List arguments = new ArrayList();

    public L10n(String key) {
        this.key = key;
    }

    public L10n(String key, Object[] arguments) {
        this(key);
        if (arguments != null) {
            for (int i = 0; i < arguments.length; i++) {
                this.arguments.add(arguments[i]);
            }
        }
    }

    /**
     * Adds the next message argument.
     */
    public L10n arg(Object argument) {
        arguments.add(argument);
        return this;
    }

    public static Locale getContextLocale() {
        Locale locale = (Locale) contextLocale.get();
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * @param locale a locale such as "en" or "de_DE"
     */
    public static void setContextLocale(String locale) {
        String[] parts = (locale + "__").split("_", 3);
        contextLocale.set(new Locale(parts[0], parts[1], parts[2].replaceAll("_+$", "")));
    }

    public String getString() {
        return getString(getContextLocale());
    }

    /**
     * The text for the locale; the default bundle serves a locale that has no bundle, and the key
     * itself stands for a missing text.
     */
    public String getString(Locale locale) {
        String pattern;
        try {
            pattern = (locale != null ? getBundle(locale) : getDefaultBundle()).getString(key);
        } catch (MissingResourceException e) {
            try {
                pattern = getDefaultBundle().getString(key);
            } catch (MissingResourceException e2) {
                pattern = key;
            }
        }
        MessageFormat format = new MessageFormat(pattern, locale != null ? locale : Locale.getDefault());
        return format.format(arguments.toArray());
    }

    public String toString() {
        return getString();
    }

    protected abstract ResourceBundle getBundle(Locale locale);

    protected abstract ResourceBundle getDefaultBundle();
}
