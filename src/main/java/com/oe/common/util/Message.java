/*
 * Builds JavaFX alerts for information, errors, confirmations and yes/no/cancel questions and
 * shows them modally. Every public method wraps its dialog in onFx, which runs it at once on the
 * FX thread or queues it there and blocks the caller until the user closes it. dialog sets up each
 * alert the same way: owner taken from the focused window, resizable, and an expandable stack
 * trace when a throwable is given.
 */
package com.oe.common.util;

import com.oe.common.bundles.Res;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.stage.Window;

/**
 * Standard modal dialogs. May be called from any thread: off the FX thread the dialog is shown
 * on it and the caller waits for the answer.
 */
public class Message {

    public static void info(String title, String msg) {
        info(title, null, msg);
    }

    public static void info(String title, String header, String msg) {
        onFx(() -> dialog(Alert.AlertType.INFORMATION, title, header, msg, null).showAndWait());
    }

    public static void error(String msg) {
        error(Res.get("message.title.error"), null, msg);
    }

    public static void error(String title, String msg) {
        error(title, null, msg);
    }

    public static void error(String title, String header, String msg) {
        onFx(() -> dialog(Alert.AlertType.ERROR, title, header, msg, null).showAndWait());
    }

    /** Shows msg with the failed task's exception. */
    public static void error(Worker<?> failedTask, String msg) {
        Throwable t = failedTask.getException();
        // The body text is the exception message, or its toString when the message is null, or
        // empty when the task recorded no exception.
        String text = t == null ? "" : (t.getMessage() == null ? t.toString() : t.getMessage());
        onFx(() -> dialog(Alert.AlertType.ERROR, Res.get("message.title.error"),
                msg == null || msg.isEmpty() ? null : msg, text, t).showAndWait());
    }

    public static void exception(String msg, Throwable t) {
        // t must be non-null; the body is its message or, when that is null, its toString, and msg
        // becomes the header only when it is non-empty.
        String text = t.getMessage() == null ? t.toString() : t.getMessage();
        onFx(() -> dialog(Alert.AlertType.ERROR, Res.get("message.title.error"),
                msg == null || msg.isEmpty() ? null : msg, text, t).showAndWait());
    }

    public static boolean confirm(String title, String msg) {
        return confirm(title, null, msg);
    }

    public static boolean confirm(String title, String header, String msg) {
        // True only for OK; Cancel or closing the window gives another or an empty result and so
        // false.
        return onFx(() -> dialog(Alert.AlertType.CONFIRMATION, title, header, msg, null)
                .showAndWait().filter(b -> b == ButtonType.OK).isPresent());
    }

    /** @return YES, NO or CANCEL_CLOSE */
    public static ButtonBar.ButtonData yesNoCancel(String title, String msg) {
        return onFx(() -> {
            Alert alert = dialog(Alert.AlertType.CONFIRMATION, title, null, msg, null);
            alert.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
            Optional<ButtonType> res = alert.showAndWait();
            // An empty result, when the dialog closes without a button, counts as CANCEL_CLOSE.
            return res.map(ButtonType::getButtonData).orElse(ButtonBar.ButtonData.CANCEL_CLOSE);
        });
    }

    private static Alert dialog(Alert.AlertType type, String title, String header, String msg, Throwable t) {
        Alert alert = new Alert(type, msg);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setResizable(true);
        // The first focused window becomes the owner, so the dialog blocks that window; when no
        // window is focused the alert has no owner.
        Window.getWindows().stream().filter(Window::isFocused).findFirst().ifPresent(alert::initOwner);
        if (t != null) {
            StringWriter trace = new StringWriter();
            // The full stack trace goes into a read-only text area that the user can expand below
            // the message.
            t.printStackTrace(new PrintWriter(trace));
            TextArea details = new TextArea(trace.toString());
            details.setEditable(false);
            alert.getDialogPane().setExpandableContent(details);
        }
        return alert;
    }

    private static <T> T onFx(Supplier<T> action) {
        if (Platform.isFxApplicationThread()) {
            // On the FX thread showAndWait runs a nested event loop, so the dialog can be shown
            // directly without queueing.
            return action.get();
        }
        FutureTask<T> task = new FutureTask<>(action::get);
        // Off the FX thread the alert must be built and shown on it, and the caller then blocks in
        // get until the dialog closes.
        Platform.runLater(task);
        try {
            return task.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the wait into an unchecked exception.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for a dialog", e);
        } catch (ExecutionException e) {
            // An exception thrown while building or showing the dialog reaches the caller wrapped
            // in an IllegalStateException.
            throw new IllegalStateException(e.getCause());
        }
    }
}
