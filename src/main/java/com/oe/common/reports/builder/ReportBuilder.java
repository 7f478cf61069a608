/*
 * Builds one WordprocessingML package through docx4j with nested fluent builders and writes it
 * twice: as .docx, and through Docx4J.toPDF as PDF. Styles go straight into the style definitions
 * part. Tables and paragraphs are appended to their target content list when their builder is
 * created, so creation order is document order. Header and footer parts are made on first request
 * and referenced from the first section. buildReport() is the last step: it rethrows any stored
 * snapshot failure, saves the Word file, then empties the centred tab runs before the PDF export.
 */
package com.oe.common.reports.builder;

import com.oe.common.reports.DefaultReportService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.transform.Transform;

import org.docx4j.Docx4J;
import org.docx4j.jaxb.Context;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPartAbstractImage;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.wml.BooleanDefaultTrue;
import org.docx4j.wml.Br;
import org.docx4j.wml.CTBorder;
import org.docx4j.wml.CTSimpleField;
import org.docx4j.wml.CTTblPrBase;
import org.docx4j.wml.Color;
import org.docx4j.wml.Drawing;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.P;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.R;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.RPr;
import org.docx4j.wml.RStyle;
import org.docx4j.wml.STBorder;
import org.docx4j.wml.STBrType;
import org.docx4j.wml.STLineSpacingRule;
import org.docx4j.wml.STPTabAlignment;
import org.docx4j.wml.STPTabLeader;
import org.docx4j.wml.STPTabRelativeTo;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblGrid;
import org.docx4j.wml.TblGridCol;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fluent builder of a Word document. buildReport() writes the document as .docx to the Word
 * stream and converts the same document to PDF on the PDF stream. Style names are registered with
 * addParagraphStyle/addCharacterStyle and referred to by name; "" means no style. Sizes and
 * spacings are in points, image widths in twips.
 */
public class ReportBuilder {

    private static final Logger log = LoggerFactory.getLogger(ReportBuilder.class);

    private final OutputStream wordOut;
    private final OutputStream pdfOut;
    private final WordprocessingMLPackage pkg;
    private final MainDocumentPart main;
    private final ObjectFactory factory = Context.getWmlObjectFactory();
    /**
     * Writable width of the first section in twips, read once at construction; it sets the table
     * width and caps snapshot widths.
     */
    private final int textWidth;
    private Section header;
    private Section footer;
    /**
     * Next image id, shared by paragraphs in main, header and footer, so drawing ids never repeat.
     */
    private int imageId = 1;
    /** Runs holding centred positional tabs, which the PDF export does not support. */
    private final List<R> centerTabs = new ArrayList<>();
    /** A failure while adding a snapshot (on the FX thread), reported by buildReport. */
    private Exception failure;

    public ReportBuilder(OutputStream wordOut, OutputStream pdfOut) throws Exception {
        this.wordOut = wordOut;
        this.pdfOut = pdfOut;
        pkg = WordprocessingMLPackage.createPackage();
        main = pkg.getMainDocumentPart();
        // Theme fonts in the defaults would override the fonts the styles set.
        RFonts fonts = main.getStyleDefinitionsPart().getJaxbElement().getDocDefaults().getRPrDefault().getRPr().getRFonts();
        fonts.setAsciiTheme(null);
        fonts.setHAnsiTheme(null);
        fonts.setEastAsiaTheme(null);
        fonts.setCstheme(null);
        // Only the ascii and hAnsi slots get an explicit font; the other theme slots are just
        // cleared.
        fonts.setAscii("Calibri");
        fonts.setHAnsi("Calibri");
        // Read now, so later changes to the page settings do not reach table or image widths.
        textWidth = pkg.getDocumentModel().getSections().get(0).getPageDimensions().getWritableWidthTwips();
    }

    public StyleBuilder addParagraphStyle(String name) {
        return new StyleBuilder(name, "paragraph");
    }

    public StyleBuilder addCharacterStyle(String name) {
        return new StyleBuilder(name, "character");
    }

    public Section header() throws Exception {
        // Made once: later calls return the same Section, so the document has one default header
        // part.
        if (header == null) {
            HeaderPart part = new HeaderPart();
            part.setJaxbElement(factory.createHdr());
            HeaderReference ref = factory.createHeaderReference();
            // addTargetPart links the header part from main, and the reference uses that
            // relationship's id.
            ref.setId(main.addTargetPart(part).getId());
            ref.setType(HdrFtrRef.DEFAULT);
            // The reference goes into the first section's properties.
            sectPr().getEGHdrFtrReferences().add(ref);
            header = new Section(part, part.getContent());
        }
        return header;
    }

