/*
 * Gets the assessments array of one employee, addressed by its client id, and returns it raw for
 * the caller to read; an answer without that array makes getJSONArray throw.
 */
package com.oe.jca.tasks;

import org.json.JSONArray;

import com.oe.common.services.RestClient;
import com.oe.common.tasks.CommonTask;
import com.oe.jca.model.EmployeeInfo;

/**
 * Lists the assessments of an employee stored on the server: id, uuid, name and submitted flag
 * of each.
 */
public class AssessmentsListTask extends CommonTask<JSONArray> {

    private final EmployeeInfo employee;

    public AssessmentsListTask(EmployeeInfo employee) {
        super("assessments", "list");
        this.employee = employee;
    }

    @Override
    protected JSONArray call() throws Exception {
        return RestClient.getInstance().get("employees/" + employee.getClientID() + "/assessments")
                .getJSONArray("assessments");
    }
}
