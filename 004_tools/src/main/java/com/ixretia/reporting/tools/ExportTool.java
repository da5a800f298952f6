/*
 * Exports report definitions and report libraries to the image path given by -i. The constructor
 * adds that option to the base help and quiet options. process runs the base option checks first,
 * then performs both writes between init() and destroy(). Without -i it prints help, which exits
 * the JVM.
 */
package com.ixretia.reporting.tools;

import com.ixretia.reporting.tools.localization.L10nTools;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

/**
 * Utility for exporting information about Extension to a disk.
 *
 */

public class ExportTool extends ImportExportToolMain {
    public ExportTool() {
        super("export");

        this.shortDescription = new L10nTools("ImportExportTool.exportShortDescription").getString();
        this.syntax = new L10nTools("ImportExportTool.exportSyntax").getString();
        this.description = new L10nTools("ImportExportTool.exportDescription").getString();

        Option option = new Option("i", "image", true, new L10nTools("ImportExportTool.options.exportImage").getString());
        option.setArgName("image path");
        options.addOption(option);
    }

    @Override
    protected void process(CommandLine line) throws Exception {
        // Handles -h (help and exit) and -q (sets quiet, which silences the info message below)
        // before any export work starts.
        super.process(line);

        // Export image
        if (line.hasOption("i")) {
            info(new L10nTools("ImportExportTool.exportWarning").getString());
            init();
            writeReportDefinitions(line.getOptionValue("i"));
            writeReportLibraries(line.getOptionValue("i"));
            destroy();
        } else {
            help();
        }
    }

    public static void main(String[] args) throws Exception {
        ExportTool exportTool = new ExportTool();
        exportTool.process(args);
    }
}
