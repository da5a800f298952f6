/*
 * Stores report executions through the Hibernate session from the injected SessionManager, and
 * ties each one to a report definition fetched from the injected ReportDefinitionStore. Incoming
 * beans pass through toRdbmsLayer, which copies their parameters, links, categories, texts and ACL
 * into persistent sets. Beans read back pass through fillFieldsForRestLayer, which copies those
 * sets the other way. Create, update and delete each flush the session right after the change, so
 * both setters must be called before any of them. The name "last" in either get method resolves to
 * the most recently published execution.
 */
package com.ixretia.reporting.persistency.rdbms;

import com.ixretia.reporting.persistency.PersistencyErrorCodes;
import com.ixretia.reporting.persistency.localization.L10nPersistency;
import com.ixretia.reporting.persistency.rdbms.beans.AclEntryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.CategoryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.LinkRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ParameterRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportDocumentRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportExecutionRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.TextRdbmsBean;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.Session;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.ParametersBean;
import org.ixretia.reporting.model.ReportExecutionBean;
import org.ixretia.reporting.persistency.ReportDefinitionStore;
import org.ixretia.reporting.persistency.ReportExecutionStore;

public class ReportExecutionsRdbmsStore implements ReportExecutionStore {

    private final Log logger = LogFactory.getLog(ReportExecutionsRdbmsStore.class);

    SessionManager sessionManager;

    ReportDefinitionStore definitionsStore;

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

    /**
     * Returns true when an execution with this selfName already exists under the given
     * definition's selfName; uniqueResult throws if more than one row matches.
     */
    private boolean isIDUsed(Session session, String selfName, String reportDefinition) {
	Query q = session.createQuery("select selfName from "
		+ ReportExecutionRdbmsBean.class.getName()
		+ " where selfName=:selfName"
		+ " and reportDefinition.selfName=:reportDefinition");
	q.setParameter("selfName", selfName);
	q.setParameter("reportDefinition", reportDefinition);
	if (q.uniqueResult() != null) {
	    return true;
	}
	return false;
    }

    /**
     * Rebuilds the REST-facing fields in place on the persistent bean and returns that same
     * instance. Parameter rows are gathered into a ParametersBean, and each persistent set is
     * deep-copied into its plain counterpart.
     */
    static ReportExecutionBean fillFieldsForRestLayer(
	    ReportExecutionRdbmsBean executionRdbmsBean) {
	ParametersBean params = new ParametersBean();
	// A null parameter set would throw here; toRdbmsLayer puts an empty set in place before a bean
	// is saved.
	Set parametersSet = executionRdbmsBean.getParametersAsSet();
	Iterator iterator = parametersSet.iterator();
	while (iterator.hasNext()) {
	    ParameterRdbmsBean parameterRdbmsBean = (ParameterRdbmsBean) iterator
		    .next();
	    params.addParameter(parameterRdbmsBean.getKey(),
		    parameterRdbmsBean.getValue());
	}
	executionRdbmsBean.setExecutionParameters(params);
	executionRdbmsBean.setLinksAsSet(LinkRdbmsBean
		.deepCopy(executionRdbmsBean
			.getPersistentLinks()));
	executionRdbmsBean
		.setCategoriesAsSet(CategoryRdbmsBean
			.deepCopy(executionRdbmsBean
				.getPersistentCategories()));
	executionRdbmsBean.setContentsAsSet(TextRdbmsBean
		.deepCopy(executionRdbmsBean.getPersistentContents()));
	executionRdbmsBean.setTitlesAsSet(TextRdbmsBean
		.deepCopy(executionRdbmsBean.getPersistentTitles()));
	executionRdbmsBean.setAcl(AclEntryRdbmsBean
		.deepCopy(executionRdbmsBean.getPersistentAcl()));
	return executionRdbmsBean;
    }

