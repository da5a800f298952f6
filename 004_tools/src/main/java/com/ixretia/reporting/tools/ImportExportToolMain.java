/*
 * Moves report designs, libraries and their metadata between a directory tree on disk and a
 * relational store, in both directions. init must run first: it builds the Spring application
 * context and session manager that every later store call uses, and destroy closes the session
 * factory. importExtension loads the blacklist, imports designs (with bundles, documents and
 * executions), then libraries, then collection feeds, and finally saves the blacklist.
 * writeReportDefinitions and writeReportLibraries write the same layout that the import methods
 * read. Each store write runs in its own Hibernate transaction, and shared name sets decide which
 * items an import skips.
 */
package com.ixretia.reporting.tools;

import com.ixretia.reporting.persistency.PersistencyErrorCodes;
import com.ixretia.reporting.persistency.rdbms.ReportBundleRdbmsStore;
import com.ixretia.reporting.persistency.rdbms.ReportDefinitionRdbmsStore;
import com.ixretia.reporting.persistency.rdbms.ReportDefinitionsCollectionRdbmsStore;
import com.ixretia.reporting.persistency.rdbms.ReportDocumentsCollectionRdbmsStore;
import com.ixretia.reporting.persistency.rdbms.ReportExecutionsCollectionRdbmsStore;
import com.ixretia.reporting.persistency.rdbms.ReportLibrariesCollectionRdbmsStore;
import com.ixretia.reporting.persistency.rdbms.ReportLibraryRdbmsStore;
import com.ixretia.reporting.persistency.rdbms.SessionManager;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDefinitionRdbmsBean;
import com.ixretia.reporting.tools.localization.L10nTools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.Expand;
import org.apache.xmlbeans.XmlException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.springframework.context.ApplicationContext;
import org.ixretia.reporting.ReportingContext;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.localization.L10nCommons;
import org.ixretia.reporting.model.LinkBean;
import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.model.ReportDefinitionsCollectionBean;
import org.ixretia.reporting.model.ReportDocumentsCollectionBean;
import org.ixretia.reporting.model.ReportExecutionsCollectionBean;
import org.ixretia.reporting.model.ReportLibrariesCollectionBean;
import org.ixretia.reporting.model.ReportLibraryBean;
import org.ixretia.reporting.model.atom.AtomOptions;
import org.w3.x2005.atom.EntryDocument;
import org.w3.x2005.atom.FeedDocument;

public class ImportExportToolMain extends CommandLineTool {
    private static final Log logger = LogFactory.getLog(ImportExportToolMain.class);

    /**
     * The blacklist file lives at the wasp.location home directory plus this path plus
     * SYSTEM_RESOURCES_NAME; see getSystemResourcesFileName.
     */
    public final static String PATH_TO_BLACKLIST = "/conf/";
    public final static String SYSTEM_RESOURCES_NAME = "reportingblacklist.txt";
    /**
     * Classpath resource holding the built-in blacklist, read once per instance by
     * loadDefaultBlacklist.
     */
    public final static String DEFAULT_BLACKLIST_PATH = "/com/ixretia/reporting/tools/reportblacklist.txt";


    /**
     * System property naming the home directory; the blacklist file cannot be located without it.
     */
    private final static String PROPERTY_SOA_LOCATION = "wasp.location";

    /**
     * Name of the subdirectory holding reports, and the type tag passed to getBlacklistedName and
     * readCollections.
     */
    private final static String WHAT_READ_REPORTS = "reports";
    private final static String WHAT_READ_LIBRARIES = "libraries";

    /**
     * A design file "Sales.rptdesign" has its metadata in "Sales.meta.xml" and its sidecar
     * directories "Sales.rptdesign.bundle", ".documents" and ".executions".
     */
    private final static String DESIGN_SUFFIX = ".rptdesign";
    private final static String LIBRARY_SUFFIX = ".rptlibrary";
    private final static String BUNDLE_SUFFIX = ".bundle";
    private final static String DOCUMENTS_SUFFIX = ".documents";
    private final static String EXECUTIONS_SUFFIX = ".executions";

    private SessionManager sessionManager;
    /**
     * When true, existing designs, libraries and bundles are updated instead of skipped, and
     * loadBlacklist keeps only the default blacklist.
     */
    private boolean overwrite = false;

    private ApplicationContext applicationContext;
    /**
     * When true, every name that passes the blacklist check is collected into newBlacklist and
     * written out by saveBlacklist.
     */
    private boolean updateBlacklist = false;

    /**
     * Names to skip on import: the saved blacklist file plus the default list, or only the default
     * list when overwrite is set.
     */
    Set<String> blacklist = new TreeSet<String>();
    /**
     * Names to be written back to the blacklist file; filled only while updateBlacklist is true.
     */
    Set<String> newBlacklist = new TreeSet<String>();
    /**
     * Names of items found already stored during this instance's imports; collection imports skip
     * them, and readReportDefinition then skips that report's documents and executions.
     */
    Set<String> userBlacklist = new TreeSet<String>();

    /**
     * Cached default blacklist; null until loadDefaultBlacklist first reads the classpath
     * resource.
     */
    Set<String> defaultBlacklist = null;


    /**
     * Builds the blacklist file path from the home property, e.g. home "H" and name
     * "reportingblacklist.txt" give "H/conf/reportingblacklist.txt"; throws
     * IllegalArgumentException when the property is unset.
     */
    private String getSystemResourcesFileName(String name) {
        String homeDir = System.getProperty(PROPERTY_SOA_LOCATION);
        if (homeDir == null) {
            throw new IllegalArgumentException(new L10nTools("ImportExportTool.resetHomeNotSet").arg(PROPERTY_SOA_LOCATION).getString());
        }

        return homeDir + PATH_TO_BLACKLIST + name;
    }

    public ImportExportToolMain(String name) {
        super(name);
    }

    /**
     * Returns overwrite.
     *
     * @return boolean
     */
    public boolean isOverwrite() {
        return overwrite;
    }

    /**
     * Sets overwrite.
     *
     * @param overwrite overwrite
     */
    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    /**
     * Controls whether processed report or Library name will be added to blacklist
     *
     * @param value If true processed design name will be added to blacklist
     */
    public void setUpdateBlacklist(boolean value) {
        updateBlacklist = value;
    }


