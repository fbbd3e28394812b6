package org.pelbelix;

import java.io.InputStream;

/**
 * Resource access shared by the game classes.
 */
public final class MIDletBridge {

    private MIDletBridge() {
    }

    /**
     * Opens the named resource through the class loader of the given class; null when it is
     * missing.
     */
    public static InputStream getResourceAsStream(Class c, String name) {
        return c.getResourceAsStream(name);
    }
}
