/*
 * Extends the report-libraries collection model with five raw Sets (links, categories, ACL,
 * subtitles, titles) for the persistence layer to read and replace through plain getters and
 * setters.
 */
package com.ixretia.reporting.persistency.rdbms.beans;

import java.util.HashSet;
import java.util.Set;

import org.ixretia.reporting.model.ReportLibrariesCollectionBean;

public class ReportLibrariesCollectionRdbmsBean extends ReportLibrariesCollectionBean {
    /**
     * All five sets start as empty HashSets, so the getters return null only after a setter is
     * given null.
     */
    private Set persistentLinks = new HashSet();

    private Set persistentCategories = new HashSet();

    private Set persistentAcl = new HashSet();

    private Set persistentSubTitles = new HashSet();

    private Set persistentTitles = new HashSet();

    public ReportLibrariesCollectionRdbmsBean() {
    }


    /**
     * Only model state is copied through super; the persistent sets of a new instance stay empty.
     */
    public ReportLibrariesCollectionRdbmsBean(ReportLibrariesCollectionBean rlcb) {
        super(rlcb);
    }


    public Set getPersistentLinks() {
        return persistentLinks;
    }

    public void setPersistentLinks(Set persistentLinks) {
        this.persistentLinks = persistentLinks;
    }

    public Set getPersistentCategories() {
        return persistentCategories;
    }

    public void setPersistentCategories(Set persistentCategories) {
        this.persistentCategories = persistentCategories;
    }

    public Set getPersistentAcl() {
        return persistentAcl;
    }

    public void setPersistentAcl(Set persistentAcl) {
        this.persistentAcl = persistentAcl;
    }

    public Set getPersistentSubTitles() {
        return persistentSubTitles;
    }

    public void setPersistentSubTitles(Set persistentSubTitles) {
        this.persistentSubTitles = persistentSubTitles;
    }

    public Set getPersistentTitles() {
        return persistentTitles;
    }

    public void setPersistentTitles(Set persistentTitles) {
        this.persistentTitles = persistentTitles;
    }


}
