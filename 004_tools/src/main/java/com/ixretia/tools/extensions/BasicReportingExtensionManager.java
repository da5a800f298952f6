package com.ixretia.tools.extensions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the reporting extensions of one folder: each sub-folder and each jar in it is an
 * extension, sorted by file name.
 */
public class BasicReportingExtensionManager implements ExtensionManager {

    /**
     * Folder holding the extensions.
     */
    private final File baseDir;

    public BasicReportingExtensionManager(File baseDir) {
        this.baseDir = baseDir;
    }

    /**
     * A missing folder gives no extensions.
     */
    public ExtensionDescriptor[] getSortedExtensions() {
        String[] names = baseDir.list();
        if (names == null) {
            return new ExtensionDescriptor[0];
        }
        Arrays.sort(names);

        List<ExtensionDescriptor> extensions = new ArrayList<ExtensionDescriptor>(names.length);
        for (String name : names) {
            if (new File(baseDir, name).isDirectory() || name.endsWith(".jar")) {
                extensions.add(new FileExtensionDescriptor(name));
            }
        }
        return extensions.toArray(new ExtensionDescriptor[extensions.size()]);
    }
}