    /**
     * Must be called before any import, export or SQL method, since applicationContext and
     * sessionManager stay null until then.
     */
    public void init() {
        info(new L10nTools("ImportExportTool.init").getString());
        applicationContext = ReportingContext.initialize();
        sessionManager = (SessionManager) applicationContext.getBean("reportingSessionManager");
    }

    /**
     * Closes the session factory obtained in init; no store call can follow.
     */
    public void destroy() {
        sessionManager.getSessionFactory().close();
    }

    /**
     * param extensionPath work directory with resources staying in extension directory structure
     */

    public void importExtension(String extensionPath) throws IllegalAccessException, IOException, XmlException,
            InvocationTargetException, NoSuchMethodException {
        // The blacklist must be loaded before any read so the skip checks see it; designs are read
        // before collections so that userBlacklist is filled when the collection checks run.
        loadBlacklist();
        readGeneric(extensionPath, WHAT_READ_REPORTS, DESIGN_SUFFIX);
        readGeneric(extensionPath, WHAT_READ_LIBRARIES, LIBRARY_SUFFIX);
        readCollections(extensionPath, WHAT_READ_REPORTS);
        readCollections(extensionPath, WHAT_READ_LIBRARIES);
        saveBlacklist();
    }

    /**
     * Import extension designs.
     * <p/>
     * extensionLocation = reference to directory - simply call importExtension(extensionLocationString) ,
     * otherwise extensionLocation is unpacked as a jar to %temp% directory,
     * %temp%\$extension$.jar is processed, and the temporary files are deleted
     *
     * @param extensionLocation - location of extension or file
     */
    public void importExtension(File extensionLocation) throws IllegalAccessException,
            IOException, XmlException, InvocationTargetException, NoSuchMethodException {

        // A directory is imported in place; anything else is treated as an archive and unpacked
        // first.
        if (extensionLocation.isDirectory()) {
            importExtension(extensionLocation.getPath());
        } else {
            // tmp path named by current time
            File tmpDir = new File(System.getProperty("java.io.tmpdir") +
                    File.separator + "rs_" + Long.toString(new Date().getTime()));

            unpackJarTmp(extensionLocation, tmpDir);

            try {
                // The archive is unpacked into a folder named after the archive, and the import
                // root is its EXTENSION-INF folder, e.g.
                // "<tmp>/rs_<millis>/System.jar/EXTENSION-INF".
                importExtension(tmpDir.getPath() + File.separator + extensionLocation.getName() +
                        File.separator + "EXTENSION-INF");
            } finally {
                try {
                    // Cleanup runs even when the import throws; a cleanup failure is only logged,
                    // so it never hides the import's own exception.
                    deleteTmpJar(extensionLocation, tmpDir);
                } catch (Exception ex) {
                    logger.warn(new L10nTools("ImportExportTool.deleteTmpDirFail").
                            arg(tmpDir.getPath() + File.separator + extensionLocation.getName()));
                }
            }
        }
    }

    /**
     * Unpack jar  extensionJar to temporaryDir  for example : extensionJar = System.jar ,
     * temporaryDir = "D:\temp\rs" ==>  files will be  in directory "D:\temp\rs\System.jar"
     *
     * @param extensionJar Jar file to unpack
     * @param temporaryDir Destination folder
     */
    private void unpackJarTmp(File extensionJar, File temporaryDir) {
        // Uses Ant's Expand task to extract the archive into temporaryDir/<archive name>, the same
        // folder deleteTmpJar later removes.
        Expand expand = new Expand();
        expand.setSrc(extensionJar);
        expand.setDest(new File(temporaryDir.getPath() + File.separator + extensionJar.getName()));
        expand.execute();
    }

    /**
     * Delete extensions from temporary directory.
     *
     * @param extensionJar Jar file to delete
     * @param temporaryDir Possition of jar file
     */
    private void deleteTmpJar(File extensionJar, File temporaryDir) {
        //File should be in  directory "D:\temp\rs\System.jar"
        File toDelete = new File(temporaryDir.getPath() + File.separator + extensionJar.getName());

        // Ant's Delete task removes the unpacked tree recursively.
        Delete delete = new Delete();
        delete.setDir(toDelete);
        delete.execute();

        // Removes the now-empty timestamped parent; File.delete returns false without throwing if
        // anything remains in it.
        temporaryDir.delete();
    }
    

    /**
     * Walks rootPath/whatToRead, importing every file ending in "collection.meta.xml", and
     * recurses into subdirectories; returns quietly when the subdirectory does not exist.
     */
    public void readCollections(String rootPath, String whatToRead) throws IOException, XmlException {
        File genericSubDir = new File(rootPath + File.separator + whatToRead);
        if (!genericSubDir.exists()) {
            return;
        }
        String[] subDirFileList = genericSubDir.list();
        for (int i = 0; i < subDirFileList.length; i++) {
            String singleFile = subDirFileList[i];
            if (singleFile.endsWith("collection.meta.xml")) {
                // whatToRead picks the collection kind; a value other than the two known tags
                // imports nothing but still recurses.
                if (whatToRead.equals(WHAT_READ_REPORTS))
                    readReportDefinitionCollection(rootPath +
                            File.separator + whatToRead + File.separator + singleFile);
                if (whatToRead.equals(WHAT_READ_LIBRARIES))
                    readLibraryCollection(rootPath +
                            File.separator + whatToRead + File.separator + singleFile);
            }
            File subDir = new File(genericSubDir, singleFile);
            if (subDir.isDirectory()) {
                // The recursive call appends whatToRead again, so a subdirectory "reports/X" is
                // searched as "reports/X/reports".
                readCollections(subDir.getPath(), whatToRead);
            }

        }
    }

