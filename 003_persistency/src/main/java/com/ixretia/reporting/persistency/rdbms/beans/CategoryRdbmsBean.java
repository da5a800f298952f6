/*
 * Persistence-side category that extends the model bean with an owning-resource reference and an
 * idf. Its static helpers convert category sets between the model and the stored form. Because an
 * empty scheme cannot be stored as such, the write paths (the resource-taking synchronize and
 * deepCopyRdbms) replace it with the "void-scheme" placeholder. deepCopy, the read path, turns the
 * placeholder back into an empty string. Set matching relies on the category classes' equals and
 * hashCode through contains.
 */
package com.ixretia.reporting.persistency.rdbms.beans;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.ixretia.reporting.model.CategoryBean;
import org.ixretia.reporting.model.atom.AtomResourceBean;

public class CategoryRdbmsBean extends CategoryBean {
    private AtomResourceBean resource;
    private Long idf;

    public CategoryRdbmsBean() {
        super();
    }

    /**
     * This constructor stores the scheme exactly as given, so the empty-scheme placeholder is not
     * applied here.
     */
    public CategoryRdbmsBean(String scheme, String term, String label, AtomResourceBean resource) {
        super(scheme, term, label);
        this.resource = resource;
    }

    public CategoryRdbmsBean(CategoryBean aeCat, AtomResourceBean resource) {
        super(aeCat);
        setResource(resource);
    }

    public Long getIdf() {
        return idf;
    }

    public void setIdf(Long idf) {
        this.idf = idf;
    }

    /**
     * The scheme is copied unchanged, so a stored "void-scheme" stays as is; deepCopy is the path
     * that restores the empty scheme.
     */
    public CategoryBean toRESTLayer() {
        return new CategoryBean(getScheme(), getTerm(), getLabel());
    }

    public AtomResourceBean getResource() {
        return resource;
    }

    public void setResource(AtomResourceBean resource) {
        this.resource = resource;
    }

    /**
     * Removes stored categories absent from beCategory, then adds resource-bound copies of the
     * incoming ones that are not yet stored. Kept entries retain their idf. bdbeCategory must be
     * mutable.
     */
    public static void synchronize(Set bdbeCategory, Set beCategory, AtomResourceBean resource) {
        for (Iterator iterator = bdbeCategory.iterator(); iterator.hasNext();) {
            CategoryBean catBean = (CategoryBean) iterator.next();
            if (!beCategory.contains(catBean)) {
                iterator.remove();
            }
        }
        // The contains test uses the incoming bean before the placeholder substitution, which only
        // affects the new copy being added.
        for (Iterator iterator = beCategory.iterator(); iterator.hasNext();) {
            CategoryBean categoryBean = (CategoryBean) iterator.next();
            if (!bdbeCategory.contains(categoryBean)) {
                CategoryRdbmsBean categoryRdbmsBean = new CategoryRdbmsBean(categoryBean, resource);
                if ("".equals(categoryRdbmsBean.getScheme())) {
                    categoryRdbmsBean.setScheme("void-scheme"); //an empty scheme is stored as a placeholder
                }
                bdbeCategory.add(categoryRdbmsBean);
            }
        }
    }

    /**
     * Two-pass variant that adds plain CategoryBean copies, with no resource and no placeholder
     * handling for empty schemes.
     */
    public static void synchronize(Set bdbeCategory, Set beCategory) {
        for (Iterator iterator = bdbeCategory.iterator(); iterator.hasNext();) {
            CategoryBean categoryBean = (CategoryBean) iterator.next();
            if (!beCategory.contains(categoryBean)) {
                iterator.remove();
            }
        }
        for (Iterator iterator = beCategory.iterator(); iterator.hasNext();) {
            CategoryBean categoryBean = (CategoryBean) iterator.next();
            if (!bdbeCategory.contains(categoryBean)) {
                bdbeCategory.add(new CategoryBean(categoryBean));
            }
        }
    }

    /**
     * A null input gives an empty set. Example: a stored scheme "void-scheme" comes back as "",
     * while a scheme such as "tags" is copied unchanged.
     */
    public static Set deepCopy(Set categories) {
        if (categories == null) return new HashSet();
        HashSet retVal = new HashSet();
        for (Iterator iterator = categories.iterator(); iterator.hasNext();) {
            CategoryBean categoryBean = (CategoryBean) iterator.next();
            CategoryBean clone = new CategoryBean(categoryBean);
            if ("void-scheme".equals(clone.getScheme())) clone.setScheme(""); //the stored placeholder scheme becomes empty again
            retVal.add(clone);
        }
        return retVal;
    }

    /**
     * A null input gives an empty set. Example: an incoming scheme "" is stored as "void-scheme",
     * and any other scheme is kept.
     */
    public static Set deepCopyRdbms(Set categories, AtomResourceBean resource) {
        if (categories == null) return new HashSet();
        HashSet retVal = new HashSet();
        for (Iterator iterator = categories.iterator(); iterator.hasNext();) {
            CategoryBean categoryBean = (CategoryBean) iterator.next();
            CategoryRdbmsBean catRdbmsBean = new CategoryRdbmsBean(categoryBean, resource);
            if ("".equals(catRdbmsBean.getScheme())) {
                catRdbmsBean.setScheme("void-scheme"); //an empty scheme is stored as a placeholder
            }
            catRdbmsBean.setResource(resource);
            retVal.add(catRdbmsBean);
        }
        return retVal;
    }
}
