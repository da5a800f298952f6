/*
 * Runs the execution service inside a Spring context built from the webapp's execution wiring plus
 * a test context, against the database those files configure. Each test publishes a report
 * definition under a name unique to the test instance, creates the document and execution records
 * the way a dispatcher would, runs the service, and then reads both records back. Every store call
 * goes through inTransaction, so each step runs in its own transaction on the shared template and
 * commits before the next step reads. The definition is deleted after each test, even one that
 * fails.
 */
package com.ixretia.reporting.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixretia.reporting.persistency.rdbms.ReportDefinitionRdbmsStore;

import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.execution.ExecutionService;
import org.ixretia.reporting.model.CategoryBean;
import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.model.ReportDocumentBean;
import org.ixretia.reporting.model.ReportExecutionBean;
import org.ixretia.reporting.model.type.TextBean;
import org.ixretia.reporting.persistency.ReportDocumentStore;
import org.ixretia.reporting.persistency.ReportExecutionStore;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Execution on the server, wired by context-execution.xml on the database: a failing design
 * stored through the stores leaves its document and execution in the failed state.
 */
public class DBExecutionTest {

    /**
     * Static and built once by startContext, so every test in the class shares the same beans;
     * closeContext releases it after the last test.
     */
    private static GenericXmlApplicationContext context;

    /**
     * Built over the context's "transactionManager" bean and shared by every callback passed to
     * inTransaction.
     */
    private static TransactionTemplate transaction;

    /**
     * JUnit creates a new instance for each test, so each test gets its own name, e.g.
     * "exec123456789.rptdesign". This keeps rows from different tests in the same database apart.
     */
    private final String definition = "exec" + System.nanoTime() + ".rptdesign";

    @BeforeClass
    public static void startContext() {
        // The first file is resolved against the working directory, so the test has to run from
        // the module directory. The second file is read from the test classpath.
        context = new GenericXmlApplicationContext("file:src/main/webapp/WEB-INF/context-execution.xml",
                "classpath:execution/test-context.xml");
        transaction = new TransactionTemplate(context.getBean("transactionManager", PlatformTransactionManager.class));
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    @After
    public void deleteDefinition() {
        // Runs even when the test fails, and in its own transaction, so the definition created by
        // publish does not stay behind.
        inTransaction(new TransactionCallback() {
            public Object doInTransaction(TransactionStatus status) {
                return context.getBean("reportDefinitionStore", ReportDefinitionRdbmsStore.class).delete(definition);
            }
        });
    }

    /**
     * The callback's return value is passed back to the caller. A runtime exception thrown by the
     * callback rolls the transaction back and reaches the caller.
     */
    private static Object inTransaction(TransactionCallback callback) {
        return transaction.execute(callback);
    }

    private ExecutionService executionService() {
        return context.getBean("executionService", ExecutionService.class);
    }

    private void publish(final String design) {
        inTransaction(new TransactionCallback() {
            public Object doInTransaction(TransactionStatus status) {
                ReportDefinitionBean bean = new ReportDefinitionBean();
                bean.setTitle(new TextBean("Test"));
                bean.setOwner("alice");
                // The design file comes from the test classpath under /execution/, but it is
                // stored under the test's definition name, not under the file's name.
                bean.setRptdesign(getClass().getResourceAsStream("/execution/" + design));
                return context.getBean("reportDefinitionStore", ReportDefinitionRdbmsStore.class).create(bean,
                        definition);
            }
        });
    }

    /**
     * The document and execution rows, as the document dispatcher creates them before executing.
     */
    private void createDocument(final String name) {
        inTransaction(new TransactionCallback() {
            public Object doInTransaction(TransactionStatus status) {
                ReportDocumentBean bean = ReportDocumentBean.getDefaultInstance();
                bean.setId(name);
                bean.setOwner("alice");
                // The bean returned by the store, not the local default instance, is used to build
                // the execution record, so the execution is derived from the stored document. Both
                // records use the same name.
                bean = (ReportDocumentBean) context.getBean("reportDocumentStore", ReportDocumentStore.class)
                        .create(definition, bean);
                return context.getBean("reportExecutionStore", ReportExecutionStore.class).create(definition,
                        ReportExecutionBean.getInstance(bean), name);
            }
        });
    }

    /**
     * The execution status of the document, with its label, if the execution shows the same.
     */
    private String status(final String name) {
        return (String) inTransaction(new TransactionCallback() {
            public Object doInTransaction(TransactionStatus status) {
                CategoryBean document = ((ReportDocumentBean) context.getBean("reportDocumentStore",
                        ReportDocumentStore.class).get(definition, name, null)).getExecutionStatus();
                CategoryBean execution = context.getBean("reportExecutionStore", ReportExecutionStore.class)
                        .get(definition, name).getExecutionStatus();
                // When the two statuses agree, the result is the term alone or "term: label", e.g.
                // "failed: " followed by the error message. When they differ, both are returned,
                // so the assertion shows the mismatch.
                return !document.equals(execution) ? document + " " + execution
                        : document.getTerm() + (document.getLabel() != null ? ": " + document.getLabel() : "");
            }
        });
    }

    @Test
    public void failingDesignLeavesTheFailedStateWithItsError() {
        publish("broken.rptdesign");
        createDocument("d1");
        try {
            executionService().execute(definition, "d1", null, null, null);
            // fail() throws an AssertionError, which the catch below does not take, so an execute
            // that returns normally fails the test.
            fail();
        } catch (ReportingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("noSuchFunction"));
            // The failed status's label has to hold exactly the message of the exception that
            // execute threw.
            assertEquals("failed: " + e.getMessage(), status("d1"));
        }
    }
}
