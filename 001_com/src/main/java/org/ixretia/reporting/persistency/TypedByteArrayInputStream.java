package org.ixretia.reporting.persistency;

import java.io.ByteArrayInputStream;

/**
 * Typed content already held in memory, so it can be read after the transaction that loaded it
 * has ended.
 */
public class TypedByteArrayInputStream extends TypedInputStream {

    public TypedByteArrayInputStream(ByteArrayInputStream stream, String mime) {
        super(mime, stream);
    }

    public ByteArrayInputStream getStream() {
        return (ByteArrayInputStream) in;
    }
}
