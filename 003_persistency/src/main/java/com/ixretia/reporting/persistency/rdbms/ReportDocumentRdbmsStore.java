/*
 * Stores report documents in a relational database through Hibernate, converting between the
 * REST-facing ReportDocumentBean and the persistent ReportDocumentRdbmsBean. Incoming beans pass
 * through toRdbmsLayer, which copies links, categories, contents, titles and ACL into owned
 * persistent collections, and beans handed back pass through fillFieldsForRestLayer, which copies
 * those collections out again and rebuilds the parameters. Documents are addressed by definition
 * name plus document selfName, and the name "last" resolves to the document with the latest
 * publishedOnDate. The session manager, definitions store and id generator are injected through
 * setters and must all be set before create is called; every query and write uses the session
 * taken from the session manager at call time.
 */
package com.ixretia.reporting.persistency.rdbms;

import com.ixretia.reporting.persistency.PersistencyErrorCodes;
import com.ixretia.reporting.persistency.localization.L10nPersistency;
import com.ixretia.reporting.persistency.rdbms.beans.AclEntryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.CategoryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.DocumentIdGenerator;
import com.ixretia.reporting.persistency.rdbms.beans.LinkRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ParameterRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDefinitionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDocumentRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportExecutionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.TextRdbmsBean;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.CacheMode;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.exception.SQLGrammarException;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.ParametersBean;
import org.ixretia.reporting.model.ReportDocumentBean;
import org.ixretia.reporting.persistency.ReportDefinitionStore;
import org.ixretia.reporting.persistency.ReportDocumentStore;

public class ReportDocumentRdbmsStore implements ReportDocumentStore, ReportDocumentRdbmsResolver {
    private static final Log logger = LogFactory.getLog(ReportDocumentRdbmsStore.class);

    /**
     * Looked up by definition name during create; the result is cast to ReportDefinitionRdbmsBean,
     * so this store must return that type.
     */
    ReportDefinitionStore definitionsStore;
    /**
     * Consulted only when a new document has neither a selfName nor an id.
     */
    DocumentIdGenerator idGenerator;
    /**
     * Supplies the current Hibernate session and, for error classification, the database type
     * string.
     */
    SessionManager sessionManager;

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    public ReportDefinitionStore getDefinitionsStore() {
        return definitionsStore;
    }

    public void setDefinitionsStore(ReportDefinitionStore definitionsStore) {
        this.definitionsStore = definitionsStore;
    }

    public DocumentIdGenerator getIdGenerator() {
        return idGenerator;
    }

    public void setIdGenerator(DocumentIdGenerator idGenerator) {
        this.idGenerator = idGenerator;
    }

    /**
     * Returns true when a document with this selfName already exists under a definition whose
     * selfName equals the second argument. uniqueResult throws if more than one row matches, so it
     * relies on names being unique per definition.
     */
    private boolean isIDUsed(Session session, String selfName, String reportDefinition) {
        Query q = session.createQuery(
                "select selfName from " + ReportDocumentBean.class.getName()
                + " where selfName=:selfName" +
                " and reportDefinition.selfName=:reportDefinition");
        q.setParameter("selfName", selfName);
        q.setParameter("reportDefinition", reportDefinition);
        return (q.uniqueResult() != null);
    }

