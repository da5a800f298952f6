/*
 * Runs one design from a folder into a report document on disk, building the execution classes by
 * hand instead of through a Spring context. main parses the arguments and starts the BIRT platform
 * and engine. It wires a definition loader, a file store and a document cleaner into an
 * ExecutionServiceImpl and wraps that in a class-based proxy. It then executes the design under a
 * timestamped execution ID and reopens the stored document to print its page count. The temp
 * folder, the engine and the platform are released in a finally block whether execution succeeds
 * or fails.
 */
import com.ixretia.reporting.execution.ExecutionServiceImpl;
import com.ixretia.reporting.execution.FileExecutionServiceStore;
import com.ixretia.reporting.execution.FileReportDefinitionLoader;
import com.ixretia.reporting.execution.ReportDocumentCleanerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.report.engine.api.EngineConfig;
import org.eclipse.birt.report.engine.api.IReportDocument;
import org.eclipse.birt.report.engine.api.IReportEngine;
import org.eclipse.birt.report.engine.api.IReportEngineFactory;
import org.springframework.aop.framework.ProxyFactory;

/**
 * Example: the common classes as a library. Runs a design from a folder into a report
 * document in another folder and prints the document's file and page count.
 * <p>
 * Usage: FileExecution DESIGN_FOLDER DESIGN OUTPUT_FOLDER [name=value ...]
 */
public class FileExecution {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            // usage exits the JVM with status 2, so with fewer than three arguments nothing after
            // this point runs.
            usage();
        }
        String design = args[1];
        File documents = new File(args[2]);
        // The result of mkdirs is ignored, so an output folder that already exists is fine.
        documents.mkdirs();
        Map<String, String> parameters = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            // The check rejects both a missing '=' (indexOf gives -1) and an empty name ("=x"
            // gives 0). "a=" is kept with an empty value, and "a=b=c" maps a to "b=c" because only
            // the first '=' splits.
            if (equals < 1) {
                usage();
            }
            parameters.put(args[i].substring(0, equals), args[i].substring(equals + 1));
        }

        EngineConfig config = new EngineConfig();
        // Without this BIRT logs a line for each font folder it looks at
        config.setLogConfig(null, Level.WARNING);
        // The platform must be started before its factory object can be created; the shutdown in
        // the finally block undoes this.
        Platform.startup(config);
        IReportEngine engine = ((IReportEngineFactory) Platform.createFactoryObject(
                IReportEngineFactory.EXTENSION_REPORT_ENGINE_FACTORY)).createReportEngine(config);
        // This is the service's working folder; File.delete in the finally block removes it only
        // if it is empty by then.
        File temp = Files.createTempDirectory("reporting").toFile();
        try {
            FileReportDefinitionLoader loader = new FileReportDefinitionLoader();
            loader.setReportEngine(engine);
            loader.setDirectory(new File(args[0]));
            FileExecutionServiceStore store = new FileExecutionServiceStore();
            store.setDirectory(documents);
            ReportDocumentCleanerImpl cleaner = new ReportDocumentCleanerImpl();
            cleaner.setStore(store);
            ExecutionServiceImpl target = new ExecutionServiceImpl();
            target.setReportEngine(engine);
            target.setLoader(loader);
            target.setStore(store);
            target.setCleaner(cleaner);
            target.setTempDirectory(temp);
            // execute calls storeReportDocument through AopContext.currentProxy(), cast to the class
            ProxyFactory proxyFactory = new ProxyFactory(target);
            // A CGLIB subclass proxy is needed so the cast to ExecutionServiceImpl succeeds, and
            // exposeProxy publishes the proxy to AopContext while each call runs.
            proxyFactory.setProxyTargetClass(true);
            proxyFactory.setExposeProxy(true);
            ExecutionServiceImpl service = (ExecutionServiceImpl) proxyFactory.getProxy();

            // The store names the document after the execution ID
            String executionID = design + '-' + System.currentTimeMillis();
            // The call must go through the proxy, not the target, or AopContext.currentProxy() has
            // nothing to return inside execute.
            service.execute(design, executionID, parameters, null, Locale.getDefault());

            File file = new File(documents, executionID);
            IReportDocument document = engine.openReportDocument(file.getPath());
            try {
                System.out.println(file + ": " + document.getPageCount() + " page(s)");
            } finally {
                // The document is closed even if getPageCount throws.
                document.close();
            }
        } finally {
            // The engine is destroyed before the platform is shut down, and each step runs even if
            // execution failed.
            temp.delete();
            engine.destroy();
            Platform.shutdown();
        }
    }

    private static void usage() {
        System.err.println("Usage: FileExecution DESIGN_FOLDER DESIGN OUTPUT_FOLDER [name=value ...]");
        System.exit(2);
    }
}
