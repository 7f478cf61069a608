/*
 * Turns an AssessmentData record into a Word file and a PDF file. generate() opens both output
 * streams, registers paragraph and character styles on a ReportBuilder, and then adds the report
 * in order: a header and footer, a two-cell table of incident and employee details, the
 * investigation answers, one page per breach and a fixed glossary, before calling buildReport.
 * Breach charts are JavaFX nodes, so addAssessmentChart builds and captures them on the FX
 * Application Thread while the calling thread waits on a CountDownLatch; setUnitTestIsRunning
 * turns that step off. The remaining private methods write report sections straight into the
 * inherited docx4j body through main, factory and the inherited paragraph helpers, and
 * appendDocContent fixes their order.
 */
package com.oe.jca.reports;

import com.oe.common.bundles.Res;
import com.oe.common.model.IClientDocument;
import com.oe.common.reports.AbstractReportGenerator;
import com.oe.common.reports.IReportGenerator;
import com.oe.common.reports.ReportType;
import com.oe.common.reports.builder.ReportBuilder;
import com.oe.jca.bundles.JcaRes;
import com.oe.jca.model.Analysis;
import com.oe.jca.model.AnnoAttach;
import com.oe.jca.model.AnnoNote;
import com.oe.jca.model.Annotations;
import com.oe.jca.model.AssessmentData;
import com.oe.jca.model.BreachData;
import com.oe.jca.model.Doc;
import com.oe.jca.model.EmployeeInfo;
import com.oe.jca.model.Incident;
import com.oe.jca.model.Investigation;
import com.oe.jca.ui.refined.chart.RefinedPlanPane;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.STBorder;
import org.docx4j.wml.STPTabAlignment;
import org.docx4j.wml.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance plays two roles. Built with no arguments, it only serves as a factory through
 * createGenerator. Built with paths, data and a type, it holds everything one call to generate
 * needs. The output paths, files and reportType that the constructor sets are inherited fields.
 */
public class JcaReportGenerator extends AbstractReportGenerator {

    /**
     * Static logger; generate writes the wrapped failure message and its cause here before
     * rethrowing.
     */
    private static final Logger log = LoggerFactory.getLogger(JcaReportGenerator.class);

    /**
     * Font sizes handed to the inherited createParagraph and createCenteredParagraph helpers by
     * the docx4j section methods; generate sets its sizes on the ReportBuilder styles instead.
     */
    private final int SZ_DOC_TITLE = 56;
    private final int SZ_TITLE_PAGE = 44;
    private final int SZ_SECTION_HEADER = 44;
    private final int SZ_SUBSECTION_HEADER = 32;
    private final int SZ_NORMAL = 20;
    private final int SZ_TABLE_CELL = 24;

    /**
     * Localised labels looked up once from the common bundle when the instance is created, so a
     * bundle change after construction does not reach an existing generator.
     */
    private final String YES = Res.get("reportgen.yes");
    private final String NO = Res.get("reportgen.no");
    private final String PROPSEP = Res.get("reportgen.comp.property.separator");
    private final String LABELSEP = Res.get("reportgen.comp.label.separator");
    private final String DEFSEP = Res.get("reportgen.comp.defense.separator");

    /**
     * Formatters for epoch-millisecond values used by the docx4j section methods. format puts date
     * and time together for analysis notes, while formatDate and formatTime split them into
     * separate lines or fields. SimpleDateFormat keeps mutable state between calls, which matters
     * because createFlowChart uses formatDate and formatTime on the FX Application Thread.
     */
    SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
    SimpleDateFormat formatDate = new SimpleDateFormat("dd-MMM-yyyy");
    SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
    /**
     * java.time formatters; generate applies dateFormatter to the LocalDate values the model
     * returns for the breach date and the hire date in the title table.
     */
    DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("dd-MMM-yyy");
    DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("hh:mm");

    /**
     * The assessment being reported. Only the four-argument constructor sets it, so an instance
     * made with the no-argument constructor must not be used to run generate; it only serves
     * createGenerator.
     */
    private AssessmentData data;
    /**
     * Defaults to false. When true, generate skips addAssessmentChart and createFlowChart returns
     * at once, so neither makes a Platform call. generate reads the flag once per breach, so it
     * must be set before generate starts if it is to cover every breach.
     */
    private boolean isUnitTestRunning = false;

    /**
     * Leaves data, paths and type unset; createGenerator on this instance builds the generator
     * that does the work.
     */
    public JcaReportGenerator() {

    }

    /**
     * Builds the File objects now but opens nothing; the files are created or truncated only when
     * generate opens its streams. A null path makes new File throw NullPointerException here,
     * before any field after the first two is set.
     */
    public JcaReportGenerator(String outWordPath, String outPdfPath, AssessmentData data, ReportType reportType) {

        this.outWordPath = outWordPath;
        this.outPdfPath = outPdfPath;
        this.data = data;
        this.reportType = reportType;
        this.outWordFile = new File(outWordPath);
        this.outPdfFile = new File(outPdfPath);
    }

    @Override
    public IReportGenerator createGenerator(String outWordPath, String outPdfPath, IClientDocument data, ReportType reportType) {
        // The cast fixes the accepted document type: passing any other IClientDocument throws
        // ClassCastException before a generator exists.
        return new JcaReportGenerator(outWordPath, outPdfPath, (AssessmentData) data, reportType);
    }

    /**
     * This allows the unit test to generate reports without having to open javafx
     * window
     */
    public void setUnitTestIsRunning() {
        // One-way switch with no reset, so a generator once marked stays in chart-free mode for
        // the rest of its life.
        this.isUnitTestRunning = true;
    }

