package com.ixretia.reporting.tools.ant;

import com.ixretia.reporting.tools.ImportExportToolMain;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.xmlbeans.XmlException;
import org.ixretia.reporting.localization.L10nCommons;

/**
 * Ant task which support Import/Export tool tasks.
 *
 */

public class ImportExportTask
        extends Task {

    /** The logger. */
    private static final Log logger = LogFactory.getLog(ImportExportTask.class);

    /** Location of the extension to import. */
    private String extensionLocation;

    /**
     * Imports the extension at extensionLocation, which is null unless the attribute was set. Each
     * checked failure is logged and rethrown as BuildException so Ant fails the build. destroy()
     * follows the import, also when it throws; it is skipped when init() throws.
     */
    public void execute()
            throws BuildException {

        ImportExportToolMain importExportToolMain = new ImportExportToolMain("importExportTask");

        try {
            importExportToolMain.init();
            try {
                importExportToolMain.importExtension(extensionLocation);
            } finally {
                importExportToolMain.destroy();
            }
        } catch (IllegalAccessException e) {
            logger.error(new L10nCommons("ImportExportTask"), e);
            throw new BuildException(e);
        } catch (IOException e) {
            logger.error(new L10nCommons("ImportExportTask"), e);
            throw new BuildException(e);
        } catch (XmlException e) {
            logger.error(new L10nCommons("ImportExportTask"), e);
            throw new BuildException(e);
        } catch (InvocationTargetException e) {
            logger.error(new L10nCommons("ImportExportTask"), e);
            throw new BuildException(e);
        } catch (NoSuchMethodException e) {
            logger.error(new L10nCommons("ImportExportTask"), e);
            throw new BuildException(e);
        }
    }

    /**
     * Ant calls this for the "extensionLocation" attribute of the task.
     */
    public void setExtensionLocation(String pathToExtension) {
        extensionLocation = pathToExtension;
    }
}
