/*
 * Persistence-side link that extends the model link with an owning-resource reference and an idf.
 * Static helpers make a stored link set match an incoming one in place, or build fresh plain or
 * resource-bound copies of a set. The in-place version removes unmatched stored links first, then
 * adds copies of new ones. Matching goes through the sets' contains, and thus through the link
 * classes' equals and hashCode.
 */
package com.ixretia.reporting.persistency.rdbms.beans;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.ixretia.reporting.model.LinkBean;
import org.ixretia.reporting.model.atom.AtomResourceBean;

public class LinkRdbmsBean extends LinkBean {
    private AtomResourceBean resource;
    /**
     * No constructor here sets idf; it is assigned only through setIdf.
     */
    private Long idf;

    public LinkRdbmsBean() {
    }

    public LinkRdbmsBean(LinkBean linkBean, AtomResourceBean resource) {
        super(linkBean);
        setResource(resource);
    }

    /**
     * Produces a plain LinkBean from rel, type, href and lang, leaving out resource and idf.
     */
    public LinkBean toRESTLayer() {
        return new LinkBean(getRel(), getType(), getHref(), getLang());
    }

    public AtomResourceBean getResource() {
        return resource;
    }

    public void setResource(AtomResourceBean resource) {
        this.resource = resource;
    }

    public Long getIdf() {
        return idf;
    }

    public void setIdf(Long idf) {
        this.idf = idf;
    }

    /**
     * Example: stored {L1, L2} and incoming {L2, L3} become {L2, L3'}, where L2 is the existing
     * object with its idf and L3' is a new LinkRdbmsBean bound to resource.
     */
    public static void synchronize(Set bdbeLinks, Set beLinks, AtomResourceBean resource) {
        for (Iterator iterator = bdbeLinks.iterator(); iterator.hasNext();) {
            LinkBean linkBean = (LinkBean) iterator.next();
            if (!beLinks.contains(linkBean)) {
                iterator.remove();
            }
        }
        for (Iterator iterator = beLinks.iterator(); iterator.hasNext();) {
            LinkBean linkBean = (LinkBean) iterator.next();
            if (!bdbeLinks.contains(linkBean)) {
                bdbeLinks.add(new LinkRdbmsBean(linkBean, resource));
            }
        }
    }

    /**
     * Same two passes, but new links are added as plain LinkBean copies without a resource.
     */
    public static void synchronize(Set bdbeLinks, Set beLinks) {
        for (Iterator iterator = bdbeLinks.iterator(); iterator.hasNext();) {
            LinkBean linkBean = (LinkBean) iterator.next();
            if (!beLinks.contains(linkBean)) {
                iterator.remove();
            }
        }
        for (Iterator iterator = beLinks.iterator(); iterator.hasNext();) {
            LinkBean linkBean = (LinkBean) iterator.next();
            if (!bdbeLinks.contains(linkBean)) {
                bdbeLinks.add(new LinkBean(linkBean));
            }
        }
    }

    /**
     * A null input yields an empty HashSet; otherwise each link becomes a new plain LinkBean.
     */
    public static Set deepCopy(Set links) {
        if (links == null) return new HashSet();
        HashSet retVal = new HashSet();
        for (Iterator iterator = links.iterator(); iterator.hasNext();) {
            LinkBean linkBean = (LinkBean) iterator.next();
            retVal.add(new LinkBean(linkBean));
        }
        return retVal;
    }

    /**
     * A null input yields an empty HashSet; otherwise each link becomes a new LinkRdbmsBean bound
     * to resource.
     */
    public static Set deepCopyRdbms(Set links, AtomResourceBean resource) {
        if (links == null) return new HashSet();
        HashSet retVal = new HashSet();
        for (Iterator iterator = links.iterator(); iterator.hasNext();) {
            LinkBean linkBean = (LinkBean) iterator.next();
            LinkRdbmsBean linkRdbmsBean = new LinkRdbmsBean(linkBean, resource);
            retVal.add(linkRdbmsBean);
        }
        return retVal;
    }
}