    @Override
    public void generate() throws Exception {

        // Runs before either file is opened and outside the try below, so its exceptions reach the
        // caller unchanged rather than wrapped in the localized failure message.
        verifyBeforeStart();
        // Nested try-with-resources closes the PDF stream and then the Word stream, whether
        // building succeeds or throws. Both are already closed by the time the catch below runs.
        try (FileOutputStream wordOut = new FileOutputStream(outWordFile)) {
            try (FileOutputStream pdfOut = new FileOutputStream(outPdfFile)) {

                // Sizes and line spacing shared by several styles below. smallFontSize also sets
                // the spacing before and after the image paragraph style, so changing it moves the
                // charts as well as the text.
                int smallFontSize = 10;
                int smallFontSpacing = 14;
                int bigFontSize = 12;

                // The incident is dereferenced before any content is built. A null incident throws
                // NullPointerException inside the try, and the catch turns it into the localized
                // failure message.
                long dateAnalysis = data.getIncident().getDateAnalysis();
                LocalTime time = Instant.ofEpochMilli(dateAnalysis)
                        .atZone(ZoneId.systemDefault()).toLocalTime();
                LocalDate date = Instant.ofEpochMilli(dateAnalysis)
                        .atZone(ZoneId.systemDefault()).toLocalDate();

                // Style keys. addParagraphStyle registers each paragraph style under its key, and
                // addParagraph then selects it by that name, so a key must match exactly.
                // bold_text is a character style and is passed as the second argument of addText;
                // an empty string in either place names no style.
                String big_title = "big_title";
                String small_title = "small_title";
                String investigation_title = "investigation_title";
                String simple_text = "simple_text";
                String simple_text_in_table = "simple_text_in_table";
                String bold_text = "bold_text";
                String image = "image";

                // The chain registers styles, then header and footer, then content in reading
                // order; as used here, and() steps back to the enclosing cell or table and then()
                // back to the report builder. The header title gets the analysis date as
                // MM/dd/yyy, or an empty string when that date is null. The footer holds PAGE and
                // NUMPAGES fields joined by " of ". In the title table a breach or hire date of 0
                // and a null organisation print blank, while other values are joined as " " +
                // value, so a null field prints as the text null.
                ReportBuilder builder = new ReportBuilder(wordOut, pdfOut)
                        // @formatter:off
                        .addParagraphStyle("header")
                            .font("Trebuchet MS").fontSize(12).spacingAfter(4).color("183B69")
                            .then()
                        .addParagraphStyle("footer")
                            .font("Arial").fontSize(8).spacingBefore(8).color("ABABAC").justify(JcEnumeration.CENTER)
                            .then()
                        .addParagraphStyle(big_title)
                            .font("Arial").fontSize(12).spacingAfter(15).spacingBefore(20).spacingLine(19).color("183B69").keepNext()
                            .then()
                        .addParagraphStyle(small_title)
                            .font("Arial").bold().fontSize(smallFontSize).spacingLine(smallFontSpacing).keepNext()
                            .then()
                        .addParagraphStyle(investigation_title)
                            .font("Arial").bold().fontSize(smallFontSize).spacingLine(smallFontSpacing).spacingBefore(10).keepNext()
                            .then()
                        .addParagraphStyle(simple_text)
                            .font("Arial").fontSize(smallFontSize).spacingLine(smallFontSpacing)
                            .then()
                        .addParagraphStyle(simple_text_in_table)
                            .font("Arial").fontSize(smallFontSize).spacingLine(smallFontSpacing).rightMargin(2)
                            .then()
                        .addParagraphStyle(image)
                            .justify(JcEnumeration.CENTER).spacingBefore(smallFontSize).spacingAfter(smallFontSize)
                            .then()
                        .addCharacterStyle(bold_text)
                            .font("Arial").fontSize(10).bold()
                            .then()
                        .header()
                            .addParagraph("header")
                                .addImage(JcaRes.get("report.logo"), 1762)
                                .addAlignmentTab(STPTabAlignment.RIGHT)
                                .addText(String.format(JcaRes.get("reportgen.label.title"), data.getIncident().getDateAnalysisAsLocalDate() == null ? "" : DateTimeFormatter.ofPattern("MM/dd/yyy").format(data.getIncident().getDateAnalysisAsLocalDate())), "")
                            .addBorder(false, false, true, false, STBorder.SINGLE, "183B69")
                            .then()
                        .header()
                            .addParagraph(small_title)
                            .then()
                        .footer()
                            .addParagraph("footer")
                            .addBorder(true, false, false, false, STBorder.SINGLE, "183B69")
                            .addText(String.format(JcaRes.get("reportgen.footer1"), LocalDate.now().getYear()), "")
                            .addText("\u2003\u2003\u2003\u2003\u2003\u2003", "")
                            .addAlignmentTab(STPTabAlignment.CENTER)
                            .addField("PAGE")
                            .addText(" of ", "")
                            .addField("NUMPAGES")
                            .addAlignmentTab(STPTabAlignment.RIGHT)
                            .addText(JcaRes.get("reportgen.footer2"), "")
                            .addText(JcaRes.get("reportgen.footer3"), "")
                        .then()
                        // Title page details
                        .addTable("")
                            // First cell
                            .addCell()
                                .addParagraph(big_title, JcaRes.get("reportgen.event.details"))
                                .and()
                                .addParagraph(simple_text_in_table)
                                    .addText(JcaRes.get("reportgen.label.incident.description"), bold_text)
                                    .addText(" " + data.getDoc().getName(), "")
                                    .and()
                                .addParagraph(simple_text_in_table)
                                    .addText(JcaRes.get("reportgen.label.incident.location"), bold_text)
                                    .addText(" " + data.getIncident().getLocation(), "")
                                    .and()
                                .addParagraph(simple_text)
                                    .addText(JcaRes.get("reportgen.label.incident.date"), bold_text)
                                    .addText(" " + (data.getIncident().getDateBreach() == 0 ? "" : dateFormatter.format(data.getIncident().getDateBreachAsLocalDate())), "")
                                    .and()
                                .addParagraph(simple_text_in_table)
                                    .addText(JcaRes.get("reportgen.label.employee.author"), bold_text)
                                    .addText(" " + data.getDoc().getAuthor(), "")
                                    .and()
                                .and()
                            // Second cell
                            .addCell()
                                .addParagraph(big_title, JcaRes.get("reportgen.label.employee"))
                                    .and()
                                .addParagraph(simple_text)
                                    .addText(JcaRes.get("reportgen.label.employee.name"), bold_text)
                                    .addText(" " + data.getEmployeeInfo().getFullName(), "")
                                    .and()
                                .addParagraph(simple_text)
                                    .addText(JcaRes.get("reportgen.label.employee.title"), bold_text)
                                    .addText(" " + data.getEmployeeInfo().getTitle(), "")
                                    .and()
                                .addParagraph(simple_text)
                                    .addText(JcaRes.get("reportgen.label.employee.email"), bold_text)
                                    .addText(" " + data.getEmployeeInfo().getEmail(), "")
                                    .and()
                                .addParagraph(simple_text)
                                    .addText(JcaRes.get("reportgen.label.employee.employeeNumber"), bold_text)
                                    .addText(" " + data.getEmployeeInfo().getNumber(), "")
                                    .and()
                                .addParagraph(simple_text)
                                    .addText(JcaRes.get("reportgen.label.employee.date.hired"), bold_text)
                                    .addText(" " + (data.getEmployeeInfo().getDateHired() == 0 ? "" : dateFormatter.format(data.getEmployeeInfo().getDateHiredAsLocalDate())), "")
                                    .and()
                                .addParagraph(simple_text)
                                    .addText(JcaRes.get("reportgen.label.employee.org"), bold_text)
                                    .addText(" " + (data.getEmployeeInfo().getOrganization() == null ? "" : data.getEmployeeInfo().getOrganization().getName()), "")
                            .then()
                        // Investigation and incident details
                        .addParagraph(small_title)
                            .then()
                        .addParagraph(big_title, JcaRes.get("reportgen.label.investigation"))
                            .then()
                        .addParagraph(investigation_title, JcaRes.get("reportgen.label.investigation.actual"))
                            .then()
                        .addParagraph(simple_text, data.getInvestigation().getActual())
                            .then()
                        .addParagraph(investigation_title, JcaRes.get("reportgen.label.investigation.expect"))
                            .then()
                        .addParagraph(simple_text, data.getInvestigation().getExpect())
                            .then()
                        .addParagraph(investigation_title, JcaRes.get("reportgen.label.investigation.required"))
                            .then()
                        .addParagraph(simple_text, data.getInvestigation().getRequired())
                            .then()
                        .addParagraph(investigation_title, JcaRes.get("reportgen.label.investigation.explain"))
                            .then()
                        .addParagraph(simple_text, data.getInvestigation().getExplain())
                            .then()
                        .addParagraph(investigation_title, JcaRes.get("reportgen.label.investigation.respond"))
                            .then()
                        .addParagraph(simple_text, data.getInvestigation().getRespond())
                            .then()
                        .addParagraph(investigation_title, JcaRes.get("reportgen.label.investigation.additional.comments"))
                            .then()
                        .addParagraph(simple_text, data.getInvestigation().getAdditionalComments())
                            .then()
                        // Breaches
                        .addParagraph(simple_text).addPageBreak()
                            .then()
                        .addParagraph(big_title, JcaRes.get("reportgen.label.breaches"))
                            .then()
                        ;

                // One block per breach, each ending in a page break. With no breaches, only the
                // breaches heading is written, and the glossary follows it on the same page.
                for (BreachData breach : data.getBreaches()) {

                    // Label in the bold_text character style, value in a run with no named style,
                    // separated by a leading space.
                    builder.addParagraph(simple_text)
                        .addText(JcaRes.get("reportgen.label.breachTable.header.breach"), bold_text)
                        .addText(" " + breach.getName(), "")
                    ;

                    // An empty simple_text paragraph serves as a blank line between the breach
                    // name and its type.
                    builder.addParagraph(simple_text);

                    // The type label is looked up by appending the start node's path to the key
                    // prefix. A start path of A would give breach.classification.A, one of the
                    // keys addBreachesDetail also uses.
                    builder.addParagraph(simple_text)
                        .addText(JcaRes.get("reportgen.label.breachTable.header.type"), bold_text)
                        .addText(" " + JcaRes.get("breach.classification." + breach.getStart().getPath()), "")
                    ;


                    // Each optional section appears only when its text is non-empty, so these
                    // getters must not return null. The heading key is chosen by start path
                    // through getOrDefault and falls back to the generic conduct label; a colon is
                    // appended in both cases.
                    if(! breach.getDescription().isEmpty()) {
                        builder.addParagraph(investigation_title, JcaRes.getOrDefault("breacheditor.label.conduct." + breach.getStart().getPath(),
                                JcaRes.get("breacheditor.label.conduct")) + ":")
                                .then()
                                .addParagraph(simple_text, " " + breach.getDescription());
                    }

                    // Like the conduct text, the encroached value is prefixed with a space; the
                    // expectation and harm values below are not.
                    if(! breach.getEncroached().isEmpty()) {
                        builder.addParagraph(investigation_title, JcaRes.get("reportgen.label.breachTable.header.value.encroached"))
                                .then()
                                .addParagraph(simple_text, " " + breach.getEncroached());
                    }

                    // Same path-specific heading lookup as conduct, with the generic expectation
                    // label as fallback.
                    if(! breach.getExpectation().isEmpty()) {
                        builder.addParagraph(investigation_title, JcaRes.getOrDefault("breacheditor.label.expectation." + breach.getStart().getPath(),
                                JcaRes.get("breacheditor.label.expectation")) + ":")
                                .then()
                                .addParagraph(simple_text, breach.getExpectation());
                    }

                    // Harm uses a fixed heading with no path-specific variant.
                    if(! breach.getHarm().isEmpty()) {
                        builder.addParagraph(investigation_title, JcaRes.get("reportgen.label.breachTable.header.harm"))
                                .then()
                                .addParagraph(simple_text, breach.getHarm());
                    }

                    // Chart, left out in unit tests, which run without the JavaFX toolkit
                    if (!isUnitTestRunning) {
                        // Returns only after the FX thread has added the chart image, so the image
                        // comes before the action paragraphs added next.
                        addAssessmentChart(builder, breach);
                    }
                    // Action texts are added with the empty style name rather than simple_text.
                    // Both headings and both texts are written even when the action strings are
                    // empty.
                    builder
                        .then()
                        // actions system and employee
                        .addParagraph(investigation_title, JcaRes.get("reportgen.label.actions.systemAction"))
                            .then()
                        .addParagraph("", breach.getSystemAction())
                            .then()
                        .addParagraph(investigation_title, JcaRes.get("reportgen.label.actions.employeeAction"))
                            .then()
                        .addParagraph("", breach.getEmployeeAction())
                    ;

                    // Notes
                    builder.addParagraph(investigation_title, JcaRes.get("reportgen.label.notes"));
                    // Numbering restarts at 1 for each breach and advances only on non-empty notes
                    // across all of its annotations. Notes with texts "", "a", "b" print as 1. a
                    // and 2. b. The notes heading above is written even when no note qualifies.
                    int counter = 1;
                    for (Annotations annotation : breach.getAnnotations()) {
                        for (AnnoNote note : annotation.getNotes()) {
                            if (!note.getValue().isEmpty()) {
                                builder.addParagraph(simple_text)
                                        .addText(counter++ + ". ", bold_text)
                                        .addText(note.getValue(), "")
                                ;
                            }
                        }
                    }
                    // Page break after every breach, so the next breach, or the glossary after the
                    // last one, starts on a new page.
                    builder.addParagraph("").addPageBreak();
                }
                // Fixed glossary built from bundle keys, each term as a small_title heading with
                // its text in simple_text. buildReport then produces the report from everything
                // added to the builder.
                builder
                        // Definitions
                        .addParagraph(big_title, JcaRes.get("reportgen.label.definitions"))
                            .then()
                        .addParagraph(small_title, JcaRes.get("reportgen.label.definitions.at-risk.behavior"))
                            .then()
                        .addParagraph(simple_text, JcaRes.get("reportgen.label.definitions.at-risk.behavior.desc"))
                            .then()
                        .addParagraph(small_title, JcaRes.get("reportgen.label.definitions.coaching"))
                            .then()
                        .addParagraph(simple_text, JcaRes.get("reportgen.label.definitions.coaching.desc"))
                            .then()
                        .addParagraph(small_title, JcaRes.get("reportgen.label.definitions.human.error"))
                            .then()
                        .addParagraph(simple_text, JcaRes.get("reportgen.label.definitions.human.error.desc"))
                            .then()
                        .addParagraph(small_title, JcaRes.get("reportgen.label.definitions.impossibility"))
                            .then()
                        .addParagraph(simple_text, JcaRes.get("reportgen.label.definitions.impossibility.desc"))
                            .then()
                        .addParagraph(small_title, JcaRes.get("reportgen.label.definitions.performance.shaping.factors"))
                            .then()
                        .addParagraph(simple_text, JcaRes.get("reportgen.label.definitions.performance.shaping.factors.desc"))
                            .then()
                        .addParagraph(small_title, JcaRes.get("reportgen.label.definitions.punitive.action"))
                            .then()
                        .addParagraph(simple_text, JcaRes.get("reportgen.label.definitions.punitive.action.desc"))
                            .then()
                        .addParagraph(small_title, JcaRes.get("reportgen.label.definitions.purpose.to.cause.harm"))
                            .then()
                        .addParagraph(simple_text, JcaRes.get("reportgen.label.definitions.purpose.to.cause.harm.desc"))
                            .then()
                        .addParagraph(small_title, JcaRes.get("reportgen.label.definitions.reckless.behavior"))
                            .then()
                        .addParagraph(simple_text, JcaRes.get("reportgen.label.definitions.reckless.behavior.desc"))
                            .then()
                        .addParagraph(small_title, JcaRes.get("reportgen.label.definitions.remedial.action"))
                            .then()
                        .addParagraph(simple_text, JcaRes.get("reportgen.label.definitions.remedial.action.desc"))
                            .then()
                        .addParagraph(small_title, JcaRes.get("reportgen.label.definitions.substantial.and.unjustifiable.risk"))
                            .then()
                        .addParagraph(simple_text, JcaRes.get("reportgen.label.definitions.substantial.and.unjustifiable.risk.desc"))
                            .then()
                        .addParagraph(small_title, JcaRes.get("reportgen.label.definitions.know.to.cause.harm"))
                            .then()
                        .addParagraph(simple_text, JcaRes.get("reportgen.label.definitions.know.to.cause.harm.desc"))
                        .then()
                        .addParagraph(small_title, JcaRes.get("reportgen.label.definitions.social.benefit"))
                            .then()
                        .addParagraph(simple_text, JcaRes.get("reportgen.label.definitions.social.benefit.desc"))
                            .then()
                    ;
                // @formatter:on
                builder.buildReport();
            }
        } catch (Exception ex) {
            // Every failure inside the try, including builder errors, a chart failure rethrown by
            // addAssessmentChart and an interrupted wait, is logged. It is then rethrown as a
            // plain Exception whose message is the localized template filled with the cause's
            // localized message, with the cause kept attached.
            String msg = String.format(Res.get("reportgen.generate.failed"), ex.getLocalizedMessage());
            log.error(msg, ex);
            throw new Exception(msg, ex);
        }

    }

