/*
 * Defines report generators: a registered instance's createGenerator yields a configured generator
 * whose generate() writes that document's files.
 */
package com.oe.common.reports;

import com.oe.common.model.IClientDocument;

/**
 * Writes one report (Word and PDF) for one document. A registered instance serves as a factory.
 */
public interface IReportGenerator {

    IReportGenerator createGenerator(String outWordPath, String outPdfPath, IClientDocument data, ReportType reportType);

    void generate() throws Exception;
}
