/*
 * Supplies report generators with output settings and with helpers that build WordprocessingML
 * paragraphs through docx4j's ObjectFactory. A subclass calls verifyBeforeStart() first, which
 * checks the settings and creates the package and main part that every helper writes into; before
 * that call the package is null. The paragraph helpers share the private run() and pPr() methods.
 * Bookmarks and images draw their ids from one counter, so no id repeats within a generator.
 */
package com.oe.common.reports;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;

import javax.imageio.ImageIO;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.SnapshotParameters;
import javafx.scene.layout.Pane;

import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.Namespaces;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTBookmark;
import org.docx4j.wml.CTBorder;
import org.docx4j.wml.CTMarkupRange;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STBorder;
import org.docx4j.wml.STBrType;
import org.docx4j.wml.Text;

/**
 * Base of the report generators: output settings, and helpers that build docx4j paragraphs in
 * the package prepared by verifyBeforeStart(). The append* helpers add to main, the create*
 * helpers and appendBoldText only return the paragraph.
 */
public abstract class AbstractReportGenerator implements IReportGenerator {

    protected String outWordPath;
    protected String outPdfPath;
    protected ReportType reportType;
    protected File outWordFile;
    protected File outPdfFile;
    /** Name of the paragraph style for images. */
    protected final String image = "image";

    protected final ObjectFactory factory = Context.getWmlObjectFactory();
    protected WordprocessingMLPackage wordMLPackage;
    protected MainDocumentPart main;

    /**
     * Shared by appendBookmark and imageParagraph and never reset by verifyBeforeStart, so ids
     * keep rising across packages made by one generator.
     */
    private int nextId = 1;

    /**
     * Checks that the output files and report type are set and prepares an empty package.
     */
    protected void verifyBeforeStart() throws Exception {
        // Only the File fields are checked; the message shows the path strings and the type, so
        // the missing one is visible.
        if (outWordFile == null || outPdfFile == null || reportType == null) {
            throw new IllegalStateException("Report output files and type must be set: " + outWordPath + ", "
                    + outPdfPath + ", " + reportType);
        }
        // Each call replaces the package and main part, dropping anything built before.
        wordMLPackage = WordprocessingMLPackage.createPackage();
        main = wordMLPackage.getMainDocumentPart();
    }

    protected void appendEmptyParagraph() {
        main.getContent().add(factory.createP());
    }

    protected void appendParagraph(String text) {
        main.addParagraphOfText(text);
    }

    protected void appendPageBreak() {
        P p = factory.createP();
        R r = factory.createR();
        Br br = factory.createBr();
        br.setType(STBrType.PAGE);
        r.getContent().add(br);
        p.getContent().add(r);
        main.getContent().add(p);
    }

    protected void appendSubsectionHeader(String text) {
        main.addStyledParagraphOfText("Heading2", text);
    }

    /** Returns a paragraph holding the text in bold; the caller adds it. */
    protected P appendBoldText(String text) {
        P p = factory.createP();
        R r = run(p, text);
        r.setRPr(factory.createRPr());
        r.getRPr().setB(new BooleanDefaultTrue());
        return p;
    }

    /** Adds the value to the label paragraph and appends the paragraph to main. */
    protected void appendBoldParagraph(P label, String value) {
        // The value run gets no properties, so with a label from appendBoldText, e.g. "Name: "
        // then "x", the label is bold and the value plain, and the label's trailing space
        // survives.
        run(label, value);
        main.getContent().add(label);
    }

    protected void appendItalicText(P p, String text) {
        R r = run(p, text);
        r.setRPr(factory.createRPr());
        r.getRPr().setI(new BooleanDefaultTrue());
    }

    protected void appendBookmark(P p, String name, String text) {
        // The start and end markers share one id, which pairs them; the text run sits between
        // them, so the bookmark covers exactly that text.
        BigInteger id = BigInteger.valueOf(nextId++);
        CTBookmark start = factory.createCTBookmark();
        start.setId(id);
        start.setName(name);
        p.getContent().add(factory.createPBookmarkStart(start));
        run(p, text);
        CTMarkupRange end = factory.createCTMarkupRange();
        end.setId(id);
        p.getContent().add(factory.createPBookmarkEnd(end));
    }

