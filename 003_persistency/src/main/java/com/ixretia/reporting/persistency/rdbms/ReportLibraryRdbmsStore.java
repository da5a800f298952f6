/*
 * Stores report library documents through Hibernate sessions taken from the SessionManager, which
 * must be set before any call. create converts the incoming bean to its database form, checks that
 * the chosen name survives DocumentNameEncoder unchanged and is not already used, stamps both
 * times and saves it. get and delete load a row by name and copy its persistent child collections
 * back into the plain set fields that callers read. update loads the stored row through get,
 * synchronizes each child collection with the incoming bean, copies the library stream, date and
 * owner, and flushes.
 */
package com.ixretia.reporting.persistency.rdbms;

import com.ixretia.reporting.persistency.PersistencyErrorCodes;
import com.ixretia.reporting.persistency.localization.L10nPersistency;
import com.ixretia.reporting.persistency.rdbms.beans.AclEntryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.CategoryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.LinkRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.ReportLibraryRdbmsBean;
import com.ixretia.reporting.persistency.rdbms.beans.TextRdbmsBean;

import java.io.InputStream;

import org.hibernate.Query;
import org.hibernate.Session;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.localization.L10nCommons;
import org.ixretia.reporting.model.ReportLibraryBean;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.ixretia.reporting.persistency.ReportLibraryStore;

/**
 * This class represents a persistent layer for report library documents. It
 * interacts with database by means of rdbms beans.
 * 
 * 
 */
public class ReportLibraryRdbmsStore implements ReportLibraryStore {

    /**
     * Every operation calls getSession on this manager, so it has to be injected before the store
     * is used.
     */
    SessionManager sessionManager;

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * Creates report library configuration.
     * 
     * 
     */
    public ReportLibraryBean create(ReportLibraryBean bean) {
        // A caller-supplied id is not trusted either: it goes through the same encoding and
        // duplicate checks in create(bean, name) as a generated one.
        String name;
        if ((name = bean.getId()) == null) {
            // With no id, a generated ID plus the ".rptlibrary" suffix becomes the preferred name.
            name = IdGenerator.getID() + ".rptlibrary";
        }
        return create(bean, name);
    }

    /**
     * Returns true when any row of ReportLibraryBean already has this id; the id is bound as a
     * parameter, not concatenated into the query.
     */
    private boolean isIDUsed(Session session, String id) {
        Query q = session.createQuery("select id from "
                + ReportLibraryBean.class.getName() + " where id=:id");
        q.setParameter("id", id);
        return q.uniqueResult() != null;
    }

    /**
     * Creates report library configuration.
     * 
     * 
     */
    public ReportLibraryBean create(ReportLibraryBean sourceBean,
            String preferredName) {

        // Conversion to RDBMS object
        ReportLibraryBean bean = toRdbmsLayer(sourceBean);

        Session session = sessionManager.getSession();

        // One clock reading feeds both stamps, so a new library has equal published and updated
        // times.
        long now = System.currentTimeMillis();

        // Audit beans information
        bean.setPublished(now);
        bean.setUpdated(now);

        // Check if preferredName ID not used
        String id = DocumentNameEncoder.encode(preferredName);

        // The name is rejected with REST_INVALID_PATH unless encoding leaves it unchanged, so only
        // names needing no encoding are stored.
        if (!id.equals(preferredName)) {
            throw new ReportingException(new L10nPersistency(
                    "InvalidFileName", new Object[] { preferredName }),
                    PersistencyErrorCodes.REST_INVALID_PATH);
        }

        // A taken name raises DOCUMENT_ALREADY_EXISTS instead of overwriting the existing row.
        if (this.isIDUsed(session, id)) {
            throw new ReportingException(new L10nPersistency(
                    "DocumentAlreadyExists", new Object[] { preferredName }),
                    PersistencyErrorCodes.DOCUMENT_ALREADY_EXISTS);
        }

        // Set Id and SelfName
        bean.setId(id);
        // Both id and selfName hold the name; get and delete look rows up by id, update by
        // selfName.
        bean.setSelfName(id);

        session.save(bean);
        // Flushing right away issues the insert inside this call, so database errors surface here
        // rather than at transaction end.
        session.flush();

        // When the source was already an rdbms bean, this is that same object, now carrying its
        // new id and timestamps.
        return bean;
    }

    /**
     * Deletes report library configuration.
     * 
     * 
     */
    public ReportLibraryBean delete(String libraryName) {
        Session session = sessionManager.getSession();
        // session.get returns null when no row has this id, which leads to DOCUMENT_NOT_FOUND
        // below.
        ReportLibraryRdbmsBean rdb = (ReportLibraryRdbmsBean) session.get(
                ReportLibraryRdbmsBean.class, libraryName);
        if (rdb != null) {
            session.delete(rdb);
            session.flush();
            // The deleted object is still returned, with its collections copied into the plain
            // fields, so the caller gets the removed content.
            return fillFieldsForRestLayer(rdb);
        } else {
            throw new ReportingException(new L10nPersistency(
                    "DocumentNotFound", new Object[] { libraryName }),
                    PersistencyErrorCodes.DOCUMENT_NOT_FOUND);
        }
    }

    /**
     * Gets report library configuration.
     * 
     * 
     */
    public ReportLibraryBean get(String name) {
        Session session = sessionManager.getSession();
        ReportLibraryRdbmsBean reportLibrary = (ReportLibraryRdbmsBean) session
                .get(ReportLibraryRdbmsBean.class, name);

        // Only a loaded row is filled; a missing one falls through to the not-found error.
        if (reportLibrary != null) {
            fillFieldsForRestLayer(reportLibrary);
        }

        if (reportLibrary == null) {
            throw new ReportingException(new L10nPersistency(
                    "DocumentNotFound", new Object[] { name }),
                    PersistencyErrorCodes.DOCUMENT_NOT_FOUND);
        }

        return reportLibrary;
    }