    public Section footer() throws Exception {
        // Same pattern as header(): one footer part, made on the first call and referenced as the
        // default footer of the first section.
        if (footer == null) {
            FooterPart part = new FooterPart();
            part.setJaxbElement(factory.createFtr());
            FooterReference ref = factory.createFooterReference();
            ref.setId(main.addTargetPart(part).getId());
            ref.setType(HdrFtrRef.DEFAULT);
            sectPr().getEGHdrFtrReferences().add(ref);
            footer = new Section(part, part.getContent());
        }
        return footer;
    }

    public TableBuilder addTable(String styleName) {
        // The table joins main as soon as its builder is made, before any cell exists.
        return new TableBuilder(styleName);
    }

    public ParagraphBuilder<ReportBuilder> addParagraph(String styleName) {
        return new ParagraphBuilder<>(this, main, main.getContent(), styleName);
    }

    public ParagraphBuilder<ReportBuilder> addParagraph(String styleName, String text) {
        // The text gets no character style.
        return addParagraph(styleName).addText(text, "");
    }

    public ReportBuilder then() {
        return this;
    }

    public void buildReport() throws Exception {
        // Checked first, so a failed snapshot leaves both streams unwritten.
        if (failure != null) {
            throw failure;
        }
        // The Word file is saved before the centred tabs are cleared, so it keeps them and only
        // the PDF loses them; a second call would save the already emptied runs.
        pkg.save(wordOut);
        // Clearing empties each run but leaves it in its paragraph.
        centerTabs.forEach(r -> r.getContent().clear());
        // docx4j writes the report's images to java.io.tmpdir (its header measuring pass ignores
        // the image folder setting), so for the export that is the report folder cleanup() empties.
        synchronized (ReportBuilder.class) {
            // The lock keeps two builders from swapping the JVM-wide property at once; other code
            // reading java.io.tmpdir meanwhile sees the report folder.
            String tmpDir = System.getProperty("java.io.tmpdir");
            System.setProperty("java.io.tmpdir", DefaultReportService.reportDir.getPath());
            try {
                Docx4J.toPDF(pkg, pdfOut);
            } finally {
                // Restored in finally, so a failed export leaves the property as it was.
                System.setProperty("java.io.tmpdir", tmpDir);
            }
        }
        log.debug("Report written");
    }

    private SectPr sectPr() {
        // Always the first section; headers, footers and textWidth all refer to it.
        return pkg.getDocumentModel().getSections().get(0).getSectPr();
    }

    private PPr pPr(P p) {
        // Created on demand, so a style and a border set on one paragraph share the same
        // properties.
        if (p.getPPr() == null) {
            p.setPPr(factory.createPPr());
        }
        return p.getPPr();
    }

    private static BigInteger twips(int points) {
        // Multiplied as long so large values do not overflow int: 12 pt gives 240 twips.
        return BigInteger.valueOf(points * 20L);
    }

    private static byte[] readImage(String path) throws Exception {
        // The classpath lookup comes first; only when it finds nothing is the path opened as a
        // file, and a missing file raises FileNotFoundException.
        InputStream res = ReportBuilder.class.getResourceAsStream(path);
        try (InputStream in = res != null ? res : new FileInputStream(path)) {
            return in.readAllBytes();
        }
    }

    /** Paragraph and character style: every setter returns the builder, then() ends the style. */
    public class StyleBuilder {

        /**
         * Registered with the part in the constructor, so every setter edits the live style and
         * then() is only needed to return to the builder.
         */
        private final Style style = factory.createStyle();
        /**
         * Attached to the style once and then changed in place by the setters.
         */
        private final RPr rPr = factory.createRPr();

