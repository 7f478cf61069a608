/*
 * Background task that sends a DELETE for one assessment id and yields no value; any client error
 * propagates out of call.
 */
package com.oe.jca.tasks;

import com.oe.common.services.RestClient;
import com.oe.common.tasks.CommonTask;

/**
 * Deletes one assessment on the server.
 */
public class AssessmentDeleteTask extends CommonTask<Void> {

    private final Long id;

    public AssessmentDeleteTask(Long id) {
        super("assessment", "delete");
        this.id = id;
    }

    @Override
    protected Void call() throws Exception {
        RestClient.getInstance().delete("assessments/" + id);
        return null;
    }
}
