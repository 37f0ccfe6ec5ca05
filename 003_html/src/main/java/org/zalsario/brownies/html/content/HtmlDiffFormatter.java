/*
 * Renders a marked StringDiffResult as HTML in one of three layouts: a two-column table that sets
 * old and new lines side by side, a one-column table that lists changed lines one after another,
 * or a plain div of lines. getDiffElem picks the layout from the formatOneCol, renderTable and
 * renderLineNum fields, and each layout walks the diff pairs and passes every present line to
 * formatLine. formatLine decodes the line's marker prefix into styled spans, and setText turns
 * tabs, line breaks and runs of whitespace into text that keeps its spacing. The class names it
 * sets match the rules in CSS, which getHtmlResource adds to a page head. All settings are
 * instance fields read at render time, so set them before calling getDiffElem.
 */
package org.zalsario.brownies.html.content;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Element;
import org.zalsario.brownies.collections.GapList;
import org.zalsario.brownies.collections.IList;
import org.zalsario.brownies.core.CheckTools;
import org.zalsario.brownies.core.FuncTools;
import org.zalsario.brownies.core.ObjectTools;
import org.zalsario.brownies.core.diff.DiffPair;
import org.zalsario.brownies.core.diff.DiffState;
import org.zalsario.brownies.core.diff.ListDiff.ElemRef;
import org.zalsario.brownies.core.diff.StringDiff;
import org.zalsario.brownies.core.diff.StringDiff.StringDiffResult;
import org.zalsario.brownies.core.strings.StringStreamer;
import org.zalsario.brownies.html.HtmlDiv;
import org.zalsario.brownies.html.HtmlElement;
import org.zalsario.brownies.html.HtmlFlow;
import org.zalsario.brownies.html.HtmlInline;
import org.zalsario.brownies.html.HtmlResource;
import org.zalsario.brownies.html.HtmlTable;
import org.zalsario.brownies.html.HtmlTr;
import org.zalsario.brownies.jdom.JdomTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//@formatter:off
/**
 * Create HTML output for a {@link StringDiffResult}.
 * <br>
 * PROBLEM:<br>
 * Single line content differences (e.g. words) can be nicely formatted in one column (-> unified).<br>
 * However, if lines are quite long (e.g. > 80 characters) the format is hardly readable and also
 * usually the amount of differences between lines is more important than the actual difference inside a single line.
 * Thus for such longer lines usually two columns indicating the differences between lines are used.<br>
 * <br>
 * SOLUTION:<br>
 * So we have to format formatTableOneCol() and formatTableTwoCols().
 */
//@formatter:on
public class HtmlDiffFormatter {

    static final Logger LOG = LoggerFactory.getLogger(HtmlDiffFormatter.class);

    /** Marker class which can be used by CSS to encapsulate all classes needed for diff HTML */
    public static final String STYLE_MARKER_CLASS = "diff";
    /**
     * Class names set on cells and spans; each must match a selector in CSS, for example diffRem
     * gets line-through and lineNum is right-aligned.
     */
    private static final String STYLE_LINENUM = "lineNum";
    private static final String STYLE_LINETEXT = "lineText";
    private static final String STYLE_ADD = "diffAdd";
    private static final String STYLE_DEL = "diffRem";
    private static final String STYLE_DIFF = "diffDiff";

    /**
     * Every rule is scoped under the diff class that getDiffElem puts on the root element, so
     * these styles reach only diff output; getHtmlResource reads this field at call time, so a
     * reassigned value is what gets embedded.
     */
    public static String CSS = "table.diff { background-color: transparent; margin: 4px; border: 0px; border-collapse: collapse; } \n" +
            "table.diff th { background-color: #ddd; padding: 4px; border: 0px; vertical-align: top; } \n" +
            "table.diff td { padding: 0px 4px; border: 0px; vertical-align: top; } \n" +
            ".diff p { margin-top: 0px; margin-bottom: 0px; } \n" +
            ".diff p.pre span { font-family: monospace; white-space: pre; } \n" +
            ".diff .lineNum { background-color: #aaaaaa; text-align: right; } \n" +
            ".diff .lineText { background-color: #eeeeee; } \n" +
            ".diff .diffRem { background-color: #ccffcc; text-decoration: line-through; } \n" +
            ".diff .diffAdd { background-color: #ffcccc; } \n" +
            " .diff .diffDiff { background-color: #ffffcc; } \n";

