package org.ixretia.reporting;

import java.util.Locale;

import javax.xml.namespace.QName;

import org.hp.ixretia.localization.L10n;

/**
 * The failure of every reporting part: a localized message with an error-code QName. Without a
 * code the failure is an internal server error.
 */
public class ReportingException extends RuntimeException {

    private static final long serialVersionUID = 4032818113432734105L;

    private final L10n message;

    private final QName code;

    public ReportingException(L10n message) {
        this(message, ReportingErrorCodes.INTERNAL_SERVER_ERROR, null);
    }

    public ReportingException(L10n message, QName code) {
        this(message, code, null);
    }

    public ReportingException(L10n message, Throwable cause) {
        this(message, ReportingErrorCodes.INTERNAL_SERVER_ERROR, cause);
    }

    /**
     * A cause that is itself a ReportingException lends its code.
     */
    public ReportingException(Throwable cause) {
        this(null, cause instanceof ReportingException
                ? ((ReportingException) cause).getCode() : ReportingErrorCodes.INTERNAL_SERVER_ERROR, cause);
    }

    private ReportingException(L10n message, QName code, Throwable cause) {
        super(message != null ? message.getString(Locale.ENGLISH) : (cause != null ? cause.toString() : null),
                cause);
        this.message = message;
        this.code = code;
    }

    public QName getCode() {
        return code;
    }

    public String getLocalizedMessage() {
        return getLocalizedMessage(L10n.getContextLocale());
    }

    /**
     * The message in the locale; a wrapped cause gives its own message.
     */
    public String getLocalizedMessage(Locale locale) {
        if (message != null) {
            return message.getString(locale);
        }
        return getCause() != null ? getCause().getLocalizedMessage() : null;
    }
}
