package com.ixretia.reporting.persistency.rdbms.beans;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.ixretia.reporting.model.atom.AtomResourceBean;
import org.ixretia.reporting.model.type.TextBean;

public class TextRdbmsBean extends TextBean {

    Long idf;
    AtomResourceBean resource;

    /**
     * Default constructor
     */
    public TextRdbmsBean() {

    }

    /**
     * Constructor.
     * Copies given text bean and assigns the resource bean.
     *
     * @param text Text bean
     * @param resource Resource bean
     */
    public TextRdbmsBean(TextBean text, AtomResourceBean resource) {
        // The idf is not copied; it stays null until setIdf is called.
        super(text);
        this.setResource(resource);
    }

    /**
     * Converter to REST API layer
     *
     * @return Plain text bean with the same text, type and language
     */
    public TextBean toRESTLayer() {
        // The result has no idf or resource, only text, type and language.
        return new TextBean(getText(), getType(), getLang());
    }

    /**
     * Returns owning resource
     *
     * @return Resource bean
     */
    public AtomResourceBean getResource() {
        return resource;
    }

    /**
     * Sets owning resource
     *
     * @param resource Resource bean
     */
    public void setResource(AtomResourceBean resource) {
        this.resource = resource;
    }


    /**
     * Returns record's id field for Db implementation.
     *
     * @return Id in database
     */
    public Long getIdf() {
        return idf;
    }

    /**
     * Setts record's id field for Db implementation.
     *
     * @param idf Id in database
     */
    public void setIdf(Long idf) {
        this.idf = idf;
    }

    /**
     * Synchronizes source set of TextBeans to dao one.
     * Deletes all texts not included into source set, add all
     * local ones that were not present in dao set.
     *
     * @param daoSet Dao set of beans.
     * @param localSet Source set of beans.
     * @param res Resource bean whose beans are synced.
     */
    public static void synchronize(Set daoSet, Set localSet, AtomResourceBean res) {

        //delete nonexisting from db
        for (Iterator iter = daoSet.iterator(); iter.hasNext();) {
            TextBean daoBean = (TextBean) iter.next();
            // Membership is decided by the beans' equals, so a dao entry that matches a local one
            // is kept as the same instance, together with its idf and resource.
            if (!localSet.contains(daoBean)) {
                // Removing through the iterator avoids a ConcurrentModificationException for the
                // standard set implementations.
                iter.remove();
            }
        }

        //add missing from db
        for (Iterator iterator = localSet.iterator(); iterator.hasNext();) {
            TextBean localBean = (TextBean) iterator.next();
            if (!daoSet.contains(localBean)) {
                // Only texts missing from daoSet are wrapped, so each new entry gets res as its
                // owner and a null idf.
                daoSet.add(new TextRdbmsBean(localBean, res));
            }

        }
    }

    public static void synchronize(Set daoSet, Set localSet) {

        //delete nonexisting from db
        for (Iterator iter = daoSet.iterator(); iter.hasNext();) {
            TextBean daoBean = (TextBean) iter.next();
            if (!localSet.contains(daoBean)) {
                iter.remove();
            }
        }

        //add missing from db
        for (Iterator iterator = localSet.iterator(); iterator.hasNext();) {
            TextBean localBean = (TextBean) iterator.next();
            if (!daoSet.contains(localBean)) {
                // Unlike the three-argument overload, added entries are plain TextBean copies with
                // no resource or idf.
                daoSet.add(new TextBean(localBean));
            }

        }
    }

    /**
     * Creates deep copy of set of text Bean and returns new hash set.
     * 
     * @param source Source text beans to copy.
     *
     * @return Hash set with deep copy of data in source.
     */
    public static Set deepCopy(Set source) {
        if (source == null) {
            // A null source gives an empty set, so callers never receive null.
            return new HashSet();
        }

        HashSet textSet = new HashSet();
        for (Iterator i = source.iterator(); i.hasNext();) {
            TextBean textBean = (TextBean) i.next();
            // Beans that compare equal collapse into one entry in the HashSet.
            textSet.add(new TextBean(textBean));
        }

        return textSet;
    }

    /**
     * Creates deep copy of set of text Bean and returns new hash set.
     * 
     * @param source Source text beans to copy.
     *
     * @return Hash set with deep copy of data in source.
     */
    public static Set deepCopyRdbms(Set source, AtomResourceBean resource) {
        if (source == null) {
            return new HashSet();
        }

        Set textSet = new HashSet();

        for (Iterator i = source.iterator(); i.hasNext();) {
            TextBean textBean = (TextBean) i.next();
            TextRdbmsBean newOne = new TextRdbmsBean(textBean, resource);
            textSet.add(newOne);
        }
        return textSet;
    }
    }