    /**
     * Reuses the bean when it is already persistent and otherwise wraps it in a new
     * ReportExecutionRdbmsBean. It then rebuilds each persistent set from the plain one, with
     * result as owner.
     */
    public ReportExecutionRdbmsBean toRdbmsLayer(ReportExecutionBean rdb) {
	ReportExecutionRdbmsBean result;
	if (rdb instanceof ReportExecutionRdbmsBean) {
	    result = (ReportExecutionRdbmsBean) rdb;
	}
	else {
	    result = new ReportExecutionRdbmsBean(rdb);
	}
	// synchronize below needs a set to merge into, so a fresh bean gets an empty one.
	if(result.getParametersAsSet() == null) {
	    result.setParametersAsSet(new HashSet());
	}
	// Parameters are merged into the existing set rather than replacing it; without a map, the set
	// is left as it is.
	if (rdb.getExecutionParameters() != null && rdb.getExecutionParameters().getMap() != null) {
	    ParameterRdbmsBean.synchronize(result
		    .getParametersAsSet(), ParameterRdbmsBean
		    .fromMap(rdb
			    .getExecutionParameters().getMap(), result), result);
	}
	// Unlike parameters, links, categories, texts and ACL are replaced wholesale by fresh copies
	// owned by result.
	result.setPersistentLinks(LinkRdbmsBean.deepCopyRdbms(rdb.getLinksAsSet(), result));
	result.setPersistentCategories(CategoryRdbmsBean.deepCopyRdbms(rdb.getCategoriesAsSet(), result));
	result.setPersistentContents(TextRdbmsBean.deepCopyRdbms(rdb.getContentsAsSet(), result));
	result.setPersistentTitles(TextRdbmsBean.deepCopyRdbms(rdb.getTitlesAsSet(), result));
	result.setPersistentAcl(AclEntryRdbmsBean.deepCopyRdbms(rdb.getAcl(), result));
	return result;
    }

    /**
     * Stamps published and updated with the same millisecond value, then validates, saves and
     * flushes. Because the checks run after stamping, a rejected bean still carries the new
     * timestamps.
     */
    private ReportExecutionBean create(ReportExecutionRdbmsBean bean) {
	Session session = sessionManager.getSession();
	long now = System.currentTimeMillis();
	bean.setPublished(now);
	bean.setUpdated(now);

	if (bean.getReportDefinition() == null) {
	    throw new ReportingException(new L10nPersistency(
		    "UnassociatedExecution"));
	}
	if (bean.getSelfName() == null) {
	    throw new ReportingException(new L10nPersistency(
		    "SelfNameMustBeSet"),
		    PersistencyErrorCodes.INTERNAL_SERVER_ERROR);
	}
	// A name is accepted only if DocumentNameEncoder.encode returns it unchanged. Any name the
	// encoder would alter fails with REST_INVALID_PATH and is never silently renamed.
	String id = DocumentNameEncoder.encode(bean.getSelfName());
	// Check if provided ID has proper format.
	if (!id.equals(bean.getSelfName())) {
	    throw new ReportingException(new L10nPersistency("InvalidFileName",
		    new Object[] { bean.getSelfName() }),
		    PersistencyErrorCodes.REST_INVALID_PATH);
	}
	// Check if ID is already used
	if (isIDUsed(session, bean.getSelfName(), bean.getReportDefinition()
		.getId())) {
	    throw new ReportingException(new L10nPersistency(
		    "DocumentAlreadyExists",
		    new Object[] { bean.getSelfName() }),
		    PersistencyErrorCodes.DOCUMENT_ALREADY_EXISTS);
	}
	// Flushing forces the insert now, so database errors come out of this call and not at commit.
	session.save(bean);
	session.flush();
	return bean;
    }

    /**
     * Converts to the persistent class before deleting, so Hibernate receives a mapped entity even
     * when given a plain bean.
     */
    private ReportExecutionBean delete(ReportExecutionBean bean) {
	bean = toRdbmsLayer(bean);
	Session session = sessionManager.getSession();
	session.delete(bean);
	session.flush();
	return bean;
    }