    /**
     * Parses an Atom feed file into a definitions collection and stores it with update, committing
     * its own transaction.
     */
    private void readReportDefinitionCollection(String collectionMetaFile) throws IOException, XmlException {
        ReportDefinitionsCollectionBean bean = new ReportDefinitionsCollectionBean();
        // The name is taken from the bean before fromAtom runs, so the check uses whatever id a
        // newly constructed bean holds.
        String reportName = getBlacklistedName(bean.getId(), WHAT_READ_REPORTS);

        // A collection is skipped when its name is in either the loaded blacklist or
        // userBlacklist.
        if (blacklist.contains(reportName) || userBlacklist.contains(reportName)) {
            info(new L10nTools("ImportExportTool.skip").arg(reportName).getString());
            return;
        }

        // if we are filling new blacklist, add all allowed names
        if (updateBlacklist)
            newBlacklist.add(reportName);

        info(new L10nTools("ImportExportTool.importReportCollection").arg(collectionMetaFile).getString());

        FileInputStream metaInputStream = null;
        try {
            metaInputStream = new FileInputStream(collectionMetaFile);
            FeedDocument document = FeedDocument.Factory.parse(metaInputStream);
            bean.fromAtom(document);
        } finally {
            closeStreamDontThrow(metaInputStream);
        }

        // The transaction is opened only after parsing succeeds, so a parse error leaves no
        // transaction open here.
        Transaction transaction = sessionManager.getSession().beginTransaction();

        ReportDefinitionsCollectionRdbmsStore store =
                (ReportDefinitionsCollectionRdbmsStore) applicationContext.getBean("reportDefinitionsCollectionStoreTarget");

        // Update collection date
        bean.setUpdatedOnDate(new Date());

        store.update(bean);

        transaction.commit();
    }

    /**
     * Same flow as readReportDefinitionCollection but for the libraries collection, parsed from
     * the feed file and stored with update.
     */
    private void readLibraryCollection(String collectionMetaFile) throws IOException, XmlException {
        ReportLibrariesCollectionBean bean = new ReportLibrariesCollectionBean();
        String libraryName = getBlacklistedName(bean.getId(), WHAT_READ_LIBRARIES);

        if (blacklist.contains(libraryName) || userBlacklist.contains(libraryName)) {
            info(new L10nTools("ImportExportTool.skip").arg(libraryName).getString());
            return;
        }
        if (updateBlacklist)
            newBlacklist.add(libraryName);

        info(new L10nTools("ImportExportTool.importLibraryCollection").arg(collectionMetaFile).getString());

        FileInputStream metaInputStream = null;
        try {
            metaInputStream = new FileInputStream(collectionMetaFile);

            FeedDocument document = FeedDocument.Factory.parse(metaInputStream);
            bean.fromAtom(document);
        } finally {
            closeStreamDontThrow(metaInputStream);
        }

        // Begun after the feed is parsed so that a parse failure never leaves this transaction
        // open.
        Transaction transaction = sessionManager.getSession().beginTransaction();

        // This bean name is also the one writeReportLibraries reads the collection from.
        ReportLibrariesCollectionRdbmsStore store =
                (ReportLibrariesCollectionRdbmsStore) applicationContext.getBean("reportLibrariesStoreTarget");

        // Update collection date
        bean.setUpdatedOnDate(new Date());

        store.update(bean);

        transaction.commit();
    }

    /**
     * param rootPath work directory with resources staying in extension directory structure
     * param whatToRead reports or libraries string dependencies indicate different handling of objects
     * param rptExtension  rptdesign, rptlibrary to create proper meta file ( remember extension directory structure and remove last part of string )
     */

    public void readGeneric(String rootPath, String whatToRead, String rptExtension) throws IOException, XmlException,
            IllegalAccessException, InvocationTargetException {
        // Scans only the direct entries of rootPath/whatToRead for files ending in rptExtension;
        // nested directories are not visited here.
        File genericSubDir = new File(rootPath + File.separator + whatToRead);
        if (!genericSubDir.exists()) {
            return;
        }
        String[] subDirFileList = genericSubDir.list();
        for (int i = 0; i < subDirFileList.length; i++) {
            String singleFile = subDirFileList[i];
            String basePath;
            if (singleFile.endsWith(rptExtension)) {
                String metaFileString = null;
                // Derives the metadata file by swapping the suffix, e.g. "Sales.rptdesign" gives
                // "Sales.meta.xml"; a null path tells the bean builders to generate defaults.
                File metaFile = new File(rootPath + File.separator +
                        whatToRead + File.separator +
                        singleFile.substring(0, singleFile.length() - rptExtension.length()) + ".meta.xml");
                // meta file is used only if it exists, defaults are generated otherwise
                if (metaFile.exists())
                    metaFileString = metaFile.getAbsolutePath();
                if (whatToRead.equals(WHAT_READ_REPORTS)) {
                    String reportDesignFile = rootPath + File.separator + whatToRead + File.separator + singleFile;
                    // A false result means the report was blacklisted or already stored without
                    // overwrite, so its bundles are not read.
                    boolean imported = readReportDefinition(metaFileString, reportDesignFile);
                    // Read bundles only if the report was imported
                    if (!imported) continue;
                    basePath = rootPath + File.separator + whatToRead + File.separator + singleFile;
                    // First tries "Sales.rptdesign.bundle", the name writeReportDefinitions
                    // produces, then falls back to "Sales.bundle".
                    File bundleDir = new File(basePath + BUNDLE_SUFFIX);
                    if (!bundleDir.exists()) {
                        if (basePath.endsWith(rptExtension))
                            bundleDir = new File(basePath.substring(0, basePath.length() - rptExtension.length()) + BUNDLE_SUFFIX);
                    }
                    if (bundleDir.exists() && bundleDir.isDirectory()) {
                        // The bean is rebuilt only to learn the definition id; its newly opened
                        // design stream is closed right away because nothing reads it.
                        ReportDefinitionBean bean = getReportDefinitionBean(metaFileString, reportDesignFile);
                        closeStreamDontThrow(bean.getRptdesign());
                        readReportDefinitionBundle(bean.getId(), bundleDir);
                    }
                }
                if (whatToRead.equals(WHAT_READ_LIBRARIES)) {
                    // The returned flag is ignored; libraries have no bundles, documents or
                    // executions to follow.
                    readLibrary(metaFileString, rootPath + File.separator + whatToRead + File.separator + singleFile);
                }
            }
        }
    }


