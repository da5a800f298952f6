/*
 * Exercises the RDBMS stores and the resource DAO against a live database. connect builds one
 * ServerSessionManager from reporting-db.properties, where a system property can override each
 * key, and a Spring TransactionTemplate on its session factory. Each test wraps its work in
 * rolledBack, so every store call in the test joins one Spring transaction, and that transaction
 * is rolled back at the end. The stores reach the transaction's session through
 * SpringSessionContext. Expected failures are checked by the code of the ReportingException they
 * raise.
 */
package com.ixretia.reporting.persistency.rdbms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixretia.reporting.persistency.ResourceDao;
import com.ixretia.reporting.persistency.ResourceDaoImpl;
import com.ixretia.reporting.persistency.rdbms.beans.DocumentIdGeneratorImpl;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDefinitionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDocumentRdbmsBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;

import org.ixretia.reporting.ReportingErrorCodes;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.AclEntryBean;
import org.ixretia.reporting.model.CategoryBean;
import org.ixretia.reporting.model.ReportDefinitionBean;
import org.ixretia.reporting.model.ReportDefinitionsCollectionBean;
import org.ixretia.reporting.model.ReportDocumentBean;
import org.ixretia.reporting.model.ReportExecutionBean;
import org.ixretia.reporting.model.ReportExecutionsCollectionBean;
import org.ixretia.reporting.model.type.TextBean;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.orm.hibernate3.HibernateTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;
import org.w3.x2005.atom.TextType;

/**
 * The Rdbms stores on the database of reporting-db.properties, wired as the server wires them:
 * sessions of Spring transactions. Each test runs in a transaction that is rolled back.
 */
public class RdbmsStoresTest {

    /**
     * Set once by connect and shared by every test; every store built here reaches the
     * transaction's session through it.
     */
    private static ServerSessionManager sessionManager;
    /**
     * Runs callbacks in a Hibernate transaction on the session manager's factory; rolledBack is
     * its only user here.
     */
    private static TransactionTemplate transaction;

    /**
     * Category scheme of every term the test definitions carry; the filters name it except where a
     * null scheme is tried.
     */
    private static final String SCHEME = "urn:test:persistency";

    @BeforeClass
    public static void connect() throws IOException {
        // The file is looked up on the classpath and every copy found is merged; a missing file
        // gives empty settings, so each key is null unless a system property supplies it.
        Properties settings = PropertiesLoaderUtils.loadAllProperties("reporting-db.properties");
        sessionManager = new ServerSessionManager();
        sessionManager.setDatabaseType(setting(settings, "reporting.database.type"));
        sessionManager.setHibernateDialect(setting(settings, "reporting.database.dialect"));
        sessionManager.setDriverClass(setting(settings, "reporting.database.driver"));
        sessionManager.setUrl(setting(settings, "reporting.database.url"));
        sessionManager.setUser(setting(settings, "reporting.database.user"));
        sessionManager.setPassword(setting(settings, "reporting.database.password"));
        // With this context, getSession returns the session of the Spring transaction that
        // rolledBack opens; without it, getSession works only with a test session.
        sessionManager.setCurrentSessionContext("org.springframework.orm.hibernate3.SpringSessionContext");
        // Called after every setter so the settings above are in place before the session factory
        // is read on the next line.
        sessionManager.init();
        // The transaction manager binds its session to the same factory the stores use, which is
        // what lets SpringSessionContext hand that session to them.
        transaction = new TransactionTemplate(new HibernateTransactionManager(sessionManager.getSessionFactory()));
    }

    /**
     * A system property wins over the file: with -Dreporting.database.url=X, X is used whatever
     * the file says; a key found in neither gives null.
     */
    private static String setting(Properties settings, String key) {
        return System.getProperty(key, settings.getProperty(key));
    }

