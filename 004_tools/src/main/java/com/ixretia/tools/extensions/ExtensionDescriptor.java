package com.ixretia.tools.extensions;

/**
 * One installed extension, as listed by an {@link ExtensionManager}.
 */
public interface ExtensionDescriptor {
}