    /**
     * Renders the breach's plan chart on the JavaFX Application Thread and adds it to the builder
     * as a centred image. This must be called from a thread other than the JavaFX Application
     * Thread. Otherwise await() blocks the only thread that could run the queued task. A failure in
     * the FX task is rethrown here.
     */
    private void addAssessmentChart(ReportBuilder builder, BreachData breach) throws InterruptedException {

        // One count for the single task queued below; await returns once that task's finally block
        // has run.
        CountDownLatch latch = new CountDownLatch(1);
        // Carries a RuntimeException out of the Runnable, which cannot throw checked exceptions,
        // back to the waiting thread.
        AtomicReference<RuntimeException> failure = new AtomicReference<>();
        Platform.runLater(() -> {
            try {
                // The pane passed to buildPlanPane is the one placed in the scene and captured as
                // the image. The returned node receives the breach through setBreachData and
                // supplies the width used for scaling.
                Pane scrollPane = new Pane();
                RefinedPlanPane node = RefinedPlanPane.buildPlanPane(data, breach.getStart(), scrollPane);
                node.setBreachData(breach, null);
                // The scene and its stylesheets let the chart be styled and measured; the stage is
                // given the scene but is not shown here. Both stylesheet paths lack a URL scheme,
                // so JavaFX resolves them against the classpath root.
                Stage stage = new Stage(StageStyle.UTILITY);
                VBox root = new VBox();
                Scene scene = new Scene(root);
                scene.getStylesheets().add("style.css");
                scene.getStylesheets().add("/views/refined/SequenceView.css");
                stage.setScene(scene);
                root.getChildren().add(scrollPane);
                // Lays out the root before capture, so the sizes read below have been computed.
                root.layout();

                // Integer division: 11340 / 1350 is 8.4 truncated to 8, so ratio is 8.0. A node
                // 1000 wide gives an image width argument of 8000, and the last argument works out
                // to 8.0 / 8.0 * 2.0 = 2.0.
                int pageWidth = 11340;
                int maxNodeWidth = 1350;
                double ratio = pageWidth / maxNodeWidth;

                builder.addParagraph(image)
                       .addImage(root, Math.round(node.getWidth() * ratio), ratio/8.0*2.0);
            } catch (RuntimeException e) {
                failure.set(e);
            } finally {
                // Released only after the image has been added or the task has failed, so the next
                // builder call cannot overtake it.
                latch.countDown();
            }
        });
        // Blocks without a timeout; an interrupt throws InterruptedException out to generate's
        // catch.
        latch.await();
        // Rethrown on the caller's thread, so a chart failure aborts generate like any other
        // building error.
        if (failure.get() != null) {
            throw failure.get();
        }
    }