    /**
     * Only the one-column layout and formatText(List) read this flag; the two-column layout always
     * builds a table.
     */
    private boolean renderTable = true;
    boolean renderLineNum = true;
    boolean formatOneCol = false;
    boolean formatPre = false;
    int spacesPerTab;
    /**
     * Derived from spacesPerTab and kept in step only by setSpacesPerTab; changing spacesPerTab
     * directly would leave this string at its old length.
     */
    String replaceTab;

    //-------------------------------------------------------------------------

    public HtmlDiffFormatter() {
        // Goes through the setter so replaceTab is filled in from the start, giving three
        // non-breaking spaces per tab by default.
        setSpacesPerTab(3);
    }

    // Setter/getter

    public HtmlDiffFormatter setSpacesPerTab(int spacesPerTab) {
        this.spacesPerTab = spacesPerTab;
        // 160 = Non-breakable space
        replaceTab = StringUtils.repeat("\u00A0", spacesPerTab);
        return this;
    }

    public int getSpacesPerTab() {
        return spacesPerTab;
    }

    /**
     * When true, every line and line-number paragraph gets the class pre, which CSS renders as
     * monospace with white-space: pre.
     */
    public void setFormatPre(boolean formatPre) {
        this.formatPre = formatPre;
    }

    public void setFormatOneCol(boolean formatOneCol) {
        this.formatOneCol = formatOneCol;
    }

    public HtmlDiffFormatter setRenderLineNum(boolean renderLineNum) {
        this.renderLineNum = renderLineNum;
        return this;
    }

    public boolean getRenderLineNum() {
        return this.renderLineNum;
    }

    /**
     * Return HTML resource which already contains the CSS.
     *
     * @return HtmlResource
     */
    public static HtmlResource getHtmlResource() {
        // Builds a new resource on every call, with the current CSS in its head.
        HtmlResource htmlRes = new HtmlResource("HtmlDiffFormatter");
        htmlRes.getHead().addStyleCss(CSS);
        return htmlRes;
    }

    //-------------------------------------------------------------------------

    String getElem(DiffPair<ElemRef<String>> pair, int index) {
        // Returns null when that side of the pair has no element, as for a line found on only one
        // side; the layouts use this null to skip that side's text.
        if (pair.get(index) != null)
            return pair.get(index).getElem();
        else
            return null;
    }

    public HtmlElement getDiffElem(StringDiffResult diff) {
        HtmlElement elem;
        // With formatOneCol false the two-column table is used whatever renderTable says; with it
        // true, only both flags false yield the table-free div.
        if (formatOneCol) {
            // No need to use two columns since alone line number does not indicate well if
            // there is a difference or not
            if (!isRenderTable() && !renderLineNum) {
                elem = formatText(diff);
            } else {
                elem = formatTableOneCol(diff);
            }
        } else {
            elem = formatTableTwoCols(diff);
        }
        // The marker class on the root is what the scoped CSS selectors key on.
        elem.setClass(STYLE_MARKER_CLASS);
        return elem;
    }

    //-------------------------------------------------------------------------

