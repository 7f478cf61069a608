package com.oe.jca.ui.refined.startpage;

import com.jfoenix.controls.JFXToggleButton;
import com.oe.common.ldap.LDAPSupport;
import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.RestClient;
import com.oe.common.services.RestClientConfig;
import com.oe.common.services.VersionService;
import com.oe.common.ui.dialogs.PDFViewDialog;
import com.oe.common.util.FxmlHelper;
import com.oe.common.util.LocalDateConverter;
import com.oe.common.util.MailUtils;
import com.oe.common.util.Message;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.App;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.Certification;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.ui.refined.AssessmentManager;
import com.oe.jca.ui.refined.Stage;
import com.oe.jca.ui.refined.filemanager.DBManager;

import com4j.ComException;
import com4j.ExecutionException;
import com4j.typelibs.activeDirectory.IADsContainer;
import com4j.typelibs.activeDirectory.IADsUser;
import com4j.typelibs.ado20.Field;
import com4j.typelibs.ado20.Fields;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import javax.naming.NamingException;
import javax.security.auth.login.LoginException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfilePane extends CommonStartPage {

    private static final Logger log = LoggerFactory.getLogger(ProfilePane.class);

    /**
     * Property service read for flags such as ldap.debug and appcontrol.confirm.exit, and written
     * and saved by doToggleConfirm.
     */
    private final IPropertyService props;
    private final JCAAppControlService appControlService;

    @FXML // fx:id="lblLicensedTo"
    private Label lblLicensedTo;

    @FXML // fx:id="lblEmail"
    private Label lblEmail;

    @FXML // fx:id="lblManageAccount"
    private Hyperlink lblManageAccount;

    @FXML // fx:id="toggleConfirm"
    private JFXToggleButton toggleConfirm;

    @FXML // fx:id="vbCircle"
    private VBox vbCircle;

    @FXML // fx:id="vbStats"
    private VBox vbStats;

    @FXML // fx:id="lblShowCert"
    private Hyperlink lblShowCert;

    @FXML // fx:id="lblVersion"
    private Label lblVersion;

    @FXML // fx:id="toggleCheckUpdate"
    private JFXToggleButton toggleCheckUpdate;

    @FXML // fx:id="hbQuizResults"
    private HBox hbQuizResults;

    @FXML // fx:id="grpCircle"
    private Group grpCircle;

    @FXML // fx:id="lblPercent"
    private Label lblPercent;

    @FXML // fx:id="lblPass"
    private Label lblPass;

    @FXML // fx:id="lblDate"
    private Label lblDate;

    @FXML // fx:id="lblScore"
    private Label lblScore;

    @FXML // fx:id="lblTime"
    private Label lblTime;

    @FXML // fx:id="vbCreateCeVerification"
    private VBox vbCreateCeVerification;

    @FXML // fx:id="lblShowCECert"
    private Hyperlink lblShowCECert;

    @FXML // fx:id="imgCertificate"
    private ImageView imgCertificate;

    @FXML // fx:id="lblExpDate"
    private Label lblExpDate;

    @FXML // fx:id="lblLicenseValid"
    private Label lblLicenseValid;

    @FXML // fx:id="lblChangeLicense"
    private Hyperlink lblChangeLicense;

    @FXML // fx:id="lblSaveLocation"
    private Label lblSaveLocation;

    @FXML // fx:id="lblCopyright"
    private Label lblCopyright;

    @FXML // fx:id="lblWinLogon"
    private Label lblWinLogon;

    @FXML // fx:id="lblWinReadLDAP"
    private Label lblWinReadLDAP;

    @FXML // fx:id="lblWinUpdateLDAP"
    private Label lblWinUpdateLDAP;


    public ProfilePane() {
        // Services are looked up before the layout loads; the @FXML fields below are only usable
        // after FxmlHelper.load has injected them.
        props = ServiceUtil.get(IPropertyService.class);
        appControlService = ServiceUtil.get(JCAAppControlService.class);

        new FxmlHelper(this, "/views/refined/startpage/profilePane.fxml")
                .root(this).controller(this)
                .resources(JcaRes.getBundle())
                .load();

        imgCertificate.setImage(new Image(JcaRes.get("sequence.start.profile.small.certificate.image")));

        // Account management and license change links are offered only when LDAP is not supported.
        lblManageAccount.setVisible(!LDAPSupport.isLDAPSupported());
        lblChangeLicense.setVisible(!LDAPSupport.isLDAPSupported());
        // Setting managed to false as well as visible keeps hidden labels from taking layout
        // space.
        lblWinLogon.setVisible(false);
        lblWinLogon.setManaged(false);
        // The two LDAP diagnostic links appear only when the ldap.debug property is true.
        boolean ldapDebug = props.isTrue("ldap.debug");
        lblWinReadLDAP.setVisible(ldapDebug);
        lblWinReadLDAP.setManaged(ldapDebug);
        lblWinUpdateLDAP.setVisible(ldapDebug);
        lblWinUpdateLDAP.setManaged(ldapDebug);
    }

    @Override
    public void OnActivate() {
        super.OnActivate();

        LoginData authUser = LoginContext.inst().getAuthUser();
        // With no authenticated user the method returns early, so the labels keep whatever they
        // showed on the last activation.
        if (authUser == null)  return;

        lblLicensedTo.setText(authUser.getUser().formatFullName());
        lblEmail.setText(String.format(JcaRes.get("sequence.start.profile.user.email"), authUser.getUser().getEmail()));
        toggleConfirm.setSelected(props.isTrue("appcontrol.confirm.exit"));

        JSONObject cert = authUser.getCertification();
        // A certification without quizStatus means no exam was taken: placeholder values, the
        // neutral none style and all three certificate links hidden.
        if (!cert.has("quizStatus")) {
            lblDate.setText("00/00/0000");
            lblScore.setText("0/100");
            lblTime.setText(String.format(JcaRes.get("sequence.start.profile.exam.minutes"), 0));
            // Removing all three result classes before adding one keeps exactly one of pass, fail
            // or none on the circle across repeated activations.
            grpCircle.getStyleClass().removeAll("pass", "fail", "none");
            grpCircle.getStyleClass().add("none");
            lblPercent.setText("0%");
            lblPass.setText(JcaRes.get("sequence.start.profile.exam.not.taken"));
            lblShowCert.setVisible(false);
            vbCreateCeVerification.setVisible(false);
            lblShowCECert.setVisible(false);
        } else {
            // Only the exact string Passed counts as a pass; any other status is shown as failed.
            boolean quizPassed = cert.getString("quizStatus").equals("Passed");
            // A missing quizDate falls back to epoch millisecond 0 rather than throwing.
            long epochMilli = cert.has("quizDate") ? cert.getLong("quizDate") : 0;
            LocalDateTime from = LocalDateConverter.getLocalDateTimeFromLong(epochMilli);
            lblDate.setText(DateTimeFormatter.ofPattern("MMM/dd/yyyy", Locale.US).format(from));

            lblScore.setText(cert.getString("awardedScore") + "/100");
            // quizDuration is treated as seconds and integer-divided into whole minutes, so 125
            // shows as 2.
            lblTime.setText(String.format(JcaRes.get("sequence.start.profile.exam.minutes"),
                    (cert.getInt("quizDuration") / 60)));

            grpCircle.getStyleClass().removeAll("pass", "fail", "none");
            grpCircle.getStyleClass().add(quizPassed ? "pass" : "fail");
            lblPercent.setText(cert.getString("awardedPercent") + "%");
            lblPass.setText(JcaRes.get(quizPassed ? "sequence.start.profile.exam.passed" : "sequence.start.profile.exam.failed"));
            lblShowCert.setVisible(quizPassed);

            // A custom_ key for the nurse certification in the JSON marks that the extra CE
            // certification already exists.
            boolean customCertified = cert.has("custom_" + Certification.NURSE.getName());
            boolean isFr = JcaRes.getCurrentLocale().getLanguage().equals("fr");
            // CE verification is offered after a pass only while the custom certification is
            // missing, and the CE certificate link only once it exists; both stay hidden in a
            // French locale, and managed follows visibility so hidden boxes leave no gap.
            vbCreateCeVerification.setVisible(quizPassed && !customCertified && !isFr);
            vbCreateCeVerification.setManaged(vbCreateCeVerification.isVisible());
            lblShowCECert.setVisible(quizPassed && customCertified && !isFr);
            lblShowCECert.setManaged(lblShowCECert.isVisible());
        }

        lblVersion.setText(String.format(JcaRes.get("sequence.start.profile.software.version"),
                ServiceUtil.get(VersionService.class).getVersionString()));
        lblExpDate.setText(String.format(JcaRes.get("sequence.start.profile.expiration.date"),
                DateTimeFormatter.ofPattern("MM-dd-yyyy").format(LocalDateTime.ofInstant(authUser.getLicenseExpirationTime(), ZoneId.systemDefault()))));
        lblLicenseValid.setText(String.format(JcaRes.get("sequence.start.profile.license.state"),
                authUser.getLicenseStatus().equals("license_active") ? JcaRes.get("sequence.start.profile.license.state.yes") : JcaRes.get("sequence.start.profile.license.state.no")));
        lblSaveLocation.setText(String.format(JcaRes.get("sequence.start.profile.location"), DBManager.getHomePath().toString()));

        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        lblCopyright.setText(String.format(JcaRes.get("sequence.start.profile.copyright"), Integer.toString(year)));
    }

    @FXML
    void doChangeLocation(ActionEvent event) {
        DirectoryChooser dialog = new DirectoryChooser();
        // The chooser opens at the current home folder; a null result means the dialog was
        // cancelled and the path is left unchanged.
        dialog.setInitialDirectory(DBManager.getHomePath().toFile());
        File newFolder = dialog.showDialog(getScene().getWindow());
        if (newFolder == null) return;  //"Cancel" pressed
        DBManager.setHomePath(newFolder.getAbsolutePath());
        // The label is refreshed by reading the path back from DBManager, so it shows the path as
        // DBManager stores it.
        lblSaveLocation.setText(String.format(JcaRes.get("sequence.start.profile.location"), DBManager.getHomePath().toString()));
    }

    @FXML
    void doLogout(MouseEvent event) {
        // This local lookup shadows the field but fetches the same service.
        JCAAppControlService appControlService = ServiceUtil.get(JCAAppControlService.class);
        appControlService.requestLogout();

        // After the logout request the app returns to the start page and forces its OPEN screen;
        // the cast assumes the START_PAGE pane is a StartPage.
        AssessmentManager.inst().setCurrentStage(Stage.START_PAGE);
        ((StartPage)Stage.START_PAGE.getPane()).setCurrentScreen(StartPage.Screens.OPEN);
    }

    @FXML
    void doReadLDAP(MouseEvent event) throws IOException, NamingException, LoginException {
        // With ldap.quizResultsAttribute unset the list ends in a trailing comma; String.split
        // drops trailing empty strings, so the loop below runs over 5 names, not 6.
        String fields = "distinguishedName,memberOf,cn,userPrincipalName,mail," + props.getOrDefault("ldap.quizResultsAttribute", "");
        // The filter selects person objects whose account name equals the current Windows user
        // name.
        String query = "(&(sAMAccountName=" + LDAPSupport.getWinUserName() + ")(objectCategory=person))";
        try {
            Fields qryFields = LDAPSupport.search(query, fields);
            String result = "";
            // Returned fields are read by position, one per requested name, and joined as name:
            // value lines.
            for (int i = 0; i < fields.split(",").length; i++) {
                Field field = qryFields.item(i);
                Object value = field.value();
                String fieldValue = value == null ? "null" : value.toString();
                // Multi-valued attributes arrive as Object arrays and are printed with
                // Arrays.toString instead of the array's default text.
                if (value instanceof Object[]) {
                    fieldValue = Arrays.toString((Object[])value);
                }
                String name = field.name();
                result += name + ": " + fieldValue + "\n";
            }
            Message.info("Result", result);
        } catch (ComException | ExecutionException e) {
            // COM failures are logged and also shown in a dialog that includes the requested field
            // list.
            log.error("Error while requesting ActiveDirectory Data", e);
            Message.exception("Error while requesting ActiveDirectory Data (" + fields + ")", e);
        }
    }

    @FXML
    void doUpdateLDAP(MouseEvent event) throws IOException, NamingException, LoginException {
        try {
            // Diagnostic action that flips the configured quiz-results attribute on the current
            // directory user between a yes and a no text.
            String customAttribute = props.getOrDefault("ldap.quizResultsAttribute", "");

            IADsContainer container = LDAPSupport.getContainer();
            IADsUser user = LDAPSupport.getADUser(container);
            // Group membership is only logged at warn level; it does not decide whether the update
            // runs.
            log.warn("User is " + (LDAPSupport.isUserInGroup(user, LDAPSupport.allowedGroup) ? "" : "NOT ") + "member of " + LDAPSupport.allowedGroup);
            String attrValue;
            try {
                // Reading an attribute that is not set raises ComException, which is treated as an
                // empty value.
                attrValue = user.get(customAttribute).toString();
            } catch (ComException e) {
                attrValue = "";
            }
            // A value starting with yes becomes no, not allowed plus a timestamp; anything else,
            // including an empty value, becomes yes, allowed plus a timestamp.
            user.put(customAttribute, (attrValue.startsWith("yes") ? "no, not allowed" : "yes, allowed") + " since " + LocalDateTime.now().toString());
            // put only changes the object's local property cache; setInfo writes it back to the
            // directory.
            user.setInfo();
            Message.info("Success", "User is successfully updated");
        } catch (Exception e) {
            log.error("Error updating LDAP user", e);
            Message.exception("Error updating LDAP user", e);
        }
    }

    @FXML
    void doWindowsLogon(MouseEvent event) throws IOException {
        String securityPackage = "Negotiate";
    }

    private byte[] sendToken(String path, byte[] token) throws IOException {
        Client client = ClientBuilder.newBuilder().withConfig(new RestClientConfig()).register(new RestClient.LoggingClientResponseFilter()).build();
        String encodedToken = Base64.getEncoder().encodeToString(token);
        String serverUrl = props.getOrDefault("ad.server", "http://localhost:8080");
        String serverToken = client.target(serverUrl).path(path).queryParam("token", encodedToken).request().get(String.class);
        if (Objects.equals(serverToken, "") || (serverToken.length() <= 50)) return serverToken.getBytes();
        return Base64.getMimeDecoder().decode(serverToken);
    }

    @FXML
    void doChangeLicense(ActionEvent event) {
        // The license key workspace opens only when the user confirms the dialog.
        if (Message.confirm(JcaRes.get("sequence.start.profile.license.confirm.title"),
                JcaRes.get("sequence.start.profile.license.confirm.text")))
            App.getCurrentWorkspaceManager().show("LicenseKey");
    }

    @FXML
    void doCheckUpdate(ActionEvent event) {
        appControlService.checkVersion();
    }

    @FXML
    void doManageAccount(ActionEvent event) {
        appControlService.manageAccount();
    }

    @FXML
    void doManageProfile(ActionEvent event) {

    }

    @FXML
    void doShowCert(ActionEvent event) {
        // The certificate file name comes from the resource bundle, so each locale can map to its
        // own PDF; its date is taken from quizDate.
        String certName = JcaRes.get("certificate.file.name");
        showCertificate(certName, "quizDate");
    }

    /**
     * Loads the named PDF from /certificate/ on the classpath and fills its form fields by name
     * before showing it. Callers are reachable only through links that OnActivate made visible, so
     * the date key they pass exists in the certification.
     */
    private void showCertificate(String certName, String certificationDateField) {
        JSONObject certification = LoginContext.inst().getAuthUser().getCertification();
        try (PDDocument doc = PDDocument.load(getClass().getResourceAsStream("/certificate/" + certName))) {
            for (PDField pdField : doc.getDocumentCatalog().getAcroForm().getFields()) {
                // Matching is case-insensitive on the fully qualified name; a field whose name
                // contains both NAME and DATE gets the user's name, because NAME is checked first.
                if (pdField.getFullyQualifiedName().toUpperCase().contains("NAME")) {
                    pdField.setValue(LoginContext.inst().getAuthUser().getUser().formatFullName());
                } else if (pdField.getFullyQualifiedName().toUpperCase().contains("DATE")) {
                    // The date is written in yyyy-MMM-dd form with US month names, regardless of
                    // the current locale.
                    pdField.setValue(DateTimeFormatter.ofPattern("yyyy-MMM-dd", Locale.US).
                            format(LocalDateConverter.getLocalDateTimeFromLong(certification.getLong(certificationDateField))));
                }
            }

            // The permissions deny content extraction, annotation changes, form filling and
            // modification.
            AccessPermission ap = new AccessPermission();
            ap.setCanExtractContent(false);
            ap.setCanModifyAnnotations(false);
            ap.setCanFillInForm(false);
            ap.setCanModify(false);

            // The user password comes from LoginContext and the owner password is empty; the
            // policy uses a 128-bit key.
            StandardProtectionPolicy policy = new StandardProtectionPolicy(LoginContext.inst().calcUnauthenticatedUserPassword(), "", ap);
            policy.setEncryptionKeyLength(128);
            doc.protect(policy);

            // The viewer is sized to this pane and styled from the sequence view stylesheet.
            new PDFViewDialog(doc, getWidth(), getHeight(), "/views/refined/SequenceView.css", "jfx-button-blue")
                    .showModal();
        } catch (IOException e) {
            // On an IOException the cursor is reset and the error is only logged; no dialog is
            // shown to the user.
            setCursor(Cursor.DEFAULT);
            log.error("Error processing certificate", e);
        }
    }

    @FXML
    void doShowCECert(ActionEvent event) {
        // The CE certificate uses a fixed file name, and its date comes from the custom_ nurse
        // certification key, not from quizDate.
        String certName = "JCAT CE RN Certificate-JCAT.pdf";
        showCertificate(certName, "custom_" + Certification.NURSE.getName());
    }

    @FXML
    void doToggleConfirm(ActionEvent event) {
        // The toggle state is stored and saved at once, so the next OnActivate and the next
        // application start read it back.
        props.put("appcontrol.confirm.exit", String.valueOf(toggleConfirm.isSelected()));
        props.save();
    }
    
    @FXML
    void doEmail(MouseEvent event) {
    	MailUtils.sendMailToSupport("","");
    }

    @FXML
    void doStartCert(ActionEvent event) {
        ((StartPage)Stage.START_PAGE.getPane()).setCurrentScreen(StartPage.Screens.TRAINING);
        ((TrainingPane)StartPage.Screens.TRAINING.getPane()).startTraining(Certification.NURSE);
    }

}
