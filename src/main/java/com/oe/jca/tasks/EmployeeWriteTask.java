/*
 * After its dependency finishes, PUTs the employee's XML under its client id and parses the XML in
 * the answer with the shared temp-file reader. On success it hands the result to
 * JcaDocumentManager, which replaces the loaded employee with that client id.
 */
package com.oe.jca.tasks;

import org.json.JSONObject;

import com.oe.common.framework.IO;
import com.oe.common.services.RestClient;
import com.oe.common.tasks.CommonTask;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.services.JcaDocumentManager;

/**
 * Stores one employee on the server, after the manager (the dependency, if any) was stored.
 * The stored employee the server answers (with its id) replaces the loaded one.
 */
public class EmployeeWriteTask extends CommonTask<EmployeeInfo> {

    private final EmployeeInfo employee;

    public EmployeeWriteTask(EmployeeInfo employee) {
        super("employee", "write");
        this.employee = employee;
    }

    @Override
    protected EmployeeInfo call() throws Exception {
        awaitDependency();
        JSONObject answer = RestClient.getInstance().put("employees/" + employee.getClientID(),
                new JSONObject().put("xml", IO.writeToText(employee)));
        return AssessmentGetTask.fromXml(EmployeeInfo.class, answer.getString("xml"));
    }

    @Override
    protected void succeeded() {
        // succeeded runs only after call has returned, so getValue is the parsed employee; the key
        // is the client id of the object that was sent.
        JcaDocumentManager.inst().replaceEmployee(employee.getClientID(), getValue());
    }
}
