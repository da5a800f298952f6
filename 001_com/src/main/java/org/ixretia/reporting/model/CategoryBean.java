/*
 * A mutable value holder for an Atom category; equality and hash cover scheme, term and label
 * alike.
 */
package org.ixretia.reporting.model;

import org.ixretia.reporting.model.type.TextBean;

/**
 * An Atom category: scheme, term and label. Beans compare by value.
 */
public class CategoryBean {

    private String scheme;
    private String term;
    private String label;

    public CategoryBean() {
    }

    public CategoryBean(String scheme, String term, String label) {
        this.scheme = scheme;
        this.term = term;
        this.label = label;
    }

    /**
     * The source's three strings are reused; strings are immutable, so the copy stays independent.
     */
    public CategoryBean(CategoryBean source) {
        this(source.scheme, source.term, source.label);
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getTerm() {
        return term;
    }

    public void setTerm(String term) {
        this.term = term;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean equals(Object o) {
        if (!(o instanceof CategoryBean)) {
            return false;
        }
        CategoryBean other = (CategoryBean) o;
        return TextBean.same(scheme, other.scheme) && TextBean.same(term, other.term) && TextBean.same(label, other.label);
    }

    public int hashCode() {
        // The hash covers the same three fields as equals, so equal categories hash alike.
        return (TextBean.hash(scheme) * 31 + TextBean.hash(term)) * 31 + TextBean.hash(label);
    }

    public String toString() {
        // The label is left out: scheme "tags" and term "sales" print "tags:sales" whatever the
        // label is, so two unequal categories can print the same.
        return scheme + ":" + term;
    }
}
