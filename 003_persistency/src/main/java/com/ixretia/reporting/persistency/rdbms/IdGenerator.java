/*
 * Produces IDs as the absolute value of a random long from one shared Random, returned either as a
 * decimal string or as a Long.
 */
package com.ixretia.reporting.persistency.rdbms;

import java.util.Random;

/**
 * Generates random numeric IDs.
 *
 */
public class IdGenerator {
    static Random r = new Random();

    public static String getID() {
        return "" + Math.abs(r.nextLong());
    }

    public static Long getIDNumber() {
        return new Long(Math.abs(r.nextLong()));
    }

}