    /**
     * Reuses the bean when it is already the persistent type, otherwise wraps it with the copy
     * constructor; in the first case the caller's object is the one modified. Each of the five
     * collections is then replaced by a deep copy whose entries point back at the result as owner.
     */
    public ReportDocumentRdbmsBean toRdbmsLayer(ReportDocumentBean rdb) {
        ReportDocumentRdbmsBean result;
        if (rdb instanceof ReportDocumentRdbmsBean) {
            result = (ReportDocumentRdbmsBean)rdb;
        } else {
            result = new ReportDocumentRdbmsBean(rdb);
        }

        if (result.getPersistentLinks() == null) {
            result.setPersistentLinks(new HashSet());
        }
        result.setPersistentLinks(LinkRdbmsBean.deepCopyRdbms(rdb.getLinksAsSet(), result));
        result.setPersistentCategories(CategoryRdbmsBean.deepCopyRdbms(rdb.getCategoriesAsSet(), result));
        result.setPersistentContents(TextRdbmsBean.deepCopyRdbms(rdb.getContentsAsSet(), result));
        result.setPersistentTitles(TextRdbmsBean.deepCopyRdbms(rdb.getTitlesAsSet(), result));
        result.setPersistentAcl(AclEntryRdbmsBean.deepCopyRdbms(rdb.getAcl(), result));
        return result;
    }

    /**
     * Modifies and returns the same instance. A fresh ParametersBean is built from the stored
     * parameter rows, so any parameters set on the bean earlier are discarded.
     */
    static ReportDocumentRdbmsBean fillFieldsForRestLayer(ReportDocumentRdbmsBean documentRdbmsBean) {
        //they are only for REST so we need to fill them here:
        ParametersBean params = new ParametersBean();
        documentRdbmsBean.setReportParameters(params);
        Set parameterBeans = documentRdbmsBean.getParametersAsSet();

        for (Object item : parameterBeans) {
            ParameterRdbmsBean parameterRdbmsBean = (ParameterRdbmsBean)item;
            params.addParameter(parameterRdbmsBean.getKey(),
                    parameterRdbmsBean.getValue());
        }
        documentRdbmsBean.setLinksAsSet(LinkRdbmsBean.deepCopy(
                documentRdbmsBean.getPersistentLinks()));
        documentRdbmsBean.setCategoriesAsSet(CategoryRdbmsBean.deepCopy(
                documentRdbmsBean.getPersistentCategories()));
        documentRdbmsBean.setContentsAsSet(TextRdbmsBean.deepCopy(
                documentRdbmsBean.getPersistentContents()));
        documentRdbmsBean.setTitlesAsSet(TextRdbmsBean.deepCopy(
                documentRdbmsBean.getPersistentTitles()));
        documentRdbmsBean.setAcl(AclEntryRdbmsBean.deepCopy(
                documentRdbmsBean.getPersistentAcl()));
        return documentRdbmsBean;
    }

    /**
     * The name is chosen in order: an explicit selfName, else the id, else a generated name. For
     * example, selfName null and id "q3" gives selfName "q3", which then must survive encoding
     * unchanged and not already exist under the definition.
     */
    private Object create(ReportDocumentRdbmsBean bean) {
        RdbmsHelper.shakeIdDbidSelfName(bean);
        Session session = sessionManager.getSession();
        long now = System.currentTimeMillis();
        // Published and updated get the same millisecond value, so a new document starts with
        // equal timestamps.
        bean.setPublished(now);
        bean.setUpdated(now);
        String preferredName = bean.getSelfName();
        if (preferredName == null) {//there is one case when _id field in document already set to specific value
            preferredName = bean.getId();
            bean.setSelfName(preferredName);
        }
        if (preferredName == null) {
            String id = idGenerator.generateDocumentSelfName(bean.getReportDefinition().getId());
            bean.setSelfName(id);
        } else {
            // A name that the encoder would change, i.e. one holding characters it escapes, is
            // rejected rather than silently altered.
            if (!DocumentNameEncoder.encode(preferredName).equals(preferredName)) {
                throw new ReportingException(
                        new L10nPersistency("InvalidFileName", new Object[] { preferredName } ),
                        PersistencyErrorCodes.REST_INVALID_PATH);
            }
            if (isIDUsed(session, preferredName, bean.getReportDefinition().getId())) {
                throw new ReportingException(
                        new L10nPersistency("DocumentAlreadyExists", new Object[]{preferredName}),
                        PersistencyErrorCodes.DOCUMENT_ALREADY_EXISTS);
            }
        }
        // The flush forces the insert now, so a duplicate that slips past isIDUsed (for example
        // one inserted after the check) surfaces here as a constraint error instead of at commit.
        try {
            session.save(bean);
            session.flush();
        } catch(ConstraintViolationException e) {
            handleConstraintViolationInCreate(bean.getSelfName());
            // handleConstraintViolationInCreate always throws, so these lines are never reached;
            // the return only satisfies the compiler.
            assert false;
            return null;
        } catch(SQLGrammarException e) {
            if (isUniqueConstraintException(e)) {
                handleConstraintViolationInCreate(bean.getSelfName());
                assert false;
                return null;
            } else {
                // Grammar errors that are not the recognised duplicate-key case propagate
                // unchanged.
                throw e;
            }
        }
        RdbmsHelper.shakeIdDbidSelfName(bean);
        return bean;
    }

