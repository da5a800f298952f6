/*
 * Imports an extension from a directory or jar named by -i, after checking that the path exists.
 * process first lets the base class handle -h and -q. It then sets the overwrite flag from -f and
 * the blacklist-update flag from -b, so every run sets both flags explicitly to true or false. The
 * import runs between init() and destroy(); with no -i, help is printed and the JVM exits.
 */
package com.ixretia.reporting.tools;

import com.ixretia.reporting.tools.localization.L10nTools;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

/**
 * Utility for importing extensions from a disk.
 * 
 */

public class ImportTool extends ImportExportToolMain {

    public ImportTool() {
        super("import");
        this.shortDescription = new L10nTools("ImportExportTool.importShortDescription").getString();
        this.syntax = new L10nTools("ImportExportTool.importSyntax").getString();
        this.description = new L10nTools("ImportExportTool.importDescription").getString();
        Option option = new Option("i", "image", true, new L10nTools("ImportExportTool.options.importImage").getString());        
        option.setArgName("image path or jar");
        options.addOption(option);
        options.addOption("f", "force", false, new L10nTools("ImportExportTool.options.importForce").getString());
        options.addOption("b", "reset-blacklist", false, new L10nTools("ImportExportTool.options.resetBlacklist").getString());

    }


    @Override
    protected void process(CommandLine line) throws Exception {

        super.process(line);

        if (line.hasOption("f")) {
            setOverwrite(true);
        } else {
            setOverwrite(false);
        }

        if (line.hasOption("b")) {
            setUpdateBlacklist(true);
        } else {
            setUpdateBlacklist(false);
        }

        // Import image
        if (line.hasOption("i")) {
            File extensionLocation = new File(line.getOptionValue("i"));
            
            // A missing path fails before init(), so nothing is set up for a bad argument.
            if (!extensionLocation.exists()) {
                throw new FileNotFoundException("Given import path does not exist!");
            }

            init();
            importExtension(extensionLocation);
            destroy();
        } else {
            help();
        }


    }

    /**
     * Empty args reach CommandLineTool.process, which prints help and exits with status 0.
     */
    public static void main(String[] args) throws Exception {
        ImportTool importTool = new ImportTool();
        importTool.process(args);
    }

}
