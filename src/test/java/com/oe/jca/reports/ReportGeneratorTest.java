/*
 * Runs JcaReportGenerator on a one-breach assessment into a temporary folder. It then reads the
 * PDF back with PDFBox to confirm that the breach name and system action reached the text.
 * TestEnv.init comes first so the bundles and property service are registered.
 */
package com.oe.jca.reports;

import static org.junit.Assert.assertTrue;

import com.oe.common.reports.ReportType;
import com.oe.jca.TestEnv;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.JcaId;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

/** The report generator run as a unit test, in a JVM without the JavaFX toolkit. */
public class ReportGeneratorTest {

    @Test
    public void unitTestRunWritesTheReportWithoutTheCharts() throws Exception {
        TestEnv.init();
        AssessmentData data = new AssessmentData();
        data.getDoc().setName("Spill in bay 4");
        BreachData breach = new BreachData();
        breach.setName("Left valve open");
        breach.setStart(JcaId.A);
        breach.setPath(JcaId.byPath("AY"));
        breach.setSystemAction("Add an interlock");
        data.getBreaches().add(breach);
        File dir = Files.createTempDirectory("gen").toFile();
        JcaReportGenerator generator = new JcaReportGenerator(new File(dir, "r.docx").getPath(), new File(dir, "r.pdf").getPath(),
                data, ReportType.SUMMARY);
        // Set before generate so the run proceeds in unit-test mode without the JavaFX toolkit.
        generator.setUnitTestIsRunning();
        generator.generate();
        // Only the PDF is read; the docx path is passed to the generator but its output is not
        // checked here.
        try (PDDocument pdf = PDDocument.load(new File(dir, "r.pdf"))) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("Left valve open") && text.contains("Add an interlock"));
        }
    }
}