    /**
     * Turns a database-level duplicate into the same DOCUMENT_ALREADY_EXISTS error that the
     * pre-check produces, so callers see one error either way.
     */
    private static void handleConstraintViolationInCreate(String preferredName) {
        logger.debug("CONSTRAINT VIOLATION DETECTED AND HANDLED");
        throw new ReportingException(
                new L10nPersistency("DocumentAlreadyExists", new Object[]{preferredName}),
                PersistencyErrorCodes.DOCUMENT_ALREADY_EXISTS);
    }

    /**
     * On a database reported as "mssql", error code 2601 arrives as SQLGrammarException rather
     * than ConstraintViolationException; only that exact pair counts as a duplicate, any other
     * code or database type returns false.
     */
    private boolean isUniqueConstraintException(SQLGrammarException e) {
        int MSSQL_CODE = 2601;
        String MSSQL_DB_TYPE = "mssql";
        return (e.getErrorCode() == MSSQL_CODE &&
                    MSSQL_DB_TYPE.equals(sessionManager.getDatabaseType()));
    }

    /**
     * Uses the bean's own id as the preferred name; when that is null, create falls through to the
     * id generator.
     */
    public Object create(String definitionName, ReportDocumentBean bean) {
        return create(definitionName, bean, bean.getId());
    }

    /**
     * Any selfName already on the bean is overwritten by preferredDocumentName before create picks
     * the final name.
     */
    public Object create(String definitionName, ReportDocumentBean documentBean,
                         String preferredDocumentName) {
        if (definitionName == null) {
            throw new RuntimeException("Assertion failed, definitionName is null");
        }
        ReportDocumentRdbmsBean bean = toRdbmsLayer(documentBean);
        bean.setReportDefinition((ReportDefinitionRdbmsBean)definitionsStore.get(definitionName));
        bean.setSelfName(preferredDocumentName);
        return create(bean);
    }

    /**
     * The id is the numeric primary key; Long.valueOf throws NumberFormatException for non-numeric
     * input before any lookup happens.
     */
    public Object get(String id) {
        Session session = sessionManager.getSession();
        ReportDocumentRdbmsBean document = (ReportDocumentRdbmsBean)session.get(ReportDocumentRdbmsBean.class, Long.valueOf(id));
        if (document == null) {
            throw new ReportingException(
                    new L10nPersistency("DocumentNotFound", new Object[] { id } ),
                    PersistencyErrorCodes.DOCUMENT_NOT_FOUND);
        }
        return fillFieldsForRestLayer(document);
    }

    /**
     * "last" is resolved here with a fixed Atom mime type; other names go to the three-argument
     * form with no mime.
     */
    public Object get(String definitionName, String name) {
        if ("last".equals(name)) {
            return getLast(definitionName, "application/atom+xml");
        }
        return get(definitionName, name, null);
    }