        private StyleBuilder(String name, String type) {
            style.setType(type);
            style.setStyleId(name);
            Style.Name n = factory.createStyleName();
            n.setVal(name);
            style.setName(n);
            style.setRPr(rPr);
            // Paragraph styles inherit Normal and get empty paragraph properties for justify,
            // keepNext, rightMargin and spacing to fill; character styles have none, so those
            // setters need a paragraph style.
            if ("paragraph".equals(type)) {
                Style.BasedOn based = factory.createStyleBasedOn();
                based.setVal("Normal");
                style.setBasedOn(based);
                style.setPPr(factory.createPPr());
            }
            List<Style> styles = main.getStyleDefinitionsPart().getJaxbElement().getStyle();
            // An existing style with the same id, compared ignoring case, is dropped, so the last
            // definition of a name wins, including over styles the package already had.
            styles.removeIf(s -> name.equalsIgnoreCase(s.getStyleId()));
            styles.add(style);
        }

        public StyleBuilder font(String family) {
            // Sets the family for ascii, hAnsi and complex-script text; each call replaces the
            // previous font set.
            RFonts f = factory.createRFonts();
            f.setAscii(family);
            f.setHAnsi(family);
            f.setCs(family);
            rPr.setRFonts(f);
            return this;
        }

        public StyleBuilder fontSize(int points) {
            HpsMeasure sz = factory.createHpsMeasure();
            // Sizes are in half-points: 11 pt becomes 22, and the same value applies to
            // complex-script text.
            sz.setVal(BigInteger.valueOf(points * 2L));
            rPr.setSz(sz);
            rPr.setSzCs(sz);
            return this;
        }

        public StyleBuilder bold() {
            rPr.setB(new BooleanDefaultTrue());
            return this;
        }

        public StyleBuilder color(String rrggbb) {
            Color c = factory.createColor();
            // Stored as given, without checking its form.
            c.setVal(rrggbb);
            rPr.setColor(c);
            return this;
        }

        public StyleBuilder spacingBefore(int points) {
            // Before and after share one spacing object: spacingBefore(6) and spacingAfter(12)
            // give 120 and 240 twips on it.
            spacing().setBefore(twips(points));
            return this;
        }

        public StyleBuilder spacingAfter(int points) {
            spacing().setAfter(twips(points));
            return this;
        }

        public StyleBuilder spacingLine(int points) {
            spacing().setLine(twips(points));
            // AT_LEAST makes the value a minimum: 14 gives 280 twips, and taller content still
            // grows the line.
            spacing().setLineRule(STLineSpacingRule.AT_LEAST);
            return this;
        }

        public StyleBuilder justify(JcEnumeration alignment) {
            Jc jc = factory.createJc();
            jc.setVal(alignment);
            style.getPPr().setJc(jc);
            return this;
        }

        public StyleBuilder keepNext() {
            style.getPPr().setKeepNext(new BooleanDefaultTrue());
            return this;
        }

        public StyleBuilder rightMargin(int points) {
            // Each call replaces the indentation object, so only the right indent is kept.
            PPrBase.Ind ind = factory.createPPrBaseInd();
            ind.setRight(twips(points));
            style.getPPr().setInd(ind);
            return this;
        }

        public ReportBuilder then() {
            return ReportBuilder.this;
        }

        private PPrBase.Spacing spacing() {
            // Created once per style, so the three spacing setters combine instead of overwriting
            // each other.
            if (style.getPPr().getSpacing() == null) {
                style.getPPr().setSpacing(factory.createPPrBaseSpacing());
            }
            return style.getPPr().getSpacing();
        }
    }

    /** Header or footer of the document; repeated calls add further paragraphs to it. */
    public class Section {

        /**
         * The owning part, so images added here get their relationship from the header or footer
         * part, not from main.
         */
        private final Part part;
        /**
         * The live content list of that part; paragraphs are appended to it directly.
         */
        private final List<Object> content;

        private Section(Part part, List<Object> content) {
            this.part = part;
            this.content = content;
        }

        public ParagraphBuilder<Section> addParagraph(String styleName) {
            return new ParagraphBuilder<>(this, part, content, styleName);
        }
    }

    /** A table of one row; each addCell() adds a cell, the cells share the text width. */
    public class TableBuilder {

        /**
         * All cells go into this one row.
         */
        private final Tbl tbl = factory.createTbl();
        private final Tr tr = factory.createTr();

