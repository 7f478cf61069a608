/*
 * Stand-in for com.apple.eawt.ApplicationEvent of the macOS-only Apple Java extensions: an event
 * of Application, carrying the name of the file to open.
 */
package com.apple.eawt;

import java.util.EventObject;

public class ApplicationEvent extends EventObject {
    private final String filename;

    public ApplicationEvent(Object source, String filename) {
        super(source);
        this.filename = filename;
    }

    public String getFilename() {
        return filename;
    }
}
