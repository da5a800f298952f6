/*
 * Base of the feed beans: a subclass stores its own entry type and exposes it through getEntries
 * and setEntries, while this class handles the feed itself. toAtom creates the feed element,
 * writes the shared fields, subtitles and the three paging numbers, then one entry per bean.
 * fromAtom reads those feed fields first and then passes the raw entry array to setEntries, which
 * builds the typed beans. The paging numbers are plain ints that default to 0 when unset or
 * absent.
 */
package org.ixretia.reporting.model.atom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.ixretia.reporting.model.type.TextBean;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3.x2005.atom.CommonType;
import org.w3.x2005.atom.EntryDocument;
import org.w3.x2005.atom.FeedDocument;

/**
 * A collection shown as an Atom feed: the shared fields, subtitles, the paging fields and its
 * entries.
 */
public abstract class AtomCollectionBean extends AtomResourceBean {

    /**
     * Never null: both setters go through toList, which turns a null argument into an empty list.
     */
    private List subtitles = new ArrayList();
    private int startIndex;
    private int maxResults;
    private int totalResults;

    protected AtomCollectionBean() {
    }

    protected AtomCollectionBean(AtomCollectionBean source) {
        super(source);
        // The entries are not copied here; a subclass copy constructor copies its own entry array.
        subtitles = new ArrayList(source.subtitles);
        startIndex = source.startIndex;
        maxResults = source.maxResults;
        totalResults = source.totalResults;
    }

    /**
     * The entries of the feed; null or empty when there are none.
     */
    protected abstract AtomDocumentBean[] getEntries();

    /**
     * Sets the entries from those of a feed.
     */
    protected abstract void setEntries(EntryDocument.Entry[] entries);

    /**
     * Makes the given text the only subtitle.
     */
    public void setSubtitle(TextBean subtitle) {
        subtitles = new ArrayList();
        subtitles.add(subtitle);
    }

    public void setSubtitles(TextBean[] subtitles) {
        this.subtitles = toList(subtitles);
    }

    public Set getSubtitlesAsSet() {
        // A new set each call, so order and duplicate subtitles are lost and changes to it do not
        // reach the bean.
        return new HashSet(subtitles);
    }

    public void setSubtitlesAsSet(Set subtitles) {
        this.subtitles = toList(subtitles);
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public int getTotalResults() {
        return totalResults;
    }

    public void setTotalResults(int totalResults) {
        this.totalResults = totalResults;
    }

    public void toAtom(FeedDocument feed) {
        // AtomOptions(false) asks for the full form, the only form the beans write.
        toAtom(feed, new AtomOptions(false));
    }

    /**
     * Adds the feed to the document, with one entry per entry bean.
     */
    public void toAtom(FeedDocument feed, AtomOptions options) {
        FeedDocument.Feed atom = feed.addNewFeed();
        // Feed-level elements are written before any entry is added, so they come first in the
        // feed.
        writeAtom(atom, options);
        AtomDocumentBean[] entries = getEntries();
        // A null entry array writes a feed without entries instead of failing.
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                entries[i].toAtom(atom.addNewEntry(), options);
            }
        }
    }

    public void fromAtom(FeedDocument feed) {
        // Fields are read before the entries, so setEntries sees a bean whose feed fields are
        // already filled.
        readAtom(feed.getFeed());
        setEntries(feed.getFeed().getEntryArray());
    }

    protected void writeAtom(CommonType atom, AtomOptions options) {
        super.writeAtom(atom, options);
        textsToAtom(subtitles, atom, "subtitle");
        // The paging numbers are written even when 0, so a feed always carries all three.
        atom.addStartIndex(startIndex);
        atom.addMaxResults(maxResults);
        atom.addTotalResults(totalResults);
    }

    protected void readAtom(CommonType atom) {
        super.readAtom(atom);
        subtitles = textsFromAtom(atom.getSubtitleArray());
        // Only the first element of each paging number is read; a missing one reads as 0, the same
        // as an unset field.
        startIndex = atom.sizeOfStartIndexArray() > 0 ? atom.getStartIndexArray(0) : 0;
        maxResults = atom.sizeOfMaxResultsArray() > 0 ? atom.getMaxResultsArray(0) : 0;
        totalResults = atom.sizeOfTotalResultsArray() > 0 ? atom.getTotalResultsArray(0) : 0;
    }

    /**
     * The JSON form with the paging fields and the entries under "entries".
     */
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        json.put("subtitles", textsToJson(subtitles));
        json.put("startIndex", startIndex);
        json.put("maxResults", maxResults);
        json.put("totalResults", totalResults);
        // The "entries" key always holds an array, empty when getEntries returns null or nothing;
        // each entry renders through its own overridden toJson.
        JSONArray array = new JSONArray();
        AtomDocumentBean[] entries = getEntries();
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                array.put(entries[i].toJson());
            }
        }
        json.put("entries", array);
        return json;
    }
}