    /**
     * Returns false only when the name is blacklisted; otherwise the library is created, updated
     * or skipped as existing, and true is returned.
     */
    public boolean readLibrary(String libraryMetaFile, String libraryFile) throws IOException, XmlException {
        // The bean is built before the blacklist check, so its library stream is already open and
        // must be closed on every skip path.
        ReportLibraryBean bean = getReportLibraryBean(libraryMetaFile, libraryFile);

        String libraryName = getBlacklistedName(bean.getId(), WHAT_READ_LIBRARIES);
        // Only the loaded blacklist is checked here, not userBlacklist.
        if (blacklist.contains(libraryName)) {
            info(new L10nTools("ImportExportTool.skip").arg(libraryName).getString());
            closeStreamDontThrow(bean.getRptlibrary());
            return false;
        }
        if (updateBlacklist)
            newBlacklist.add(libraryName);

        info(new L10nTools("ImportExportTool.importLibrary").arg(libraryMetaFile).arg(libraryFile).getString());

        Transaction transaction = sessionManager.getSession().beginTransaction();

        ReportLibraryRdbmsStore store =
                (ReportLibraryRdbmsStore) applicationContext.getBean("reportLibraryStoreTarget");
        // With overwrite, an existing library is updated and a missing one created; a missing
        // library may show up either as null or as a DOCUMENT_NOT_FOUND exception, and both lead
        // to create.
        if (isOverwrite()) {
            try {
                if (store.get(bean.getId()) != null) {
                    store.update(bean, bean.getId());
                } else {
                    store.create(bean, bean.getId());
                }
            } catch (ReportingException e) {
                if (e.getCode().equals(PersistencyErrorCodes.DOCUMENT_NOT_FOUND)) {
                    store.create(bean, bean.getId());
                } else {
                    // Any other store error is logged, the transaction rolled back and the
                    // exception rethrown, so no partial library write is committed.
                    logger.error(new L10nCommons("ImportExportToolMain.libraryImportError").arg(bean.getId()), e);
                    transaction.rollback();
                    throw e;
                }
            }
        } else {
            ReportLibraryBean stored = null;
            try {
                stored = store.get(bean.getId());
            } catch (ReportingException e) {
                // The store reports an unknown library as DOCUMENT_NOT_FOUND, not as null.
                if (!e.getCode().equals(PersistencyErrorCodes.DOCUMENT_NOT_FOUND)) {
                    transaction.rollback();
                    throw e;
                }
            }
            // Without overwrite an existing library is never replaced; a null result or a
            // DOCUMENT_NOT_FOUND exception leads to create.
            if (stored == null) {
                store.create(bean, bean.getId());
            } else {
                info(new L10nTools("ImportExportTool.skip").arg(libraryName).getString());
                closeStreamDontThrow(bean.getRptlibrary());
                // The name is recorded in userBlacklist, but this method still returns true in
                // this case.
                userBlacklist.add(libraryName);
            }
        }

        // Commits even on the skip path, where no write was made.
        transaction.commit();

        return true;

    }


    /**
     * Builds a library bean from its Atom entry file, or from defaults when there is no metadata
     * file, then attaches a newly opened stream on the library file, which this method does not
     * close.
     */
    private ReportLibraryBean getReportLibraryBean(String libraryMetaFile, String libraryFile) throws XmlException, IOException {
        ReportLibraryBean bean = new ReportLibraryBean();

        if (libraryMetaFile == null) {
            // Replaces the bean created above, so the default instance carries the generated id
            // and name.
            bean = ReportLibraryBean.getDefaultInstance();

            File library = new File(libraryFile);
            // With no meta file, the id is the file name without ".rptlibrary", e.g.
            // "Common.rptlibrary" gives "Common". libraryFile must then be non-null and end
            // with that suffix.
            String id = library.getName().substring(0, library.getName().length() - LIBRARY_SUFFIX.length());

            bean.setId(id);
            bean.setSelfName(id);
        } else {

            FileInputStream metaInputStream = null;
            try {
                metaInputStream = new FileInputStream(libraryMetaFile);

                // The id comes from the entry document here, not from the file name.
                EntryDocument document = EntryDocument.Factory.parse(metaInputStream);
                bean.fromAtom(document.getEntry());
            } finally {
                closeStreamDontThrow(metaInputStream);
            }
        }

        // A null libraryFile leaves the bean without content; only the default branch above needs
        // the file name.
        if (libraryFile != null) {
            FileInputStream libraryInputStream = new FileInputStream(libraryFile);
            bean.setRptlibrary(libraryInputStream);
        }
        return bean;
    }

    /**
     * Copies the stream to a new or truncated file in 1024-byte chunks, then closes both streams,
     * including the caller's input.
     */
    private void inputStreamToFile(InputStream inputStreamToWrite, String fileLocation) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(fileLocation);

        int bytesRead;
        byte[] buffer = new byte[1024];

        try {
            // read returns -1 only at end of stream; a zero-length read writes nothing and loops
            // again.
            while ((bytesRead = inputStreamToWrite.read(buffer)) != -1) {
                // Write the bytes read to the output stream
                fileOutputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            // Close them.
            closeStreamDontThrow(inputStreamToWrite);
            closeStreamDontThrow(fileOutputStream);
        }
    }

    /**
     * Write all libraries as extension structure to rootPathToWrite
     *
     * @param rootPathToWrite Directory used as root for construction extension, different source directories mean different extensions
     */