    /**
     * The mime value only reaches getLast, and no query in this class filters on it.
     */
    public Object get(String definitionName, String name, String mime) {
        if ("last".equals(name)) {
            return getLast(definitionName, mime);
        }
        Session session = sessionManager.getSession();
        Query q = session.createQuery(
                "from " + ReportDocumentRdbmsBean.class.getName() +
                " where reportDefinition.selfName=:definitionName and selfName=:name");
        q.setParameter("definitionName", definitionName);
        q.setParameter("name", name);
        // IGNORE keeps this query from reading or writing the second-level cache, so the row is
        // loaded through the session.
        q.setCacheMode(CacheMode.IGNORE);
        Iterator i = q.iterate();
        if (!i.hasNext()) {
            throw new ReportingException(
                    new L10nPersistency("DocumentNotFound", new Object[] { definitionName + "/" + name } ),
                    PersistencyErrorCodes.DOCUMENT_NOT_FOUND);
        }

        // Only the first match is returned; uniqueness of name per definition means there should
        // be at most one.
        return fillFieldsForRestLayer((ReportDocumentRdbmsBean)i.next());
    }

    /**
     * Resolves "last" to a document name in two queries. On a definition with no documents, max
     * returns a single null row, so the first check passes, the second query matching date=null
     * finds nothing, and EmptyDefinition is thrown there.
     */
    public String resolveLast(String definitionName, String mime) {
        Session session = sessionManager.getSession();
        Query q = session.createQuery(
                "select max(publishedOnDate) from " + ReportDocumentRdbmsBean.class.getName() +
                " where reportDefinition.selfName=:definitionName");

        q.setParameter("definitionName", definitionName);
        Iterator it = q.iterate();
        if (!it.hasNext()) {
            throw new ReportingException(
                    new L10nPersistency("EmptyDefinition", new Object[] { definitionName } ),
                    PersistencyErrorCodes.DOCUMENT_NOT_FOUND);
        }
        Date d = (Date)it.next();
        Query query = session.createQuery(
                "select r.selfName from " + ReportDocumentRdbmsBean.class.getName() +
                " as r where reportDefinition.selfName=:definitionName and r.publishedOnDate=:date");
        query.setParameter("definitionName", definitionName);
        query.setParameter("date", d);
        Iterator i = query.iterate();
        if (!i.hasNext()) {
            throw new ReportingException(
                    new L10nPersistency("EmptyDefinition", new Object[] { definitionName } ),
                    PersistencyErrorCodes.DOCUMENT_NOT_FOUND);
        }
        // If several documents share the latest date, whichever the query yields first is
        // returned; the order is not specified.
        return (String)i.next();
    }

    /**
     * Does the same lookup as resolveLast in one query with a subquery and returns the whole
     * document; ties on the latest date are again resolved by iteration order.
     */
    public Object getLast(String definitionName, String mime) {
        Session session = sessionManager.getSession();
        Query query = session.createQuery(
                "from " + ReportDocumentRdbmsBean.class.getName() +
                " where reportDefinition.selfName=:definitionName and " +
                "publishedOnDate=(select max(publishedOnDate) from " +
                ReportDocumentRdbmsBean.class.getName() + " rd2" +
                " where rd2.reportDefinition.selfName=:definitionName)");
        query.setParameter("definitionName", definitionName);
        query.setCacheMode(CacheMode.IGNORE);
        Iterator i = query.iterate();
        if (!i.hasNext()) {
            throw new ReportingException(
                    new L10nPersistency("EmptyDefinition", new Object[] { definitionName } ),
                    PersistencyErrorCodes.DOCUMENT_NOT_FOUND);
        }
        return fillFieldsForRestLayer((ReportDocumentRdbmsBean)i.next());
    }

