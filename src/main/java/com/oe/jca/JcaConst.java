/*
 * Holds shared string keys and fixed values for the desktop client: screen identifiers, FXML
 * resource names paired with most of those screens, document and template file suffixes,
 * stylesheet classpath locations, style class names, a Y/N flag pair and numeric limits.
 * Everything is static and read directly, and no instances are made.
 */
package com.oe.jca;

public class JcaConst {
    /**
     * Unlike most values here this is not final, so any class can reassign it and later readers
     * see the new value.
     */
    public static String productName = "jcat-desktop";

    public static final String SCREEN_EULA = "Eula";
    public static final String SCREEN_LICENSE_KEY = "LicenseKey";
    public static final String SCREEN_LOGIN_FORGOT = "LoginForgot";
    public static final String SCREEN_LOGIN_INITIAL = "LoginInitial";
    public static final String SCREEN_LOGIN_NEW_USER = "LoginNewUser";
    public static final String SCREEN_LOGIN_OAUTH = "LoginOauth";
    public static final String SCREEN_LOGIN_PASSWORD = "LoginPassword";
    public static final String SCREEN_LOGIN_SET_PASSWORD = "LoginSetPassword";
    public static final String SCREEN_LOGIN_REJECTED = "LoginRejected";
    public static final String SCREEN_MAIN = "main";

    public static final String SCREEN_MAIN_PANE = "mainPane";

    public static final String FXML_EULA = "Eula.fxml";
    public static final String FXML_LICENSE_KEY = "LicenseKey.fxml";
    public static final String FXML_LOGIN_FORGOT = "LoginForgot.fxml";
    public static final String FXML_LOGIN_INITIAL = "LoginInitial.fxml";
    public static final String FXML_LOGIN_OAUTH = "LoginOauth.fxml";
    public static final String FXML_LOGIN_PASSWORD = "LoginPassword.fxml";
    public static final String FXML_LOGIN_SET_PASSWORD = "LoginSetPassword.fxml";
    public static final String FXML_LOGIN_REJECTED = "LoginRejected.fxml";

    /**
     * A name ending in .jcatx does not end in .jcat, so an endsWith check on these suffixes tells
     * documents and templates apart.
     */
    public static final String JCA_DOC_SUFFIX = ".jcat";
    public static final String JCA_TEMPLATE_SUFFIX = ".jcatx";

    public static int DOC_VERSION_CURRENT = 1;

	public static final String JCA_MAIN_CSS = "/com/oe/jca/main.css";
	public static final String SEQUENCE_CSS = "/views/refined/SequenceView.css";

	public static final String GRAPH_YES = "Y";
	public static final String GRAPH_NO = "N";

	public static final String CSS_LABEL_SECTION_TITLE = "label-section-title";
	public static final String CSS_TEXTFIELD_JCA = "textfield-jca";
	public static final String CSS_TITLED_PANE_FIELD = "titled-pane-field";
	public static final String CSS_SEPARATOR_INVISIBLE = "separator-invisible";
	public static final String CSS_COMBOBOX_FORM = "combo-box-form";
	public static final String CSS_BUTTON_BLUE = "button-blue";

	/**
	 * 5*60 evaluates to 300; no unit is attached to it here.
	 */
	public static final long SCHEDULE_INTERVAL = 5*60;
	/**
	 * Computed in long arithmetic: 190 * 1024 * 1024 = 199,229,440 bytes.
	 */
	public static final long MAX_ATTACH_FILESIZE = 190L * 1024 * 1024;	// 190 MB



}
