/*
 * Boots the JavaFX desktop client and decides which screen the user sees first. main reads the
 * demo flag from the arguments, creates the user conf directory and properties file, sets the
 * locale, and launches the app with a splash preloader. The JavaFX launcher then calls init, which
 * sets up logging and the error reporter and registers the shared services in the ServiceUtil
 * registry. It then calls start, which caches the workspaces and runs a chain of startup checks
 * that show the first workspace. start uses the property and control services that init creates.
 * Other code reads static state (stage, workspace manager, size properties, mode flags) through
 * static accessors.
 */
package com.oe.jca;

import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.oe.common.Const;
import com.oe.common.bundles.Res;
import com.oe.common.framework.Concerns;
import com.oe.common.framework.UncaughtExceptionDialog;
import com.oe.common.framework.UncaughtExceptionReporter;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.ldap.LDAPSupport;
import com.oe.common.model.LoginContext;
import com.oe.common.model.LoginData;
import com.oe.common.reports.IReportGenerator;
import com.oe.common.reports.IReportService;
import com.oe.common.services.IConstService;
import com.oe.common.services.IPropertyService;
import com.oe.common.services.LogService;
import com.oe.common.services.PropertyService;
import com.oe.common.services.VersionService;
import com.oe.common.services.references.RoleReferenceService;
import com.oe.common.tasks.CheckLicenseTask;
import com.oe.common.tasks.CommonTask;
import com.oe.common.tasks.LoginAuthenticatedTask;
import com.oe.common.tasks.LoginUnauthenticatedTask;
import com.oe.common.util.EncDec;
import com.oe.common.util.FileUtil;
import com.oe.common.util.LoginTaskUtil;
import com.oe.common.util.Message;
import com.oe.common.util.OsUtil;
import com.oe.common.util.ServiceUtil;
import com.oe.common.util.TaskUtil;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.reports.JcaReportGenerator;
import com.oe.jca.reports.JcaReportService;
import com.oe.jca.services.JCAAppControlService;
import com.oe.jca.services.JCAConstService;
import com.oe.jca.services.JcaDocumentManager;
import com.oe.jca.services.ServerPropertiesService;
import com.oe.jca.services.references.DepartmentService;
import com.oe.jca.services.references.LocationService;
import com.oe.jca.services.references.OrganizationService;
import com.oe.jca.ui.JcaMainPane;
import com.oe.jca.ui.refined.AssessmentManager;
import com.oe.jca.ui.refined.filemanager.DBManager;
import com.sun.javafx.application.LauncherImpl;

import io.honeybadger.reporter.config.StandardConfigContext;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.stream.Stream;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.concurrent.WorkerStateEvent;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.swing.ImageIcon;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JCA-specific version of application class uses a custom product splash screen {@link SplashScreen}
 * Uses custom application services, like {@link com.oe.jca.services.JCAAppControlService}
 */
public class App extends Application {

	private static final Logger log = LoggerFactory.getLogger(App.class);

	/**
	 * Used two ways: as a classpath resource for the Mac dock icon, and as an Image URL for the
	 * window icon on other systems.
	 */
	public static final String appIconUrl = "/image/JCAT Icon Blue 2019.png";
	/**
	 * Assigned once in start, so getCurrentWorkspaceManager returns null before start has run.
	 */
	private static WorkspaceManager<String> wsm = null;
	private JCAConstService constService;
	private IPropertyService propertyService;
	private JCAAppControlService appControlService;
	private ServerPropertiesService serverPropertiesService;
	private JcaReportService reportService;
	private VersionService versionService;
	private LogService logService;
	private JcaReportGenerator reportGenerator;
	private JcaMainPane mainPane;
	/**
	 * Bound to the stage size in initScene; until then they hold 0.0.
	 */
	public static DoubleProperty stageWidth = new SimpleDoubleProperty();
	public static DoubleProperty stageHeight = new SimpleDoubleProperty();
	/**
	 * Set only by main from the command-line arguments; localMode is set to true on every launch
	 * through main.
	 */
	private static boolean demoMode = false;
	private static boolean localMode = false;
	/**
	 * Filled in init for Windows and Mac only and stays null elsewhere; startDemoMode uses it to
	 * launch a second instance.
	 */
	public static String startExecutable;
	private static Stage stage;
	private StandardConfigContext honeyBadgerConfig;
	/**
	 * Stays null if reporter setup in init threw; the uncaught-exception dialog still receives it.
	 */
	private UncaughtExceptionReporter honeyBadgerReporter;