    /**
     * Writes two empty paragraphs and then two content paragraphs into main. The first content
     * paragraph ends in a bookmark named testBookmark, and the second holds text, an external
     * hyperlink and more text.
     */
    private void appendTestContent() {

        appendEmptyParagraph();
        appendEmptyParagraph();

        P p = factory.createP();
        main.getContent().add(p);
        R r = factory.createR();
        Text txt = factory.createText();
        txt.setValue("Here is a bookmark in the document:");
        // The preserve setting keeps the trailing space in the XML, so the bookmark text that
        // follows does not run into this sentence.
        txt.setSpace("preserve");
        r.getContent().add(txt);
        p.getContent().add(r);
        // The bookmark is appended after the text run, so it follows the sentence in the same
        // paragraph.
        appendBookmark(p, "testBookmark", " here is the bookmark ");
        // This second paragraph joins main only at the end, after its runs and link are in place.
        p = factory.createP();
        R r1 = factory.createR();
        p.getContent().add(r1);
        Text t = factory.createText();
        t.setValue("this will be a link: ");
        t.setSpace("preserve");
        r1.getContent().add(t);
        appendExternalLink(p, "https://netbeans.org/images_www/articles/73/java/javafx-setup/new-project.png");
        R r2 = factory.createR();
        Text t1 = factory.createText();
        t1.setValue(" this is just a text");
        t1.setSpace("preserve");
        r2.getContent().add(t1);
        p.getContent().add(r2);
        main.getContent().add(p);
    }

