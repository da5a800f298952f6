/*
 * Localized message type for report execution, resolving keys against the executionmessages bundle
 * in this class's package, with a per-locale lookup and a shared default.
 */
package com.ixretia.reporting.localization;

import java.util.Locale;
import java.util.ResourceBundle;

import org.hp.ixretia.localization.L10n;

public final class L10nExecution extends L10n {

   private static final long serialVersionUID = 7205681306476331649L;
   private static final String BUNDLE_NAME = L10nExecution.class.getPackage().getName() + ".executionmessages";
   /**
    * Loaded during class initialization, so a missing bundle makes the class fail to load.
    */
   private static ResourceBundle defaultBundle = ResourceBundle.getBundle(BUNDLE_NAME);

   public L10nExecution(String key) {
      super(key);
   }

   public L10nExecution(String key, Object[] arguments) {
      super(key, arguments);
   }

   protected ResourceBundle getBundle(Locale locale) {
      return ResourceBundle.getBundle(BUNDLE_NAME, locale);
   }

   protected ResourceBundle getDefaultBundle() {
      return defaultBundle;
   }
}
