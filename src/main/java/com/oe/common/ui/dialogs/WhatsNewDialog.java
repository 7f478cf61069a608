/*
 * Compares the version with the one stored under a property key. When they differ, or when the
 * caller forces it, the code records the version and opens a non-blocking web dialog at the page
 * address.
 */
package com.oe.common.ui.dialogs;

import com.oe.common.bundles.Res;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.ServiceUtil;

/**
 * Shows the "what's new" page of this version once: the version whose page was shown last is kept in the
 * properties.
 */
public class WhatsNewDialog {
    private static final String SHOWN_KEY = "whatsnew.shown.version";

    private final String version;
    private final String url;

    /** minor is part of the page address already; the page is remembered by the full version. */
    public WhatsNewDialog(String version, int minor, String url) {
        this.version = version;
        this.url = url;
    }

    /** Shows the page unless it was already shown for this version; force shows it anyway. */
    public void showIfNeeded(boolean force) {
        IPropertyService props = ServiceUtil.get(IPropertyService.class);
        if (!force && version.equals(props.get(SHOWN_KEY))) {
            return;
        }
        // The version is stored and saved before the page opens, so the page counts as shown even
        // if it fails to load or is closed at once.
        props.put(SHOWN_KEY, version);
        props.save();

        WebViewDialog dialog = new WebViewDialog();
        dialog.setTitle(String.format(Res.get("whatsnew.title"), version));
        dialog.getDialogPane().setPrefSize(900, 700);
        dialog.navigate(url);
        // show rather than showAndWait, so the caller carries on immediately.
        dialog.show();
    }
}
