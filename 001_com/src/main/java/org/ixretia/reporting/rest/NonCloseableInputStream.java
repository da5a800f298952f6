package org.ixretia.reporting.rest;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Lets a parser read a stream without closing it; its owner closes the stream.
 */
public class NonCloseableInputStream extends FilterInputStream {

    public NonCloseableInputStream(InputStream in) {
        super(in);
    }

    /**
     * Does nothing.
     */
    public void close() {
    }
}