    public void writeReportLibraries(String rootPathToWrite) throws IOException {

        // Create sub folder libraries
        File librariesDir = new File(rootPathToWrite, WHAT_READ_LIBRARIES);
        // mkdirs returning false with the directory still missing is the only failure case; an
        // existing directory is reused.
        if (!librariesDir.exists() && !librariesDir.mkdirs()) {
            throw new IOException("Unable to create directory: " + librariesDir.getAbsolutePath());
        }

        // A single transaction covers reading the whole collection and every library's content, so
        // the content streams are read while it is open.
        Transaction transaction = sessionManager.getSession().beginTransaction();

        ReportLibrariesCollectionRdbmsStore librariesCollectionStore =
                (ReportLibrariesCollectionRdbmsStore) applicationContext.getBean("reportLibrariesStoreTarget");


        // feed returns the collection together with its libraries; each library becomes an entry
        // file and a content file named after its id.
        ReportLibrariesCollectionBean librariesCollectionBean = librariesCollectionStore.feed();
        ReportLibraryBean[] reportLibraries = librariesCollectionBean.getReportLibraries();

        for (int i = 0; i < reportLibraries.length; i++) {
            ReportLibraryBean reportLibrary = reportLibraries[i];

            info(new L10nTools("ImportExportTool.exportLibrary").arg(reportLibrary.getId()).getString());

            EntryDocument document = EntryDocument.Factory.newInstance();
            EntryDocument.Entry entry = document.addNewEntry();
            // AtomOptions(false) is passed the same way for every exported entry and feed in this
            // class.
            reportLibrary.toAtom(entry, new AtomOptions(false));

            // Writes "<id>.meta.xml", the name readGeneric derives from "<id>.rptlibrary" on
            // import.
            File rptFile = new File(librariesDir, reportLibrary.getId() + ".meta.xml");
            rptFile.createNewFile();
            FileWriter rptWriter = new FileWriter(rptFile);
            try {
                rptWriter.write(document.toString());
            } finally {
                closeStreamDontThrow(rptWriter);
            }

            InputStream rptlibraryStream = reportLibrary.getRptlibrary();

            // inputStreamToFile closes the library's content stream after copying.
            inputStreamToFile(rptlibraryStream, librariesDir + File.separator + reportLibrary.getId() + LIBRARY_SUFFIX);
        }
        // Committed before the collection file is written, since that step reads no further store
        // data.
        transaction.commit();

        info(new L10nTools("ImportExportTool.exportLibraryCollection").getString());

        // Update also collection meta data
        // Make sure that collection does not keep ReportLibraryBeans 
        librariesCollectionBean.setReportLibraries(null);

        FeedDocument document = FeedDocument.Factory.newInstance();
        librariesCollectionBean.toAtom(document, new AtomOptions(false));
        File collectionFile = new File(librariesDir, "collection.meta.xml");
        // createNewFile does nothing when the file already exists; the FileWriter then truncates
        // it, so a re-export overwrites earlier output.
        collectionFile.createNewFile();
        FileWriter rptWriter = new FileWriter(collectionFile);
        try {
            rptWriter.write(document.toString());
        } finally {
            closeStreamDontThrow(rptWriter);
        }
    }

    /**
     * Write all reports as extension structure to rootPathToWrite
     *
     * @param rootPathToWrite Directory used as root for construction extension, different source directories mean different extensions
     */
    public void writeReportDefinitions(String rootPathToWrite) throws IOException {
        // Create sub folder reports
        File reportsDir = new File(rootPathToWrite, WHAT_READ_REPORTS);
        // Reuses an existing reports directory; fails only if it is missing and cannot be created.
        if (!reportsDir.exists() && !reportsDir.mkdirs()) {
            throw new IOException("Unable to create directory: " + reportsDir.getAbsolutePath());
        }

        // Unlike the library export, this transaction stays open until the collection file is
        // written at the end.
        Transaction transaction = sessionManager.getSession().beginTransaction();

        ReportDefinitionsCollectionRdbmsStore definitionsCollectionStore =
                (ReportDefinitionsCollectionRdbmsStore) applicationContext.getBean("reportDefinitionsCollectionStoreTarget");


        ReportBundleRdbmsStore bundleStore =
                (ReportBundleRdbmsStore) applicationContext.getBean("reportBundleStoreTarget");


        // The cast below requires the store's feed to return ReportDefinitionRdbmsBean instances.
        ReportDefinitionsCollectionBean collectionBean = definitionsCollectionStore.feed();
        ReportDefinitionBean[] reportDefinitions = collectionBean.getReportDefinitions();

        for (int i = 0; i < reportDefinitions.length; i++) {
            ReportDefinitionRdbmsBean reportDefinitionBean = (ReportDefinitionRdbmsBean) reportDefinitions[i];


            info(new L10nTools("ImportExportTool.exportDefinition").arg(reportDefinitionBean.getId()).getString());

            EntryDocument document = EntryDocument.Factory.newInstance();
            EntryDocument.Entry entry = document.addNewEntry();
            reportDefinitionBean.toAtom(entry, new AtomOptions(false));

            // Writes "<id>.meta.xml" next to "<id>.rptdesign", matching the pair that readGeneric
            // looks for.
            File rptFile = new File(reportsDir, reportDefinitionBean.getId() + ".meta.xml");
            rptFile.createNewFile();
            FileWriter rptWriter = new FileWriter(rptFile);
            try {
                rptWriter.write(document.toString());
            } finally {
                closeStreamDontThrow(rptWriter);
            }


            InputStream rptdesignStream = reportDefinitionBean.getRptdesign();

            inputStreamToFile(rptdesignStream, reportsDir + File.separator + reportDefinitionBean.getId() + DESIGN_SUFFIX);

            // Documents and executions go to "<id>.rptdesign.documents" and
            // "<id>.rptdesign.executions", the exact paths readReportDefinition checks on import.
            writeDocuments(reportDefinitionBean.getId(), reportsDir + File.separator +
                    reportDefinitionBean.getId() + DESIGN_SUFFIX + DOCUMENTS_SUFFIX);
            writeExecutions(reportDefinitionBean.getId(), reportsDir + File.separator +
                    reportDefinitionBean.getId() + DESIGN_SUFFIX + EXECUTIONS_SUFFIX);

            // Write out all bundles
            LinkBean[] linkByRel = reportDefinitionBean.getLinkByRel("bundle");
            // No bundle directory is created for a definition without bundle links.
            if (linkByRel != null && linkByRel.length > 0) {
                File bundleDir = new File(reportsDir + File.separator +
                        reportDefinitionBean.getId() + DESIGN_SUFFIX + BUNDLE_SUFFIX);
                bundleDir.mkdirs();
                for (int j = 0; j < linkByRel.length; j++) {
                    info(new L10nTools("ImportExportTool.exportDefinitionBundle").arg(linkByRel[j].getLang()).getString());
                    InputStream bundleStream = (InputStream) bundleStore.getDefinitionBundle(reportDefinitionBean.getId(), linkByRel[j].getLang());
                    inputStreamToFile(bundleStream, bundleDir + File.separator + linkByRel[j].getLang());
                }
            }

        }

        // Update also collection metadata
        // Make sure that collection does not keep ReportDefinitionBeans 
        collectionBean.setReportDefinitions(null);

        FeedDocument document = FeedDocument.Factory.newInstance();
        collectionBean.toAtom(document, new AtomOptions(false));
        File collectionFile = new File(reportsDir, "collection.meta.xml");
        collectionFile.createNewFile();
        FileWriter rptWriter = new FileWriter(collectionFile);
        try {
            rptWriter.write(document.toString());
        } finally {
            closeStreamDontThrow(rptWriter);
        }

        // Commit transaction
        transaction.commit();
    }

