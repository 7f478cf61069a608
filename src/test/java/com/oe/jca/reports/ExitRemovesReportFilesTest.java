package com.oe.jca.reports;

import static com.oe.jca.AppHarness.fx;
import static com.oe.jca.AppHarness.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oe.common.framework.workspace.WorkspaceManager;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.reports.IReportService;
import com.oe.common.reports.ReportType;
import com.oe.common.util.ServiceUtil;
import com.oe.jca.AppHarness;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.services.JcaDocumentManager;

import java.io.File;
import java.security.Permission;
import java.util.List;

import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;

import org.junit.Test;

/** File > Exit ends the program (turned into an exception here) after removing the report temp files. */
public class ExitRemovesReportFilesTest {

    @Test
    public void fileExitRemovesTheReportTempFiles() throws Exception {
        WorkspaceManager<String> wsm = AppHarness.startLoggedIn();
        AssessmentData data = new AssessmentData();
        data.setClientDocumentId(new ClientDocumentId(data.getServerFileName()));
        data.getDoc().setName("Exit case");
        JcaDocumentManager.inst().put(data.getClientDocumentId(), data);
        List<File> files = ServiceUtil.get(IReportService.class).generate(ReportType.SUMMARY, data.getClientDocumentId());
        assertTrue(files.get(0).exists() && files.get(1).exists());

        int[] exitStatus = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            fx(() -> ((MenuBar) wsm.getScene().getRoot().lookup(".menu-bar")).getMenus().forEach(m -> m.getItems().stream()
                    .filter(i -> JcaRes.get("app.menu.file.exit").equals(i.getText())).forEach(MenuItem::fire)));
            waitFor(() -> exitStatus[0] == 0, 60);
        } finally {
            System.setSecurityManager(null);
        }
        assertFalse(files.get(0).exists());
        assertFalse(files.get(1).exists());
    }
}
