package com.ixretia.reporting.execution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.ixretia.security.auth.SecurityContext;
import com.ixretia.reporting.persistency.rdbms.ReportDefinitionRdbmsStore;
import com.ixretia.reporting.persistency.rdbms.SessionManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.execution.ExecutionService;
import org.ixretia.reporting.model.CategoryBean;
import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.model.ReportDocumentBean;
import org.ixretia.reporting.model.ReportExecutionBean;
import org.ixretia.reporting.model.type.TextBean;
import org.ixretia.reporting.persistency.ReportDocumentStore;
import org.ixretia.reporting.persistency.ReportExecutionStore;
import org.ixretia.reporting.persistency.ResourceStore;
import org.ixretia.reporting.persistency.TypedInputStream;
import org.ixretia.reporting.rendering.DataRow;
import org.ixretia.reporting.rendering.RenderingService;
import org.ixretia.reporting.rendering.ReportOutput;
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
 * Execution and rendering on the server, wired by context-execution.xml on the database: a design
 * stored through the stores runs synchronously and through the queue, renders and gives its rows,
 * and the cleaner trims the documents of a user.
 */
public class DBExecutionTest {

    private static GenericXmlApplicationContext context;

    private static TransactionTemplate transaction;

    private final String definition = "exec" + System.nanoTime() + ".rptdesign";

    @BeforeClass
    public static void startContext() {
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
        inTransaction(new TransactionCallback() {
            public Object doInTransaction(TransactionStatus status) {
                return context.getBean("reportDefinitionStore", ReportDefinitionRdbmsStore.class).delete(definition);
            }
        });
    }

    private static Object inTransaction(TransactionCallback callback) {
        return transaction.execute(callback);
    }

    private ExecutionService executionService() {
        return context.getBean("executionService", ExecutionService.class);
    }

    private RenderingService renderingService() {
        return context.getBean("renderingService", RenderingService.class);
    }

    private void publish(final String design) {
        inTransaction(new TransactionCallback() {
            public Object doInTransaction(TransactionStatus status) {
                ReportDefinitionBean bean = new ReportDefinitionBean();
                bean.setTitle(new TextBean("Test"));
                bean.setOwner("alice");
                bean.setRptdesign(getClass().getResourceAsStream("/execution/" + design));
                return context.getBean("reportDefinitionStore", ReportDefinitionRdbmsStore.class).create(bean,
                        definition);
            }
        });
    }

    /**
     * The document and execution rows, as the document dispatcher creates them before executing.
     */
    private void createDocument(String name, String owner, Date expirationDate, CategoryBean category) {
        ReportDocumentBean bean = ReportDocumentBean.getDefaultInstance();
        bean.setId(name);
        bean.setOwner(owner);
        bean.setExpirationDate(expirationDate);
        if (category != null) {
            bean.setCategories(new CategoryBean[] {category});
        }
        bean = (ReportDocumentBean) context.getBean("reportDocumentStore", ReportDocumentStore.class)
                .create(definition, bean);
        context.getBean("reportExecutionStore", ReportExecutionStore.class).create(definition,
                ReportExecutionBean.getInstance(bean), name);
    }

    private void createDocumentInTransaction(final String name, final String owner, final Date expirationDate,
            final CategoryBean category) {
        inTransaction(new TransactionCallback() {
            public Object doInTransaction(TransactionStatus status) {
                createDocument(name, owner, expirationDate, category);
                return null;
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
                return !document.equals(execution) ? document + " " + execution
                        : document.getTerm() + (document.getLabel() != null ? ": " + document.getLabel() : "");
            }
        });
    }

    private byte[] render(String name, String mimeType) throws Exception {
        final ByteArrayOutputStream rendered = new ByteArrayOutputStream();
        renderingService().render(definition, name, mimeType, new HashMap(), new ReportOutput() {
            public OutputStream getReportStream(String format) {
                return rendered;
            }

            public void closeReportStream(OutputStream reportStream) {
            }

            public boolean doRedirect() {
                return false;
            }
        }, "http://host/soa/reporting", Locale.ENGLISH);
        return rendered.toByteArray();
    }

