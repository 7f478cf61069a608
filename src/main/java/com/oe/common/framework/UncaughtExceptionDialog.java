/*
 * Builds an error alert for a throwable and shows it on the JavaFX application thread, switching
 * there with runLater when called from elsewhere. The alert carries the message, an expandable
 * stack trace and a send button. Choosing the button hands the throwable to the reporter on a
 * daemon background thread, so the UI never waits on the network.
 */
package com.oe.common.framework;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Error dialog for an uncaught exception. Shows the message with the stack trace as details and
 * offers to send the error through the {@link UncaughtExceptionReporter}. May be created and
 * shown from any thread.
 */
public class UncaughtExceptionDialog {
    private static final Logger log = LoggerFactory.getLogger(UncaughtExceptionDialog.class);

    private final String title;
    private final String header;
    private final String msg;
    private final UncaughtExceptionReporter reporter;
    private final Throwable error;

    public UncaughtExceptionDialog(String title, String header, String msg, UncaughtExceptionReporter reporter, Throwable e) {
        this.title = title;
        this.header = header;
        this.msg = msg;
        this.reporter = reporter;
        this.error = e;
    }

    public void show() {
        // Alerts must be built and shown on the FX thread. From any other thread, the whole build
        // is deferred to it.
        if (Platform.isFxApplicationThread()) {
            build().show();
        } else {
            Platform.runLater(() -> build().show());
        }
    }

    private Alert build() {
        // Alert.getResult later returns this exact instance when the button is chosen, and the
        // hidden handler compares against it.
        ButtonType send = new ButtonType("Send Report", ButtonBar.ButtonData.OK_DONE);
        Alert alert = new Alert(Alert.AlertType.ERROR, msg, send, ButtonType.CLOSE);
        alert.setTitle(title);
        alert.setHeaderText(header);

        StringWriter trace = new StringWriter();
        // The full trace, including causes, is printed into a string for the read-only details
        // pane.
        error.printStackTrace(new PrintWriter(trace));
        TextArea details = new TextArea(trace.toString());
        details.setEditable(false);
        details.setWrapText(false);
        details.setPrefRowCount(15);
        alert.getDialogPane().setExpandableContent(details);

        // Without a reporter (e.g. it failed to start) the error can't be sent.
        alert.getDialogPane().lookupButton(send).setDisable(reporter == null);
        // This runs whenever the dialog closes, by any button or by the window's close control.
        // Only a close through the send button with a reporter present starts a report.
        alert.setOnHidden(event -> {
            if (alert.getResult() == send && reporter != null) {
                Thread sender = new Thread(() -> {
                    try {
                        reporter.report(error);
                    } catch (Exception ex) {
                        log.error("Sending the error report failed", ex);
                    }
                }, "error-report");
                // The thread is a daemon, so a slow or hanging report does not keep the JVM alive
                // at exit.
                sender.setDaemon(true);
                sender.start();
            }
        });
        return alert;
    }
}
