package org.ixretia.reporting.persistency;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A stream of stored content together with the MIME type of that content.
 */
public class TypedInputStream extends FilterInputStream {

    private final String mime;

    public TypedInputStream(String mime, InputStream stream) {
        super(stream);
        this.mime = mime;
    }

    public String getMime() {
        return mime;
    }
}