    /**
     * Writes the execution feed for one definition to executionsDir/collection.meta.xml, creating
     * the directory first.
     */
    private void writeExecutions(String reportDefinitionBeanId, String executionsDir) throws IOException {
        info(new L10nTools("ImportExportTool.exportExecutionsCollection").
                arg(reportDefinitionBeanId).getString());

        ReportExecutionsCollectionRdbmsStore store =
                (ReportExecutionsCollectionRdbmsStore) applicationContext.getBean("reportExecutionsStoreTarget");
        // The store returns the feed for the given definition id; the trailing arguments are
        // passed unchanged from this call.
        ReportExecutionsCollectionBean collectionBean = store.feed(reportDefinitionBeanId, 0, 0, null);
        FeedDocument document = FeedDocument.Factory.newInstance();
        collectionBean.toAtom(document, new AtomOptions(false));
        // The directory must exist before the collection file can be created inside it.
        new File(executionsDir).mkdirs();
        File collectionFile = new File(executionsDir, "collection.meta.xml");
        collectionFile.createNewFile();
        FileWriter rptWriter = new FileWriter(collectionFile);
        try {
            rptWriter.write(document.toString());
        } finally {
            closeStreamDontThrow(rptWriter);
        }
    }

    /**
     * Mirrors writeExecutions for the documents feed of one definition.
     */
    private void writeDocuments(String reportDefinitionBeanId, String documentsDir) throws IOException {
        info(new L10nTools("ImportExportTool.exportDocumentsCollection").
                arg(reportDefinitionBeanId).getString());

        ReportDocumentsCollectionRdbmsStore store =
                (ReportDocumentsCollectionRdbmsStore) applicationContext.getBean("reportDocumentsStoreTarget");
        // Called inside the caller's open transaction, so the feed is read while that transaction
        // is active.
        ReportDocumentsCollectionBean collectionBean = store.feed(reportDefinitionBeanId, 0, 0, null);
        FeedDocument document = FeedDocument.Factory.newInstance();
        collectionBean.toAtom(document, new AtomOptions(false));
        new File(documentsDir).mkdirs();

        File collectionFile = new File(documentsDir, "collection.meta.xml");
        collectionFile.createNewFile();
        FileWriter rptWriter = new FileWriter(collectionFile);
        try {
            rptWriter.write(document.toString());
        } finally {
            closeStreamDontThrow(rptWriter);
        }


    }

    /**
     * reads report meta data from reportMetaFile and report design from reportDesignFile and stores it into DB
     *
     * @param reportMetaFile   file containing report metadata - typically *.meta.xml file
     * @param reportDesignFile the report design - typically *.rptdesign file
     */
    public boolean readReportDefinition(String reportMetaFile, String reportDesignFile) throws IOException,
            XmlException {

        // The design stream is opened here; it is closed on the skip paths and otherwise not
        // closed by this method.
        ReportDefinitionBean bean = getReportDefinitionBean(reportMetaFile, reportDesignFile);

        // The name check uses the id from the metadata file or, with no metadata, from the design
        // file name.
        String reportName = getBlacklistedName(bean.getId(), WHAT_READ_REPORTS);
        // Only the loaded blacklist is checked here, not userBlacklist.
        if (blacklist.contains(reportName)) {
            info(new L10nTools("ImportExportTool.skip").arg(reportName).getString());
            closeStreamDontThrow(bean.getRptdesign());
            return false;
        }
        if (updateBlacklist)
            newBlacklist.add(reportName);

        info(new L10nTools("ImportExportTool.importReport").arg(reportMetaFile).arg(reportDesignFile).getString());

        Transaction transaction = sessionManager.getSession().beginTransaction();

        ReportDefinitionRdbmsStore store =
                (ReportDefinitionRdbmsStore) applicationContext.getBean("reportDefinitionStoreTarget");

        // Depending on the overwrite property, update or create design
        // in db
        if (isOverwrite()) {
            try {
                if (store.get(bean.getId()) != null) {
                    store.update(bean, bean.getId());
                } else {
                    store.create(bean, bean.getId());
                }
            } catch (ReportingException e) {
                if (e.getCode().equals(PersistencyErrorCodes.DOCUMENT_NOT_FOUND)) {
                    store.create(bean, bean.getId());
                } else {
                    // Other store errors are logged, rolled back and rethrown, leaving nothing
                    // committed for this design.
                    logger.error(new L10nCommons("ImportExportToolMain.designImportError").arg(bean.getId()), e);
                    transaction.rollback();
                    throw e;
                }
            }
        } else {
            // Without overwrite an existing design is left alone and its name recorded in
            // userBlacklist, which makes this method return false below.
            try {
                if (store.get(bean.getId()) == null) {
                    store.create(bean, bean.getId());
                } else {
                    info(new L10nTools("ImportExportTool.skip").arg(reportName).getString());
                    closeStreamDontThrow(bean.getRptdesign());
                    userBlacklist.add(reportName);
                }
            } catch (ReportingException e) {
                if (e.getCode().equals(PersistencyErrorCodes.DOCUMENT_NOT_FOUND)) {
                    store.create(bean, bean.getId());
                } else {
                    logger.error(new L10nCommons("ImportExportToolMain.designImportError"), e);
                    transaction.rollback();
                    throw e;
                }
            }
        }

        // The definition is committed before documents and executions are read, so they are stored
        // against a definition that exists.
        transaction.commit();


        // Skipped reports keep their existing documents and executions
        if (userBlacklist.contains(reportName)) {
            return false;
        }
        // Each sidecar directory is optional; e.g. "Sales.rptdesign.documents" is read only if it
        // exists.
        if (reportDesignFile != null) {
            File documentsDir = new File(reportDesignFile + DOCUMENTS_SUFFIX);
            if (documentsDir.exists()) {
                readDocuments(bean.getId(), documentsDir);
            }
        }
        if (reportDesignFile != null) {
            File executionsDir = new File(reportDesignFile + EXECUTIONS_SUFFIX);
            if (executionsDir.exists()) {
                readExecutions(bean.getId(), executionsDir);
            }
        }
        return true;
    }

