/*
 * Fetches one assessment of an employee by id and parses the XML text in the answer into
 * AssessmentData. It then sets the id, the submitted flag and a ClientDocumentId built from the
 * document's uuid on the result. fromXml is shared with other tasks: it turns an XML string into
 * an object by way of a temporary file, because IO reads from files.
 */
package com.oe.jca.tasks;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

import com.oe.common.framework.IO;
import com.oe.common.model.ClientDocumentId;
import com.oe.common.services.RestClient;
import com.oe.common.tasks.CommonTask;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.EmployeeInfo;

/**
 * Fetches one assessment of an employee from the server.
 */
public class AssessmentGetTask extends CommonTask<AssessmentData> {

    private final Long id;
    private final EmployeeInfo employee;

    public AssessmentGetTask(Long id, EmployeeInfo employee) {
        super("assessment", "get");
        this.id = id;
        this.employee = employee;
    }

    @Override
    protected AssessmentData call() throws Exception {
        JSONObject answer = RestClient.getInstance().get("employees/" + employee.getClientID() + "/assessments/" + id);
        AssessmentData data = fromXml(AssessmentData.class, answer.getString("xml"));
        // The id comes from the request rather than the XML, so it is set after parsing.
        data.setId(id);
        // optBoolean gives false when the answer has no submitted field.
        data.setSubmitted(answer.optBoolean("submitted"));
        data.setClientDocumentId(new ClientDocumentId(data.getUuid()));
        return data;
    }

    /** Reads an XML text with IO (which reads files). */
    static <T> T fromXml(Class<T> type, String xml) throws Exception {
        // The temporary file is deleted in the finally block even when writing or parsing throws.
        File file = File.createTempFile("jca", ".xml");
        try {
            Files.writeString(file.toPath(), xml, StandardCharsets.UTF_8);
            return IO.read(type, file);
        } finally {
            Files.deleteIfExists(file.toPath());
        }
    }
}