        private TableBuilder(String styleName) {
            TblPr tblPr = factory.createTblPr();
            // An empty name leaves the table without a style, as with paragraphs.
            if (!styleName.isEmpty()) {
                CTTblPrBase.TblStyle ts = factory.createCTTblPrBaseTblStyle();
                ts.setVal(styleName);
                tblPr.setTblStyle(ts);
            }
            // The table spans the full text width, which the cells then share.
            tblPr.setTblW(width(textWidth));
            tbl.setTblPr(tblPr);
            tbl.setTblGrid(factory.createTblGrid());
            tbl.getContent().add(tr);
            // Added to main at once, so the table lands after whatever was built before it.
            main.getContent().add(tbl);
        }

        public CellBuilder addCell() {
            Tc tc = factory.createTc();
            tc.setTcPr(factory.createTcPr());
            tr.getContent().add(tc);
            // Each new cell adds a grid column, and then all columns and cells are resized: with a
            // textWidth of 9000, three cells get 3000 twips each; with 9001 the leftover twip is
            // lost to integer division.
            TblGrid grid = tbl.getTblGrid();
            grid.getGridCol().add(factory.createTblGridCol());
            int w = textWidth / grid.getGridCol().size();
            for (TblGridCol col : grid.getGridCol()) {
                col.setW(BigInteger.valueOf(w));
            }
            // The cast holds because this row only ever receives Tc objects from addCell.
            for (Object o : tr.getContent()) {
                ((Tc) o).getTcPr().setTcW(width(w));
            }
            return new CellBuilder(this, tc);
        }

        private TblWidth width(int w) {
            TblWidth tw = factory.createTblWidth();
            // DXA widths are twentieths of a point, the same unit as textWidth.
            tw.setType(TblWidth.TYPE_DXA);
            tw.setW(BigInteger.valueOf(w));
            return tw;
        }
    }

    public class CellBuilder {

        private final TableBuilder table;
        private final Tc tc;

        private CellBuilder(TableBuilder table, Tc tc) {
            this.table = table;
            this.tc = tc;
        }

        public ParagraphBuilder<CellBuilder> addParagraph(String styleName) {
            // Cell paragraphs use main as their part, since the table lives in the main document.
            return new ParagraphBuilder<>(this, main, tc.getContent(), styleName);
        }

        public ParagraphBuilder<CellBuilder> addParagraph(String styleName, String text) {
            return addParagraph(styleName).addText(text, "");
        }

        /**
         * Returns to the table for the next cell; then() on a paragraph goes straight to the
         * ReportBuilder.
         */
        public TableBuilder and() {
            return table;
        }
    }

    /**
     * One paragraph; and() returns to the enclosing builder, then() to the ReportBuilder.
     */
    public class ParagraphBuilder<T> {

        /**
         * What and() returns: the ReportBuilder, a Section or a CellBuilder.
         */
        private final T parent;
        /**
         * The part that owns the image relationships of this paragraph.
         */
        private final Part part;
        private final P p = factory.createP();

        private ParagraphBuilder(T parent, Part part, List<Object> content, String styleName) {
            this.parent = parent;
            this.part = part;
            if (!styleName.isEmpty()) {
                PPrBase.PStyle ps = factory.createPPrBasePStyle();
                ps.setVal(styleName);
                pPr(p).setPStyle(ps);
            }
            // The paragraph is appended at once, so a builder that adds nothing still leaves an
            // empty paragraph.
            content.add(p);
        }