    /**
     * Adds the logo paragraph and then the title. getResourceAsStream returns null when the logo
     * path is not on the classpath, and the stream goes straight to createImageParagraph together
     * with a fixed name string.
     */
    private void appendTitlePage() throws FileNotFoundException {

        // title page image
        String resourcePath = JcaRes.get("report.logo");
        InputStream is = getClass().getResourceAsStream(resourcePath);
        final P logo = createImageParagraph(is, "Assessment Report");
        main.getContent().add(logo);
        appendEmptyParagraph();

        // title page header
        String titleText1 = JcaRes.get("reportgen.label.title");
        final P pTitle1 = createParagraph("Title", SZ_DOC_TITLE, titleText1);
        // The separator is attached before the paragraph joins the body, so the title carries it.
        attachSeparator(pTitle1);
        main.getContent().add(pTitle1);
    }

    /**
     * Fixes the section order of the docx4j report. Incident and employee share the first page,
     * and investigation, breach details and the breaches block each follow a page break. The
     * breaches block holds charts, actions and attachments, and the glossary comes last after
     * another page break.
     */
    private void appendDocContent(ReportType reportType) {

        addIncident();
        appendEmptyParagraph();
        addEmployee();
        appendPageBreak();
        addInvestigation();
        appendPageBreak();
        addBreachesDetail();
        appendPageBreak();
        addBreaches();
        addActions();
        appendEmptyParagraph();
        appendEmptyParagraph();
        addAttachments();
        appendPageBreak();
        definitions();
    }

    /**
     * Writes the analysis section: conclusion and employee response as labelled lines, then the
     * annotation tags joined with ", " (tags 3 and 7 give "3, 7"), then each note as its author
     * with the date in italics, followed by the note text.
     */
    private void addAnalisys() {
        main.getContent().add(createParagraph("Title", SZ_SECTION_HEADER, JcaRes.get("reportgen.label.analysis")));
        Analysis analysis = data.getAnalysis();
        appendParagraph(JcaRes.get("reportgen.label.analysis.conclusion") + ": " + analysis.getConclusion());
        appendParagraph(JcaRes.get("reportgen.label.analysis.employee_response") + ": " + analysis.getEmployeeResponse());
        main.getContent().add(createCenteredParagraph("Normal", SZ_NORMAL, JcaRes.get("reportgen.label.analysis.annotations")));
        main.getContent().add(createCenteredParagraph("Normal", SZ_NORMAL, "<Annotations will follow>"));

        Annotations ann = analysis.getAnnotations();
        main.getContent().add(createCenteredParagraph("Normal", SZ_NORMAL, JcaRes.get("reportgen.label.analysis.annotations.tags")));
        String tags = ann.getTags().stream().map(lng -> lng.toString()).collect(Collectors.joining(", "));
        main.getContent().add(createNormalParagraph(tags));
        main.getContent().add(createCenteredParagraph("Normal", SZ_NORMAL, JcaRes.get("reportgen.label.analysis.annotations.notes")));
        // Ascending by note date; notes dated 200 and 100 come out with the one at 100 first.
        // sorted is stable on this ordered stream, so notes with equal dates keep their list
        // order.
        ann.getNotes().stream().sorted((o1, o2) -> o1.getDate() > o2.getDate() ? 1 : o1.getDate() < o2.getDate() ? -1 : 0) // sort by date
                .forEach((AnnoNote note) -> {
                    P p = createNormalParagraph(note.getAuthor());
                    appendItalicText(p, " (" + format.format(new Date(note.getDate())) + ")");
                    main.getContent().add(p);
                    main.getContent().add(createNormalParagraph(note.getValue()));
                });
    }

    /**
     * Heading first, then createFlowChart appends one subsection per breach after it.
     */
    private void addBreaches() {
        main.getContent().add(createParagraph("Title", SZ_SECTION_HEADER, JcaRes.get("reportgen.label.breaches")));
        createFlowChart();
    }

