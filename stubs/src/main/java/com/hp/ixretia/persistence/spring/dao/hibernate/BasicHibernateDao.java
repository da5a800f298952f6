package com.hp.ixretia.persistence.spring.dao.hibernate;

import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Stand-in for the platform's base class of Hibernate DAOs. Spring's HibernateDaoSupport does the
 * work: set its sessionFactory, then getHibernateTemplate() runs callbacks in the current
 * transaction's session.
 */
public abstract class BasicHibernateDao extends HibernateDaoSupport {
}