    /**
     * Marking the transaction rollback-only before the work means even a passing test leaves no
     * rows. A RuntimeException or an AssertionError from the work also ends in rollback, because
     * TransactionTemplate rolls back on it and rethrows it.
     */
    private static void rolledBack(final Runnable work) {
        transaction.execute(new TransactionCallbackWithoutResult() {
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                status.setRollbackOnly();
                work.run();
            }
        });
    }

    /**
     * A fresh store per call; only the shared session manager ties it to the running transaction.
     */
    private ReportDefinitionRdbmsStore definitionStore() {
        ReportDefinitionRdbmsStore store = new ReportDefinitionRdbmsStore();
        store.setSessionManager(sessionManager);
        return store;
    }

    /**
     * Wires a document store with its own definition store and an id generator, each on the same
     * shared session manager.
     */
    private ReportDocumentRdbmsStore documentStore() {
        DocumentIdGeneratorImpl idGenerator = new DocumentIdGeneratorImpl();
        idGenerator.setSessionManager(sessionManager);
        ReportDocumentRdbmsStore store = new ReportDocumentRdbmsStore();
        store.setSessionManager(sessionManager);
        store.setDefinitionsStore(definitionStore());
        store.setIdGenerator(idGenerator);
        return store;
    }

    /**
     * Builds a definition owned by bob. It has one category per term under SCHEME, a read entry
     * for user eve (principal type 0), and a small design whose text names the definition, so
     * read() can check which design came back.
     */
    private static ReportDefinitionBean definition(String name, String[] terms) {
        ReportDefinitionBean bean = new ReportDefinitionBean();
        bean.setId(name);
        bean.setOwner("bob");
        bean.setTitle(new TextBean("Title of " + name, TextType.Type.INT_TEXT, "en"));
        for (int i = 0; i < terms.length; i++) {
            // The set is fetched and stored back for each term, so every term lands in the bean
            // whether getCategoriesAsSet hands out the live set or a copy.
            Set categories = bean.getCategoriesAsSet();
            categories.add(new CategoryBean(SCHEME, terms[i], null));
            bean.setCategoriesAsSet(categories);
        }
        bean.setAcl(new HashSet(Collections.singleton(new AclEntryBean("read", "eve", 0))));
        // getBytes uses the platform charset; the text is plain ASCII, so read() decodes it back
        // to the same string.
        bean.setRptdesign(new ByteArrayInputStream(("<report name='" + name + "'/>").getBytes()));
        return bean;
    }

    /**
     * Reads the stream byte by byte to its end and decodes it with the platform charset. An
     * IOException is rethrown unchecked so that Runnable bodies can call this.
     */
    private static String read(InputStream stream) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int b; (b = stream.read()) != -1;) {
                bytes.write(b);
            }
            return bytes.toString();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes only when call throws a ReportingException carrying exactly code. The AssertionError
     * from fail is not a ReportingException, so a call that does not throw fails the test, and any
     * other exception escapes unchanged.
     */
    private static void assertFails(QName code, Runnable call) {
        try {
            call.run();
            fail("expected " + code);
        } catch (ReportingException e) {
            assertEquals(code, e.getCode());
        }
    }

    @Test
    public void definitionsAreListedByPagesAndCategories() {
        rolledBack(new Runnable() {
            public void run() {
                ReportDefinitionRdbmsStore store = definitionStore();
                // The definitions are created in the order t1, t2, t3, and listings are expected
                // newest first, so creation order decides the expected arrays. t1 carries red and
                // big, t2 red only, t3 blue only.
                store.create(definition("t1.rptdesign", new String[] {"red", "big"}), "t1.rptdesign");
                store.create(definition("t2.rptdesign", new String[] {"red"}), "t2.rptdesign");
                store.create(definition("t3.rptdesign", new String[] {"blue"}), "t3.rptdesign");
                ReportDefinitionsCollectionRdbmsStore collectionStore = new ReportDefinitionsCollectionRdbmsStore();
                collectionStore.setSessionManager(sessionManager);
                ReportDefinitionsCollectionBean collection = new ReportDefinitionsCollectionBean();
                collection.setTitle(new TextBean("Reports"));
                collectionStore.update(collection);

                CategoryFilter red = new CategoryFilter(CategoryFilter.MODE_AND);
                red.addCategoryEntry(SCHEME, "red");
                // AND on red matches t1 and t2; newest first puts t2 before t1, and the total is
                // 2.
                assertListed(collectionStore.feed(0, 10, red), 2, new String[] {"t2.rptdesign", "t1.rptdesign"});
                // paged: the newest is skipped, the total still counts both
                assertListed(collectionStore.feed(1, 1, red), 2, new String[] {"t1.rptdesign"});

                CategoryFilter redNotBig = new CategoryFilter(CategoryFilter.MODE_AND);
                // A null scheme is expected still to match the term red. t1 drops out for its
                // negated big and t3 for lacking red, which leaves t2 alone.
                redNotBig.addCategoryEntry(null, "red");
                redNotBig.addNegatedCategoryEntry(SCHEME, "big");
                assertListed(collectionStore.feed(0, 10, redNotBig), 1, new String[] {"t2.rptdesign"});

                CategoryFilter bigOrBlue = new CategoryFilter(CategoryFilter.MODE_OR);
                bigOrBlue.addCategoryEntry(SCHEME, "big");
                CategoryFilter blue = new CategoryFilter(CategoryFilter.MODE_AND);
                blue.addCategoryEntry(SCHEME, "blue");
                bigOrBlue.addNestedFilter(blue);
                // big OR (blue): t1 matches by big and t3 by the nested filter; newest first lists
                // them as t3, t1.
                assertListed(collectionStore.feed(0, 10, bigOrBlue), 2, new String[] {"t3.rptdesign", "t1.rptdesign"});
                CategoryFilter redNotBigOrBlue = new CategoryFilter(CategoryFilter.MODE_AND);
                redNotBigOrBlue.addCategoryEntry(SCHEME, "red");
                redNotBigOrBlue.addNegatedNestedFilter(bigOrBlue);
                // red AND NOT(big OR blue): of the red t1 and t2, t1 is big, so only t2 is left.
                assertListed(collectionStore.feed(0, 10, redNotBigOrBlue), 1, new String[] {"t2.rptdesign"});
            }
        });
    }

    /**
     * Checks the page's ids in order and, separately, getTotalResults, which counts all matches
     * and not only those on the page: feed(1, 1, red) lists one name yet totals 2.
     */
    private static void assertListed(ReportDefinitionsCollectionBean feed, int total, String[] names) {
        String[] listed = new String[feed.getReportDefinitions().length];
        for (int i = 0; i < listed.length; i++) {
            listed[i] = feed.getReportDefinitions()[i].getId();
        }
        assertArrayEquals(names, listed);
        assertEquals(total, feed.getTotalResults());
    }

    @Test
    public void resourceIsFoundByTheEndOfItsName() {
        rolledBack(new Runnable() {
            public void run() {
                definitionStore().create(definition("t1.rptdesign", new String[0]), "t1.rptdesign");
                ReportDocumentBean document = new ReportDocumentBean();
                document.setId("d1");
                document.setOwner("bob");
                // The resource below is attached to this document d1, which sits under
                // t1.rptdesign.
                documentStore().create("t1.rptdesign", document);
                ResourceRdbmsStore resources = new ResourceRdbmsStore();
                resources.setSessionManager(sessionManager);
                resources.setDocumentStore(documentStore());
                // Stores the bytes of "png" under the path images/chart1.png with its content
                // type; the lookups below give only the last part of that path.
                resources.create("t1.rptdesign", "d1", "png".getBytes(), "images/chart1.png", "image/png");
                // Clearing evicts the objects just created from the session, so the lookups below
                // go to the stored rows and not to cached instances.
                sessionManager.getSession().clear();

                ResourceDaoImpl dao = new ResourceDaoImpl();
                dao.setSessionFactory(sessionManager.getSessionFactory());
                // chart1.png is the end of images/chart1.png, so the postfix finds the stored
                // content, the full name and the content type.
                assertEquals("png", read(dao.getByNamePostfix("t1.rptdesign", "d1", "chart1.png")));
                ResourceDao.ResourceInfo info = dao.getInfoByNamePostfix("t1.rptdesign", "d1", "chart1.png");
                assertEquals("images/chart1.png", info.getSelfName());
                assertEquals("image/png", info.getContentType());
                // A postfix that ends no stored name yields null, not an exception.
                assertNull(dao.getInfoByNamePostfix("t1.rptdesign", "d1", "chart2.png"));
            }
        });
    }

    @Test
    public void namesMustBeFreeFoundAndSafe() {
        rolledBack(new Runnable() {
            public void run() {
                definitionStore().create(definition("t1.rptdesign", new String[0]), "t1.rptdesign");
                assertFails(ReportingErrorCodes.DOCUMENT_ALREADY_EXISTS, new Runnable() {
                    public void run() {
                        // The same name a second time in the same transaction is expected to fail
                        // with DOCUMENT_ALREADY_EXISTS.
                        definitionStore().create(definition("t1.rptdesign", new String[0]), "t1.rptdesign");
                    }
                });
                assertFails(ReportingErrorCodes.REST_INVALID_PATH, new Runnable() {
                    public void run() {
                        // URL encoding changes the space (to +), so this name does not come back
                        // unchanged and cannot stand as a URI part; it is expected to be refused
                        // with REST_INVALID_PATH.
                        definitionStore().create(definition("my report", new String[0]), "my report");
                    }
                });
                assertFails(ReportingErrorCodes.DOCUMENT_NOT_FOUND, new Runnable() {
                    public void run() {
                        // An existing definition with an unknown document name is expected to fail
                        // with DOCUMENT_NOT_FOUND and not to return null.
                        documentStore().get("t1.rptdesign", "missing");
                    }
                });
            }
        });
    }

    @Test
    public void updatesAndDeletesReachTheStoredRows() {
        rolledBack(new Runnable() {
            public void run() {
                ReportDefinitionRdbmsStore store = definitionStore();
                // The cast relies on create returning the persisted ReportDefinitionRdbmsBean.
                ReportDefinitionRdbmsBean stored = (ReportDefinitionRdbmsBean) store.create(
                        definition("t1.rptdesign", new String[0]), "t1.rptdesign");
                // a copy of a stored definition takes its design
                assertEquals("<report name='t1.rptdesign'/>", read(new ReportDefinitionRdbmsBean(stored).getRptdesign()));
                ReportDocumentBean document = new ReportDocumentBean();
                document.setId("d1");
                // No owner is set on this document.
                ReportDocumentRdbmsBean created = (ReportDocumentRdbmsBean) documentStore().create("t1.rptdesign", document);
                // The database id, turned into a string, is expected to be enough for the
                // one-argument get to find the document named d1.
                assertEquals("d1", ((ReportDocumentBean) documentStore().get(created.getDbid().toString())).getSelfName());
                ReportExecutionsRdbmsStore executions = new ReportExecutionsRdbmsStore();
                executions.setSessionManager(sessionManager);
                executions.setDefinitionsStore(store);
                // The execution is built from the document and stored under the name d1, the same
                // name the document has.
                executions.create("t1.rptdesign", ReportExecutionBean.getInstance(document), "d1");
                // Evicts everything, so the updates below start from the stored rows.
                sessionManager.getSession().clear();
                ReportExecutionsCollectionRdbmsStore executionsCollection = new ReportExecutionsCollectionRdbmsStore();
                executionsCollection.setSessionManager(sessionManager);
                executionsCollection.setDefinitionStore(store);
                ReportExecutionsCollectionBean collection = new ReportExecutionsCollectionBean();
                // A write entry for carol keeps this ACL apart from the definition's read entry
                // for eve, so the asserts below can tell which ACL each resource kept.
                collection.setAcl(new HashSet(Collections.singleton(new AclEntryBean("write", "carol", 0))));
                executionsCollection.update("t1.rptdesign", collection);
                ReportExecutionBean execution = new ReportExecutionBean();
                execution.setSelfName("d1");
                // An execution that carries only its name d1 is sent as an update of the stored
                // one.
                executions.update("t1.rptdesign", execution);
                // Updating with the same definition is expected to move its updated date past its
                // published date, which is asserted below.
                store.update(definition("t1.rptdesign", new String[0]), "t1.rptdesign");
                // Cleared again, so the reads below see what the updates stored.
                sessionManager.getSession().clear();

                ReportDefinitionBean definition = store.get("t1.rptdesign");
                // the executions collection takes the documents' ACL, the definition keeps its own
                assertEquals(Collections.singleton(new AclEntryBean("read", "eve", 0)), definition.getAcl());
                assertEquals(collection.getAcl(), executionsCollection.feed("t1.rptdesign").getAcl());
                // Strictly after: the update is expected to stamp a later time than the create
                // did.
                assertTrue(definition.getUpdatedOnDate().after(definition.getPublishedOnDate()));
                // Deleting the execution d1 is expected to remove the document d1 as well, so the
                // document lookup then fails.
                executions.delete("t1.rptdesign", "d1");
                assertFails(ReportingErrorCodes.DOCUMENT_NOT_FOUND, new Runnable() {
                    public void run() {
                        documentStore().get("t1.rptdesign", "d1");
                    }
                });
            }
        });
    }
}