    private void createFlowChart() {

        // this is for unit test
        if(isUnitTestRunning) {
            // Returns before any Platform call, leaving only the heading written by addBreaches.
            return;
        }
        try {

            CountDownLatch latch = new CountDownLatch(1);
            // The whole breach loop runs on the FX Application Thread, including every append to
            // main. This method must therefore be called off that thread, since the await below
            // would block the thread that has to run the task.
            Platform.runLater(() -> {
                if (data.getBreaches().size() > 0) {
                Pane scrollPane;
                for (BreachData b : data.getBreaches()) {

                    scrollPane = new Pane();
                    // The subsection title is the description, then " = ", then the classification
                    // label for the start path. Description X with start path B gives X = followed
                    // by the text of breach.classification.B.
                    main.getContent().add(createParagraph("Title", SZ_SUBSECTION_HEADER, b.getDescription() + " = " + JcaRes.get("breach.classification." + b.getStart().getPath())));
                    RefinedPlanPane node = RefinedPlanPane.buildPlanPane(data, b.getStart(), scrollPane);
                    node.setBreachData(b, null);
                    Stage stage = new Stage(StageStyle.UTILITY);
                    VBox root = new VBox();
                    Scene scene = new Scene(root);
                    scene.getStylesheets().add("style.css");
                    scene.getStylesheets().add("/views/refined/SequenceView.css");
                    stage.setScene(scene);
                    // The stage is sized to 1200 by 600 before the pane is added, and it is not
                    // shown here.
                    stage.setWidth(1200);
                    stage.setHeight(600);
                    root.getChildren().add(scrollPane);

                    // The pane is captured into an image paragraph right after it joins the scene,
                    // and the attachment and note lists follow the image.
                    main.getContent().add(createSnapshotParagraph(scrollPane, "PlanPane"));
                    main.getContent().add(createParagraph("Title", SZ_SUBSECTION_HEADER,
                            JcaRes.get("reportgen.label.breaches.attachments")));
                    // Two passes over the annotations, attachments first and notes second. An
                    // annotation gets a bold Node header only in a pass where it has entries, so
                    // one with notes but no attachments appears only under notes.
                    for (Annotations a : b.getAnnotations()) {
                        if (a.getAttachments().size() > 0) {
                            main.getContent().add(appendBoldText("Node - " + a.getKey().getText()));
                            for (AnnoAttach attach : a.getAttachments()) {
                                appendParagraph("Date & Time : " + formatDate.format(new Date(attach.getDate())) + " "
                                        + formatTime.format(new Date(attach.getDate())) + " - Filename : "
                                        + attach.getFilename());
                            }
                        }
                    }
                    main.getContent().add(createParagraph("Title", SZ_SUBSECTION_HEADER,
                            JcaRes.get("reportgen.label.breaches.notes")));
                    for (Annotations a : b.getAnnotations()) {
                        if (a.getNotes().size() > 0) {
                            main.getContent().add(appendBoldText("Node - " + a.getKey().getText()));
                            for (AnnoNote notes : a.getNotes()) {
                                appendParagraph("Date & Time : " + formatDate.format(new Date(notes.getDate())) + " "
                                        + formatTime.format(new Date(notes.getDate())) + " - " + notes.getValue());
                            }
                        }
                    }
                    // Each breach subsection ends with a page break.
                    appendPageBreak();
                }
            } else {
                // With no breaches, the none.m text stands in for the whole block.
                appendParagraph(JcaRes.get("reportgen.label.none.m"));
            }
            // Released only after every breach, or the none line, has been appended, so the caller
            // resumes with this section complete.
            latch.countDown();
        });
        // wait above runnable to finish
            latch.await();
        } catch (InterruptedException e) {
            // An interrupt while waiting is printed, and the method returns normally, so the
            // sections after it are still appended.
            e.printStackTrace();
        }
    }

    /**
     * Lists the document-level attachments, each as date, time and filename, plus a Description
     * line only when the description is non-empty. An empty list writes the none.f text instead.
     */
    private void addAttachments() {
        main.getContent().add(createParagraph("Title", SZ_SECTION_HEADER, JcaRes.get("reportgen.label.attachments")));

        Annotations ds = data.getAnnotations();
        if (ds.getAttachments().size() > 0) {
            for (AnnoAttach a : ds.getAttachments()) {
                appendParagraph("Date & Time : " + formatDate.format(new Date(a.getDate())) + " "
                        + formatTime.format(new Date(a.getDate())) + " - Filename : " + a.getFilename());
                if (!a.getDescription().isEmpty()) {
                    appendParagraph("Description : " + a.getDescription());
                }
            }
        } else {
            appendParagraph(JcaRes.get("reportgen.label.none.f"));
        }
    }

    /**
     * For each breach, writes breach, type, assessment, system action and employee action as
     * bold-label lines, with a separator after each. With no breaches, only the heading and the
     * none.m text appear.
     */
    private void addActions() {
        main.getContent().add(createParagraph("Title", SZ_SECTION_HEADER, JcaRes.get("reportgen.label.actions")));
        if (data.getBreaches().size() > 0) {
            // A size-1 empty paragraph carrying the separator serves as the rule between breaches.
            P separator = createParagraph("Normal", 1, "");
            attachSeparator(separator);
            main.getContent().add(separator);
            for (BreachData b : data.getBreaches()) {
                P breach = appendBoldText(JcaRes.get("reportgen.label.actions.breach") + ": ");
                appendBoldParagraph(breach, b.getDescription());

                P type = appendBoldText(JcaRes.get("reportgen.label.actions.type") + ": ");
                appendBoldParagraph(type, b.getDuty());

                P assessment = appendBoldText(JcaRes.get("reportgen.label.actions.assessment") + ": ");
                // Eight path codes have their own outcome label. The assessment is the bundle text
                // for jcaid. plus the path plus .out, then " - ", then the finding; any other path
                // shows the finding alone. getPath() must not return null here.
                if (b.getPath().getPath().equals("AY")) {
                    appendBoldParagraph(assessment, JcaRes.get("jcaid.AY.out") + " - " + b.getFinding());
                } else if (b.getPath().getPath().equals("ANYN")) {
                    appendBoldParagraph(assessment, JcaRes.get("jcaid.ANYN.out") + " - " + b.getFinding());
                } else if (b.getPath().getPath().equals("ANNYY")) {
                    appendBoldParagraph(assessment, JcaRes.get("jcaid.ANNYY.out") + " - " + b.getFinding());
                } else if (b.getPath().getPath().equals("ANNYNYN")) {
                    appendBoldParagraph(assessment, JcaRes.get("jcaid.ANNYNYN.out") + " - " + b.getFinding());
                } else if (b.getPath().getPath().equals("ANNYNYY")) {
                    appendBoldParagraph(assessment, JcaRes.get("jcaid.ANNYNYY.out") + " - " + b.getFinding());
                } else if (b.getPath().getPath().equals("BYYN")) {
                    appendBoldParagraph(assessment, JcaRes.get("jcaid.BYYN.out") + " - " + b.getFinding());
                } else if (b.getPath().getPath().equals("BYYYNY")) {
                    appendBoldParagraph(assessment, JcaRes.get("jcaid.BYYYNY.out") + " - " + b.getFinding());
                } else if (b.getPath().getPath().equals("BYYYNN")) {
                    appendBoldParagraph(assessment, JcaRes.get("jcaid.BYYYNN.out") + " - " + b.getFinding());
                } else {
                    appendBoldParagraph(assessment, b.getFinding());
                }

                P systemAction = appendBoldText(JcaRes.get("reportgen.label.actions.systemAction") + ": ");
                appendBoldParagraph(systemAction, b.getSystemAction());
                P employeeAction = appendBoldText(JcaRes.get("reportgen.label.actions.employeeAction") + ": ");
                appendBoldParagraph(employeeAction, b.getEmployeeAction());
                attachSeparator(separator);
                main.getContent().add(separator);
            }
        } else {
            appendParagraph(JcaRes.get("reportgen.label.none.m"));
        }

    }