        /** Adds a run; line breaks in the text become line breaks in the document. */
        public ParagraphBuilder<T> addText(String text, String characterStyle) {
            R r = run();
            if (!characterStyle.isEmpty()) {
                RPr rPr = factory.createRPr();
                RStyle rs = factory.createRStyle();
                rs.setVal(characterStyle);
                rPr.setRStyle(rs);
                r.setRPr(rPr);
            }
            // Limit -1 keeps trailing empty lines: "a\n" gives a, a break and an empty text, and
            // "a\r\nb" gives a, a break and b, all in one run with the character style.
            String[] lines = text.split("\r?\n", -1);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    r.getContent().add(factory.createBr());
                }
                Text t = factory.createText();
                t.setValue(lines[i]);
                t.setSpace("preserve");
                r.getContent().add(factory.createRT(t));
            }
            return this;
        }

        /** Adds the image at a resource path (or else a file path), width in twips. */
        public ParagraphBuilder<T> addImage(String path, int width) throws Exception {
            // Unlike the snapshot variant, the width is not capped at textWidth, and failures
            // propagate to the caller instead of being stored.
            addImageBytes(readImage(path), width);
            return this;
        }

        /**
         * Adds a snapshot of the node, taken at the given scale, as a PNG of the given width in
         * twips. Must be called on the FX thread.
         */
        public ParagraphBuilder<T> addImage(Node node, long width, double scale) {
            try {
                SnapshotParameters params = new SnapshotParameters();
                // The scale sets only the pixel density of the snapshot; the shown width is the
                // width argument, so scale 2 doubles the pixels each way for a sharper image at
                // the same size.
                params.setTransform(Transform.scale(scale, scale));
                BufferedImage img = SwingFXUtils.fromFXImage(node.snapshot(params, null), null);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                // The width is capped at the text width so the image fits between the margins.
                addImageBytes(png.toByteArray(), Math.min(width, textWidth));
            } catch (Exception e) {
                log.error("Could not add snapshot image", e);
                // Stored rather than thrown so the chain continues; a later failure overwrites an
                // earlier one.
                failure = e;
            }
            return this;
        }

        public ParagraphBuilder<T> addAlignmentTab(STPTabAlignment alignment) {
            R.Ptab tab = factory.createRPtab();
            tab.setAlignment(alignment);
            // Positions are measured from the margin with no leader, and each tab sits in its own
            // run.
            tab.setRelativeTo(STPTabRelativeTo.MARGIN);
            tab.setLeader(STPTabLeader.NONE);
            R r = run();
            r.getContent().add(factory.createRPtab(tab));
            if (alignment == STPTabAlignment.CENTER) {
                // Recorded so buildReport can empty this run before the PDF export.
                centerTabs.add(r);
            }
            return this;
        }

        /** Adds a field such as PAGE or NUMPAGES. */
        public ParagraphBuilder<T> addField(String fieldCode) {
            CTSimpleField field = factory.createCTSimpleField();
            // The field code is padded with spaces, so PAGE is stored as " PAGE ".
            field.setInstr(" " + fieldCode + " ");
            R r = factory.createR();
            Text t = factory.createText();
            // The 1 in this run is the field's stored result until a reader recomputes it.
            t.setValue("1");
            r.getContent().add(factory.createRT(t));
            field.getContent().add(r);
            p.getContent().add(factory.createPFldSimple(field));
            return this;
        }

        public ParagraphBuilder<T> addBorder(boolean top, boolean right, boolean bottom, boolean left,
                                             STBorder style, String color) {
            // A fresh border set replaces any earlier one, so sides set by a previous call are
            // lost.
            PPrBase.PBdr bdr = factory.createPPrBasePBdr();
            if (top) {
                bdr.setTop(border(style, color));
            }
            if (right) {
                bdr.setRight(border(style, color));
            }
            if (bottom) {
                bdr.setBottom(border(style, color));
            }
            if (left) {
                bdr.setLeft(border(style, color));
            }
            pPr(p).setPBdr(bdr);
            return this;
        }

        public ParagraphBuilder<T> addPageBreak() {
            Br br = factory.createBr();
            // The break sits in its own run at the paragraph's current end, so content added to
            // this paragraph later starts on the next page.
            br.setType(STBrType.PAGE);
            run().getContent().add(br);
            return this;
        }

        public T and() {
            return parent;
        }

        public ReportBuilder then() {
            return ReportBuilder.this;
        }

        private R run() {
            R r = factory.createR();
            p.getContent().add(r);
            return r;
        }

        private CTBorder border(STBorder style, String color) {
            CTBorder b = factory.createCTBorder();
            b.setVal(style);
            b.setColor(color);
            // Size is in eighths of a point (6 is 0.75 pt), and space is the gap between border
            // and text in points.
            b.setSz(BigInteger.valueOf(6));
            b.setSpace(BigInteger.valueOf(4));
            return b;
        }

        private void addImageBytes(byte[] bytes, long width) throws Exception {
            // The image part is linked from this paragraph's part (main, header or footer), so the
            // drawing's reference resolves in that part.
            BinaryPartAbstractImage img = BinaryPartAbstractImage.createImagePart(pkg, part, bytes);
            // The id serves as both drawing ids and in the name "image" plus id, e.g. image3.
            int id = imageId++;
            Drawing drawing = factory.createDrawing();
            // The width is passed as twips and the image is embedded, not linked.
            drawing.getAnchorOrInline().add(img.createImageInline("image" + id, "image" + id, id, id, width, false));
            run().getContent().add(drawing);
        }
    }
}
