package com.oe.jca.ui;

import com.oe.common.services.VersionService;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;

import java.net.URL;
import java.util.Calendar;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

/**
 * Self-contained footer: the node is its own FXML root and controller, so it can be placed in a
 * layout with just new.
 */
public class JcaFooterController extends HBox implements Initializable {

    @FXML
    Label copyright;
    @FXML
    Hyperlink lnkAcademy;
    @FXML
    Hyperlink lnkHelp;
    @FXML
    Label lblVersion;

    public JcaFooterController() {
        // With this as controller, FXMLLoader calls initialize inside the constructor, before the
        // style class is added.
        new FxmlHelper(this, "/views/footer.fxml").root(this).controller(this)
        	.resources(JcaRes.getBundle()).load();
        getStyleClass().add("jca-background-grey");
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The year is read once per footer, when it is constructed.
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        String copy = String.format(JcaRes.get("footer.copyright"), Integer.toString(year));
        copyright.setText(copy);
        JCAAppControlService appControlService = ServiceUtil.get(JCAAppControlService.class);
        lnkAcademy.setOnAction(event -> appControlService.showAcademy());
        lnkHelp.setOnAction(event -> appControlService.showHelp());
        VersionService versionService = ServiceUtil.get(VersionService.class);
        lblVersion.setText(versionService.getVersionString());
    }

}