    /**
     * Lists each breach's conduct, class and the fields that apply to its class, with a separator
     * after each, or the none.m text when there are no breaches.
     */
    private void addBreachesDetail() {
        main.getContent().add(createParagraph("Title", SZ_SECTION_HEADER, JcaRes.get("reportgen.label.breachesDetail")));

        if (data.getBreaches().size() > 0) {
            P separator = createParagraph("Normal", 1, "");
            attachSeparator(separator);
            main.getContent().add(separator);

            for (BreachData b : data.getBreaches()) {
                String text = "-";
                P conduct = appendBoldText(JcaRes.get("reportgen.label.breachTable.header.conduct") + ": ");
                appendBoldParagraph(conduct, b.getDescription());

                // The class comes from the first letter of the path: A to E select
                // breach.classification.A to E. Any other letter, or an empty path, keeps the
                // default text -.
                if (b.getPath().getPath().startsWith("A")) {
                    text = JcaRes.get("breach.classification.A");
                } else if (b.getPath().getPath().startsWith("B")) {
                    text = JcaRes.get("breach.classification.B");
                } else if (b.getPath().getPath().startsWith("C")) {
                    text = JcaRes.get("breach.classification.C");
                } else if (b.getPath().getPath().startsWith("D")) {
                    text = JcaRes.get("breach.classification.D");
                } else if (b.getPath().getPath().startsWith("E")) {
                    text = JcaRes.get("breach.classification.E");
                }

                P breach = appendBoldText(JcaRes.get("reportgen.label.breachTable.header.Class.duty.breach") + ": ");
                appendBoldParagraph(breach, text);

                // Which extra fields appear depends on the class. Encroached appears only for A,
                // expectation only for B or C, and harm for every path not starting with B. A path
                // ANYN with harm and expectation both set shows the harm and not the expectation.
                if (!b.getEncroached().isEmpty() && b.getPath().getPath().startsWith("A")) {
                    P encroached = appendBoldText(JcaRes.get("reportgen.label.breachTable.header.value.encroached") + ": ");
                    appendBoldParagraph(encroached, b.getEncroached());
                }
                if (!b.getExpectation().isEmpty() && (b.getPath().getPath().startsWith("B") || b.getPath().getPath().startsWith("C"))) {
                    P expectation = appendBoldText(JcaRes.get("reportgen.label.breachTable.header.expectation") + ": ");
                    appendBoldParagraph(expectation, b.getExpectation());
                }
                if (!b.getHarm().isEmpty() && !b.getPath().getPath().startsWith("B")) {
                    P harm = appendBoldText(JcaRes.get("reportgen.label.breachTable.header.harm") + ": ");
                    appendBoldParagraph(harm, b.getHarm());
                }

                attachSeparator(separator);
                main.getContent().add(separator);
            }
        } else {
            appendParagraph(JcaRes.get("reportgen.label.none.m"));
        }
    }

    /**
     * Six subsections, each a heading followed by its answer, with an empty paragraph between them
     * but none after the last.
     */
    private void addInvestigation() {
        main.getContent().add(createParagraph("Title", SZ_SECTION_HEADER, JcaRes.get("reportgen.label.investigation")));

        final Investigation inv = data.getInvestigation();

        appendSubsectionHeader(JcaRes.get("reportgen.label.investigation.actual"));
        appendParagraph(inv.getActual());
        appendEmptyParagraph();

        appendSubsectionHeader(JcaRes.get("reportgen.label.investigation.expect"));
        appendParagraph(inv.getExpect());
        appendEmptyParagraph();

        appendSubsectionHeader(JcaRes.get("reportgen.label.investigation.required"));
        appendParagraph(inv.getRequired());
        appendEmptyParagraph();

        appendSubsectionHeader(JcaRes.get("reportgen.label.investigation.explain"));
        appendParagraph(inv.getExplain());
        appendEmptyParagraph();

        appendSubsectionHeader(JcaRes.get("reportgen.label.investigation.respond"));
        appendParagraph(inv.getRespond());
        appendEmptyParagraph();

        appendSubsectionHeader(JcaRes.get("reportgen.label.investigation.additional.comments"));
        appendParagraph(inv.getAdditionalComments());
    }

