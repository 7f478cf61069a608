/*
 * Stand-in for com.apple.eawt.ApplicationAdapter of the macOS-only Apple Java extensions: the
 * listener of Application events, of which the program implements handleOpenFile.
 */
package com.apple.eawt;

/**
 * Abstract here, unlike Apple's class, which gave every handler an empty body.
 */
public abstract class ApplicationAdapter {

    public abstract void handleOpenFile(ApplicationEvent event);
}
