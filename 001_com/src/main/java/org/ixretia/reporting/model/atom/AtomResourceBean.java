/*
 * Base of every entry and feed bean: it keeps the fields they share and converts them to XMLBeans
 * Atom types and to JSON. Subclasses override writeAtom, readAtom and toJson and call the
 * superclass first, so these fields always come before a subclass's own. writeAtom writes only
 * fields that are set, while readAtom replaces every field from the element, turning a missing one
 * into null or an empty collection. The static helpers convert texts, ACLs and dates in both
 * directions and are shared with the subclasses, and dates are always written in UTC.
 */
package org.ixretia.reporting.model.atom;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.xmlbeans.GDate;
import org.ixretia.reporting.model.AclEntryBean;
import org.ixretia.reporting.model.CategoryBean;
import org.ixretia.reporting.model.LinkBean;
import org.ixretia.reporting.model.type.TextBean;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3.x2005.atom.CategoryType;
import org.w3.x2005.atom.CommonType;
import org.w3.x2005.atom.LinkType;
import org.w3.x2005.atom.TextType;

import com.ixretia.x2007.x01.reporting.AclType;

/**
 * A resource of the reporting service as Atom shows it: id, self name (the name in its URL),
 * titles, links, categories, owner, ACL, the caller's effective permissions, published and updated
 * dates. Entries and feeds share these fields; fields Atom has no element for are written as
 * elements of the reporting namespace. The xml:base is used only by the JSON form.
 */
public abstract class AtomResourceBean {

    private String id;
    private String selfName;
    private String owner;
    /**
     * Both sets start empty, but their setters accept null; the copy constructor, writeAtom and
     * toJson each test for null before iterating.
     */
    private Set acl = new HashSet();
    private Set effectivePermissions = new HashSet();
    /**
     * These three lists keep order and duplicates; every setter replaces them with a fresh list
     * from toList, so they are not null after a setter call.
     */
    private List titles = new ArrayList();
    private List links = new ArrayList();
    private List categories = new ArrayList();
    private Date publishedOnDate;
    private Date updatedOnDate;
    /**
     * Not written to Atom and not touched by readAtom, so a value set before fromAtom survives it;
     * only toJson uses it.
     */
    private String xmlBase;

    protected AtomResourceBean() {
    }

