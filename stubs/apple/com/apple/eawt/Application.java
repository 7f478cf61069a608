/*
 * Stand-in for com.apple.eawt.Application of the macOS-only Apple Java extensions, which the JDK no
 * longer ships. It maps the members the program calls onto java.awt.Desktop and java.awt.Taskbar.
 * The program calls it only when running on a Mac.
 */
package com.apple.eawt;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.Taskbar;
import java.io.File;

public class Application {
    private static Application application;

    public static synchronized Application getApplication() {
        if (application == null) {
            application = new Application();
        }
        return application;
    }

    /** Passes every file the system asks the program to open to the listener's handleOpenFile. */
    public void addApplicationListener(ApplicationAdapter listener) {
        // Unlike Apple's class, only open-file requests reach the listener, and a later call
        // replaces the earlier handler.
        Desktop.getDesktop().setOpenFileHandler(event -> {
            for (File file : event.getFiles()) {
                listener.handleOpenFile(new ApplicationEvent(this, file.getAbsolutePath()));
            }
        });
    }

    public void setDockIconImage(Image image) {
        Taskbar.getTaskbar().setIconImage(image);
    }
}
