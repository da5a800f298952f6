package com.ixretia.reporting.persistency.rdbms.beans;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.ixretia.reporting.model.atom.AtomResourceBean;

/**
 * One report or execution parameter (key and value) of its owning document or execution. Two
 * parameters are equal when key and value are.
 */
public class ParameterRdbmsBean {
    private Long idf;
    private String key;
    private String value;
    private AtomResourceBean resource;

    public ParameterRdbmsBean() {
    }

    public ParameterRdbmsBean(String key, String value, AtomResourceBean resource) {
        this.key = key;
        this.value = value;
        this.resource = resource;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * One parameter of the resource per map entry; keys and values must be strings.
     */
    public static Set fromMap(Map parameters, AtomResourceBean resource) {
        Set result = new HashSet();
        for (Iterator iterator = parameters.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            result.add(new ParameterRdbmsBean((String) entry.getKey(), (String) entry.getValue(), resource));
        }
        return result;
    }

    /**
     * Makes daoSet hold the same parameters as localSet: the ones missing from localSet are
     * removed, the new ones are added bound to resource, and the kept ones stay as they are.
     */
    public static void synchronize(Set daoSet, Set localSet, AtomResourceBean resource) {
        for (Iterator iterator = daoSet.iterator(); iterator.hasNext();) {
            if (!localSet.contains(iterator.next())) {
                iterator.remove();
            }
        }
        for (Iterator iterator = localSet.iterator(); iterator.hasNext();) {
            ParameterRdbmsBean parameter = (ParameterRdbmsBean) iterator.next();
            if (!daoSet.contains(parameter)) {
                daoSet.add(new ParameterRdbmsBean(parameter.getKey(), parameter.getValue(), resource));
            }
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof ParameterRdbmsBean)) {
            return false;
        }
        ParameterRdbmsBean that = (ParameterRdbmsBean) o;
        return (key == null ? that.key == null : key.equals(that.key))
                && (value == null ? that.value == null : value.equals(that.value));
    }

    public int hashCode() {
        return (key == null ? 0 : key.hashCode()) * 31 + (value == null ? 0 : value.hashCode());
    }
}
