package org.ixretia.reporting.persistency;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;

/**
 * Selects resources of a collection feed by their categories and parameters. The entries are
 * combined in AND or OR mode; an entry is a category (scheme and term), a parameter (name and
 * value), either of them negated, or a nested filter with its own mode.
 * <p>
 * A store puts declareJoin and toHQL into its HQL and then binds the values with bindParameters,
 * since the HQL names the values as query parameters.
 */
public class CategoryFilter {

    public static final int MODE_AND = 0;
    public static final int MODE_OR = 1;

    /**
     * Stored categories carry this scheme in place of an empty one.
     */
    private static final String VOID_SCHEME = "void-scheme";

    /**
     * Entity of the report and execution parameters.
     */
    private static final String PARAMETER_ENTITY = "ParameterRdbmsBean";

    private final int mode;
    private final List entries = new ArrayList();
    private String categoryEntity;

    /**
     * The values named by the last toHQL, by parameter name.
     */
    private final Map values = new LinkedHashMap();

    public CategoryFilter(int mode) {
        this.mode = mode;
    }

    /**
     * A null scheme matches the term in any scheme.
     */
    public void addCategoryEntry(String scheme, String term) {
        entries.add(new Entry(Entry.CATEGORY, scheme, term, false));
    }

    public void addNegatedCategoryEntry(String scheme, String term) {
        entries.add(new Entry(Entry.CATEGORY, scheme, term, true));
    }

    public void addParameterEntry(String name, String value) {
        entries.add(new Entry(Entry.PARAMETER, name, value, false));
    }

    public void addNegatedParameterEntry(String name, String value) {
        entries.add(new Entry(Entry.PARAMETER, name, value, true));
    }

    public void addNestedFilter(CategoryFilter filter) {
        Entry entry = new Entry(Entry.NESTED, null, null, false);
        entry.nested = filter;
        entries.add(entry);
    }

    /**
     * A nested filter that a resource must not pass.
     */
    public void addNegatedNestedFilter(CategoryFilter filter) {
        Entry entry = new Entry(Entry.NESTED, null, null, true);
        entry.nested = filter;
        entries.add(entry);
    }

    public List getEntries() {
        return entries;
    }

    /**
     * Takes over entries of another filter, which then count in this filter's mode.
     */
    public void addEntries(List entries) {
        this.entries.addAll(entries);
    }

    /**
     * Names the entity holding the categories of the queried resources. The conditions of toHQL
     * are subqueries on that entity, so nothing needs joining into the outer query, and a resource
     * without categories still matches a negated entry; the returned piece is empty.
     */
    public String declareJoin(String entity, String alias) {
        categoryEntity = entity;
        return "";
    }

    /**
     * The condition that a resource, whose identifier the outer query calls idProperty, passes
     * this filter. Parameter entries look at the parameters of documents and executions. An empty
     * AND filter passes every resource, an empty OR filter none.
     */
    public String toHQL(String idProperty, String alias) {
        values.clear();
        return toHQL(idProperty, alias, categoryEntity, values);
    }

    private String toHQL(String idProperty, String alias, String entity, Map values) {
        if (entries.isEmpty()) {
            return mode == MODE_AND ? "1=1" : "1=0";
        }
        StringBuilder hql = new StringBuilder("(");
        for (Iterator i = entries.iterator(); i.hasNext();) {
            Entry entry = (Entry) i.next();
            if (entry.negated) {
                hql.append("not ");
            }
            if (entry.kind == Entry.NESTED) {
                hql.append(entry.nested.toHQL(idProperty, alias, entity, values));
            } else {
                String name = name(values, entry.second);
                if (entry.kind == Entry.CATEGORY) {
                    hql.append("exists (select ").append(alias).append(".resourceId from ").append(entity)
                            .append(" ").append(alias).append(" where ").append(alias).append(".resourceId=")
                            .append(idProperty).append(" and ").append(alias).append(".term=:").append(name);
                    if (entry.first != null) {
                        String scheme = entry.first.length() == 0 ? VOID_SCHEME : entry.first;
                        hql.append(" and ").append(alias).append(".scheme=:").append(name(values, scheme));
                    }
                } else {
                    hql.append("exists (select ").append(alias).append(".resourceId from ").append(PARAMETER_ENTITY)
                            .append(" ").append(alias).append(" where ").append(alias).append(".resourceId=")
                            .append(idProperty).append(" and ").append(alias).append(".value=:").append(name)
                            .append(" and ").append(alias).append(".key=:").append(name(values, entry.first));
                }
                hql.append(")");
            }
            if (i.hasNext()) {
                hql.append(mode == MODE_AND ? " and " : " or ");
            }
        }
        return hql.append(")").toString();
    }

    /**
     * Keeps the value under a new parameter name and returns the name.
     */
    private static String name(Map values, String value) {
        String name = "cf" + values.size();
        values.put(name, value);
        return name;
    }

    /**
     * Binds the values named by the last toHQL on the query created from its HQL.
     */
    public void bindParameters(Query query) {
        for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
            Map.Entry value = (Map.Entry) i.next();
            query.setString((String) value.getKey(), (String) value.getValue());
        }
    }

    /**
     * One entry: a category (first is the scheme, second the term), a parameter (first is the
     * name, second the value) or a nested filter.
     */
    static class Entry {
        static final int CATEGORY = 0;
        static final int PARAMETER = 1;
        static final int NESTED = 2;

        final int kind;
        final String first;
        final String second;
        final boolean negated;
        CategoryFilter nested;

        Entry(int kind, String first, String second, boolean negated) {
            this.kind = kind;
            this.first = first;
            this.second = second;
            this.negated = negated;
        }
    }
}
