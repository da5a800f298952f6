/*
 * Rebuilds reporting content by running a SQL script loaded from the classpath, then re-importing
 * an optional core image followed by every extension found under the install directory's
 * extensions folder. The install directory comes from the install.location system property and is
 * required. The core image from -i is optional and only triggers a warning when absent. Overwrite
 * and blacklist update are forced on, and the blacklist is reset before init().
 */
package com.ixretia.reporting.tools;

import com.ixretia.reporting.tools.localization.L10nTools;
import com.ixretia.tools.extensions.BasicReportingExtensionManager;
import com.ixretia.tools.extensions.ExtensionDescriptor;
import com.ixretia.tools.extensions.ExtensionManager;
import com.ixretia.tools.extensions.FileExtensionDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

/**
 * Utility for resetting the reporting content and re-importing extensions.
 * 
 */

public class ResetTool extends ImportExportToolMain {
    private static final String EXT_DIR = "extensions";

    public ResetTool() {
        super("reset");

        this.shortDescription = new L10nTools("ImportExportTool.resetShortDescription").getString();
        this.syntax = new L10nTools("ImportExportTool.resetSyntax").getString();
        this.description = new L10nTools("ImportExportTool.resetDescription").getString();

        Option option = new Option("i", "image", true, new L10nTools("ImportExportTool.options.resetImage").getString());
        option.setArgName("image path");
        options.addOption(option);
    }
    
    @Override
    protected void process(CommandLine line) throws Exception {
        super.process(line);

        // This is read before any setup, so a missing property fails with IllegalArgumentException
        // before anything is changed.
        String homeDir = System.getProperty(PROPERTY_INSTALL_LOCATION);

        if (homeDir == null) {
            throw new IllegalArgumentException(new L10nTools("ImportExportTool.resetHomeNotSet").arg(PROPERTY_INSTALL_LOCATION).getString());
        }

        // Deploy image
        File core = null;

        if (line.hasOption("i")) {
            core = new File(line.getOptionValue("i"));
            
            if (!core.exists()) {
                 throw new FileNotFoundException(new L10nTools("ImportExportTool.resetCoreNotFound").arg(core).getString());
            }
        } else {
            warn(new L10nTools("ImportExportTool.resetCoreNotSet").getString());
        }

        // For example, an install.location of X makes X/extensions the folder the extension
        // manager scans.
        File baseDir = new File(homeDir + File.separator + EXT_DIR);
        ExtensionManager extensionManager = new BasicReportingExtensionManager(baseDir);
        ExtensionDescriptor exts[] = extensionManager.getSortedExtensions();
        // The core image is added first, so it is imported before the extensions, which follow in
        // the order getSortedExtensions returns. The cast below expects every descriptor to be
        // file based.
        List<File> extList = new ArrayList<File>(exts.length + 1);
        if (core != null) {
            extList.add(core);
        }

        for (ExtensionDescriptor ext : exts) {
            FileExtensionDescriptor fileExt = (FileExtensionDescriptor)ext;

            extList.add(new File(baseDir, fileExt.getExtensionFileName()));
        }

        setUpdateBlacklist(true);
        setOverwrite(true);

        resetBlacklist();
        init();

        InputStream is = null;
        try {
            is = this.getClass().getResourceAsStream(DELETE_SCRIPT);
            runSQL(is);
        } finally {
            if (is != null) {
                is.close();
            }
        }

        for (File ext : extList) {
            importExtension(ext);
        }

        destroy();
    }

    /** The name of the resource of script for deleting repository content. */
    private static final String DELETE_SCRIPT = "/context/rs-reset.sql";

    /**
     * Name of JAVA property with the installation directory.
     */
    private static final String PROPERTY_INSTALL_LOCATION = "install.location";

    public static void main(String[] args) throws Exception {
        ResetTool resetTool = new ResetTool();

        // A placeholder argument keeps CommandLineTool.process from printing help and exiting,
        // since reset can run with no options at all.
        if (args.length == 0) {
            args = new String[] {"fake-arg"}; // prevent from help; indicate this is reset
        }

        resetTool.process(args);
    }
}
