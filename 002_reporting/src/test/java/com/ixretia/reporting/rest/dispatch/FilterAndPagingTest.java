/*
 * Checks the query parsing and paging links of RestServletErrorDispatcher. A filter parsed from
 * the query parameter is compared with one built by hand: both are rendered through hql to text
 * with their bound values, and the two texts are compared. Malformed queries have to fail with a
 * message that shows the query. The paging test sets start, size and total and checks the first,
 * next, previous and last links, which repeat the other request parameters.
 */
package com.ixretia.reporting.rest.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixretia.reporting.rest.RestConfiguration;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.hibernate.Query;
import org.junit.Before;
import org.junit.Test;
import org.ixretia.reporting.ReportingException;
import org.ixretia.reporting.model.LinkBean;
import org.ixretia.reporting.model.ReportDefinitionsCollectionBean;
import org.ixretia.reporting.persistency.CategoryFilter;
import org.springframework.mock.web.MockHttpServletRequest;

public class FilterAndPagingTest {

    private final RestServletErrorDispatcher dispatcher = new RestServletErrorDispatcher();

    private MockHttpServletRequest request;

    @Before
    public void setUp() {
        dispatcher.setRestConfiguration(new RestConfiguration());
        request = new MockHttpServletRequest("GET", "/soa/reporting/rest/reports");
    }

    /**
     * The filter's HQL with the values it binds, which tells two filters apart.
     */
    private static String hql(CategoryFilter filter) {
        // Both the parsed and the expected filter are rendered with the same join alias and id
        // path, so filters that are the same produce the same text.
        filter.declareJoin("CategoryRdbmsBean", "c");
        final StringBuilder result = new StringBuilder(filter.toHQL("r.id", "c"));
        // The proxy Query appends every call's first two arguments as " name=value" and returns
        // itself, so chained binding calls keep going and record each value in order.
        filter.bindParameters((Query) Proxy.newProxyInstance(Query.class.getClassLoader(), new Class[] {Query.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        result.append(' ').append(args[0]).append('=').append(args[1]);
                        return proxy;
                    }
                }));
        return result.toString();
    }

    private String parseQuery(String query) {
        request.setParameter("query", query);
        return hql(dispatcher.parsePagingAndCategoryFilterParameters(request).getCategoryFilter());
    }

    @Test
    public void queryGrammar() {
        CategoryFilter and = new CategoryFilter(CategoryFilter.MODE_AND);
        and.addCategoryEntry(null, "b");
        and.addNegatedCategoryEntry(null, "c");
        CategoryFilter expected = new CategoryFilter(CategoryFilter.MODE_OR);
        expected.addCategoryEntry(null, "a");
        expected.addNestedFilter(and);
        // "and" binds tighter than "or", and keywords match in any case, so this is an OR of a
        // with the nested AND of b and not c.
        assertEquals(hql(expected), parseQuery("a OR b and not c"));

        CategoryFilter or = new CategoryFilter(CategoryFilter.MODE_OR);
        or.addCategoryEntry("http://x/s", "t");
        or.addParameterEntry("x", "y");
        expected = new CategoryFilter(CategoryFilter.MODE_AND);
        expected.addNestedFilter(or);
        expected.addNegatedParameterEntry("n", "v w");
        // The parentheses become a nested OR, the {scheme} stays with its term, the quoted value
        // keeps its space, and "not" before name=value gives a negated parameter entry.
        assertEquals(hql(expected), parseQuery("({http://x/s}t or x=y) and not n=\"v w\""));

        expected = new CategoryFilter(CategoryFilter.MODE_OR);
        expected.addCategoryEntry(null, "a");
        // The parser adds an OR to a lone term, so even "a" comes back as an OR filter with one
        // entry.
        assertEquals(hql(expected), parseQuery("a"));

        CategoryFilter group = new CategoryFilter(CategoryFilter.MODE_OR);
        group.addCategoryEntry(null, "a");
        group.addCategoryEntry(null, "b");
        expected = new CategoryFilter(CategoryFilter.MODE_AND);
        expected.addCategoryEntry(null, "c");
        expected.addNegatedNestedFilter(group);
        // "not" before a group negates the nested filter as a whole instead of each of its
        // entries.
        assertEquals(hql(expected), parseQuery("c and not (a or b)"));

        // The errors are: two terms with no operator, an unclosed parenthesis, "and" with no right
        // operand, and "not" with nothing to negate.
        String[] malformed = {"a b", "(a", "a and", "not"};
        for (int i = 0; i < malformed.length; i++) {
            try {
                parseQuery(malformed[i]);
                fail(malformed[i]);
            } catch (ReportingException e) {
                assertEquals("Invalid query: " + malformed[i], e.getLocalizedMessage());
            }
        }
    }

    @Test
    public void pagingLinks() {
        // Pages of 10 starting at 10, with 30 results, so first and previous start at 0 and next
        // and last start at 20.
        request.setParameter("start-index", "10");
        request.setParameter("max-results", "10");
        request.setParameter("category", "x");
        request.setParameter("query", "x or y");
        ReportDefinitionsCollectionBean bean = new ReportDefinitionsCollectionBean();
        dispatcher.setPagingFields(bean, dispatcher.parsePagingAndCategoryFilterParameters(request));
        // The total is set after the paging fields and before the links, because the links are
        // computed from it.
        bean.setTotalResults(30);
        dispatcher.setPagingLinks(request, bean, "http://h/rest/reports/");

        String[] rels = {"first", "next", "previous", "last"};
        int[] starts = {0, 20, 0, 20};
        for (int i = 0; i < rels.length; i++) {
            LinkBean[] links = bean.getLinkByRel(rels[i]);
            assertEquals(rels[i], 1, links.length);
            // Every link repeats category and query in order, with the space in the query encoded
            // as "+".
            assertEquals("http://h/rest/reports/?start-index=" + starts[i] + "&max-results=10&category=x&query=x+or+y",
                    links[0].getHref());
        }

        // The same bean keeps its total of 30. With max-results 0 no "last" link is made, and the
        // link from the first call is not kept.
        request.setParameter("max-results", "0");
        dispatcher.setPagingFields(bean, dispatcher.parsePagingAndCategoryFilterParameters(request));
        dispatcher.setPagingLinks(request, bean, "http://h/rest/reports/");
        assertEquals(0, bean.getLinkByRel("last").length);
    }
}
