/*
 * Builds the page body in a single StringBuilder: render walks the sections, renderElement
 * dispatches on each element's type and recurses into groups, and the chart cases draw series with
 * polyline inside the frame that appendSvg writes, followed by a legend from appendLegend. Display
 * text such as titles, labels and table cells is passed through escape before it enters markup,
 * and numbers are formatted with Locale.ROOT. Series colours come from DualAxisLineChartColours,
 * and lines and legends choose them the same way, so the swatches match. Element types with no
 * HTML form produce nothing.
 */
package com.belbelio.streamline.performanceadvisor.renderer;

import com.belbelio.streamline.performanceadvisor.capturedata.screenshot.Screenshot;
import com.belbelio.streamline.performanceadvisor.common.FatalError;
import com.belbelio.streamline.performanceadvisor.section.BarChart;
import com.belbelio.streamline.performanceadvisor.section.ChartColours;
import com.belbelio.streamline.performanceadvisor.section.DualAxisLineChart;
import com.belbelio.streamline.performanceadvisor.section.Element;
import com.belbelio.streamline.performanceadvisor.section.ElementGroup;
import com.belbelio.streamline.performanceadvisor.section.GaugeChart;
import com.belbelio.streamline.performanceadvisor.section.InfoTable;
import com.belbelio.streamline.performanceadvisor.section.LineChart;
import com.belbelio.streamline.performanceadvisor.section.ScreenshotStrip;
import com.belbelio.streamline.performanceadvisor.section.Section;
import com.belbelio.streamline.performanceadvisor.section.TextBlock;
import com.belbelio.streamline.performanceadvisor.section.TextStyle;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Writes a report as one self-contained HTML page. The page comes from report_template.html
 * beside this class, with ${title} and ${content} replaced; charts are drawn as inline SVG.
 */
public class HtmlRenderer implements Renderer {

    /**
     * Looked up beside this class through getResourceAsStream, so it must sit in the same package
     * on the class path.
     */
    private static final String TEMPLATE = "report_template.html"; //$NON-NLS-1$
    private static final String DEFAULT_COLOUR = "#7294ce"; //$NON-NLS-1$
    private static final String Y2_COLOUR = "#00c73c"; //$NON-NLS-1$
    /**
     * Plot geometry in SVG units: the frame is WIDTH by HEIGHT, inset by MARGIN at the left and
     * MARGIN/2 at the top, so a whole chart is 900 by 290.
     */
    private static final int WIDTH = 800;
    private static final int HEIGHT = 240;
    private static final int MARGIN = 50;

    private final String title;

    public HtmlRenderer(String _title) {
        this.title = _title;
    }