    @Test
    public void designRunsSynchronouslyRendersWithItsImageAndGivesItsRows() throws Exception {
        publish("fruit.rptdesign");
        createDocumentInTransaction("d1", "alice", null, null);
        executionService().execute(definition, "d1", new HashMap(), new HashMap(), Locale.ENGLISH);
        assertEquals("finished", status("d1"));

        String html = new String(render("d1", "text/html"), "UTF-8");
        assertTrue(html, html.contains("apple"));
        Matcher image = Pattern.compile("http://host/soa/reporting/rest/reports/" + Pattern.quote(definition)
                + "/documents/d1/(image-\\w+\\.png)").matcher(html);
        assertTrue(html, image.find());
        final String imageName = image.group(1);
        assertEquals("image/png", inTransaction(new TransactionCallback() {
            public Object doInTransaction(TransactionStatus status) {
                TypedInputStream stored = context.getBean("resourceStore", ResourceStore.class).get(definition,
                        "d1", imageName);
                return stored.getMime();
            }
        }));
        assertEquals("%PDF", new String(render("d1", "application/pdf"), "ISO-8859-1").substring(0, 4));

        DataRow[] rows = renderingService().extractData(definition, "d1", null, Locale.ENGLISH);
        assertEquals(2, rows.length);
        assertEquals("name", rows[1].getCells()[0].getColumnName());
        assertEquals("pear", rows[1].getCells()[0].getValue());
    }

    @Test
    public void designRunsThroughTheQueueAsItsSender() throws Exception {
        publish("fruit.rptdesign");
        SecurityContext.setCurrent(new SecurityContext("alice", Collections.<String>emptyList(),
                Collections.<String, Collection<String>>emptyMap(), false));
        try {
            inTransaction(new TransactionCallback() {
                public Object doInTransaction(TransactionStatus status) {
                    createDocument("d1", "alice", null, null);
                    executionService().asyncExecuteAndClean(definition, "d1", new HashMap(), new HashMap(),
                            Locale.ENGLISH, "alice");
                    return null;
                }
            });
        } finally {
            SecurityContext.setCurrent(null);
        }
        // the document and the execution may be read on both sides of the commit of the listener
        for (int i = 0; i < 600 && !status("d1").equals("finished"); i++) {
            Thread.sleep(100);
        }
        assertEquals("finished", status("d1"));
        DataRow[] rows = renderingService().extractData(definition, "d1", null, Locale.ENGLISH);
        assertEquals("alice", rows[0].getCells()[1].getValue());
    }

    @Test
    public void failingDesignLeavesTheFailedStateWithItsError() {
        publish("broken.rptdesign");
        createDocumentInTransaction("d1", "alice", null, null);
        try {
            executionService().execute(definition, "d1", null, null, null);
            fail();
        } catch (ReportingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("noSuchFunction"));
            assertEquals("failed: " + e.getMessage(), status("d1"));
        }
    }

    @Test
    public void cleanerKeepsTheNewestDocumentsOfTheUserAndOfTheCategory() {
        publish("fruit.rptdesign");
        long hour = 3600 * 1000;
        long now = System.currentTimeMillis();
        CategoryBean weekly = new CategoryBean("urn:test:execution", "weekly", null);
        createDocumentInTransaction("bob1", "bob", new Date(now + hour / 2), null);
        createDocumentInTransaction("d1", "alice", new Date(now + hour), weekly);
        createDocumentInTransaction("d2", "alice", new Date(now + 2 * hour), weekly);
        createDocumentInTransaction("d3", "alice", new Date(now + 3 * hour), weekly);
        createDocumentInTransaction("d4", "alice", new Date(now + 4 * hour), null);

        Map parameters = new HashMap();
        parameters.put("maximum-user-documents", "3");
        parameters.put("cleaning-category", "{urn:test:execution}weekly");
        parameters.put("maximum-user-category-documents", "1");
        executionService().clean(definition, "d4", parameters, "alice");

        assertArrayEquals(new Object[] {"bob1", "d3", "d4"}, ((List) inTransaction(new TransactionCallback() {
            public Object doInTransaction(TransactionStatus status) {
                return context.getBean("reportingSessionManager", SessionManager.class).getSession()
                        .createQuery("select e.selfName from ReportExecutionRdbmsBean e, ReportDocumentRdbmsBean d"
                                + " where d.reportDefinition=e.reportDefinition and d.selfName=e.selfName"
                                + " and d.reportDefinition.selfName=:definition order by d.selfName")
                        .setString("definition", definition).list();
            }
        })).toArray());
    }
}