    /**
     * Updates report library configuration.
     * 
     * 
     */
    public ReportLibraryBean update(ReportLibraryBean bean) {
        Session session = sessionManager.getSession();

        // The row is found by selfName, and get throws DOCUMENT_NOT_FOUND when it is absent, so
        // update never creates a library.
        ReportLibraryRdbmsBean libraryRdbmsBean = (ReportLibraryRdbmsBean) get(bean
                .getSelfName());

        // Each synchronize call receives the stored collection, the incoming set and the owning
        // library; titles, contents, ACL, categories and links are handled the same way.
        TextRdbmsBean.synchronize(libraryRdbmsBean.getPersistentTitles(), bean
                .getTitlesAsSet(), libraryRdbmsBean);

        TextRdbmsBean.synchronize(libraryRdbmsBean.getPersistentContents(),
                bean.getContentsAsSet(), libraryRdbmsBean);

        AclEntryRdbmsBean.synchronize(libraryRdbmsBean.getPersistentAcl(), bean
                .getAcl(), libraryRdbmsBean);

        CategoryRdbmsBean.synchronize(libraryRdbmsBean
                .getPersistentCategories(), bean.getCategoriesAsSet(),
                libraryRdbmsBean);

        LinkRdbmsBean.synchronize(libraryRdbmsBean.getPersistentLinks(), bean
                .getLinksAsSet(), libraryRdbmsBean);

        // An entry without a library file keeps the stored one, as creation does.
        InputStream stream = bean.getRptlibrary();
        if (stream != null) {
            libraryRdbmsBean.setRptlibrary(stream);
        }
        // The new time is set on the incoming bean first and then read back through its date
        // getter onto the stored row.
        bean.setUpdated(System.currentTimeMillis());
        libraryRdbmsBean.setUpdatedOnDate(bean.getUpdatedOnDate());
        // Owner is copied as given; the published time and id of the stored row are left as they
        // were.
        libraryRdbmsBean.setOwner(bean.getOwner());
        
        session.update(libraryRdbmsBean);
        session.flush();

        // The incoming bean, not the stored row, is returned to the caller.
        return bean;
    }

    /**
     * The given name overrides both id and selfName, so it alone decides which stored library is
     * updated.
     */
    public ReportLibraryBean update(ReportLibraryBean bean, String name) {
        bean.setId(name);
        bean.setSelfName(name);
        return update(bean);
    }

    /**
     * The MIME type is ignored; a library is always returned as its bean.
     */
    public Object get(String name, String mime) {
        return get(name);
    }

    /**
     * Make RdbmsLibrary bean ready for rest layer- fill up lists with values of
     * persistent lists
     * 
     */
    static ReportLibraryRdbmsBean fillFieldsForRestLayer(
            ReportLibraryRdbmsBean rdb) {
        // Each persistent collection is deep-copied into the matching plain field, and the same
        // object is returned for chaining.
        rdb.setLinksAsSet(LinkRdbmsBean.deepCopy(rdb.getPersistentLinks()));
        rdb.setCategoriesAsSet(CategoryRdbmsBean.deepCopy(rdb
                .getPersistentCategories()));
        rdb.setContentsAsSet(TextRdbmsBean.deepCopy(rdb.getPersistentContents()));
        rdb.setTitlesAsSet(TextRdbmsBean.deepCopy(rdb.getPersistentTitles()));
        rdb.setAcl(AclEntryRdbmsBean.deepCopy(rdb.getPersistentAcl()));
        return rdb;
    }

    /**
     * Converts library bean ready for REST layer to bean ready for database
     * 
     */
    public ReportLibraryRdbmsBean toRdbmsLayer(ReportLibraryBean rdb) {
        ReportLibraryRdbmsBean result;
        // An object that is already an rdbms bean is reused and changed in place rather than
        // copied.
        if (rdb instanceof ReportLibraryRdbmsBean) {
            result = (ReportLibraryRdbmsBean) rdb;
        } else {
            result = new ReportLibraryRdbmsBean(rdb);
        }

        // Each persistent collection is rebuilt from the bean's plain set, with the result passed
        // in as the owner of every child.
        result.setPersistentLinks(LinkRdbmsBean.deepCopyRdbms(rdb
                .getLinksAsSet(), result));

        result.setPersistentCategories(CategoryRdbmsBean.deepCopyRdbms(rdb
                .getCategoriesAsSet(), result));

        result.setPersistentContents(TextRdbmsBean.deepCopyRdbms(rdb
                .getContentsAsSet(), result));

        result.setPersistentTitles(TextRdbmsBean.deepCopyRdbms(
                rdb.getTitlesAsSet(), result));

        result.setPersistentAcl(AclEntryRdbmsBean.deepCopyRdbms(rdb.getAcl(),
                result));

        return result;
    }

    public ReportLibraryBean update(InputStream stream, String name) {
        ReportLibraryBean rdb = get(name);
        // Only the stream on the loaded, session-attached bean is set; it is written when the
        // session next flushes.
        rdb.setRptlibrary(stream);
        return rdb;
    }

    public ReportLibraryBean create(InputStream resourceAsStream) {
        // Creating a library from a stream alone is not supported and always throws.
        throw new ReportingException(new L10nCommons(
                "ReportLibraryRdbmsStore.1"));
    }

    public ReportLibraryBean getLast() {
        throw new UnsupportedOperationException();
    }

    public ReportLibraryBean getLast(CategoryFilter categoryFilter) {
        throw new UnsupportedOperationException();
    }
}