    /**
     * Loads the template, renders each section into a body string, then fills the two placeholders
     * and writes the page, creating or replacing the destination file.
     */
    @Override
    public void render(List<Section> _sections, Path _destination) throws IOException {
        String template;
        // try-with-resources closes the stream whether reading succeeds or fails.
        try (InputStream in = HtmlRenderer.class.getResourceAsStream(TEMPLATE)) {
            if (in == null) {
                throw new FatalError("The HTML report template is missing.");
            }
            template = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        StringBuilder content = new StringBuilder();
        for (Section section : _sections) {
            content.append("<section id=\"").append(escape(section.getName())).append("\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
            // The region paragraph appears only when the section has a region name.
            if (section.getRegionName() != null) {
                content.append("<p class=\"region\">Region: ").append(escape(section.getRegionName())).append("</p>\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            for (Element element : section.getElements()) {
                renderElement(content, element);
            }
            content.append("</section>\n"); //$NON-NLS-1$
        }
        // The title is escaped because it is plain text; the content goes in as is because it is
        // already markup.
        String page = template.replace("${title}", escape(title)).replace("${content}", content.toString()); //$NON-NLS-1$ //$NON-NLS-2$
        Files.writeString(_destination, page, StandardCharsets.UTF_8);
    }

    /**
     * Casts by element type, so each type value must match the class it is cast to; groups
     * recurse, nesting their members inside a titled div.
     */
    private void renderElement(StringBuilder _out, Element _element) {
        switch (_element.getElementType()) {
            case TEXT:
                renderText(_out, (TextBlock) _element);
                break;
            case TABLE:
                renderTable(_out, (InfoTable) _element);
                break;
            case BAR:
                renderBar(_out, (BarChart) _element);
                break;
            case GAUGE:
                // Rendered as one line of text: title Load, value 48.5 and max 60 give "Load:
                // <b>48.50 " plus the unit, then "</b> of 60.00".
                GaugeChart gauge = (GaugeChart) _element;
                _out.append("<p class=\"gauge\">").append(escape(gauge.getTitle())).append(": <b>") //$NON-NLS-1$ //$NON-NLS-2$
                        .append(format(gauge.getValue())).append(' ').append(escape(gauge.getUnit().toString()))
                        .append("</b> of ").append(format(gauge.getMax())).append("</p>\n"); //$NON-NLS-1$ //$NON-NLS-2$
                break;
            case GROUP:
                ElementGroup group = (ElementGroup) _element;
                _out.append("<div class=\"group\"><h4>").append(escape(group.getTitle())).append("</h4>\n"); //$NON-NLS-1$ //$NON-NLS-2$
                for (Element member : group.getElements()) {
                    renderElement(_out, member);
                }
                _out.append("</div>\n"); //$NON-NLS-1$
                break;
            case DUAL_AXIS:
                renderDualAxis(_out, (DualAxisLineChart) _element);
                break;
            case LINE:
                LineChart line = (LineChart) _element;
                _out.append("<h4>").append(escape(line.getTitle())).append("</h4>\n"); //$NON-NLS-1$ //$NON-NLS-2$
                // The maximum starts at 0, so negative values never lower the scale, and when no
                // value is positive the polylines come out empty and only the frame and labels are
                // drawn.
                double max = 0;
                for (double[] data : line.getYData()) {
                    for (double v : data) {
                        max = Math.max(max, v);
                    }
                }
                StringBuilder svg = new StringBuilder();
                for (int i = 0; i < line.getYData().size(); i++) {
                    // Plain line charts take palette colours by series index, unlike dual-axis
                    // charts, which may carry their own.
                    svg.append(polyline(line.getYData().get(i), max, DualAxisLineChartColours.get(i), false));
                }
                // An empty right label with limit 0 leaves out the secondary axis text.
                appendSvg(_out, svg, line.getYLabel(), max, "", 0); //$NON-NLS-1$
                // No chart and no secondary label are passed, so the legend uses the same palette
                // colours as the lines and adds no secondary entry.
                appendLegend(_out, line.getLabels(), null, null);
                break;
            case SCREENSHOTS:
                _out.append("<div class=\"screenshots\">\n"); //$NON-NLS-1$
                for (Screenshot shot : ((ScreenshotStrip) _element).getScreenshots()) {
                    // Locale.ROOT keeps the decimal point a dot; frame 12 starting at 0.5 gives
                    // "Frame 12, 0.500 s".
                    _out.append(String.format(Locale.ROOT,
                            "<figure><img height=\"%d\" src=\"data:image/png;base64,%s\"/><figcaption>Frame %d, %.3f s</figcaption></figure>\n", //$NON-NLS-1$
                            shot.getHeight(), shot.getBase64Png(), shot.getFrame(), shot.getStartTime()));
                }
                _out.append("</div>\n"); //$NON-NLS-1$
                break;
            default:
                // CSV columns and other elements have no HTML form
                break;
        }
    }

    /**
     * Headings close their own tag; the advice, note and paragraph styles leave the paragraph open
     * so an optional link can be appended before it is closed below.
     */
    private static void renderText(StringBuilder _out, TextBlock _text) {
        switch (_text.getStyle()) {
            case H1:
                _out.append("<h1>").append(escape(_text.getText())).append("</h1>\n"); //$NON-NLS-1$ //$NON-NLS-2$
                break;
            case H2:
                _out.append("<h2>").append(escape(_text.getText())).append("</h2>\n"); //$NON-NLS-1$ //$NON-NLS-2$
                break;
            case H3:
            case H3_HIDDEN:
                _out.append("<h3>").append(escape(_text.getText())).append("</h3>\n"); //$NON-NLS-1$ //$NON-NLS-2$
                break;
            case ADVICE:
                _out.append("<p class=\"advice\">").append(escape(_text.getText())); //$NON-NLS-1$
                break;
            case NOTE:
                _out.append("<p class=\"note\">").append(escape(_text.getText())); //$NON-NLS-1$
                break;
            default:
                _out.append("<p>").append(escape(_text.getText())); //$NON-NLS-1$
                break;
        }
        if (_text.getStyle() == TextStyle.ADVICE
                || _text.getStyle() == TextStyle.NOTE
                || _text.getStyle() == TextStyle.PARAGRAPH) {
            if (_text.getLink() != null) {
                _out.append(" <a href=\"").append(escape(_text.getLink().toString())).append("\">More information</a>"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            _out.append("</p>\n"); //$NON-NLS-1$
        }
        // Help text becomes its own paragraph after the main one, and only when it is non-empty.
        if (_text.getHelp() != null && !_text.getHelp().isEmpty()) {
            _out.append("<p class=\"help\">").append(escape(_text.getHelp())).append("</p>\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private static void renderTable(StringBuilder _out, InfoTable _table) {
        _out.append("<table class=\"info\">\n"); //$NON-NLS-1$
        // Rows come out in the iteration order of the map that getRows returns.
        for (Map.Entry<String, String> row : _table.getRows().entrySet()) {
            _out.append("<tr><th>").append(escape(row.getKey())).append("</th><td>") //$NON-NLS-1$ //$NON-NLS-2$
                    .append(escape(row.getValue())).append("</td></tr>\n"); //$NON-NLS-1$
        }
        _out.append("</table>\n"); //$NON-NLS-1$
    }

    private static void renderBar(StringBuilder _out, BarChart _bar) {
        _out.append("<h4>").append(escape(_bar.getTitle())).append("</h4>\n<table class=\"bar\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
        // A non-positive maximum is replaced by 1.0 so the width calculation never divides by
        // zero.
        double max = _bar.getMax() > 0 ? _bar.getMax() : 1.0;
        for (int i = 0; i < _bar.getNames().length; i++) {
            double value = _bar.getValues()[i];
            // Bar width is scaled to at most 300 px and clamped to the range 0 to max: value 45
            // with max 90 gives 150 px, 120 gives 300 px and a negative value gives 0, while the
            // printed number stays unclamped.
            int width = (int) Math.round(300.0 * Math.max(0, Math.min(value, max)) / max);
            _out.append("<tr><th>").append(escape(_bar.getNames()[i])).append("</th><td><div class=\"bar\" style=\"width:") //$NON-NLS-1$ //$NON-NLS-2$
                    .append(width).append("px\"></div></td><td>").append(format(value)).append("</td></tr>\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        _out.append("</table>\n"); //$NON-NLS-1$
    }

    /**
     * Primary series scale against the y axis limit and the secondary series against its own
     * limit, drawn dashed; a dashed threshold line is added when enabled.
     */
    private static void renderDualAxis(StringBuilder _out, DualAxisLineChart _chart) {
        double ymax = _chart.getYAxisLimit();
        double y2max = _chart.getY2AxisLimit();
        StringBuilder svg = new StringBuilder();
        List<double[]> ydata = _chart.getYData();
        for (int i = 0; i < ydata.size(); i++) {
            svg.append(polyline(ydata.get(i), ymax, DualAxisLineChartColours.of(_chart, i), false));
        }
        svg.append(polyline(_chart.getY2Data(), y2max, Y2_COLOUR, true));
        // Skipped when ymax is 0 or less, because the position divides by ymax; with threshold 16
        // and ymax 32 the line sits at y = 25 + 240 × 0.5 = 145.
        if (_chart.getThreshold().getIsEnabled() && ymax > 0) {
            double y = MARGIN / 2.0 + HEIGHT * (1.0 - _chart.getThreshold().getValue() / ymax);
            svg.append(String.format(Locale.ROOT,
                    "<line x1=\"%d\" y1=\"%.1f\" x2=\"%d\" y2=\"%.1f\" stroke=\"#d00\" stroke-dasharray=\"6,4\"/>\n", //$NON-NLS-1$
                    MARGIN, y, MARGIN + WIDTH, y));
        }
        // The printed range is the start divided by 1000 up to that plus length times step divided
        // by 1000: start 2000 with 500 points at step 20 prints "2.00 to 12.00".
        double seconds = _chart.getXDataLength() * _chart.getXDataStep() / 1000.0;
        appendSvg(_out, svg, _chart.getYAxisLabel(), ymax, _chart.getY2AxisLabel(), y2max);
        _out.append(String.format(Locale.ROOT, "<p class=\"axis\">%s: %.2f to %.2f</p>\n", //$NON-NLS-1$
                escape(_chart.getXLabel()), _chart.getXDataStart() / 1000.0, _chart.getXDataStart() / 1000.0 + seconds));
        // Passes the chart so the legend swatches use the same per-series colours as the lines.
        appendLegend(_out, _chart.getYLabel(), _chart, _chart.getY2AxisLabel());
    }

    /**
     * Returns "" for no data or a non-positive scale, which keeps the divisions below away from
     * zero.
     */
    private static String polyline(double[] _data, double _max, String _colour, boolean _dashed) {
        if (_data.length == 0 || _max <= 0) {
            return ""; //$NON-NLS-1$
        }
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < _data.length; i++) {
            // Points spread evenly across the width: with 5 values x is 50, 250, 450, 650 and 850;
            // a single value sits at the left edge, which avoids dividing by zero.
            double x = MARGIN + (_data.length == 1 ? 0 : WIDTH * (double) i / (_data.length - 1));
            // Clamping keeps every point inside the frame: y is 25 for a value at _max and 265 for
            // 0 or less.
            double value = Math.max(0, Math.min(_data[i], _max));
            double y = MARGIN / 2.0 + HEIGHT * (1.0 - value / _max);
            points.append(String.format(Locale.ROOT, "%.1f,%.1f ", x, y)); //$NON-NLS-1$
        }
        return "<polyline fill=\"none\" stroke=\"" + _colour + "\"" //$NON-NLS-1$ //$NON-NLS-2$
                + (_dashed ? " stroke-dasharray=\"3,2\"" : "") + " points=\"" + points + "\"/>\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /**
     * Draws the frame and the axis text first, then appends the lines after them so they paint on
     * top.
     */
    private static void appendSvg(StringBuilder _out, StringBuilder _lines, String _ylabel, double _ymax, String _y2label,
            double _y2max) {
        int w = WIDTH + 2 * MARGIN;
        int h = HEIGHT + MARGIN;
        _out.append(String.format(Locale.ROOT, "<svg class=\"chart\" width=\"%d\" height=\"%d\" viewBox=\"0 0 %d %d\">\n", w, h, w, h)); //$NON-NLS-1$
        _out.append(String.format(Locale.ROOT,
                "<rect x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" fill=\"none\" stroke=\"#999\"/>\n", //$NON-NLS-1$
                MARGIN, MARGIN / 2, WIDTH, HEIGHT));
        // The scale maximum is printed at the top left, at y = 35, and the axis label at mid
        // height, y = 145.
        _out.append(String.format(Locale.ROOT, "<text x=\"2\" y=\"%d\" font-size=\"11\">%s</text>\n", MARGIN / 2 + 10, format(_ymax))); //$NON-NLS-1$
        _out.append(String.format(Locale.ROOT, "<text x=\"2\" y=\"%d\" font-size=\"11\">%s</text>\n", h / 2, escape(_ylabel))); //$NON-NLS-1$
        // Right-hand text appears only when the secondary limit is positive; line charts pass 0 to
        // leave it out.
        if (_y2max > 0) {
            _out.append(String.format(Locale.ROOT, "<text x=\"%d\" y=\"%d\" font-size=\"11\">%s %s</text>\n", //$NON-NLS-1$
                    MARGIN + WIDTH + 4, MARGIN / 2 + 10, format(_y2max), escape(_y2label)));
        }
        _out.append(_lines);
        _out.append("</svg>\n"); //$NON-NLS-1$
    }

    private static void appendLegend(StringBuilder _out, List<String> _labels, DualAxisLineChart _chart, String _y2label) {
        _out.append("<ul class=\"legend\">"); //$NON-NLS-1$
        for (int i = 0; i < _labels.size(); i++) {
            // Same colour choice as the lines: the chart's own colours when a chart is given,
            // otherwise the palette.
            String colour = _chart != null ? DualAxisLineChartColours.of(_chart, i) : DualAxisLineChartColours.get(i);
            _out.append("<li><span style=\"background:").append(colour).append("\"></span>") //$NON-NLS-1$ //$NON-NLS-2$
                    .append(escape(_labels.get(i))).append("</li>"); //$NON-NLS-1$
        }
        // The secondary entry is added for any non-null label, even an empty one.
        if (_y2label != null) {
            _out.append("<li><span style=\"background:").append(Y2_COLOUR).append("\"></span>") //$NON-NLS-1$ //$NON-NLS-2$
                    .append(escape(_y2label)).append("</li>"); //$NON-NLS-1$
        }
        _out.append("</ul>\n"); //$NON-NLS-1$
    }

    private static String format(double _value) {
        // Two decimals with Locale.ROOT, so 1234.5 prints "1234.50" whatever the default locale
        // is.
        return String.format(Locale.ROOT, "%.2f", _value); //$NON-NLS-1$
    }

    /**
     * Ampersands are replaced first so the entities added by the later replacements are not
     * escaped a second time; null becomes "".
     */
    static String escape(String _text) {
        if (_text == null) {
            return ""; //$NON-NLS-1$
        }
        return _text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
    }

    /** Series colours: the chart's own, or a fixed palette. */
    private static final class DualAxisLineChartColours {
        /**
         * Eight colours used in turn; index 9 wraps round to the second entry.
         */
        private static final String[] PALETTE = {"#fa7171", "#2ad0ff", "#7294ce", "#e3e448", "#cc7e6e", "#fb6ccf", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            "#c98dff", "#7d7d7d"}; //$NON-NLS-1$ //$NON-NLS-2$

        static String get(int _index) {
            return PALETTE[_index % PALETTE.length];
        }

        /**
         * Takes the chart's colour at the index when it is present and non-empty; otherwise the
         * palette, or DEFAULT_COLOUR for a negative index, which the modulo in get would not bring
         * into range.
         */
        static String of(DualAxisLineChart _chart, int _index) {
            List<String> colours = ChartColours.of(_chart);
            if (_index < colours.size() && colours.get(_index) != null && !colours.get(_index).isEmpty()) {
                return colours.get(_index);
            }
            return _index >= 0 ? get(_index) : DEFAULT_COLOUR;
        }
    }
}
