package org.ixretia.reporting.rendering;

/**
 * A format the rendering service produces.
 */
public class RendererInfo {

    private final String mimeType;

    public RendererInfo(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMIMEType() {
        return mimeType;
    }
}
