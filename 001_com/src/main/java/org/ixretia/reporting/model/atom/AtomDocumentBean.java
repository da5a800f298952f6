package org.ixretia.reporting.model.atom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.ixretia.reporting.model.CategoryBean;
import org.ixretia.reporting.model.type.TextBean;
import org.json.JSONObject;
import org.w3.x2005.atom.CommonType;
import org.w3.x2005.atom.EntryDocument;

/**
 * A resource shown as an Atom entry; it adds the contents to the shared fields. Documents and
 * executions carry their execution status as a category of the scheme EXECUTION_STATUS_SCHEME.
 */
public abstract class AtomDocumentBean extends AtomResourceBean {

    /**
     * Scheme of the execution status category.
     */
    public static final String EXECUTION_STATUS_SCHEME = "urn:com:ixretia:reporting:execution:status";

    /**
     * Status terms by execution state: 1 queued, 2 running, 3 finished, 4 failed.
     */
    public static final String[] EXECUTION_STATUS_TERMS = {null, "queued", "running", "finished", "failed"};

    private List contents = new ArrayList();

    protected AtomDocumentBean() {
    }

    protected AtomDocumentBean(AtomDocumentBean source) {
        super(source);
        contents = new ArrayList(source.contents);
    }

    /**
     * Makes the given text the only content.
     */
    public void setContent(TextBean content) {
        contents = new ArrayList();
        contents.add(content);
    }

    public TextBean[] getContents() {
        return (TextBean[]) contents.toArray(new TextBean[contents.size()]);
    }

    public void setContents(TextBean[] contents) {
        this.contents = toList(contents);
    }

    public Set getContentsAsSet() {
        return new HashSet(contents);
    }

    public void setContentsAsSet(Set contents) {
        this.contents = toList(contents);
    }

    /**
     * The execution status category, or null.
     */
    public CategoryBean getExecutionStatus() {
        CategoryBean[] categories = getCategories();
        for (int i = 0; i < categories.length; i++) {
            if (EXECUTION_STATUS_SCHEME.equals(categories[i].getScheme())) {
                return categories[i];
            }
        }
        return null;
    }

    /**
     * Replaces the execution status category by the one of the state (1 to 4).
     */
    public void setExecutionState(int state) {
        Set categories = getCategoriesAsSet();
        categories.remove(getExecutionStatus());
        categories.add(new CategoryBean(EXECUTION_STATUS_SCHEME, EXECUTION_STATUS_TERMS[state], null));
        setCategoriesAsSet(categories);
    }

    public boolean isExecutionFinished() {
        CategoryBean status = getExecutionStatus();
        return status != null && EXECUTION_STATUS_TERMS[3].equals(status.getTerm());
    }

    public void toAtom(EntryDocument.Entry entry) {
        toAtom(entry, new AtomOptions(false));
    }

    public void toAtom(EntryDocument.Entry entry, AtomOptions options) {
        writeAtom(entry, options);
    }

    public void fromAtom(EntryDocument.Entry entry) {
        readAtom(entry);
    }

    protected void writeAtom(CommonType atom, AtomOptions options) {
        super.writeAtom(atom, options);
        textsToAtom(contents, atom, "content");
    }

    protected void readAtom(CommonType atom) {
        super.readAtom(atom);
        contents = textsFromAtom(atom.getContentArray());
    }

    public JSONObject toJson() {
        JSONObject json = super.toJson();
        json.put("contents", textsToJson(contents));
        return json;
    }
}
