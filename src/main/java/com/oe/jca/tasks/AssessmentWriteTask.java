/*
 * Waits for its dependency task, then PUTs the assessment under its uuid with the employee's
 * client id, the submitted flag and the serialized XML. It writes the id the server returns back
 * into the data object and yields it.
 */
package com.oe.jca.tasks;

import org.json.JSONObject;

import com.oe.common.framework.IO;
import com.oe.common.services.RestClient;
import com.oe.common.tasks.CommonTask;
import com.oe.jca.model.AssessmentData;

/**
 * Stores one assessment on the server, after its employee (the dependency, if any) was stored.
 * The server answers the id of the stored assessment.
 */
public class AssessmentWriteTask extends CommonTask<Long> {

    private final AssessmentData data;

    public AssessmentWriteTask(AssessmentData data) {
        super("assessment", "write");
        this.data = data;
    }

    @Override
    protected Long call() throws Exception {
        awaitDependency();
        // Boolean.TRUE.equals sends false when isSubmitted() is null.
        JSONObject body = new JSONObject()
                .put("employee", data.getEmployeeInfo().getClientID())
                .put("submitted", Boolean.TRUE.equals(data.isSubmitted()))
                .put("xml", IO.writeToText(data));
        // A response without a numeric id makes getLong throw, so the task fails and data keeps
        // its old id.
        long id = RestClient.getInstance().put("assessments/" + data.getUuid(), body).getLong("id");
        data.setId(id);
        return id;
    }
}
