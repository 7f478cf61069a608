/*
 * Produces the Word and PDF files of one report for a stored assessment document, under a scratch
 * folder inside the application's temporary directory. The constructor prepares that folder.
 * generate derives both file names from the document's XML and the report type, then runs
 * JcaReportGenerator on the assessment data whenever the files must be rebuilt.
 */
package com.oe.jca.reports;

import com.oe.common.model.ClientDocumentId;
import com.oe.common.reports.DefaultReportService;
import com.oe.common.reports.ReportType;
import com.oe.common.util.OsUtil;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.services.JcaDocumentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcaReportService extends DefaultReportService {

    private static final Logger log = LoggerFactory.getLogger(JcaReportService.class);

    private boolean cacheReports = false;
    private File reportTmp;
    @SuppressWarnings("unused")
    private int maxReports = 10;

    public JcaReportService() {
        File tmp = OsUtil.getAppTmp();
        reportTmp = new File(tmp, "com/oe/jca/reports");
        // A failed mkdirs is only logged, so construction still succeeds and later writes into
        // this folder may fail.
        if (!reportTmp.exists() && !reportTmp.mkdirs()) {
            log.error("Could not create temporary directory for com.oe.jca.reports: " + reportTmp.getAbsolutePath());
        }
    }

    @Override
    public List<File> generate(ReportType reportType, ClientDocumentId id) throws Exception {
        String xml = JcaDocumentManager.inst().asXml(id);
        String baseName = createBaseName(xml, reportType);

        File wordFile = createWordFile(baseName);
        File pdfFile = createPdfFile(baseName);

        // With cacheReports false, as initialised, every call regenerates; when true, existing
        // files are reused only if both the Word and the PDF file already exist.
        if (!cacheReports || !wordFile.exists() || !pdfFile.exists()) {
            JcaReportGenerator reportGen = new JcaReportGenerator(wordFile.getAbsolutePath(), pdfFile.getAbsolutePath(),
                                                            (AssessmentData) JcaDocumentManager.inst().get(id).get(), reportType);
            reportGen.generate();
        }
        List<File> results = new ArrayList<>();
        results.add(wordFile);
        results.add(pdfFile);
        return results;


    }

}
