/*
 * Builds an about box with a single Close button. It shows a logo image, the application name from
 * the resource bundle and the version text from the version service, stacked and centred in a
 * vertical box.
 */
package com.oe.jca.ui.refined.dialogs;

import com.oe.common.services.VersionService;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.bundles.JcaRes;

import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

/**
 *  <p><code>AboutDialog</code> is the UI implementation of the <b>About</b> menu item.
 */
public class AboutDialog extends Dialog {

    public AboutDialog() {

        setTitle(JcaRes.get("home.appname"));
        getDialogPane().getStylesheets().add("style.css");
        getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);

        VBox vBox = new VBox(10);
        vBox.getStyleClass().add("about");
        vBox.setAlignment(Pos.CENTER);
        getDialogPane().setContent(vBox);

        vBox.getChildren().add(new ImageView(new Image("image/OUTCOME-ENGENUITY1.png")));

        vBox.getChildren().add(new Label(JcaRes.get("home.appname")));
        // The version text is read once here, when the dialog is built, and is not refreshed
        // afterwards.
        VersionService versionService = ServiceUtil.get(VersionService.class);
        vBox.getChildren().add(new Label(versionService.getVersionString()));

    }
}