    private void addEmployee() {
        main.getContent().add(createParagraph("Title", SZ_SUBSECTION_HEADER, JcaRes.get("reportgen.label.employee")));

        // A NullPointerException, from a null employee record or a null locations or departments
        // list, is printed and ends the section at that point. The heading and any lines already
        // written stay.
        try {
            EmployeeInfo employeeInfo = data.getEmployeeInfo();
            P name = appendBoldText(JcaRes.get("reportgen.label.employee.name") + ": ");
            appendBoldParagraph(name, employeeInfo.getFirstName() + " " + employeeInfo.getLastName());
            P title = appendBoldText(JcaRes.get("reportgen.label.employee.title") + ": ");
            appendBoldParagraph(title, employeeInfo.getTitle());
            P email = appendBoldText(JcaRes.get("reportgen.label.employee.email") + ": ");
            appendBoldParagraph(email, employeeInfo.getEmail());
            P employeeNumber = appendBoldText(JcaRes.get("reportgen.label.employee.employeeNumber") + ": ");
            appendBoldParagraph(employeeNumber, employeeInfo.getNumber());
            P hired = appendBoldText(JcaRes.get("reportgen.label.employee.date.hired") + ": ");
            // A hire date of 0 counts as unset and prints as blank.
            if (employeeInfo.getDateHired() != 0) {
                appendBoldParagraph(hired, formatDate.format(new Date(employeeInfo.getDateHired())));
            } else {
                appendBoldParagraph(hired, "");
            }
            P org = appendBoldText(JcaRes.get("reportgen.label.employee.org") + ": ");
            // A null organisation prints as blank rather than throwing.
            appendBoldParagraph(org, String.valueOf(employeeInfo.getOrganization() != null ? employeeInfo.getOrganization().getName() : ""));
            P location = appendBoldText(JcaRes.get("reportgen.label.employee.location") + ": ");
            // Only the first location and the first department are printed; an empty list gives a
            // blank value.
            appendBoldParagraph(location, String.valueOf(employeeInfo.getLocations().size() > 0 ? employeeInfo.getLocations().get(0).getName() : ""));
            P dep = appendBoldText(JcaRes.get("reportgen.label.employee.dep") + ": ");
            appendBoldParagraph(dep, String.valueOf(employeeInfo.getDepartments().size() > 0 ? employeeInfo.getDepartments().get(0).getName() : ""));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The document name becomes the section title. Breach start, event end and last-submit times
     * of 0 count as unset and print blank. Each time is split into a date line and a time line
     * from the same millisecond value.
     */
    private void addIncident() {
        final Doc doc = data.getDoc();

        main.getContent().add(createParagraph("Title", SZ_SECTION_HEADER, doc.getName()));

        final Incident incident = data.getIncident();
        P loc = appendBoldText(JcaRes.get("reportgen.label.incident.location") + ": ");
        appendBoldParagraph(loc, incident.getLocation());
        P began_breach_date = appendBoldText(JcaRes.get("reportgen.label.incident.began_breach_date") + ": ");
        if (incident.getDateBreach() != 0) {
            appendBoldParagraph(began_breach_date, formatDate.format(new Date(incident.getDateBreach())));
        } else {
            appendBoldParagraph(began_breach_date, "");
        }
        P began_breach_time = appendBoldText(JcaRes.get("reportgen.label.incident.began_breach_time") + ": ");
        if (incident.getDateBreach() != 0) {
            appendBoldParagraph(began_breach_time, formatTime.format(new Date(incident.getDateBreach())));
        } else {
            appendBoldParagraph(began_breach_time, "");
        }

        P ended_breach_date = appendBoldText(JcaRes.get("reportgen.label.incident.ended_breach_date") + ": ");
        if (incident.getEventEndedDate() != 0) {
            appendBoldParagraph(ended_breach_date, formatDate.format(new Date(incident.getEventEndedDate())));
        } else {
            appendBoldParagraph(ended_breach_date, "");
        }

        P ended_breach_time = appendBoldText(JcaRes.get("reportgen.label.incident.ended_breach_time") + ": ");
        if (incident.getEventEndedDate() != 0) {
            appendBoldParagraph(ended_breach_time, formatTime.format(new Date(incident.getEventEndedDate())));
        } else {
            appendBoldParagraph(ended_breach_time, "");
        }

        P date_analysis_date = appendBoldText(JcaRes.get("reportgen.label.incident.date_analysis_date") + ": ");
        // The analysis date has no zero check, so a value of 0 prints as the epoch in the JVM's
        // default time zone.
        appendBoldParagraph(date_analysis_date, formatDate.format(new Date(incident.getDateAnalysis())));
        P date_analysis_time = appendBoldText(JcaRes.get("reportgen.label.incident.date_analysis_time") + ": ");
        appendBoldParagraph(date_analysis_time, formatTime.format(new Date(incident.getDateAnalysis())));
        P lastModifiedDate = appendBoldText(JcaRes.get("reportgen.label.last.modified.date") + ": ");
        if (incident.getDateSubmit() != 0) {
            appendBoldParagraph(lastModifiedDate, formatDate.format(new Date(incident.getDateSubmit())));
        } else {
            appendBoldParagraph(lastModifiedDate, "");
        }
        P lastModifiedTime = appendBoldText(JcaRes.get("reportgen.label.last.modified.time") + ": ");
        if (incident.getDateSubmit() != 0) {
            appendBoldParagraph(lastModifiedTime, formatTime.format(new Date(incident.getDateSubmit())));
        } else {
            appendBoldParagraph(lastModifiedTime, "");
        }
        // The author closes the section and is printed as returned, with no blank substitution.
        P author = appendBoldText(JcaRes.get("reportgen.label.employee.author") + ": ");
        appendBoldParagraph(author, doc.getAuthor());
    }

    /**
     * Writes the glossary for the docx4j report. Its list includes disciplinary-action and
     * knowingly-cause-harm entries and leaves out the know-to-cause-harm entry that generate
     * writes. Every term after the second ends with a line feed.
     */
    private void definitions() {
        main.getContent().add(createParagraph("Title", SZ_SECTION_HEADER, JcaRes.get("reportgen.label.definitions")));
        main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.at-risk.behavior")));
        appendParagraph(JcaRes.get("reportgen.label.definitions.at-risk.behavior.desc"));
        main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.coaching")));
        appendParagraph(JcaRes.get("reportgen.label.definitions.coaching.desc"));
        main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.disciplinary.action") + "\n"));
        appendParagraph(JcaRes.get("reportgen.label.definitions.disciplinary.action.desc"));
        main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.human.error") + "\n"));
        appendParagraph(JcaRes.get("reportgen.label.definitions.human.error.desc"));
        main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.impossibility") + "\n"));
        appendParagraph(JcaRes.get("reportgen.label.definitions.impossibility.desc"));
        main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.knowingly.cause.harm") + "\n"));
        appendParagraph(JcaRes.get("reportgen.label.definitions.knowingly.cause.harm.desc"));
        main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.performance.shaping.factors") + "\n"));
        appendParagraph(JcaRes.get("reportgen.label.definitions.performance.shaping.factors.desc"));
        main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.punitive.action") + "\n"));
        appendParagraph(JcaRes.get("reportgen.label.definitions.punitive.action.desc"));
        main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.purpose.to.cause.harm") + "\n"));
        appendParagraph(JcaRes.get("reportgen.label.definitions.purpose.to.cause.harm.desc"));
        main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.reckless.behavior") + "\n"));
        appendParagraph(JcaRes.get("reportgen.label.definitions.reckless.behavior.desc"));
        main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.remedial.action") + "\n"));
        appendParagraph(JcaRes.get("reportgen.label.definitions.remedial.action.desc"));
        main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.substantial.and.unjustifiable.risk") + "\n"));
        appendParagraph(JcaRes.get("reportgen.label.definitions.substantial.and.unjustifiable.risk.desc"));
        main.getContent().add(appendBoldText(JcaRes.get("reportgen.label.definitions.social.benefit") + "\n"));
        appendParagraph(JcaRes.get("reportgen.label.definitions.social.benefit.desc"));
    }

}
