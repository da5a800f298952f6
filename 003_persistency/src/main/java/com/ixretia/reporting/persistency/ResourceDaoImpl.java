/*
 * Looks up resources with Hibernate queries that match the document's name, its definition's name,
 * and a resource name ending with the given suffix. Each method runs its query in a
 * HibernateTemplate callback inside a read-only transaction. The first method loads the whole bean
 * and wraps its MIME type and data. The second selects only the name and MIME columns. Both return
 * null when no row matches.
 */
package com.ixretia.reporting.persistency;

import com.hp.ixretia.persistence.io.CachedInputStream;
import com.hp.ixretia.persistence.spring.dao.hibernate.BasicHibernateDao;
import com.ixretia.reporting.persistency.rdbms.ResourceBean;

import java.io.IOException;
import java.sql.SQLException;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.transaction.annotation.Transactional;
import org.ixretia.reporting.persistency.TypedInputStream;

public class ResourceDaoImpl extends BasicHibernateDao implements ResourceDao {


    /**
     * Read-only is enough because the callback only queries, and the template runs it against the
     * transaction's session.
     */
    @Transactional(readOnly = true)
    public TypedInputStream getByNamePostfix(final String definitionName, final String documentName,
                                             final String namePostfix) {
        return (TypedInputStream) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                String queryString =
                        "FROM ResourceBean WHERE reportDocument.selfName=:documentName AND reportDocument.reportDefinition.selfName=:definitionName AND selfName LIKE :postfix";
                Query q = session.createQuery(queryString);
                q.setParameter("documentName", documentName);
                q.setParameter("definitionName", definitionName);
                // The suffix is prefixed with %, so LIKE matches any name ending with it. For
                // example, suffix "logo.png" matches "img/logo.png". Any % or _ inside the suffix
                // also acts as a wildcard.
                q.setParameter("postfix", "%" + namePostfix);
                // uniqueResult throws if more than one resource ends with the suffix, so a suffix
                // must pick out exactly one resource of the document.
                ResourceBean r = (ResourceBean) q
                        .uniqueResult();
                if (r == null) {
                    return null;
                }
                try {
                    // The blob's binary stream is passed through CachedInputStream before it
                    // leaves the callback. An IOException there is wrapped in HibernateException,
                    // because doInHibernate may only throw HibernateException or SQLException.
                    return new TypedInputStream(r.getMime(), new CachedInputStream(r.getData().getBinaryStream()));
                } catch (IOException e) {
                    throw new HibernateException(e);
                }
            }
        });
    }

    @Transactional(readOnly = true)
    public ResourceDao.ResourceInfo getInfoByNamePostfix(final String definitionName, final String documentName,
                                                         final String namePostfix) {
        return (ResourceDao.ResourceInfo) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                String queryString =
                        "SELECT selfName, mime FROM ResourceBean WHERE reportDocument.selfName=:documentName AND reportDocument.reportDefinition.selfName=:definitionName AND selfName LIKE :postfix";
                Query q = session.createQuery(queryString);
                q.setParameter("documentName", documentName);
                q.setParameter("definitionName", definitionName);
                q.setParameter("postfix", "%" + namePostfix);
                // A two-column projection yields an Object[] holding selfName at index 0 and mime
                // at index 1, in SELECT order.
                Object[] result = (Object[]) q.uniqueResult();
                if (result == null) {
                    return null;
                }
                return new ResourceDao.ResourceInfo((String) result[0], (String) result[1]);
            }
        });
    }
}
