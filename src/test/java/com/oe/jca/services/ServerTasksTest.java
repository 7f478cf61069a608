/*
 * Exercises JcaDocumentManager's server tasks as a logged-in user: save, list, read, delete and
 * close, plus the order and dependencies of the write tasks that saveAll builds. setUp logs in
 * once for the class. nothingLoaded empties the manager's documents and employees before each
 * test, so counts and dirty flags start from nothing. Results that arrive later are awaited with
 * CompletableFuture or AppHarness.waitFor, and the order of requests is matched in the server log.
 */
package com.oe.jca.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.oe.common.model.ClientDocumentId;
import com.oe.common.services.RestClient;
import com.oe.common.tasks.CommonTask;
import com.oe.common.tasks.LoginAuthenticatedTask;
import com.oe.common.util.TaskUtil;
import com.oe.jca.AppHarness;
import com.oe.jca.JcaConst;
import com.oe.jca.TestEnv;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.tasks.AssessmentWriteTask;
import com.oe.jca.tasks.EmployeeWriteTask;
import com.oe.jca.ui.LoginSupport;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** JcaDocumentManager's server tasks against the stand-in, logged in as a user. */
public class ServerTasksTest {

    /**
     * Every test works on the instance from inst(), so state carries over between tests unless
     * nothingLoaded clears it.
     */
    private final JcaDocumentManager docMgr = JcaDocumentManager.inst();

    @BeforeClass
    public static void setUp() throws Exception {
        Platform.startup(() -> { });
        TestEnv.init();
        LoginSupport.startServer();
        LoginSupport.useServer();
        RestClient.getInstance().setToken(LoginSupport.TOKEN);
        run(new LoginAuthenticatedTask("ann.lee@example.test", "ann-password-1", JcaConst.productName));
    }

    @AfterClass
    public static void tearDown() {
        LoginSupport.stopServer();
    }

    @Before
    public void nothingLoaded() {
        docMgr.list().forEach(doc -> docMgr.remove(doc.getClientDocumentId()));
        docMgr.clearLoadedEmployees();
    }

    /**
     * Runs the task on the calling thread; get then returns its value, or throws its failure
     * wrapped in an ExecutionException.
     */
    private static <T> T run(Task<T> task) throws Exception {
        task.run();
        return task.get();
    }

    /**
     * Registers both the employee and the assessment, so saveAll sees a dirty document whose
     * employee still needs writing.
     */
    private AssessmentData loaded(String name, EmployeeInfo... managers) {
        AssessmentData data = new AssessmentData();
        data.setClientDocumentId(new ClientDocumentId(data.getUuid()));
        data.getDoc().setName(name);
        // Spaces in the name become dots, e.g. the name Closed one gives the local part
        // Closed.one.
        data.getEmployeeInfo().setEmail(name.replace(' ', '.') + "@example.test");
        data.getEmployeeInfo().getManagers().addAll(managers);
        docMgr.putEmployee(data.getEmployeeInfo());
        docMgr.put(data.getClientDocumentId(), data);
        return data;
    }