    HtmlElement formatTableTwoCols(StringDiffResult diff) {
        // formatLine expects the marker prefixes of a marked result, so this is checked before any
        // row is built.
        CheckTools.check(diff.getMarkerMode().isMarked(), "StringDiffResult must be marked");
        IList<DiffPair<ElemRef<String>>> pairs = diff.getDiff();
        HtmlTable table = new HtmlTable();

        // One row per pair, so both sides stay aligned: optional number, old text, an empty
        // separator cell, optional number, new text.
        for (int i = 0; i < pairs.size(); i++) {
            HtmlTr tr = table.newTr();
            DiffPair<ElemRef<String>> pair = pairs.get(i);
            String line0 = getElem(pair, 0);
            String line1 = getElem(pair, 1);

            if (renderLineNum) {
                HtmlFlow td = tr.newTd();
                String lineNum = "";
                // An absent side gets an empty number cell rather than no cell, which keeps every
                // row's column count the same.
                if (pair.getItem0() != null) {
                    lineNum = formatLineNum(pair.getItem0().getIndex());
                }
                addLineNum(td, lineNum);
            }

            HtmlFlow td = tr.newTd();
            td.setClass(STYLE_LINETEXT);
            if (line0 != null) {
                if (pair.getDiffState() == DiffState.EQUAL) {
                    // Make both lines have same length by restoring unmodified diff from string0
                    // (and ignoring diff string1)
                    line0 = StringDiff.getConstUnifiedString(line0, false);
                }
                td.addElem(formatLine(line0));
            }

            // Separator between lines
            tr.newTd();

            if (renderLineNum) {
                td = tr.newTd();
                String lineNum = "";
                if (pair.getItem1() != null) {
                    lineNum = formatLineNum(pair.getItem1().getIndex());
                }
                addLineNum(td, lineNum);
            }

            td = tr.newTd();
            td.setClass(STYLE_LINETEXT);
            if (line1 != null) {
                if (pair.getDiffState() == DiffState.EQUAL) {
                    // Make both lines have same length by restoring unmodified diff from string 1
                    // (and ignoring diff string0)
                    line1 = StringDiff.getConstUnifiedString(line1, true);
                }
                td.addElem(formatLine(line1));
            }
        }

        return table;
    }

    /**
     * Shares the diff-state checks and row building of formatTableTwoCols, but stacks the two
     * sides in one column.
     */
    public HtmlElement formatTableOneCol(StringDiffResult diff) {
        CheckTools.check(diff.getMarkerMode().isMarked(), "StringDiffResult must be marked");
        IList<DiffPair<ElemRef<String>>> lines = diff.getDiff();
        HtmlTable table = new HtmlTable();

        for (DiffPair<ElemRef<String>> line : lines) {
            String line0 = getElem(line, 0);
            String line1 = getElem(line, 1);

            // Compares the marked strings themselves; identical ones give a single row, anything
            // else gives up to two rows, old side first.
            if (ObjectTools.equals(line0, line1)) {
                // or DiffState.EQUAL?
                HtmlTr tr = table.newTr();

                if (renderLineNum) {
                    // Both indices are shown, for example 2 and 4 give "3 / 5".
                    String lineNum = formatLineNum(line.getItem0().getIndex(), line.getItem1().getIndex());
                    HtmlFlow td = tr.newTd();
                    addLineNum(td, lineNum);
                }

                HtmlFlow td = tr.newTd();
                td.setClass(STYLE_LINETEXT);
                HtmlFlow elem = formatLine(line0);
                td.addElem(elem);
            } else {
                // or DiffState == INSERT or DELETE?

                if (line0 != null) {
                    HtmlTr tr = table.newTr();

                    if (renderLineNum) {
                        // Passing -1 makes the missing side print "-", for example index 2 gives
                        // "3 / -".
                        String lineNum = formatLineNum(line.getItem0().getIndex(), -1);
                        HtmlFlow td = tr.newTd();
                        addLineNum(td, lineNum);
                    }

                    HtmlFlow td = tr.newTd();
                    td.setClass(STYLE_LINETEXT);
                    HtmlFlow elem = formatLine(line0);
                    td.addElem(elem);
                }

                if (line1 != null) {
                    HtmlTr tr = table.newTr();

                    if (renderLineNum) {
                        String lineNum = formatLineNum(-1, line.getItem1().getIndex());
                        HtmlFlow td = tr.newTd();
                        addLineNum(td, lineNum);
                    }

                    HtmlFlow td = tr.newTd();
                    td.setClass(STYLE_LINETEXT);
                    HtmlFlow elem = formatLine(line1);
                    td.addElem(elem);
                }
            }
        }

        return table;
    }

