package com.oe.common.reports;

import com.oe.common.model.ClientDocumentId;

import java.io.File;
import java.util.List;

/**
 * Generates report files for a client document.
 */
public interface IReportService {

    /**
     * @return [0] the Word file, [1] the PDF file
     */
    List<File> generate(ReportType reportType, ClientDocumentId id) throws Exception;

    /** Deletes the temporary report files. */
    void cleanup();
}