	public static double getStageWidth() {
		return stageWidth.get();
	}

	public static DoubleProperty stageWidthProperty() {
		return stageWidth;
	}

	/**
	 * Only works before initScene binds the property, because JavaFX throws when a bound property
	 * is set.
	 */
	public static void setStageWidth(double stageWidth) {
		App.stageWidth.set(stageWidth);
	}

	public static double getStageHeight() {
		return stageHeight.get();
	}

	public static DoubleProperty stageHeightProperty() {
		return stageHeight;
	}

	public static void setStageHeight(double stageHeight) {
		App.stageHeight.set(stageHeight);
	}

	public static boolean isDemoMode() {
		return demoMode;
	}

	public static boolean isLocalMode() {
		return localMode;
	}

	@Override
	public void init() {
		// The shutdown hook is registered first, so the document cache is cleared at exit even if
		// a later step in init fails.
		createShutDownHook();

		/* Configure constants */
		constService = new JCAConstService();
		// Registered under the concrete class, so lookups must use JCAConstService.class as the
		// key.
		ServiceUtil.put(JCAConstService.class, constService);

		String launcherPath = ManagementFactory.getRuntimeMXBean().getSystemProperties().get("user.dir");
		if (OsUtil.isWindows()) {
			// On Windows this is a full path in the launch directory; on Mac it is an application
			// name later passed to "open -a".
			startExecutable = launcherPath + File.separator + "JCAT.exe";
		} else if (OsUtil.isMac()) {
			startExecutable = "Just Culture Assessment Tool";
		}

		if (demoMode) {
			// Collections.list copies the appenders into a new list first, so removing console
			// appenders inside the loop does not disturb the iteration.
			for (Object obj : Collections.list(LogManager.getRootLogger().getAllAppenders())) {
				Appender appender = (Appender) obj;
				if (appender instanceof FileAppender) {
					// Converting through Paths puts the path in platform form, so the
					// separator-based replace can match; for example ".../jca/logs/x.log" becomes
					// ".../jca_demo/logs/x.log". Paths without that segment are left unchanged.
					String path = Paths.get(((FileAppender)appender).getFile()).toString();
					((FileAppender)appender).setFile(path.replace(File.separator + "jca" + File.separator + "logs",
							File.separator + "jca_demo" + File.separator + "logs"));
					// setFile only records the name; activateOptions opens the new file.
					((FileAppender)appender).activateOptions();
				} else if (appender instanceof ConsoleAppender) {
					LogManager.getRootLogger().removeAppender(appender);
				}
			}
		}

		if (demoMode) {
			log.warn("Running in DEMO mode");
		}

		versionService = new VersionService();
		log.warn("Running the app from " + startExecutable);
		log.warn("App version is " + versionService.getVersionString());

		// This is the same user data directory that prepareConfDirectory created in main, so the
		// properties file below already exists.
		String userDataPath = constService.getUserDataPath();

		/* Create property service. */
		String propPath = userDataPath + File.separator + "conf" + File.separator + (App.isDemoMode()?"demo.properties":"client.properties");
		// Properties come from two files: the per-user client or demo file under the user data
		// conf folder, and application.properties under the conf folder of the launch directory.
		Path appPropsFile = Paths.get(System.getProperty("user.dir"), "conf", "application.properties");
		propertyService = new PropertyService(propPath, appPropsFile.toString());
		ServiceUtil.put(IPropertyService.class, propertyService);

		log.warn("DB Path: "+ DBManager.getHomePath());

		/* Create start locale */
		Locale locale = propertyService.get("app.locale.language") == null ? Locale.getDefault() : new Locale(propertyService.getOrDefault("app.locale.language", "en"));
		// The default locale is set before JcaRes.init, so the bundles and later String.format
		// calls use the chosen language. If app.locale.language is missing, the JVM default stays.
		Locale.setDefault(locale);
		JcaRes.init(locale);

		/* Initialise Honeybadger error reporter */
		String apiUrl = propertyService.getOrDefault("api.url","");
		// The environment label is "production" when api.url contains the production host text and
		// "staging" otherwise, with the version appended, as in "staging <version>". Any failure
		// is only logged.
		try {
			String envStr = apiUrl.contains("production.example") ? "production" : "staging";
			envStr += " " + versionService.getVersionString();

			honeyBadgerConfig = new StandardConfigContext();
			honeyBadgerConfig.setApiKey("YOUR_HONEYBADGER_API_KEY")
				   .setEnvironment(envStr)
				   .setApplicationPackage("com.oe.jca");
			honeyBadgerReporter = new UncaughtExceptionReporter(honeyBadgerConfig);
		} catch (Exception hbe) {
			log.error("Unable to start honeybadger because: ", hbe);
		}

		/* Create version service. */
		ServiceUtil.put(VersionService.class, versionService);

		/* Create control service. */
		appControlService = new JCAAppControlService(this);
		// The control service receives this App instance; its workspace manager is attached later
		// in start, once wsm exists.
		ServiceUtil.put(JCAAppControlService.class, appControlService);

		/* Create report services. */
		reportService  = new JcaReportService();
		// init runs before registration, so anything that looks up IReportService gets an
		// initialised service.
		reportService.init();

		ServiceUtil.put(IReportService.class, reportService);

		/* Create report generator. */
		reportGenerator = new JcaReportGenerator();
		ServiceUtil.put(IReportGenerator.class, reportGenerator);

		/* Create client model services. */
		ServiceUtil.put(OrganizationService.class, new OrganizationService());
		ServiceUtil.put(LocationService.class, new LocationService());
		ServiceUtil.put(DepartmentService.class, new DepartmentService());
		ServiceUtil.put(RoleReferenceService.class, new RoleReferenceService());
		ServiceUtil.put(HostServices.class, getHostServices());
		// The assignment inside the call keeps a field reference, which checkDemoMode later uses
		// to refresh server properties.
		ServiceUtil.put(ServerPropertiesService.class, (serverPropertiesService = new ServerPropertiesService()));
		ServiceUtil.put(LogService.class, (logService = new LogService()));
		// Runs in every mode. The bundled demo_mode folder is copied only when the home folder has
		// no entries, so existing files are never overwritten. The stream is closed by
		// try-with-resources, and copy errors are logged without stopping init.
		try (Stream<Path> demoFiles = Files.list(DBManager.getHomePath(true))) {
			// Fill an empty home folder with the bundled demo files
			if(demoFiles.count() == 0) {
				FileUtil.copyResourceFolder(App.class.getClassLoader(), "demo_mode", DBManager.getHomePath(true));
			}
		} catch (IOException | URISyntaxException e) {
			log.error("Error while copying demo files", e);
		}
	}