    /**
     * Same line order as formatTableOneCol, but without numbers or cells: each line becomes a
     * paragraph inside one div.
     */
    public HtmlElement formatText(StringDiffResult diff) {
        CheckTools.check(diff.getMarkerMode().isMarked(), "StringDiffResult must be marked");
        IList<DiffPair<ElemRef<String>>> lines = diff.getDiff();
        HtmlElement content = new HtmlDiv();
        IList<HtmlFlow> elems = GapList.create();

        for (DiffPair<ElemRef<String>> line : lines) {
            String line0 = getElem(line, 0);
            String line1 = getElem(line, 1);

            if (ObjectTools.equals(line0, line1)) {
                elems.add(formatLine(line0));
            } else {
                if (line0 != null) {
                    elems.add(formatLine(line0));
                }
                if (line1 != null) {
                    elems.add(formatLine(line1));
                }
            }
        }

        for (HtmlFlow elem : elems) {
            content.addElem(elem);
        }

        return content;
    }

    /**
     * Converts the zero-based index to a one-based label, so 0 gives "1".
     */
    String formatLineNum(int index) {
        return "" + (index + 1);
    }

    String formatLineNum(int index0, int index1) {
        // -1 is the value the callers pass for a side that has no line.
        String num0 = (index0 == -1 ? "-" : String.valueOf(index0 + 1));
        String num1 = (index1 == -1 ? "-" : String.valueOf(index1 + 1));
        return num0 + " / " + num1;
    }

    /**
     * Each string must carry a marker prefix that formatLine accepts (*, space, - or +); line
     * numbers here are list positions, not diff indices.
     */
    HtmlElement formatText(List<String> lines) {
        IList<HtmlFlow> elems = GapList.create();

        for (String line : lines) {
            elems.add(formatLine(line));
        }

        HtmlElement content;
        // A table is used if either flag is set, so numbers and text each get their own cell.
        if (isRenderTable() || renderLineNum) {
            // Put line numbers and content each in its own column
            HtmlTable table = new HtmlTable();
            for (int i = 0; i < elems.size(); i++) {
                HtmlFlow elem = elems.get(i);

                HtmlTr tr = table.newTr();

                if (renderLineNum) {
                    String lineNum = formatLineNum(i);
                    HtmlFlow td = tr.newTd();
                    addLineNum(td, lineNum);
                }

                {
                    HtmlFlow td = tr.newTd();
                    td.setClass(STYLE_LINETEXT);
                    td.addElem(elem);
                }
            }
            content = table;
        } else {
            // Put line content in one block
            content = new HtmlDiv();
            for (HtmlFlow elem : elems) {
                content.addElem(elem);
            }
        }

        return content;
    }

    /**
     * Numbers use the same paragraph element as text, so the pre setting gives both columns the
     * same font and row height.
     */
    void addLineNum(HtmlFlow td, String lineNum) {
        td.setClass(STYLE_LINENUM);
        td.addElem(getLineElem(formatPre).addText(lineNum));
    }

    /**
     * Every line is one p element; the pre class only changes styling, not structure.
     */
    HtmlFlow getLineElem(boolean pre) {
        HtmlFlow flow = new HtmlFlow("p");
        if (pre) {
            flow.addClass("pre");
        }
        return flow;
    }