    /**
     * Parses executionsDir/collection.meta.xml and stores it for the definition in its own
     * transaction.
     */
    private void readExecutions(String reportDefinitionBeanId, File executionsDir) throws IOException, XmlException {
        info(new L10nTools("ImportExportTool.importExecutionsCollection").
                arg(reportDefinitionBeanId).getString());

        ReportExecutionsCollectionBean bean = new ReportExecutionsCollectionBean();

        Transaction transaction = sessionManager.getSession().beginTransaction();

        ReportExecutionsCollectionRdbmsStore store =
                (ReportExecutionsCollectionRdbmsStore) applicationContext.getBean("reportExecutionsStoreTarget");
        FileInputStream metaInputStream = null;

        try {
            metaInputStream = new FileInputStream(new File(executionsDir, "collection.meta.xml"));
            FeedDocument document = FeedDocument.Factory.parse(metaInputStream);
            bean.fromAtom(document);
        } finally {
            closeStreamDontThrow(metaInputStream);
        }

        // A feed without an id takes the definition id, so the stored collection is always keyed.
        if (bean.getId() == null) {
            bean.setId(reportDefinitionBeanId);
        }
        // Stored with update, replacing whatever executions collection the definition already has.
        store.update(reportDefinitionBeanId, bean);
        transaction.commit();


    }

    /**
     * Same flow as readExecutions for the documents collection file.
     */
    private void readDocuments(String reportDefinitionBeanId, File documentsDir) throws IOException, XmlException {
        info(new L10nTools("ImportExportTool.importDocumentsCollection").
                arg(reportDefinitionBeanId).getString());

        ReportDocumentsCollectionBean bean = new ReportDocumentsCollectionBean();

        Transaction transaction = sessionManager.getSession().beginTransaction();

        ReportDocumentsCollectionRdbmsStore store =
                (ReportDocumentsCollectionRdbmsStore) applicationContext.getBean("reportDocumentsStoreTarget");
        FileInputStream metaInputStream = null;

        try {
            metaInputStream = new FileInputStream(new File(documentsDir, "collection.meta.xml"));
            FeedDocument document = FeedDocument.Factory.parse(metaInputStream);
            bean.fromAtom(document);
        } finally {
            closeStreamDontThrow(metaInputStream);
        }

        // Falls back to the definition id when the parsed feed carries none.
        if (bean.getId() == null) {
            bean.setId(reportDefinitionBeanId);
        }
        store.update(reportDefinitionBeanId, bean);

        transaction.commit();


    }

    /**
     * Builds a design bean from its Atom entry, or from defaults with an id taken from the file
     * name, and attaches a newly opened stream on the design file.
     */
    private ReportDefinitionBean getReportDefinitionBean(String reportMetaFile, String reportDesignFile) throws XmlException, IOException {
        ReportDefinitionBean bean = new ReportDefinitionBean();

        if (reportMetaFile == null) {
            bean = ReportDefinitionBean.getDefaultInstance();

            File reportDesign = new File(reportDesignFile);
            // Strips ".rptdesign" from the file name, e.g. "Sales.rptdesign" gives id "Sales";
            // this requires reportDesignFile to be non-null and to end with that suffix.
            String id = reportDesign.getName().substring(0, reportDesign.getName().length() - DESIGN_SUFFIX.length());

            bean.setId(id);
            bean.setSelfName(id);
        } else {

            FileInputStream metaInputStream = null;
            try {
                metaInputStream = new FileInputStream(reportMetaFile);
                EntryDocument document = EntryDocument.Factory.parse(metaInputStream);
                bean.fromAtom(document.getEntry());
            } finally {
                closeStreamDontThrow(metaInputStream);
            }

        }
        // The caller takes over the stream and must close it or hand it to the store.
        if (reportDesignFile != null) {

            FileInputStream designInputStream = new FileInputStream(reportDesignFile);
            bean.setRptdesign(designInputStream);
        }

        return bean;
    }

    /**
     * Imports report definition bundles - files from bundleDir are imported as bundles to report
     * with name definitionName
     *
     * @param definitionName - name of definition to bind files from bundleDir
     * @param bundleDir      - directory with bundles
     */
    public void readReportDefinitionBundle(String definitionName, File bundleDir) throws IOException, XmlException {
        // Every file in bundleDir is one bundle whose language code is its file name; each file
        // gets its own transaction.
        info(new L10nTools("ImportExportTool.importReportBundles").
                arg(bundleDir).arg(definitionName).getString());

        // Each bundle sits in it's own file, so lists all files there
        if (!bundleDir.exists()) {
            throw new FileNotFoundException("directory " + bundleDir + " not found!");
        }
        // listFiles includes subdirectories, which would also be opened as bundle files.
        File[] subDirFileList = bundleDir.listFiles();
        for (int i = 0; i < subDirFileList.length; i++) {
            File singleFile = subDirFileList[i];

            FileInputStream bundleInputStream = null;
            try {
                bundleInputStream = new FileInputStream(singleFile);

                Transaction transaction = sessionManager.getSession().beginTransaction();

                ReportBundleRdbmsStore store =
                        (ReportBundleRdbmsStore) applicationContext.getBean("reportBundleStoreTarget");
                String languageCode = singleFile.getName();
                // With overwrite, an existing bundle is updated and a missing one (null or
                // DOCUMENT_NOT_FOUND) created; without it, create is always called.
                if (isOverwrite()) {
                    try {
                        if (store.getDefinitionBundle(definitionName, languageCode) != null) {
                            store.updateDefinitionBundle(definitionName, bundleInputStream, languageCode);
                        } else {
                            store.createDefinitionBundle(definitionName, bundleInputStream, languageCode);
                        }
                    } catch (ReportingException e) {
                        if (e.getCode().equals(PersistencyErrorCodes.DOCUMENT_NOT_FOUND)) {
                            store.createDefinitionBundle(definitionName, bundleInputStream, languageCode);
                        } else {
                            logger.error(new L10nCommons("ImportExportToolMain.bundleImportError").arg(definitionName).arg(languageCode), e);
                            // Unlike the design and library imports, this path rethrows without
                            // rolling back.
                            throw e;
                        }
                    }
                } else {
                    store.createDefinitionBundle(definitionName, bundleInputStream, languageCode);
                }

                transaction.commit();
            } finally {
                // The bundle stream is closed after each file whether or not the store call
                // succeeded.
                closeStreamDontThrow(bundleInputStream);
            }
        }

    }

