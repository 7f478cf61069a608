/*
 * Runs the screen for a user whose access request was rejected, which LoginInitialController opens
 * for that state. onBeforeLoad fills the footer, links and logo once. The FXML actions open the
 * new-user or initial screen, or end the process after a confirmation. Focus goes to the exit
 * button each time the screen is shown.
 */
package com.oe.jca.ui;

import com.oe.common.framework.workspace.DefaultWorkspaceController;
import com.oe.common.services.IPropertyService;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.services.JCAAppControlService;

import java.util.Calendar;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public class LoginRejectedController extends DefaultWorkspaceController<String> {

    @FXML
    private VBox content;
    @SuppressWarnings("unused")
    @FXML
    private Button btnExit;
    @SuppressWarnings("unused")
    @FXML
    private Hyperlink lnkHelp;
    @SuppressWarnings("unused")
    @FXML
    private Hyperlink lnkAcademy;
    @FXML
    private Hyperlink copyright;
    @FXML
    private ImageView imgLogo;

    /**
     * Set by the first onBeforeLoad, so the setup below runs once per controller.
     */
    private boolean didInit = false;
    private JCAAppControlService appControlService;

    private final IPropertyService prop;

    public LoginRejectedController() {
        prop = ServiceUtil.get(IPropertyService.class);
    }

    @Override
    public void onBeforeLoad() {
        if (didInit) return;
        didInit = true;
        appControlService = ServiceUtil.get(JCAAppControlService.class);

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        String copy = String.format(JcaRes.get("footer.copyright"), Integer.toString(year));
        copyright.setText(copy);

        lnkAcademy.setOnAction(ae -> appControlService.showAcademy());
        lnkHelp.setOnAction(ae -> appControlService.showHelp());
        imgLogo.setImage(new Image(JcaRes.get("home.logo.url")));
    }

    @SuppressWarnings("unused")
    @FXML
    private void onNext() {
        getManager().show("LoginNewUser");
    }

    @SuppressWarnings("unused")
    @FXML
    private void onCancel() {
        getManager().show("LoginInitial");
    }

    @SuppressWarnings("unused")
    @FXML
    private void onExit() {
        String title = JcaRes.get("message.type.confirm");
        String msg = JcaRes.get("update.launch.confirm.exit");
        // System.exit(0) runs only when the confirmation returns true; otherwise the screen stays
        // open.
        if (Message.confirm(title, msg))
            System.exit(0);
    }

    @SuppressWarnings("unused")
    @FXML
    private void onRequest() {
        getManager().show("LoginNewUser");
    }

    @Override
    public void onAfterLoad(Pane pane) {
        // runLater puts off the focus request until the current load handling has finished, each
        // time the screen is shown.
        Platform.runLater(() -> btnExit.requestFocus());
    }

}
