/*
 * Builds the application's main layout: a bordered pane with an empty top area, the footer at the
 * bottom and a workspace manager in the centre that holds the working pane cached under
 * "mainPane". The whole layout sits inside a maskable pane, which is what callers place in the
 * scene and what the busy methods toggle. As a workspace controller it shows the cached pane once
 * loaded and forwards unload checks, reset and verification to the working pane.
 */
package com.oe.jca.ui;

import com.oe.common.framework.Concerns;
import com.oe.common.framework.workspace.CantUnloadPaneException;
import com.oe.common.framework.workspace.IWorkspaceController;
import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.ui.MaskablePane;
import com.oe.jca.ui.refined.AssessmentManager;
import com.oe.jca.ui.refined.WorkingPane;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Separator;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class JcaMainPane implements IWorkspaceController {

	private MaskablePane maskablePane;
	private BorderPane pane;
	private VBox topPane;
	private Separator headerSeparator;
	private JcaFooterController footer;
	private WorkspaceManager<String> wsm;
	private WorkingPane workingPane;

	public JcaMainPane(Window owner) {
		this.pane = new BorderPane();
		pane.getStylesheets().add("style.css");
		maskablePane = new MaskablePane(pane);

		topPane = new VBox();
		pane.setTop(topPane);
	
		footer = new JcaFooterController();
		pane.setBottom(footer);
	
		wsm = new WorkspaceManager<>(owner);
		workingPane = AssessmentManager.inst().createWorkingPane(wsm);
		// The working pane is registered as both content and controller under the key that
		// onAfterLoad later shows.
		wsm.cache("mainPane", workingPane, workingPane);
		pane.setCenter(wsm);
	}
	
	public Node getTopLevelNode() {
		return maskablePane;
	}

	public void setBusy(boolean busy) {
		maskablePane.setMaskEnabled(busy, "");
	}

	/**
	 * Unlike the single-argument form, this also sets fixed progress values on the mask after
	 * enabling it.
	 */
	public void setBusy(boolean busy, String text) {
		maskablePane.setMaskEnabled(busy, text);
		maskablePane.setBusyProgress(1, -1);
	}

	public void setBusyProgress(long progress, long max) {
		maskablePane.setBusyProgress(progress, max);
	}

	@Override
	public IWorkspaceController getWorkspaceController() {
		return this;
	}

	@Override
	public void setManager(WorkspaceManager wsm) {
	}

	@Override
	public void setRoot(Parent root) {
	}

	@Override
	public void onBeforeLoad() {
	}

	@Override
	public void onAfterLoad(Pane pane) {
		wsm.show("mainPane");
	}

	@Override
	public void onBeforeUnload() throws CantUnloadPaneException {
		workingPane.onBeforeUnload();
	}

	@Override
	public void onAfterUnload() {
	}

	@Override
	public void reset() {
		workingPane.reset();
	}

	@Override
	public void verify(Concerns concerns) {
		workingPane.verify(concerns);
	}


}
