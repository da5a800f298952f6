/*
 * Checks that a report definition bean written into an Atom entry, serialized to XML text and
 * parsed back comes out with the same fields, and that its JSON form carries them. fill gives the
 * bean a value for every field that assertSameFields compares, including edge cases such as a link
 * without an href and a category with an empty scheme.
 */
package org.ixretia.reporting.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.ixretia.reporting.RptdesignParameterBean;
import org.ixretia.reporting.model.atom.AtomOptions;
import org.ixretia.reporting.model.atom.AtomResourceBean;
import org.ixretia.reporting.model.type.TextBean;
import org.json.JSONObject;
import org.junit.Test;
import org.w3.x2005.atom.EntryDocument;
import org.w3.x2005.atom.TextType;

/**
 * Beans go to Atom, through its text and back unchanged, and to JSON.
 */
public class AtomRoundTripTest {

    /**
     * The published time has a millisecond part of 123 and updated has none; both dates are
     * compared after the round trip.
     */
    private static void fill(AtomResourceBean bean, String id) {
        bean.setId(id);
        bean.setSelfName(id);
        bean.setOwner("alice");
        bean.setTitles(new TextBean[] {new TextBean("Sales", TextType.Type.INT_TEXT, "en"), new TextBean("Ventes", 0, "fr")});
        bean.addLink(new LinkBean("self", "application/atom+xml", "http://h/r/" + id));
        // A link with a null href but with a language, an edge case the Atom form has to keep.
        bean.addLink(new LinkBean("bundle", "text/plain", null, "de"));
        bean.setCategoriesAsSet(new HashSet(Arrays.asList(new CategoryBean[] {
            new CategoryBean("urn:s", "t1", "Label"), new CategoryBean("", "t2", null)})));
        bean.setAcl(new HashSet(Arrays.asList(new AclEntryBean[] {
            new AclEntryBean("read", "staff", 1), new AclEntryBean("write", "bob", 0)})));
        bean.setEffectivePermissions(new HashSet(Arrays.asList(new String[] {"read", "write"})));
        bean.setPublished(1200000000123L);
        bean.setUpdated(1300000000000L);
    }

    /**
     * Titles are compared as ordered lists, so their order must survive; links, categories and ACL
     * entries are compared as sets, where order does not matter.
     */
    private static void assertSameFields(AtomResourceBean expected, AtomResourceBean actual) {
        assertEquals(expected.getId(), actual.getId());
        assertEquals(expected.getSelfName(), actual.getSelfName());
        assertEquals(expected.getOwner(), actual.getOwner());
        assertEquals(Arrays.asList(expected.getTitles()), Arrays.asList(actual.getTitles()));
        assertEquals(expected.getLinksAsSet(), actual.getLinksAsSet());
        assertEquals(expected.getCategoriesAsSet(), actual.getCategoriesAsSet());
        assertEquals(expected.getAcl(), actual.getAcl());
        assertEquals(expected.getEffectivePermissions(), actual.getEffectivePermissions());
        assertEquals(expected.getPublishedOnDate(), actual.getPublishedOnDate());
        assertEquals(expected.getUpdatedOnDate(), actual.getUpdatedOnDate());
    }

    /**
     * Serializing and then reparsing means the bean is read from parsed XML rather than from the
     * object tree it has just filled.
     */
    private static EntryDocument.Entry throughText(EntryDocument document) throws Exception {
        return EntryDocument.Factory.parse(document.toString()).getEntry();
    }

    @Test
    public void definitionWithLinksCategoriesAndAcl() throws Exception {
        ReportDefinitionBean bean = new ReportDefinitionBean();
        fill(bean, "sales");
        bean.setContent(new TextBean("<b>Monthly</b>", TextType.Type.INT_HTML, "en"));
        RptdesignParametersBean parameters = new RptdesignParametersBean();
        RptdesignParameterBean parameter = new RptdesignParameterBean();
        parameter.setName("year");
        parameter.setParameterType("0");
        parameters.addParameter(parameter);
        bean.setRptdesignParameters(parameters);

        EntryDocument document = EntryDocument.Factory.newInstance();
        bean.toAtom(document.addNewEntry(), new AtomOptions(false));
        ReportDefinitionBean back = new ReportDefinitionBean(throughText(document));

        assertSameFields(bean, back);
        assertEquals(Arrays.asList(bean.getContents()), Arrays.asList(back.getContents()));
        // Design parameters are checked through the JSON of the read bean, because
        // assertSameFields does not cover them.
        JSONObject backParameter = back.toJson().getJSONArray("rptdesignParameters").getJSONObject(0);
        assertEquals("year", backParameter.getString("name"));
        assertEquals("0", backParameter.getString("parameterType"));

        // The XML base is set only after the round trip, so it is checked in the JSON alone, under
        // the key xml:base.
        bean.setXmlBase("http://h/r/");
        JSONObject json = bean.toJson();
        assertEquals("http://h/r/", json.getString("xml:base"));
        assertEquals("sales", json.getString("id"));
        // Both ACL entries from fill appear in one JSON array.
        assertEquals(2, json.getJSONArray("acl").length());
    }
}
