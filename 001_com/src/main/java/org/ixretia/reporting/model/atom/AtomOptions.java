package org.ixretia.reporting.model.atom;

/**
 * Options of the Atom form a bean writes.
 */
public class AtomOptions {

    private final boolean summary;

    /**
     * @param summary true writes entries with their id, titles and links only; false writes every
     *            field
     */
    public AtomOptions(boolean summary) {
        this.summary = summary;
    }

    public boolean isSummary() {
        return summary;
    }
}