    protected void appendExternalLink(P p, String url) {
        org.docx4j.relationships.ObjectFactory relFactory = new org.docx4j.relationships.ObjectFactory();
        Relationship rel = relFactory.createRelationship();
        rel.setType(Namespaces.HYPERLINK);
        rel.setTarget(url);
        rel.setTargetMode("External");
        // The hyperlink refers to the relationship by id, read only after the relationship has
        // been added to main's relationships part; the link text is the address itself, in an
        // unformatted run.
        main.getRelationshipsPart().addRelationship(rel);
        P.Hyperlink link = factory.createPHyperlink();
        link.setId(rel.getId());
        R r = factory.createR();
        Text t = factory.createText();
        t.setValue(url);
        r.getContent().add(t);
        link.getContent().add(r);
        p.getContent().add(factory.createPHyperlink(link));
    }

    /** Adds a bottom rule to the paragraph. */
    protected void attachSeparator(P p) {
        CTBorder border = factory.createCTBorder();
        border.setVal(STBorder.SINGLE);
        // Border size is in eighths of a point, so 6 gives a 0.75 pt rule; a later call replaces
        // the whole border set.
        border.setSz(BigInteger.valueOf(6));
        PPrBase.PBdr bdr = factory.createPPrBasePBdr();
        bdr.setBottom(border);
        pPr(p).setPBdr(bdr);
    }

    /** A paragraph in the style with the text at the size given in half-points. */
    protected P createParagraph(String styleId, int size, String text) {
        P p = factory.createP();
        PPrBase.PStyle ps = factory.createPPrBasePStyle();
        ps.setVal(styleId);
        pPr(p).setPStyle(ps);
        R r = run(p, text);
        HpsMeasure sz = factory.createHpsMeasure();
        // Size is in half-points: 24 gives 12 pt text. The style goes on the paragraph, the size
        // only on this run.
        sz.setVal(BigInteger.valueOf(size));
        RPr rPr = factory.createRPr();
        rPr.setSz(sz);
        r.setRPr(rPr);
        return p;
    }

    protected P createCenteredParagraph(String styleId, int size, String text) {
        P p = createParagraph(styleId, size, text);
        // Alignment is set on the same paragraph properties, so the style from createParagraph is
        // kept.
        Jc jc = factory.createJc();
        jc.setVal(JcEnumeration.CENTER);
        pPr(p).setJc(jc);
        return p;
    }

    protected P createNormalParagraph(String text) {
        P p = factory.createP();
        run(p, text);
        return p;
    }

    protected P createImageParagraph(InputStream is, String altText) throws FileNotFoundException {
        // A null stream, as from a missing resource, is reported with the alt text as the message.
        if (is == null) {
            throw new FileNotFoundException(altText);
        }
        // try-with-resources closes the caller's stream on every path; reading and part failures
        // are wrapped in IllegalStateException, so the declared FileNotFoundException covers only
        // the null case.
        try (InputStream in = is) {
            return imageParagraph(in.readAllBytes(), altText);
        } catch (Exception e) {
            throw new IllegalStateException("Could not add image " + altText, e);
        }
    }

    /** Snapshot of the pane as an image paragraph; must be called on the FX thread. */
    protected P createSnapshotParagraph(Pane pane, String altText) {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // Default snapshot parameters capture the pane at its own scale; the image is encoded
            // as PNG in memory.
            ImageIO.write(SwingFXUtils.fromFXImage(pane.snapshot(new SnapshotParameters(), null), null), "png", png);
            return imageParagraph(png.toByteArray(), altText);
        } catch (Exception e) {
            throw new IllegalStateException("Could not add snapshot " + altText, e);
        }
    }

    private P imageParagraph(byte[] bytes, String altText) throws Exception {
        // createImagePart adds the image to the package, linked from the main part; the returned
        // paragraph must still be added by the caller.
        BinaryPartAbstractImage part = BinaryPartAbstractImage.createImagePart(wordMLPackage, bytes);
        // One id serves as both drawing ids, and the alt text serves as both file-name hint and
        // description.
        int id = nextId++;
        Drawing drawing = factory.createDrawing();
        drawing.getAnchorOrInline().add(part.createImageInline(altText, altText, id, id, false));
        P p = factory.createP();
        R r = factory.createR();
        r.getContent().add(drawing);
        p.getContent().add(r);
        return p;
    }

    private R run(P p, String text) {
        R r = factory.createR();
        Text t = factory.createText();
        t.setValue(text);
        // preserve keeps leading and trailing spaces in the text, which would otherwise be
        // dropped.
        t.setSpace("preserve");
        r.getContent().add(t);
        p.getContent().add(r);
        return r;
    }

    private PPr pPr(P p) {
        // Created only on first need, so paragraphs without properties stay bare, and style,
        // border and alignment settings accumulate on one object.
        if (p.getPPr() == null) {
            p.setPPr(factory.createPPr());
        }
        return p.getPPr();
    }
}
