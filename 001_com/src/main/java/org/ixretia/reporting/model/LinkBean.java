/*
 * A mutable value holder for an Atom link. Equality and hash take all four fields into account,
 * including the language, and string fields are compared through TextBean.same. No toString is
 * defined, so printing a link gives the default identity form.
 */
package org.ixretia.reporting.model;

import org.ixretia.reporting.model.type.TextBean;

/**
 * An Atom link: relation, MIME type, target and language (hreflang). Beans compare by value.
 */
public class LinkBean {

    private String rel;
    private String type;
    private String href;
    private String lang;

    public LinkBean() {
    }

    public LinkBean(String rel, String type, String href) {
        // The three-argument form leaves lang null.
        this(rel, type, href, null);
    }

    public LinkBean(String rel, String type, String href, String lang) {
        this.rel = rel;
        this.type = type;
        this.href = href;
        this.lang = lang;
    }

    public LinkBean(LinkBean source) {
        this(source.rel, source.type, source.href, source.lang);
    }

    public String getRel() {
        return rel;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public boolean equals(Object o) {
        if (!(o instanceof LinkBean)) {
            return false;
        }
        LinkBean other = (LinkBean) o;
        // lang counts toward equality, so the same link with and without a language is two
        // different values.
        return TextBean.same(rel, other.rel) && TextBean.same(type, other.type)
                && TextBean.same(href, other.href) && TextBean.same(lang, other.lang);
    }

    public int hashCode() {
        // The four string hashes are folded in with multiplier 31 in the order equals checks them,
        // so equal links hash alike.
        return ((TextBean.hash(rel) * 31 + TextBean.hash(type)) * 31 + TextBean.hash(href)) * 31 + TextBean.hash(lang);
    }
}
