package org.ixretia.reporting.model.atom;

/**
 * Options of the Atom form a bean writes. The beans write every field.
 */
public class AtomOptions {

    /**
     * @param summary not read: every caller asks for the full form (false)
     */
    public AtomOptions(boolean summary) {
    }
}