    /**
     * Builds the key used in the blacklist sets: a type prefix (matched case-insensitively) plus
     * the source up to its first dot, e.g. ("Sales.v2", "reports") gives "reports/Sales"; an
     * unknown type gives no prefix, and source must not be null.
     */
    private String getBlacklistedName(String source, String type) {
        String name;
        if (WHAT_READ_REPORTS.equalsIgnoreCase(type))
            name = "reports/";
        else if (WHAT_READ_LIBRARIES.equalsIgnoreCase(type))
            name = "libraries/";
        else
            name = "";
        if (source.indexOf('.') != -1)
            name += source.substring(0, source.indexOf('.'));
        else
            name += source;
        return name;
    }


    /**
     * Runs a script with one statement per line in a single transaction; blank lines are skipped
     * and semicolons become spaces, so a statement cannot span lines.
     */
    protected void runSQL(InputStream stream) throws IOException {
        // Run SQL statements

        Session session = sessionManager.getSession();

        Transaction transaction = session.beginTransaction();

        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            inputStreamReader = new InputStreamReader(stream);
            bufferedReader = new BufferedReader(inputStreamReader);

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.trim().length() > 0) {
                    SQLQuery query = session.createSQLQuery(line.replace(';', ' '));
                    query.executeUpdate();
                }
            }

            transaction.commit();

            // Nulling the transaction marks success, so the finally block rolls back only when a
            // statement or the commit threw.
            transaction = null;
        } finally {
            if (transaction != null) {
                transaction.rollback();
            }
        }
    }

    /**
     * Does nothing unless updateBlacklist is set; otherwise replaces the blacklist file with
     * newBlacklist, one name per line in sorted order since it is a TreeSet.
     */
    private void saveBlacklist() throws IOException {
        if (!updateBlacklist) return;
        // write it to file
        String fileName = getSystemResourcesFileName(SYSTEM_RESOURCES_NAME);

        BufferedWriter out = new BufferedWriter(new FileWriter(fileName, false));
        for (String item : newBlacklist) {
            out.write(item);
            out.newLine();
        }
        out.flush();
        out.close();
    }


    /**
     * Delete updated list of imported resources from system directory
     *
     * @throws IOException
     */
    public void resetBlacklist() throws IOException {
        // The file is removed only if it exists and is writable; otherwise nothing, including the
        // in-memory sets, changes.
        String fileName = getSystemResourcesFileName(SYSTEM_RESOURCES_NAME);
        File file = new File(fileName);
        if (file.exists() && file.canWrite()) {
            file.delete();
            blacklist.clear();
            newBlacklist.clear();
            // The file is gone now, so the reload fills blacklist with the default list only.
            loadBlacklist();
            //Do not clear file, write at least default
            newBlacklist.addAll(defaultBlacklist);
        }

    }

    /**
     * Fills blacklist from the saved file and the default list; a missing or unreadable file
     * contributes nothing.
     */
    private void loadBlacklist() throws IOException {
        String fileName = getSystemResourcesFileName(SYSTEM_RESOURCES_NAME);
        File f = new File(fileName);
        loadFromFile(blacklist, f);
        loadDefaultBlacklist();
        if (updateBlacklist) {
            // Copying before the overwrite reset keeps every previously saved name in the file
            // that saveBlacklist will write.
            newBlacklist.addAll(blacklist);
        }

        // on overwrite only the default blacklist applies
        if (overwrite) {
            // The cleared set is refilled from the cached default list, so saved names no longer
            // cause skips.
            blacklist.clear();
            loadDefaultBlacklist();
        }

    }

    /**
     * Reads the classpath default list once and caches it; every call still adds the cached names
     * to blacklist.
     */
    private void loadDefaultBlacklist() throws IOException {
        if (defaultBlacklist == null) {
            String str;
            defaultBlacklist = new TreeSet<String>();
            // The resource must be on the classpath; getResourceAsStream returns null otherwise
            // and the reader below cannot be built.
            InputStream resourceStream = ImportExportToolMain.class.getResourceAsStream(DEFAULT_BLACKLIST_PATH);
            InputStreamReader resourceReader = new InputStreamReader(resourceStream);
            BufferedReader in = null;
            try {
                in = new BufferedReader(resourceReader);
                // Lines are trimmed and blank ones dropped, the same rule loadFromFile uses.
                while ((str = in.readLine()) != null) {
                    str = str.trim();
                    if (str.length() > 0) {
                        defaultBlacklist.add(str);
                    }
                }
            } finally {
                closeStreamDontThrow(in);
            }
        }
        blacklist.addAll(defaultBlacklist);

    }


    /**
     * Adds each trimmed, non-blank line of the file to resources; a file that cannot be read adds
     * nothing and raises no error.
     */
    private void loadFromFile(Set<String> resources, File file) throws IOException {
        String str;

        if (file.canRead()) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(file));
                while ((str = in.readLine()) != null) {
                    str = str.trim();
                    if (str.length() > 0) {
                        resources.add(str);
                    }
                }
            } finally {
                closeStreamDontThrow(in);
            }
        }
    }

    /**
     * Closes stream, do nothing if <code>stream</code> is <code>null</code>.
     * This wrapper avoids throwing {@link IOException} on <code>close</code>.
     *
     * @param stream Stream to close (or <code>null</code>)
     */
    private static void closeStreamDontThrow(Closeable stream) {
        // Null is accepted because callers close streams that may never have been opened when an
        // earlier step threw.
        if (stream == null) {
            return;
        }
        // Any close failure is logged as a warning and swallowed, so it cannot replace an
        // exception already propagating from the caller.
        try {
            stream.close();
        } catch (Exception e) {
            logger.warn(new L10nCommons("ImportExportToolMain.failedToCloseStream"), e);
        }
    }
}