    /**
     * Looks up by numeric primary key, so a name that is not a number makes Long.valueOf throw
     * NumberFormatException. For "last", the literal string is passed to getLast as the definition
     * name. Only that branch goes through fillFieldsForRestLayer.
     */
    public ReportExecutionBean get(String name) {
	if ("last".equals(name)) {
	    return (ReportExecutionBean) getLast(name);
	}
	Session session = sessionManager.getSession();
	ReportExecutionBean executionBean = (ReportExecutionBean) session.get(
		ReportExecutionRdbmsBean.class, Long.valueOf(name));
	if (executionBean == null) {
	    throw new ReportingException(new L10nPersistency("DocumentNotFound",
		    new Object[] { name }), PersistencyErrorCodes.DOCUMENT_NOT_FOUND);
	}
	return executionBean;
    }

    /**
     * Keeps the bean's own selfName when set and otherwise takes a generated one from IdGenerator.
     */
    public ReportExecutionBean create(String definitionName,
	    ReportExecutionBean bean) {
	String preferredName;
	if (bean.getSelfName() != null) {
	    preferredName = bean.getSelfName();
	}
	else {
	    preferredName = IdGenerator.getID();
	}
	return create(definitionName, bean, preferredName);
    }

    /**
     * Converts the bean, attaches the definition from definitionsStore and overwrites selfName
     * with the preferred name. The private create then validates and saves, so a null preferred
     * name ends in SelfNameMustBeSet.
     */
    public ReportExecutionBean create(String definitionName,
	    ReportExecutionBean bean, String preferredDocumentName) {
	bean = toRdbmsLayer(bean);
	((ReportExecutionRdbmsBean) bean).setReportDefinition(this.definitionsStore
		.get(definitionName));
	bean.setSelfName(preferredDocumentName);
	return this.create((ReportExecutionRdbmsBean) bean);
    }

    /**
     * Hands the bean straight to session.update without conversion, so it must already be an
     * instance of a class Hibernate maps.
     */
    public ReportExecutionBean update(ReportExecutionBean bean) {
	Session session = sessionManager.getSession();
	bean.setUpdated(System.currentTimeMillis());
	session.update(bean);
	session.flush();
	return bean;
    }

    /**
     * Matches on both definition selfName and execution selfName and returns the first row,
     * converted for the REST layer. No match throws DOCUMENT_NOT_FOUND naming "definition/name".
     */
    public ReportExecutionBean get(String definitionName, String name) {
	if ("last".equals(name)) {
	    return (ReportExecutionBean) getLast(definitionName);
	}
	Session session = sessionManager.getSession();
	Query q = session.createQuery("from "
		+ ReportExecutionRdbmsBean.class.getName()
		+ " where reportDefinition.selfName=:definitionName and selfName=:name");
	q.setParameter("definitionName", definitionName);
	q.setParameter("name", name);
	Iterator iterator = q.iterate();
	if (!iterator.hasNext()) {
	    throw new ReportingException(new L10nPersistency("DocumentNotFound",
		    new Object[] { definitionName + "/" + name }),
		    PersistencyErrorCodes.DOCUMENT_NOT_FOUND);
	}
	return fillFieldsForRestLayer((ReportExecutionRdbmsBean) iterator
		.next());
    }