    /**
     * Copies every field, as the source's getters give them; the sets and lists are copied, their
     * beans are shared.
     */
    protected AtomResourceBean(AtomResourceBean source) {
        // Scalar and set fields are read through the getters so overriding getters are honoured,
        // while the lists are copied from the fields directly.
        id = source.getId();
        selfName = source.getSelfName();
        owner = source.getOwner();
        // Null stays null; otherwise the new set holds the same AclEntryBean objects as the
        // source.
        acl = source.getAcl() == null ? null : new HashSet(source.getAcl());
        effectivePermissions = source.getEffectivePermissions() == null ? null : new HashSet(source.getEffectivePermissions());
        titles = new ArrayList(source.titles);
        links = new ArrayList(source.links);
        categories = new ArrayList(source.categories);
        publishedOnDate = source.getPublishedOnDate();
        updatedOnDate = source.getUpdatedOnDate();
        xmlBase = source.xmlBase;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSelfName() {
        return selfName;
    }

    public void setSelfName(String selfName) {
        this.selfName = selfName;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * The ACL as a set of AclEntryBean.
     */
    public Set getAcl() {
        return acl;
    }

    public void setAcl(Set acl) {
        this.acl = acl;
    }

    /**
     * The permissions (strings) the current caller holds on the resource.
     */
    public Set getEffectivePermissions() {
        return effectivePermissions;
    }

    public void setEffectivePermissions(Set effectivePermissions) {
        this.effectivePermissions = effectivePermissions;
    }

    /**
     * The first title, or null.
     */
    public TextBean getTitle() {
        // Only the first title is returned even when several exist, one per language for example.
        return titles.isEmpty() ? null : (TextBean) titles.get(0);
    }

    /**
     * Makes the given text the only title.
     */
    public void setTitle(TextBean title) {
        titles = new ArrayList();
        titles.add(title);
    }

    public TextBean[] getTitles() {
        // A new array each call; editing it changes nothing in the bean.
        return (TextBean[]) titles.toArray(new TextBean[titles.size()]);
    }

    public void setTitles(TextBean[] titles) {
        this.titles = toList(titles);
    }

    public Set getTitlesAsSet() {
        return new HashSet(titles);
    }

    public void setTitlesAsSet(Set titles) {
        this.titles = toList(titles);
    }

    public void setLinks(LinkBean[] links) {
        this.links = toList(links);
    }

    public Set getLinksAsSet() {
        // Equal links, as LinkBean defines equality, collapse into one and the order is lost.
        return new HashSet(links);
    }

    public void setLinksAsSet(Set links) {
        this.links = toList(links);
    }

    public int getLinksCount() {
        return links.size();
    }

    public void addLink(LinkBean link) {
        // Appends to the live list, so order of calls is the order written to Atom and JSON.
        links.add(link);
    }

    /**
     * The links with the given relation, in their order; the beans themselves, not copies.
     */
    public LinkBean[] getLinkByRel(String rel) {
        List result = new ArrayList();
        for (Iterator it = links.iterator(); it.hasNext();) {
            LinkBean link = (LinkBean) it.next();
            // rel must be non-null or equals throws NullPointerException; links with a null
            // relation never match.
            if (rel.equals(link.getRel())) {
                result.add(link);
            }
        }
        return (LinkBean[]) result.toArray(new LinkBean[result.size()]);
    }

    /**
     * Removes every link whose relation is one of rels.
     */
    public void stripLinksByRel(String[] rels) {
        // contains uses equals, so a null in rels removes links whose relation is null; removal
        // goes through the iterator so the list can shrink while it is walked.
        List strip = Arrays.asList(rels);
        for (Iterator it = links.iterator(); it.hasNext();) {
            if (strip.contains(((LinkBean) it.next()).getRel())) {
                it.remove();
            }
        }
    }

    /**
     * Replaces the links of the relations in rels by systemLinks. A system link equal to a kept
     * link is not added twice.
     */
    public void setSystemLinks(LinkBean[] systemLinks, String[] rels) {
        // Stripping must come first, or old links of these relations would be kept beside the new
        // ones. Example: links [alternate A, edit B, custom C], rels [edit], system links [edit
        // B2, custom C]; stripping leaves [A, C], B2 is appended and C is skipped as already
        // present, giving [A, C, B2].
        stripLinksByRel(rels);
        for (int i = 0; i < systemLinks.length; i++) {
            if (!links.contains(systemLinks[i])) {
                links.add(systemLinks[i]);
            }
        }
    }

    public CategoryBean[] getCategories() {
        return (CategoryBean[]) categories.toArray(new CategoryBean[categories.size()]);
    }

    public void setCategories(CategoryBean[] categories) {
        this.categories = toList(categories);
    }

    public Set getCategoriesAsSet() {
        return new HashSet(categories);
    }

    public void setCategoriesAsSet(Set categories) {
        this.categories = toList(categories);
    }

    public void setPublished(long published) {
        // The millisecond value is wrapped in a new Date; 0 gives the epoch, not an unset date.
        publishedOnDate = new Date(published);
    }

    public Date getPublishedOnDate() {
        return publishedOnDate;
    }

    public void setPublishedOnDate(Date publishedOnDate) {
        this.publishedOnDate = publishedOnDate;
    }

    /**
     * Milliseconds since the epoch, 0 when unset.
     */
    public long getUpdated() {
        return updatedOnDate == null ? 0 : updatedOnDate.getTime();
    }

    public void setUpdated(long updated) {
        updatedOnDate = new Date(updated);
    }

    public Date getUpdatedOnDate() {
        return updatedOnDate;
    }

    public void setUpdatedOnDate(Date updatedOnDate) {
        this.updatedOnDate = updatedOnDate;
    }

    public void setXmlBase(String xmlBase) {
        this.xmlBase = xmlBase;
    }

    /**
     * The JSON form: the fields of the Atom form, with the xml:base as "xml:base".
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Keys are always present; unset values go in as null, and the link language is written
        // under "hreflang" to match the Atom attribute.
        json.put("xml:base", xmlBase);
        json.put("id", getId());
        json.put("selfName", getSelfName());
        json.put("owner", getOwner());
        json.put("titles", textsToJson(titles));
        JSONArray array = new JSONArray();
        for (Iterator it = links.iterator(); it.hasNext();) {
            LinkBean link = (LinkBean) it.next();
            array.put(new JSONObject().put("rel", link.getRel()).put("type", link.getType())
                    .put("href", link.getHref()).put("hreflang", link.getLang()));
        }
        json.put("links", array);
        array = new JSONArray();
        for (Iterator it = categories.iterator(); it.hasNext();) {
            CategoryBean category = (CategoryBean) it.next();
            array.put(new JSONObject().put("scheme", category.getScheme()).put("term", category.getTerm())
                    .put("label", category.getLabel()));
        }
        json.put("categories", array);
        // A null ACL gives a null value, an empty one an empty array.
        json.put("acl", aclToJson(getAcl()));
        // Each permission becomes an array element; a null set gives a null value.
        json.put("effectivePermissions", getEffectivePermissions() == null ? null : new JSONArray(getEffectivePermissions()));
        json.put("published", dateToString(getPublishedOnDate()));
        json.put("updated", dateToString(getUpdatedOnDate()));
        return json;
    }

    /**
     * Writes the shared fields, as the getters give them, into an entry or a feed.
     */
    protected void writeAtom(CommonType atom, AtomOptions options) {
        // Elements are added in a fixed order: id, titles, links, categories, author, published,
        // updated, self name, ACL, effective permissions.
        String id = getId();
        if (id != null) {
            atom.addId(id);
        }
        textsToAtom(titles, atom, "title");
        for (Iterator it = links.iterator(); it.hasNext();) {
            LinkBean link = (LinkBean) it.next();
            LinkType linkType = atom.addNewLink();
            // Each attribute is set only when non-null, but a link element is added even when all
            // of its values are null.
            if (link.getHref() != null) {
                linkType.setHref(link.getHref());
            }
            if (link.getRel() != null) {
                linkType.setRel(link.getRel());
            }
            if (link.getType() != null) {
                linkType.setType(link.getType());
            }
            if (link.getLang() != null) {
                linkType.setHreflang(link.getLang());
            }
        }
        for (Iterator it = categories.iterator(); it.hasNext();) {
            CategoryBean category = (CategoryBean) it.next();
            CategoryType categoryType = atom.addNewCategory();
            if (category.getScheme() != null) {
                categoryType.setScheme(category.getScheme());
            }
            if (category.getTerm() != null) {
                categoryType.setTerm(category.getTerm());
            }
            if (category.getLabel() != null) {
                categoryType.setLabel(category.getLabel());
            }
        }
        // The owner becomes the name of one author element.
        if (getOwner() != null) {
            atom.addNewAuthor().setName(getOwner());
        }
        if (getPublishedOnDate() != null) {
            atom.addPublished(toCalendar(getPublishedOnDate()));
        }
        if (getUpdatedOnDate() != null) {
            atom.addUpdated(toCalendar(getUpdatedOnDate()));
        }
        if (getSelfName() != null) {
            atom.addSelfName(getSelfName());
        }
        // An empty ACL writes no element, which readAtom reads back as an empty set.
        if (getAcl() != null && !getAcl().isEmpty()) {
            aclToAtom(getAcl(), atom.addNewAcl());
        }
        if (getEffectivePermissions() != null) {
            // Each permission is cast to String, so the set must hold only strings or the write
            // fails with ClassCastException.
            for (Iterator it = getEffectivePermissions().iterator(); it.hasNext();) {
                atom.addEffectivePermission((String) it.next());
            }
        }
    }

    /**
     * Reads the shared fields from an entry or a feed; a field the Atom form lacks becomes unset
     * or empty.
     */
    protected void readAtom(CommonType atom) {
        // For each repeated element only the first is read; the rest are ignored.
        id = atom.sizeOfIdArray() > 0 ? atom.getIdArray(0) : null;
        selfName = atom.sizeOfSelfNameArray() > 0 ? atom.getSelfNameArray(0) : null;
        // The owner is the name of the first author only.
        owner = atom.sizeOfAuthorArray() > 0 ? atom.getAuthorArray(0).getName() : null;
        titles = textsFromAtom(atom.getTitleArray());
        links = new ArrayList();
        LinkType[] linkTypes = atom.getLinkArray();
        for (int i = 0; i < linkTypes.length; i++) {
            links.add(new LinkBean(linkTypes[i].getRel(), linkTypes[i].getType(), linkTypes[i].getHref(), linkTypes[i].getHreflang()));
        }
        categories = new ArrayList();
        CategoryType[] categoryTypes = atom.getCategoryArray();
        for (int i = 0; i < categoryTypes.length; i++) {
            categories.add(new CategoryBean(categoryTypes[i].getScheme(), categoryTypes[i].getTerm(), categoryTypes[i].getLabel()));
        }
        // Only the first ACL element is read; with none the ACL becomes an empty set rather than
        // null.
        acl = atom.sizeOfAclArray() > 0 ? aclFromAtom(atom.getAclArray(0)) : new HashSet();
        // Unlike the ACL, every effective permission element is taken.
        effectivePermissions = new HashSet(Arrays.asList(atom.getEffectivePermissionArray()));
        // The parsed Calendar is turned into a Date, so the time zone it was written in is not
        // kept.
        publishedOnDate = atom.sizeOfPublishedArray() > 0 ? atom.getPublishedArray(0).getTime() : null;
        updatedOnDate = atom.sizeOfUpdatedArray() > 0 ? atom.getUpdatedArray(0).getTime() : null;
    }

    /**
     * Adds each text as an element named title, subtitle or content.
     */
    protected static void textsToAtom(Collection texts, CommonType atom, String element) {
        for (Iterator it = texts.iterator(); it.hasNext();) {
            TextBean text = (TextBean) it.next();
            TextType textType;
            // Any element name other than "title" or "subtitle" yields a content element.
            if ("title".equals(element)) {
                textType = atom.addNewTitle();
            } else if ("subtitle".equals(element)) {
                textType = atom.addNewSubtitle();
            } else {
                textType = atom.addNewContent();
            }
            if (text.getText() != null) {
                textType.setStringValue(text.getText());
            }
            // A type of 0 means unset and writes no type attribute; a positive value is mapped
            // through the generated enum.
            if (text.getType() > 0) {
                textType.setType(TextType.Type.Enum.forInt(text.getType()));
            }
            if (text.getLang() != null) {
                textType.setLang(text.getLang());
            }
        }
    }

    protected static List textsFromAtom(TextType[] textTypes) {
        List texts = new ArrayList();
        for (int i = 0; i < textTypes.length; i++) {
            // An absent type reads back as 0 and an absent language as null, mirroring textsToAtom
            // so a round trip keeps both unset.
            texts.add(new TextBean(textTypes[i].getStringValue(),
                    textTypes[i].isSetType() ? textTypes[i].getType().intValue() : 0,
                    textTypes[i].isSetLang() ? textTypes[i].getLang() : null));
        }
        return texts;
    }

    protected static void aclToAtom(Set acl, AclType aclType) {
        for (Iterator it = acl.iterator(); it.hasNext();) {
            AclEntryBean entry = (AclEntryBean) it.next();
            AclType.Ace ace = aclType.addNewAce();
            if (entry.getPermission() != null) {
                ace.setPermission(entry.getPermission());
            }
            if (entry.getPrincipalName() != null) {
                ace.setPrincipal(entry.getPrincipalName());
            }
            // The principal type is always set, unlike permission and principal, which are skipped
            // when null.
            ace.setPrincipalType(entry.getPrincipalType());
        }
    }

    protected static Set aclFromAtom(AclType aclType) {
        Set acl = new HashSet();
        AclType.Ace[] aces = aclType.getAceArray();
        for (int i = 0; i < aces.length; i++) {
            // Entries equal by AclEntryBean equality collapse into one in the set.
            acl.add(new AclEntryBean(aces[i].getPermission(), aces[i].getPrincipal(), aces[i].getPrincipalType()));
        }
        return acl;
    }

    protected static JSONArray textsToJson(Collection texts) {
        JSONArray array = new JSONArray();
        for (Iterator it = texts.iterator(); it.hasNext();) {
            TextBean text = (TextBean) it.next();
            array.put(new JSONObject().put("text", text.getText()).put("type", text.getType()).put("lang", text.getLang()));
        }
        return array;
    }

    protected static JSONArray aclToJson(Set acl) {
        // Null in, null out, so callers can put the result straight into JSON.
        if (acl == null) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (Iterator it = acl.iterator(); it.hasNext();) {
            AclEntryBean entry = (AclEntryBean) it.next();
            array.put(new JSONObject().put("permission", entry.getPermission())
                    .put("principal", entry.getPrincipalName()).put("principalType", entry.getPrincipalType()));
        }
        return array;
    }

    protected static Calendar toCalendar(Date date) {
        // Fixing the zone to UTC means the written time does not depend on the server's default
        // time zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        return calendar;
    }

    /**
     * The date in the xs:dateTime form Atom uses, or null.
     */
    protected static String dateToString(Date date) {
        return date == null ? null : new GDate(toCalendar(date)).toString();
    }

    protected static List toList(Object[] array) {
        // The extra ArrayList wrapper gives a mutable list independent of the caller's array, so
        // later addLink calls work and changes to the array do not reach the bean.
        return array == null ? new ArrayList() : new ArrayList(Arrays.asList(array));
    }

    protected static List toList(Collection collection) {
        // Same rule for collections: null gives an empty list, otherwise a separate copy.
        return collection == null ? new ArrayList() : new ArrayList(collection);
    }
}
