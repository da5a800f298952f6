package com.ixretia.tools.extensions;

/**
 * Finds the extensions installed on the system.
 */
public interface ExtensionManager {

    /**
     * Returns the installed extensions in the order they are to be imported.
     *
     * @return extensions, empty when none is installed
     */
    ExtensionDescriptor[] getSortedExtensions();
}
