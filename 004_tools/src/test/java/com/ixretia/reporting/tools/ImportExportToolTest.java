package com.ixretia.reporting.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixretia.reporting.persistency.rdbms.ReportDefinitionRdbmsStore;
import com.ixretia.reporting.persistency.rdbms.SessionManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.xmlbeans.XmlException;
import org.hibernate.Transaction;
import org.ixretia.reporting.ReportingContext;
import org.ixretia.reporting.ReportingException;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ApplicationContext;
import org.w3.x2005.atom.EntryDocument;

/**
 * The tools from their main methods (and the Ant task from its build file) against the
 * repository of the database settings.
 */
public class ImportExportToolTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The test image: definitions sales (meta, bundle, documents, executions) and stock, library common. */
    private File image;

    private File blacklistFile;

    @Before
    public void setUp() throws Exception {
        image = new File(getClass().getResource("/image").toURI());
        File wasp = tmp.newFolder("wasp");
        new File(wasp, "conf").mkdirs();
        blacklistFile = new File(wasp, "conf/reportingblacklist.txt");
        System.setProperty("wasp.location", wasp.getPath());
        System.setProperty("install.location", tmp.newFolder("install").getPath());
    }

    /**
     * This test resets: it empties the whole repository, so it wants a database of its
     * own while others test on the same one.
     */
    @Test
    public void resetThenExportAndReimportGiveBackTheSameEntries() throws Exception {
        // A definition the reset must remove, and an extension jar it must import after the core.
        File stale = tmp.newFolder("stale", "reports");
        Files.copy(new File(image, "reports/stock.rptdesign").toPath(), new File(stale, "stale.rptdesign").toPath());
        ImportTool.main(new String[] {"-q", "-i", stale.getParent()});
        File extensions = new File(System.getProperty("install.location"), "extensions");
        extensions.mkdirs();
        File jar = new File(extensions, "extra.jar");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
        zip.putNextEntry(new ZipEntry("EXTENSION-INF/libraries/extra.rptlibrary"));
        zip.write(Files.readAllBytes(new File(image, "libraries/common.rptlibrary").toPath()));
        zip.close();

        ResetTool.main(new String[] {"-q", "-i", image.getPath()});
        File first = export("first");
        assertEquals(Arrays.asList("collection.meta.xml", "sales.meta.xml", "sales.rptdesign",
                "sales.rptdesign.bundle", "sales.rptdesign.documents", "sales.rptdesign.executions",
                "stock.meta.xml", "stock.rptdesign", "stock.rptdesign.documents", "stock.rptdesign.executions"),
                sorted(new File(first, "reports")));
        assertEquals(Arrays.asList("collection.meta.xml", "common.meta.xml", "common.rptlibrary",
                "extra.meta.xml", "extra.rptlibrary"), sorted(new File(first, "libraries")));
        String documents = new String(Files.readAllBytes(
                new File(first, "reports/sales.rptdesign.documents/collection.meta.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(documents, documents.contains("Sales documents"));

        // Emptied (no core, no extension), imported from the export, exported again.
        jar.delete();
        ResetTool.main(new String[] {"-q"});
        assertEquals(Arrays.asList("collection.meta.xml"), sorted(new File(export("empty"), "reports")));
        ImportTool.main(new String[] {"-q", "-i", first.getPath()});
        assertEquals(contents(first, ""), contents(export("second"), ""));
    }

    @Test
    public void blacklistedAndStoredItemsAreKeptUnlessForced() throws Exception {
        String suffix = Long.toString(System.nanoTime(), 36);
        String sales = "sales" + suffix;
        String stock = "stock" + suffix;
        Files.write(blacklistFile.toPath(), ("reports/" + stock + "\n").getBytes(StandardCharsets.UTF_8));
        try {
            ImportTool.main(new String[] {"-q", "-i", image(sales, "Sales", stock).getPath()});
            Map<String, String> titles = titles();
            assertEquals("Sales", titles.get(sales));
            assertFalse(titles.containsKey(stock));

            File changed = image(sales, "Sales 2", stock);
            ImportTool.main(new String[] {"-q", "-i", changed.getPath()});
            assertEquals("Sales", titles().get(sales));

            // -f overwrites and applies only the default blacklist; -b records the imported names.
            ImportTool.main(new String[] {"-q", "-f", "-b", "-i", changed.getPath()});
            titles = titles();
            assertEquals("Sales 2", titles.get(sales));
            assertTrue(titles.containsKey(stock));
            assertEquals(Arrays.asList("reports/" + sales, "reports/" + stock), Files.readAllLines(blacklistFile.toPath()));
        } finally {
            delete(sales, stock);
        }

        try {
            ImportTool.main(new String[] {"-q", "-i", new File(tmp.getRoot(), "missing").getPath()});
            throw new AssertionError("a missing image must fail");
        } catch (FileNotFoundException expected) {
            // the path is checked before anything is imported
        }

        File jar = new File(tmp.getRoot(), "malformed.jar");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
        zip.putNextEntry(new ZipEntry("EXTENSION-INF/reports/bad.meta.xml"));
        zip.write("<entry".getBytes(StandardCharsets.UTF_8));
        zip.putNextEntry(new ZipEntry("EXTENSION-INF/reports/bad.rptdesign"));
        zip.close();
        String tmpdir = System.getProperty("java.io.tmpdir");
        File unpacked = tmp.newFolder("unpacked");
        System.setProperty("java.io.tmpdir", unpacked.getPath());
        try {
            ImportTool.main(new String[] {"-q", "-i", jar.getPath()});
            throw new AssertionError("a malformed image must fail");
        } catch (XmlException expected) {
            // the jar's unpacked copy is removed all the same
            assertEquals(0, unpacked.list().length);
        } finally {
            System.setProperty("java.io.tmpdir", tmpdir);
        }
    }

    @Test
    public void antTaskImportsTheExtensionLocation() throws Exception {
        String suffix = Long.toString(System.nanoTime(), 36);
        Project project = new Project();
        project.init();
        project.setUserProperty("extension.location", image("sales" + suffix, "Sales", "stock" + suffix).getPath());
        ProjectHelper.configureProject(project, new File("import-build.xml"));
        try {
            project.executeTarget("import");
            assertTrue(titles().keySet().containsAll(Arrays.asList("sales" + suffix, "stock" + suffix)));
        } finally {
            delete("sales" + suffix, "stock" + suffix);
        }
    }

    /**
     * An image of two definitions: the first with a meta file giving its title, the second without.
     */
    private File image(String first, String title, String second) throws Exception {
        File reports = tmp.newFolder("image" + System.nanoTime(), "reports");
        Files.write(new File(reports, first + ".meta.xml").toPath(), ("<entry xmlns=\"http://www.w3.org/2005/Atom\"><id>"
                + first + "</id><title>" + title + "</title></entry>").getBytes(StandardCharsets.UTF_8));
        for (String id : new String[] {first, second}) {
            Files.copy(new File(image, "reports/stock.rptdesign").toPath(), new File(reports, id + ".rptdesign").toPath());
        }
        return reports.getParentFile();
    }

    /**
     * Deletes the definitions a test created; one that was not imported is passed over.
     */
    private static void delete(String... ids) {
        ApplicationContext context = ReportingContext.initialize();
        SessionManager sessionManager = (SessionManager) context.getBean("reportingSessionManager");
        try {
            Transaction transaction = sessionManager.getSession().beginTransaction();
            ReportDefinitionRdbmsStore store = (ReportDefinitionRdbmsStore) context.getBean("reportDefinitionStoreTarget");
            for (String id : ids) {
                try {
                    store.delete(id);
                } catch (ReportingException notImported) {
                    // nothing to delete
                }
            }
            transaction.commit();
        } finally {
            sessionManager.getSessionFactory().close();
        }
    }

    /**
     * Ids and titles of the stored definitions, as ExportTool writes them.
     */
    private Map<String, String> titles() throws Exception {
        Map<String, String> titles = new TreeMap<String, String>();
        File reports = new File(export("titles" + System.nanoTime()), "reports");
        for (String name : reports.list()) {
            if (name.endsWith(".meta.xml") && !name.equals("collection.meta.xml")) {
                EntryDocument.Entry entry = EntryDocument.Factory.parse(new File(reports, name)).getEntry();
                titles.put(entry.getIdArray(0), entry.getTitleArray(0).getStringValue());
            }
        }
        return titles;
    }

    private File export(String name) throws Exception {
        File dir = tmp.newFolder(name);
        ExportTool.main(new String[] {"-q", "-i", dir.getPath()});
        return dir;
    }

    private static List<String> sorted(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    /**
     * Every file under the folder by relative path, with the dates the import sets removed.
     */
    private static Map<String, String> contents(File dir, String path) throws Exception {
        Map<String, String> contents = new TreeMap<String, String>();
        for (String name : sorted(dir)) {
            File file = new File(dir, name);
            if (file.isDirectory()) {
                contents.putAll(contents(file, path + name + "/"));
            } else {
                contents.put(path + name, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                        .replaceAll("<(\\w+:)?(updated|published)>[^<]*</(\\w+:)?(updated|published)>", ""));
            }
        }
        return contents;
    }
}
