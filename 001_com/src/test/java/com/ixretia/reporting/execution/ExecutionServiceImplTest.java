/*
 * Runs report designs from the test classpath through a proxied ExecutionServiceImpl and checks
 * what ends up in a temporary documents folder. One BIRT engine is started before all tests and
 * destroyed after them. Each test builds a fresh service with createService, which wires a file
 * loader, a cleaner and a store subclass that records cleaning calls into storeCalls. The tests
 * render a stored document back to HTML, expect a ReportingException for a broken design, and call
 * clean with and without the cleaning option.
 */
package com.ixretia.reporting.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.HTMLRenderOption;
import org.eclipse.birt.report.engine.api.IRenderTask;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.ixretia.reporting.ReportingException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.aop.framework.ProxyFactory;

/**
 * A design from a folder runs through ExecutionServiceImpl into FileExecutionServiceStore.
 */
public class ExecutionServiceImplTest {

    /**
     * Shared by every test in the class; set once in startEngine and released in stopEngine.
     */
    private static IReportEngine engine;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so this list starts empty in each one; only the
     * two overridden store methods add to it.
     */
    private final List storeCalls = new ArrayList();

    @BeforeClass
    public static void startEngine() throws Exception {
        EngineConfig config = new EngineConfig();
        // The platform has to be started before the factory object can be created from it.
        Platform.startup(config);
        engine = ((IReportEngineFactory) Platform.createFactoryObject(
                IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY)).createReportEngine(config);
    }

    @AfterClass
    public static void stopEngine() {
        engine.destroy();
    }

    private ExecutionServiceImpl createService(File documents) throws Exception {
        FileReportDefinitionLoader loader = new FileReportDefinitionLoader();
        loader.setReportEngine(engine);
        // new File(URI) accepts only a file URI, so the designs folder must be a plain directory
        // on the test classpath, not an entry inside a jar.
        loader.setDirectory(new File(getClass().getResource("/designs").toURI()));
        FileExecutionServiceStore store = new FileExecutionServiceStore() {
            // Records its arguments and returns the current time, so the test can see which values
            // the cleaner passed to the store.
            public Date getReportDocumentExpirationDate(String name, String owner, String category, int maxDocuments) {
                storeCalls.add("expiration " + name + " " + owner + " " + maxDocuments);
                return new Date();
            }

            public void removeReportDocuments(String name, String owner, String category, Date date) {
                storeCalls.add("remove " + name + " " + owner);
            }
        };
        store.setDirectory(documents);
        ReportDocumentCleanerImpl cleaner = new ReportDocumentCleanerImpl();
        cleaner.setStore(store);
        cleaner.setMinimumTTLRemovalInterval(-1);
        ExecutionServiceImpl service = new ExecutionServiceImpl();
        service.setReportEngine(engine);
        service.setLoader(loader);
        service.setStore(store);
        service.setCleaner(cleaner);
        service.setTempDirectory(folder.newFolder("temp"));
        ProxyFactory proxyFactory = new ProxyFactory(service);
        // A class-based proxy lets the cast to ExecutionServiceImpl below succeed; exposing the
        // proxy lets the target reach it through AopContext.
        proxyFactory.setProxyTargetClass(true);
        proxyFactory.setExposeProxy(true);
        return (ExecutionServiceImpl) proxyFactory.getProxy();
    }

    @Test
    public void executesDesignWithBundleIntoStoredDocument() throws Exception {
        File documents = folder.newFolder("documents");
        Map parameters = new HashMap();
        parameters.put("who", "Alice");
        createService(documents).execute("greeting.rptdesign", "exec1", parameters, null, Locale.GERMAN);

        IReportDocument document = engine.openReportDocument(new File(documents, "exec1").getPath());
        IRenderTask render = engine.createRenderTask(document);
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        HTMLRenderOption options = new HTMLRenderOption();
        options.setOutputFormat("html");
        options.setOutputStream(html);
        render.setRenderOption(options);
        // Rendering in German is what lets the assertion on Hallo below hold.
        render.setLocale(Locale.GERMAN);
        render.render();
        render.close();
        document.close();
        String text = html.toString("UTF-8");
        assertTrue(text, text.contains("Alice"));
        assertTrue(text, text.contains("Hallo"));
        // The temp folder is a sibling of documents under the TemporaryFolder root, and it must be
        // empty again once execute has returned.
        assertEquals(0, new File(documents.getParentFile(), "temp").list().length);
    }

    @Test
    public void failingDesignEndsInReportingException() throws Exception {
        try {
            createService(folder.newFolder("documents")).execute("broken.rptdesign", "exec2", null, null, null);
            fail();
        } catch (ReportingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("broken.rptdesign"));
        }
    }

    @Test
    public void cleaningParameterReachesCleanerAndStore() throws Exception {
        ExecutionServiceImpl service = createService(folder.newFolder("documents"));
        Map options = new HashMap();
        // Without a cleaning option the store is never asked anything.
        service.clean("greeting.rptdesign", "exec3", options, "alice");
        assertEquals(0, storeCalls.size());
        options.put("cleaning", "true");
        options.put("maximum-user-documents", "2");
        service.clean("greeting.rptdesign", "exec3", options, "alice");
        // With cleaning on, the maximum of 2 reaches getReportDocumentExpirationDate first, and
        // then removal runs for the same definition and owner.
        assertEquals("[expiration greeting.rptdesign alice 2, remove greeting.rptdesign alice]", storeCalls.toString());
    }
}
