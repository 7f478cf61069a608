/*
 * Wraps a WebView in a resizable JavaFX dialog with a single Close button; navigate loads a URL in
 * its engine.
 */
package com.oe.common.ui.dialogs;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.web.WebView;

/**
 * A resizable dialog showing web pages in a {@link WebView}.
 */
public class WebViewDialog extends Dialog<Void> {
    private final WebView webView = new WebView();

    public WebViewDialog() {
        getDialogPane().setContent(webView);
        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        setResizable(true);
    }

    public void navigate(String url) {
        // WebEngine loads in the background, so this returns before the page appears.
        webView.getEngine().load(url);
    }

    public WebView getWebView() {
        return webView;
    }
}