    /**
     * The subquery takes the latest publishedOnDate among this definition's executions only, and
     * the outer query picks executions of that definition with that date. For dates 1000, 2000 and
     * 2000, one of the two 2000 rows is returned, whichever iteration yields first. The declared
     * type is Object, but the value is always a converted ReportExecutionRdbmsBean, which callers
     * cast.
     */
    public Object getLast(final String definitionName) {
	Session session = sessionManager.getSession();
	// SELECT * FROM EXECUTIONS where PUBLISHEDONDATE IN (SELECT
	// MAX(PUBLISHEDONDATE) from EXECUTIONS)
	final Query query = session.createQuery("from "
		+ ReportExecutionRdbmsBean.class.getName()
		+ " where reportDefinition.selfName=:definitionName and "
		+ "publishedOnDate=(select max(publishedOnDate) from "
		+ ReportExecutionRdbmsBean.class.getName() + " re2"
		+ " where re2.reportDefinition.selfName=:definitionName)");
	query.setParameter("definitionName", definitionName);
	final Iterator iterator = query.iterate();
	if (!iterator.hasNext()) {
	    throw new ReportingException(new L10nPersistency("EmptyDefinition",
		    new Object[] { definitionName }),
		    PersistencyErrorCodes.DOCUMENT_NOT_FOUND);
	}
	return fillFieldsForRestLayer((ReportExecutionRdbmsBean) iterator
		.next());
    }

    /**
     * Calls get first, so a missing execution throws before anything is deleted. It then deletes
     * the ReportDocumentRdbmsBean with the same definition and name. A missing document is only
     * logged, and the execution is still deleted and flushed by the private delete.
     */
    public ReportExecutionBean delete(String definitionName, String name) {
	ReportExecutionBean rdb = get(definitionName, name);
	Session session = sessionManager.getSession();
	Query q = session.createQuery("from "
		+ ReportDocumentRdbmsBean.class.getName()
		+ " where reportDefinition.selfName=:definitionName and selfName=:name");
	q.setParameter("definitionName", definitionName);
	q.setParameter("name", name);
	Iterator iterator = q.iterate();
	if (iterator.hasNext()) {
	    session.delete(iterator.next());
	}
	else {
	    logger.error("Assertion failed:Can't find corresponding document to the given execution:"
		    + definitionName + "/" + name);
	}
	return delete(rdb);
    }

    /**
     * Loads the stored execution by definition and the bean's selfName, then merges each incoming
     * set into the stored persistent sets. Only the stored bean is written, but the incoming bean
     * is what gets returned.
     */
    public ReportExecutionBean update(String definitionName,
	    ReportExecutionBean bean) {
	Session session = sessionManager.getSession();
	ReportExecutionRdbmsBean executionRdbmsBean = (ReportExecutionRdbmsBean) get(
		definitionName, bean.getSelfName());
	TextRdbmsBean.synchronize(executionRdbmsBean
		.getPersistentTitles(), bean.getTitlesAsSet(), executionRdbmsBean);
	TextRdbmsBean.synchronize(executionRdbmsBean
		.getPersistentContents(), bean.getContentsAsSet(), executionRdbmsBean);
	AclEntryRdbmsBean.synchronize(executionRdbmsBean.getPersistentAcl(),
		bean.getAcl(), executionRdbmsBean);
	CategoryRdbmsBean.synchronize(executionRdbmsBean
		.getPersistentCategories(), bean
		.getCategoriesAsSet(), executionRdbmsBean);
	LinkRdbmsBean.synchronize(executionRdbmsBean.getPersistentLinks(), bean
		.getLinksAsSet(), executionRdbmsBean);
	// Without a parameters map the stored parameters stay as they are.
	if (bean.getExecutionParameters() != null && bean.getExecutionParameters().getMap() != null) {
	    ParameterRdbmsBean
		    .synchronize(executionRdbmsBean.getParametersAsSet(),
			    ParameterRdbmsBean.fromMap(bean
				    .getExecutionParameters().getMap(),
				    executionRdbmsBean), executionRdbmsBean);
	}
	// The time is set on the incoming bean and copied to the stored one, so both carry the same
	// updated value.
	bean.setUpdated(System.currentTimeMillis());
	executionRdbmsBean.setUpdatedOnDate(bean.getUpdatedOnDate());
	session.update(executionRdbmsBean);
	session.flush();
	return bean;
    }

}