	/**
	 * Returns null until start has created the manager.
	 */
	public static WorkspaceManager<String> getCurrentWorkspaceManager () {
		return wsm;
	}

	/**
	 * The hook thread runs at JVM exit and clears the same cache that reset clears.
	 */
	private void createShutDownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			// Clear document cache folder on exit
			JcaDocumentManager.inst().clearLocalCache();
		}));
	}

	@Override
	public void start(final Stage stage) throws Exception {

		// Stores the window in the static field that setTitleFileName relies on.
		this.stage = stage;
		log.info("JCA Client Started");

		/* Install uncaught exception handler */
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			log.error("Uncaught exception: " + e.getMessage(), e);
			String title = JcaRes.get("message.type.internal.error");
			String header = JcaRes.get("app.unexpected.error.header");
			String msg = JcaRes.get("app.unexpected.error.msg");
			UncaughtExceptionDialog dlg = new UncaughtExceptionDialog(title, header, msg, honeyBadgerReporter, e);
			dlg.show();
		});

		/* Create workspace manager. */
		wsm = new WorkspaceManager<>(stage);
		appControlService.setWorkspaceManager(wsm);
		try {

			/* Create and cache workspaces. */
			mainPane = new JcaMainPane(stage);
			// "main" is cached from an already-built node and controller, and the other entries
			// are loaded from FXML next to this class with the JcaRes bundle. The cache keys are
			// the names later passed to wsm.show.
			wsm.cache("main", mainPane.getTopLevelNode(), mainPane.getWorkspaceController());
			wsm.cache(getClass(), "Eula", "Eula.fxml", JcaRes.getBundle());
			wsm.cache(getClass(), "LicenseKey", "LicenseKey.fxml", JcaRes.getBundle());
			wsm.cache(getClass(), "LoginInitial", "LoginInitial.fxml", JcaRes.getBundle());
			wsm.cache(getClass(), "LoginPassword", "LoginPassword.fxml", JcaRes.getBundle());
			wsm.cache(getClass(), "LoginOauth", "LoginOauth.fxml", JcaRes.getBundle());
			wsm.cache(getClass(), "LoginSetPassword", "LoginSetPassword.fxml", JcaRes.getBundle());
			wsm.cache(getClass(), "LoginForgot", "LoginForgot.fxml", JcaRes.getBundle());
			wsm.cache(getClass(), "LoginRejected", "LoginRejected.fxml", JcaRes.getBundle());

			/* Configure and show the scene once one of the startup checks has chosen the first workspace */
			if(checkDemoMode() || checkLDAPAuthentication() || checkLicenseKey() || checkEULA() || checkLoginScreen()) {
				initScene(stage);
			}

			/* Open .jcat files provided from command line */
			for (String param: getParameters().getRaw()) {
				log.info("Command-line parameters: " + param);
				if (param.endsWith(".jcat") && (new File(param)).exists()) {
					log.info("Opening existing file: " + param);
					AssessmentManager.inst().loadAssessment(new File(param), true);
					break;
				}
			}

			// Handling opening files in MacOS
			if (OsUtil.isMac()) {
				log.info("Running on Mac OS (" + System.getProperty("os.name") + ")");
				com.sun.glass.ui.Application app = com.sun.glass.ui.Application.GetApplication();
				app.setEventHandler(new com.sun.glass.ui.Application.EventHandler() {

					@Override
					public void handleOpenFilesAction(com.sun.glass.ui.Application application, long time, String[] files) {
						// Only the first of the passed files is opened
						String filename = files[0];

						log.info("Trying to open file on MacOS (com.sun.glass.ui.Application): " + filename);

						if (filename.endsWith(".jcat") && (new File(filename)).exists()) {
							// The load is queued with Platform.runLater, so AssessmentManager runs
							// on the JavaFX application thread.
							Platform.runLater(() -> {
								log.info("File exists, opening...");
								AssessmentManager.inst().loadAssessment(new File(filename), true);
							});
						}
					}
				});

				com.apple.eawt.Application macApp = com.apple.eawt.Application.getApplication();
				macApp.addApplicationListener(new ApplicationAdapter() {

					@Override
					public void handleOpenFile(final ApplicationEvent event) {
						String filename = event.getFilename();

						log.info("Trying to open file on MacOS (com.apple.eawt.Application): " + filename);

						// Unlike the Glass handler, this one checks the extension and existence
						// inside the queued task.
						Platform.runLater(() -> {
							if (filename.endsWith(".jcat") && (new File(filename)).exists()) {
								log.info("File exists, opening...");
								AssessmentManager.inst().loadAssessment(new File(filename), true);
							}
						});
					}
				});
			}

		} catch (Exception e) {
			// Any failure while setting up workspaces or handlers is logged and ends the process
			// with status 1.
			log.error(e.getMessage(), e);
			System.exit(1);
		}
	}

	/**
	 * Returns false when LDAP is unsupported or when anything throws, so the next startup check
	 * runs. Null login data ends the process with status 0. On success it stores the user, then
	 * switches to "main" through a background task and returns true.
	 */
	private boolean checkLDAPAuthentication() {
		if(!LDAPSupport.isLDAPSupported()) {
			return false;
		}

		log.warn("Using LDAP authentication");

		try {
			LoginData loginData = LDAPSupport.getLoginData();
			if(loginData == null) {
				System.exit(0);
			}
			LoginContext.inst().setAuthUser(loginData);
			TaskUtil.start(new CommonTask<Void>("Main Screen", "show") {
				@Override
				protected Void call() throws Exception {
					// We can get here from a background thread, so we must go back to GUI
					Platform.runLater(() -> wsm.show("main"));
					return null;
				}
			});
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Always returns true; the outcome is decided later in the license task's success handler. OK
	 * shows "main", EXPIRES_SOON shows a notice and then "main", EXPIRED shows "LicenseKey", and
	 * INCORRECT uses a grace counter. Any other status falls through to an unauthenticated login.
	 */
	private boolean checkLoginScreen() {
		// Check the license key; any status not handled below leads to an unauthenticated login

		final CheckLicenseTask licenseTask = new CheckLicenseTask(JcaConst.productName);
		licenseTask.setOnSucceeded(wse -> {
			final CheckLicenseTask.LicenseStatus licenseStatus = licenseTask.getValue();

			if (licenseStatus.equals(CheckLicenseTask.LicenseStatus.OK)) {
				// Successful license
				wsm.show("main");
				return;
			}

			if (licenseStatus.equals(CheckLicenseTask.LicenseStatus.EXPIRES_SOON)) {
				// Soon to expire
				long days = Duration.between(Instant.now(), licenseTask.getLoginData().getLicenseExpirationTime()).toDays();
				if (days == 0) {
					Message.info(Res.get("message.title.info"),
							String.format(JcaRes.get("license.key.expires.today"), days));
				} else if (days == 1) {
					Message.info(Res.get("message.title.info"),
							String.format(JcaRes.get("license.key.expires.tomorrow"), days));
				} else {
					Message.info(Res.get("message.title.info"),
							String.format(JcaRes.get("license.key.expires.soon"), days));
				}
				wsm.show("main");
				return;
			}

			if (licenseStatus.equals(CheckLicenseTask.LicenseStatus.EXPIRED)) {
				log.error("License expired. Exiting...");
				Message.error(Res.get("message.title.error"), JcaRes.get("license.key.expired"));
				wsm.show("LicenseKey");
				return;
			}

			if (licenseStatus.equals(CheckLicenseTask.LicenseStatus.INCORRECT)) {
				// Incorrect license or no server connection

				if (LoginTaskUtil.getFailedLicenseChecks() < CheckLicenseTask.FAILS_ALLOWED) {
					Message.info(Res.get("message.title.info"),
							String.format(JcaRes.get("license.key.cant.check.continue"),
									CheckLicenseTask.FAILS_ALLOWED - LoginTaskUtil.getFailedLicenseChecks()));
					LoginTaskUtil.incFailedLicenseChecks();
					wsm.show("main");
				} else {
					Message.error(Res.get("message.title.error"), JcaRes.get("license.key.cant.check.stop"));
					wsm.show("LicenseKey");
				}
				return;
			}

			// Perform login unauthenticated
			final String username = LoginContext.inst().calcUnauthenticatedUserEmail();
			final String password = LoginContext.inst().calcUnauthenticatedUserPassword();
			LoginUnauthenticatedTask unAuthTask = new LoginUnauthenticatedTask(username, password, JcaConst.productName);
			// Success leads to the login start screen; failure reports a license problem and shows
			// "LicenseKey".
			unAuthTask.setOnSucceeded(e -> {
				wsm.show("LoginInitial");
			});
			unAuthTask.setOnFailed(e -> {
				String title = JcaRes.get("message.type.error");
				String msg = JcaRes.get("login.incorrect.license");
				log.error("Cannot connect to server.  Cannot log in as unauthenticated user.", e.getSource().getException());
				Message.error(title, msg);
				wsm.show("LicenseKey");
			});
			TaskUtil.start(unAuthTask);
		});

		TaskUtil.start(licenseTask);

		return true;
	}

	/**
	 * eula.accepted must parse as a positive long. A missing value makes parseLong throw and the
	 * value becomes 0, so "abc", "0" and an absent key all show "Eula" and return true. Any
	 * positive number counts as accepted.
	 */
	private boolean checkEULA() {
		long eulaTime = 0;
		try {
			eulaTime = Long.parseLong(propertyService.get("eula.accepted"));
		} catch (Exception ex) {
			eulaTime = 0;
		}

		if(eulaTime <=0) {
			wsm.show("Eula");
			return true;
		}

		return false;
	}

	/**
	 * Only length is checked: a missing key or one of 19 characters shows "LicenseKey", while 20
	 * or more passes on to the EULA check. Actual validity is checked later by CheckLicenseTask.
	 */
	private boolean checkLicenseKey() {
		String licenseKey = propertyService.getOrDefault("license.key", "");
		if(licenseKey.isEmpty() || licenseKey.length() < 20) {
			wsm.show("LicenseKey");
			return true;
		}
		return false;
	}

	/**
	 * A null name restores the app title. start must already have stored the stage.
	 */
	public static void setTitleFileName(String filename) {
		stage.setTitle(filename == null ? JcaRes.get("app.title") : filename);
	}

	/**
	 * The workspace manager itself is the scene root, so switching workspaces changes what this
	 * one scene shows. The window starts at 1600x1000 with a minimum of 1200x750 before scaling.
	 */
	private void initScene(final Stage stage) {
		/* Create and show scene. */
		Scene scene = new Scene(wsm);
		scene.getStylesheets().add("style.css");
		scene.getStylesheets().add("/views/refined/SequenceView.css");

		/* Configure stage. */
		String os = System.getProperty ("os.name");
		if (os != null && os.startsWith ("Mac")) {
			setDockIcon();
		} else {
			stage.getIcons().add(new Image(appIconUrl));
		}
		stage.setTitle(JcaRes.get("app.title"));
		stage.setScene(scene);
		stage.setWidth(1600);
		stage.setHeight(1000);
		stage.setMinWidth(1200);
		stage.setMinHeight(750);

		// Must come after the size calls, because it scales the width, height and minimums set
		// just above.
		setFixedScale(stage, wsm);

		// Bound after scaling, so the static properties report the final window size.
		stageWidth.bind(stage.widthProperty());
		stageHeight.bind(stage.heightProperty());

		stage.show();
		stage.toFront();

		// The close request is consumed so the window does not close by itself; the exit is left
		// to requestExit.
		stage.setOnCloseRequest(event -> {
			event.consume();
			appControlService.requestExit();
		});

		// Queued so it runs after the window is shown, and skipped in demo mode.
		if (!isDemoMode()) {
			// Display What's New modal dialog if needed
			Platform.runLater(() -> appControlService.checkWhatsNew(false));
		}
	}

	/**
	 * Scales the window down to fit the primary screen's visible area, never up. Example: on a
	 * 1366x728 visible area the ratios are 0.854 and 0.728, so the scale is 0.728; the window
	 * becomes 1164.8x728 with a minimum of 873.6x546. On larger screens the scale caps at 1.0 and
	 * nothing changes.
	 */
	private void setFixedScale(final Stage stage, final WorkspaceManager<String> wsm) {
		// If screen resolution is less than preferred size...
		Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
		double scale = Math.min(visualBounds.getWidth() / stage.getWidth(), visualBounds.getHeight() / stage.getHeight());
		double fixedScale = Math.min(scale, 1.0);

		stage.setWidth(stage.getWidth() * fixedScale);
		stage.setHeight(stage.getHeight() * fixedScale);
		stage.setMinWidth(stage.getMinWidth() * fixedScale);
		stage.setMinHeight(stage.getMinHeight() * fixedScale);
	}

	/**
	 * Active only in demo mode, and returns true at once. Login then runs in two asynchronous
	 * steps: an unauthenticated login with computed credentials, then an authenticated login with
	 * the autologin credentials. Full success shows "main" and refreshes server properties; a
	 * failure at either step shows "LoginInitial".
	 */
	private boolean checkDemoMode() {
		if(demoMode) {

			String autologinUsername = propertyService.getOrDefault("autologin.username", "");
			String autologinPassword = propertyService.getOrDefault("autologin.password", "");

			// Convert to encrypted password and remove plaintext

			if (autologinPassword.isEmpty() || autologinPassword.startsWith("%$")) {
				// Decrypting password into memory
				if (!autologinPassword.isEmpty()) {
					autologinPassword = EncDec.decrypt(autologinPassword.substring(2));
					autologinUsername = EncDec.decrypt(autologinUsername.substring(2));
				}
			} else {
				// Converting to encrypted
				propertyService.put("autologin.password", "%$" + EncDec.encrypt(autologinPassword));
				propertyService.put("autologin.username", "%$" + EncDec.encrypt(autologinUsername));
				propertyService.save();
			}

			final String username = LoginContext.inst().calcUnauthenticatedUserEmail();
			final String password = LoginContext.inst().calcUnauthenticatedUserPassword();
			LoginUnauthenticatedTask unAuthTask = new LoginUnauthenticatedTask(username, password, JcaConst.productName);

			// Effectively final copies are needed for the lambda below to capture them.
			final String finalAutologinPassword = autologinPassword;
			final String finalAutologinUsername = autologinUsername;
			unAuthTask.setOnSucceeded(wse -> {

				// demo mode
				LoginAuthenticatedTask authTask;
				authTask = new LoginAuthenticatedTask(finalAutologinUsername, finalAutologinPassword, JcaConst.productName);

				authTask.setOnSucceeded(e -> {
					wsm.show("main");
					serverPropertiesService.refresh();
				});
				authTask.setOnFailed(e -> {
					wsm.show("LoginInitial");
				});

				TaskUtil.start(authTask);
			});
			unAuthTask.setOnFailed(wse -> wsm.show("LoginInitial"));
			TaskUtil.start(unAuthTask);

			return true;
		}

		return false;
	}

	/**
	 * These busy methods do nothing until start has built the main pane, or if building it failed.
	 */
	public void setBusy(boolean busy) {
		if (mainPane == null) return;
		mainPane.setBusy(busy);
	}

	public void setBusy(boolean busy, String text) {
		if (mainPane == null) return;
		mainPane.setBusy(busy, text);
	}

	public void setBusyProgress(long progress, long max) {
		if (mainPane == null) return;
		mainPane.setBusyProgress(progress, max);
	}

	/**
	 * There is no null check, so this must only be called after start has created the main pane.
	 */
	public void reset() {
		mainPane.reset();
		JcaDocumentManager.inst().clearLocalCache();
	}


	/**
	 * Shows the cached login start screen; needs start to have created wsm.
	 */
	public void gotoLoginScreen() {
		wsm.show("LoginInitial");
	}

	public void verify(final Concerns concerns) {
		mainPane.verify(concerns);
	}

	private void fixPrefSize (final Stage stage) {
		wsm.prefWidthProperty().bind(stage.widthProperty().subtract(16));
		wsm.prefHeightProperty().bind(stage.heightProperty().subtract(38));
	}

	/**
	 * The Apple dock API takes a java.awt.Image, so the icon is loaded through Swing's ImageIcon
	 * instead of a JavaFX Image.
	 */
	private void setDockIcon () {

		URL iconURL = App.class.getResource(appIconUrl);
		java.awt.Image image = (new ImageIcon(iconURL)).getImage();
		com.apple.eawt.Application.getApplication().setDockIconImage(image);
	}

	/**
	 * Runs from main before launch, so init and PropertyService find an existing properties file.
	 * It creates the user data and conf directories if they are missing. In demo mode it copies
	 * the bundled demo.properties to the user conf folder on every start. It then creates an empty
	 * file if none exists. Any failure aborts main with status 1.
	 */
	private static void prepareConfDirectory () throws Exception {
		// Check user data directories for properties files
		IConstService constService = new JCAConstService();

		String userDataPath = constService.getUserDataPath();
		File userDataDir = new File(userDataPath);
		if (!userDataDir.exists()) {
			userDataDir.mkdirs();
			// The return value of mkdirs is not used; success is judged by checking that the
			// directory exists afterwards.
			if (!userDataDir.exists() || !userDataDir.isDirectory())
				throw new Exception("Cannot create user data directory for properties.");
		}

		File userConfDir = new File(userDataDir, "conf");
		if (!userConfDir.exists()) {
			userConfDir.mkdirs();
			if (!userConfDir.exists())
				throw new Exception("Cannot create user conf directory for properties.");
		}

		File confFile = new File(userConfDir, App.isDemoMode()?"demo.properties":"client.properties");

		// Ensure existence of (user data dir):conf/demo.properties file
		if (App.isDemoMode()) {
			try {
				FileUtil.copyResourceToFile(App.class.getClassLoader(), "demo.properties", confFile);
			} catch (IOException iox) {
				throw new Exception("Cannot copy client.properties file from resources to file system.");
			}
		}

		if (!confFile.exists()) {
			confFile.createNewFile();
		}
	}

	private static void removeClientPropertiesIfNeeded(File confFile) {
		VersionService vService = new VersionService();
		Path deletedFile = Paths.get(confFile.getAbsolutePath() + ".deleted." + vService.getBuild());
		if (deletedFile.toFile().exists()) return; // Exit if file is already replaced
		try {
			Files.move(confFile.toPath(), deletedFile, StandardCopyOption.REPLACE_EXISTING);
			confFile.createNewFile();
		} catch (IOException e) {
			log.error("Error renaming properties file " + confFile.getAbsolutePath() + " to " + deletedFile.toAbsolutePath(), e);
		}
	}

	/**
	 * Launches a second process with the "demo_mode" argument, using the path built in init. On
	 * Windows the executable runs directly; elsewhere "open -n -a" starts a new instance even if
	 * one is already running. Errors are logged and shown in a dialog from the FX thread.
	 */
	public static void startDemoMode() {
		Platform.runLater(() -> {
			try {
				log.warn("Starting demo mode from " + startExecutable);
				if (OsUtil.isWindows()) {
					new ProcessBuilder(startExecutable, "demo_mode").start();
				} else {
					new ProcessBuilder("open", "-n", "-a", startExecutable,"--args", "demo_mode").start();
				}
				log.warn("Successful");
			} catch (Exception e) {
				log.error("Error starting demo mode from "+ startExecutable, e);
				Message.exception(JcaRes.get("app.demo.error"), e);
			}
		});
	}

	public static void main (String[] args) {
		// demo_mode is the only argument read here; the rest are passed on to the launcher.
		if (Arrays.asList(args).contains("demo_mode")) demoMode = true;
		localMode = true;

		JCAConstService cSrv = new JCAConstService();
		try {
			// Must run before PropertyService is built, since it creates the directory and file
			// that the service reads.
			prepareConfDirectory();
		} catch (Exception ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace(System.err);
			System.exit(1);
		}

		String userDataPath = cSrv.getUserDataPath();
		String propPath = userDataPath + File.separator + "conf" + File.separator + (App.isDemoMode()?"demo.properties":"client.properties");
		Path appPropsFile = Paths.get(System.getProperty("user.dir"), "conf", "application.properties");

		PropertyService pSrv = new PropertyService(propPath, appPropsFile.toString());
		ServiceUtil.put(IPropertyService.class, pSrv);

		/* Create start locale */
		Locale locale = pSrv.get("app.locale.language") == null ? Locale.getDefault() : new Locale(pSrv.getOrDefault("app.locale.language", "en"));
		Locale.setDefault(locale);
		JcaRes.init(locale);
		Const.setLocalMode(true);

		// The internal launcher starts App with SplashScreen as its preloader, then calls init and
		// start.
		LauncherImpl.launchApplication(App.class, SplashScreen.class, args);
	}
}
