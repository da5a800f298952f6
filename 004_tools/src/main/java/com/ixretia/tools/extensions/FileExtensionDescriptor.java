package com.ixretia.tools.extensions;

/**
 * Extension kept as a folder or jar in the extensions folder.
 */
public class FileExtensionDescriptor implements ExtensionDescriptor {

    /**
     * Name of the folder or jar, relative to the extensions folder.
     */
    private final String extensionFileName;

    public FileExtensionDescriptor(String extensionFileName) {
        this.extensionFileName = extensionFileName;
    }

    public String getExtensionFileName() {
        return extensionFileName;
    }
}