    @Test
    public void savedAssessmentIsListedReadBackAndDeletedOnTheServer() throws Exception {
        AssessmentData data = loaded("Spill in bay 4");
        EmployeeInfo employee = data.getEmployeeInfo();
        CompletableFuture<List<CommonTask>> done = new CompletableFuture<>();
        // The first callback completes the future with an empty list and the second with the list
        // it receives, so an empty result within 20 seconds means every write succeeded.
        TaskUtil.startAllTasks(docMgr.saveAll(), () -> done.complete(List.of()), done::complete);
        assertEquals(List.of(), done.get(20, TimeUnit.SECONDS));
        // After the employee write the employee has a nonzero server id, and the document is no
        // longer dirty.
        assertNotEquals(0, docMgr.getEmployee(employee.getClientID()).getId());
        assertFalse(docMgr.isDirty(data.getClientDocumentId()));
        // (?s) lets .* cross line breaks, so the pattern requires the employee PUT to appear
        // before the assessment PUT in the log.
        LoginSupport.waitLog("(?s)PUT /api/v1/employees/" + employee.getClientID() + ".*PUT /api/v1/assessments/" + data.getUuid());

        JSONArray list = run(docMgr.getAssessmentsList(employee));
        assertEquals(1, list.length());
        assertEquals(data.getUuid(), list.getJSONObject(0).getString("uuid"));
        assertEquals("Spill in bay 4", list.getJSONObject(0).getString("name"));

        // The local copy is removed first, so getAssessment must rebuild the assessment from the
        // server and load it again.
        docMgr.remove(data.getClientDocumentId());
        AssessmentData read = run(docMgr.getAssessment(employee, list.getJSONObject(0).getLong("id")));
        assertEquals(data, read);
        AppHarness.waitFor(() -> !docMgr.isDirty(read.getClientDocumentId()), 10); // loaded, and clean

        run(docMgr.deleteAssessment(read));
        assertEquals(0, run(docMgr.getAssessmentsList(employee)).length());
        // Deleting on the server also unloads the document locally, which happens later and so is
        // awaited.
        AppHarness.waitFor(() -> !docMgr.get(read.getClientDocumentId()).isPresent(), 10);
    }

    @Test
    public void closeAllWritesTheAssessmentWithItsEmployeeAndUnloadsIt() throws Exception {
        AssessmentData data = loaded("Closed one");
        CompletableFuture<List<CommonTask>> done = new CompletableFuture<>();
        // An empty callback result means no close task failed; the document must then disappear
        // from the manager.
        TaskUtil.startAllTasks(docMgr.closeAll(), () -> done.complete(List.of()), done::complete);
        assertEquals(List.of(), done.get(20, TimeUnit.SECONDS));
        AppHarness.waitFor(() -> !docMgr.get(data.getClientDocumentId()).isPresent(), 10);
    }

    @Test
    public void saveAllWritesManagerThenEmployeeThenAssessmentAndOnlyDirtyDocuments() throws Exception {
        // A manager with no server record is registered first, so the employee of data depends on
        // it being written.
        EmployeeInfo manager = new EmployeeInfo();
        docMgr.putEmployee(manager);
        AssessmentData data = loaded("Wrong label", manager);
        EmployeeInfo me = new EmployeeInfo();   // the logged-in user's own record, saved before
        me.setClientID("42");
        me.setId(42);
        docMgr.putEmployee(me);
        AssessmentData clean = loaded("Clean one", me);
        // Saving clean to a temporary file leaves it not dirty, even though its new employee has
        // not been written to the server.
        docMgr.saveAs(clean.getClientDocumentId(), java.io.File.createTempFile("clean", ".jcat"));

        List<CommonTask> tasks = docMgr.saveAll();
        // Four tasks: the manager; the employee of data, depending on it; the assessment of data,
        // depending on that employee; then the employee of clean on its own.
        assertEquals(4, tasks.size());
        assertTrue(tasks.get(0) instanceof EmployeeWriteTask);
        assertNull(tasks.get(0).getDependency());
        assertTrue(tasks.get(1) instanceof EmployeeWriteTask);
        assertSame(tasks.get(0), tasks.get(1).getDependency());
        assertTrue(tasks.get(2) instanceof AssessmentWriteTask);
        assertSame(tasks.get(1), tasks.get(2).getDependency());
        // the clean document's new employee, a report of the user, is still written, without its assessment
        assertTrue(tasks.get(3) instanceof EmployeeWriteTask);
        assertNull(tasks.get(3).getDependency());
        assertFalse(docMgr.isDirty(clean.getClientDocumentId()));
        assertTrue(docMgr.isDirty(data.getClientDocumentId()));
        // without the user's own record there is no write access to it
        docMgr.removeEmployee("42");
        // One task fewer than before: with record 42 removed, the write of the clean document's
        // employee, whose manager was 42, is no longer built.
        assertEquals(3, docMgr.saveAll().size());
    }
}