    /**
     * Loads through get, which throws DOCUMENT_NOT_FOUND itself when nothing matches, so a missing
     * document fails before any delete.
     */
    public ReportDocumentBean delete(String definitionName, String name) {
        ReportDocumentRdbmsBean rdb =
                (ReportDocumentRdbmsBean)get(definitionName, name, null);
        Session session = sessionManager.getSession();
        if (rdb != null) {
            session.delete(rdb);
            // The execution record is found by the same definition and name as the document; if
            // none exists only an error is logged and the document delete still goes ahead.
            Query q = session.createQuery(
                    "from " + ReportExecutionRdbmsBean.class.getName() +
                    " where reportDefinition.selfName=:definitionName and selfName=:name");
            q.setParameter("definitionName", definitionName);
            q.setParameter("name", name);
            Iterator i = q.iterate();
            if (i.hasNext()) {
                session.delete(i.next());
            } else {
                logger.error("Assertion failed:Can't find corresponding execution " +
                "to the given document:" + definitionName + "/" + name);
            }
            // No flush is done, so the deletes reach the database when the session is flushed or
            // committed; the returned bean is built from the already-loaded collections.
            return fillFieldsForRestLayer(rdb);
        } else {
            throw new ReportingException(
                    new L10nPersistency("DocumentNotFound", new Object[] { definitionName + "/" + name } ),
                    PersistencyErrorCodes.DOCUMENT_NOT_FOUND);
        }
    }

    /**
     * Loads the stored document by the incoming bean's selfName and merges each collection into
     * the persistent one, with the stored document as owner. A selfName of "last" therefore
     * updates the newest document.
     */
    public ReportDocumentBean update(String definitionName, ReportDocumentBean bean) {
        Session session = sessionManager.getSession();
        ReportDocumentRdbmsBean documentRdbmsBean =
                (ReportDocumentRdbmsBean)get(definitionName, bean.getSelfName());
        TextRdbmsBean.synchronize(documentRdbmsBean.getPersistentTitles(),
                            bean.getTitlesAsSet(), documentRdbmsBean);
        TextRdbmsBean.synchronize(documentRdbmsBean.getPersistentContents(),
                            bean.getContentsAsSet(), documentRdbmsBean);
        AclEntryRdbmsBean.synchronize(documentRdbmsBean.getPersistentAcl(),
                bean.getAcl(), documentRdbmsBean);
        CategoryRdbmsBean.synchronize(documentRdbmsBean.getPersistentCategories(),
                bean.getCategoriesAsSet(), documentRdbmsBean);
        LinkRdbmsBean.synchronize(documentRdbmsBean.getPersistentLinks(),
                bean.getLinksAsSet(), documentRdbmsBean);
        // Parameters are only synchronized when the caller supplied a map; a null ParametersBean
        // or map leaves the stored parameters unchanged.
        if (bean.getReportParameters() != null &&
                bean.getReportParameters().getMap() != null) {
            ParameterRdbmsBean.synchronize(documentRdbmsBean.getParametersAsSet(),
                    ParameterRdbmsBean.fromMap(bean.getReportParameters().getMap(),
                    documentRdbmsBean), documentRdbmsBean);
        }

        // An empty blob replaces a null one so the updated row always carries data.
        if (documentRdbmsBean.getDataBlob() == null) {//store the update with an empty blob
            documentRdbmsBean.setDataBlob(Hibernate.createBlob(new byte[0]));
        }
        // The new timestamp is set on the incoming bean and then copied to the stored one, so both
        // agree; the published time is left as it was.
        bean.setUpdated(System.currentTimeMillis());
        documentRdbmsBean.setUpdatedOnDate(bean.getUpdatedOnDate());
        session.update(documentRdbmsBean);
        session.flush();
        // Returns the caller's bean, not the persistent one, so stored-only fields are not
        // reflected in the result.
        return bean;
    }

    /**
     * renderingParameters are dropped and the lookup behaves like the three-argument get.
     */
    public Object get(String reportDefinitionName, String documentName, String mime,
                      ParametersBean renderingParameters) {
        //rendering parameters are ignored by this store
        return get(reportDefinitionName, documentName, mime);
    }
}