    /**
     * Two encodings are handled. A leading * means a marker/character pair for every character,
     * where consecutive characters with the same marker are merged into one span. For example "*
     * -a-b+c" gives a diffRem span "ab" followed by a diffAdd span "c". Any other string is a
     * whole line whose first character selects one style.
     */
    HtmlFlow formatLine(String str) {
        HtmlFlow hdiv = getLineElem(formatPre);
        Element p = hdiv.getElement();
        StringBuilder buf = new StringBuilder();

        if (str.startsWith("*")) {
            // Diff of const string
            StringStreamer stream = new StringStreamer(str);
            stream.readChar('*');

            int c = stream.readChar();
            // The character after * is a space only for an unchanged line, whose plain characters
            // take lineText; otherwise unchanged characters inside a changed line take diffDiff.
            String constStyle = (c == ' ' ? STYLE_LINETEXT : STYLE_DIFF);

            int mark = -1;
            while (true) {
                c = stream.readChar();
                // The buffer is flushed whenever the marker changes, including at end of input
                // (-1), so the last run is written before the loop breaks below.
                if (c != mark) {
                    if (buf.length() > 0) {
                        // The marker space maps to constStyle, - to diffRem and + to diffAdd; no
                        // other marker is in the mapping, which is given MapMode.ERROR.
                        String attr = (String) FuncTools.map((char) mark, FuncTools.MapMode.ERROR, ' ', constStyle,
                                new Object[] { '-', STYLE_DEL, '+', STYLE_ADD });
                        Element span = new Element("span");
                        setText(span, buf.toString());
                        span.setAttribute("class", attr);
                        p.addContent(span);

                        buf.setLength(0);
                    }
                    mark = c;
                }
                if (c == -1)
                    break;

                // Each text character is preceded by its marker character
                c = stream.readChar();
                // A marker with no character after it means a truncated encoding, which fails this
                // check.
                CheckTools.check(c != -1, "Invalid unified diff string");
                buf.append((char) c);
            }
            return hdiv;
        }

        // Readable text
        String style;
        boolean add;
        // The first character picks the style; add is true only for + lines and tells
        // getStringFromUnifiedString which side of the line to return.
        if (str.startsWith(" ")) {
            add = false;
            style = STYLE_LINETEXT;
        } else if (str.startsWith("-")) {
            add = false;
            style = STYLE_DEL;
        } else if (str.startsWith("+")) {
            add = true;
            style = STYLE_ADD;
        } else {
            // Any other first character, including an empty string, ends here.
            throw new AssertionError();
        }
        str = StringDiff.getStringFromUnifiedString(str, add);

        HtmlInline span = hdiv.newSpan();
        setText(span.getElement(), str);
        span.setAttribute("class", style);

        return hdiv;
    }

    /**
     * Processing order matters: tabs become non-breaking spaces first, then CR and LF become plain
     * spaces, then characters JDOM would reject are removed, and only then is whitespace
     * protected.
     */
    void setText(Element elem, String text) {
        // Convert tabs
        text = StringUtils.replace(text, "\t", replaceTab);
        // 13 is CR, 10 is LF
        text = StringUtils.replaceChars(text, "\r\n", "  ");

        // Remove invalid characters
        text = JdomTools.makeStringValid(text);

        // Replace whitespace with non-breaking spaces as needed so consecutive whitespace is kept
        StringBuilder buf = new StringBuilder();
        // Starting with true turns leading whitespace into non-breaking spaces. After a
        // non-whitespace character, one whitespace character is kept as is, and any that follow
        // become U+00A0, so "a  b" becomes "a", a space, U+00A0 and "b". U+00A0 is not whitespace
        // for Character.isWhitespace, so a converted tab resets this flag like any visible
        // character.
        boolean space = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                if (space) {
                    // 160 = non-breaking space
                    buf.append("\u00A0");
                } else {
                    buf.append(c);
                    space = true;
                }
            } else {
                buf.append(c);
                space = false;
            }
        }

        // Replaces any existing content of the element with the converted text.
        elem.setText(buf.toString());
    }

    //-------------------------------------------------------------------------

    public boolean isRenderTable() {
        return renderTable;
    }

    /**
     * When property <code>renderTable</code> and <code>renderLineNum</code> are both <b>false</b>
     * and 'One Col' is formatted, the result content contains no <code>table</code> element,
     * only a <code>div</code> element holding the marked lines.
     *
     * @param renderTable flag indicating if a HTML table is rendered
     */
    public void setRenderTable(boolean renderTable) {
        // Read at render time, so it affects only later calls to getDiffElem or formatText.
        this.renderTable = renderTable;
    }

}
