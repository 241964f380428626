/*
 * Turns applet parameters into settings on a Chart that a subclass supplies through createChart.
 * init picks the chart and calls reset to clear state. It then works out the series and sample
 * counts and passes each known parameter, read under this applet's prefix, to setParameter under
 * its plain name. setParameter lowercases the name and picks one branch per key. That branch
 * either calls theChart or fills the shared url, url-target and target-line tables. The mouse
 * handlers read those tables, showing a hand cursor over linked samples and opening a link when
 * the same sample is selected twice quickly. An overlay key creates a child applet that reads the
 * same page's parameters through its parent under its own prefix, and start runs a thread that
 * calls refresh at each refreshTime tick.
 */
package cn.com.selmenex.chart;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Acts as its chart's item and mouse-motion listener and as the Runnable behind the refresh
 * thread, so one instance holds both the parameter state and the click-tracking state.
 */
public abstract class ChartApplet extends Applet implements Runnable, ItemListener, MouseMotionListener {

    /**
     * The result is stored in theChart. It is called with null from the constructor and with the
     * chartClass parameter from init. A subclass override runs here before that subclass's own
     * field initializers have run.
     */
    protected abstract Chart createChart(String chartClass);

    public ChartApplet() {
        // The delay in milliseconds between refresh calls, until an automaticRefreshTime parameter
        // replaces it.
        refreshTime = 2500;
        // One stored step per range index, 0 and 1. Java starts both at 0.0, not at the -1 "no
        // step" marker, until a rangeStep key is processed.
        rangeSteps = new double[2];
        // A chart must exist before init, because reset and every setParameter branch dereference
        // theChart.
        theChart = createChart(null);
        // This Vector must exist before reset is called, because reset empties it.
        overlayChartApplets = new Vector();
        parameterPrefix = "";
        setLayout(new BorderLayout());
        // Registers this applet so that sample selections reach itemStateChanged and pointer moves
        // reach mouseMoved.
        theChart.addItemListener(this);
        theChart.addMouseMotionListener(this);
    }

    /**
     * Turns each two-character backslash-n into a newline, and keeps every other backslash. The
     * output is never longer than the input, so decoded can have the input's length.
     */
    static String decodeNewlines(String s) {
        // A null parameter passes through unchanged, so callers can forward absent values without
        // a check.
        if (s == null)
            return null;
        char chars[] = s.toCharArray();
        char decoded[] = new char[chars.length];
        int i = 0;
        for (int j = 0; j < chars.length; j++)
            if (j < chars.length - 1 && chars[j] == '\\' && chars[j + 1] == 'n') {
                // For the input a, backslash, n, b the output is a, a newline, b, and i ends at 3.
                decoded[i++] = '\n';
                // Skips the n that the backslash has just consumed.
                j++;
            } else {
                decoded[i++] = chars[j];
            }
        // Only the first i characters are filled, because each decoded pair shrinks the output by
        // one.
        return new String(decoded, 0, i);
    }

    static String _$1(String s) {
        return decodeNewlines(s);
    }

    // Looks up the most specific url key first, then the per-series or per-sample one, then the global one.
    private URL findUrl(int seriesCount, int series, int sample) {
        // For series 1 and sample 3 the first key tried is url_1_3.
        String key = indexedKey("url", series, sample);
        URL url = (URL) urls.get(key);
        if (url == null) {
            // With more than one series the fallback is the per-series key, url_1. With a single
            // series it is the per-sample key, url_3.
            if (seriesCount > 1)
                key = indexedKey("url", series, -1);
            else
                key = indexedKey("url", -1, sample);
            url = (URL) urls.get(key);
        }
        if (url == null) {
            // The global url key is the last resort. The method returns null when no level has an
            // entry.
            key = indexedKey("url", -1, -1);
            url = (URL) urls.get(key);
        }
        return url;
    }

    /**
     * A negative index leaves its part out. (2, 5) gives prefix_2_5, (2, -1) gives prefix_2, (-1,
     * 5) gives prefix_5 and (-1, -1) gives the bare prefix. A single suffix therefore cannot tell
     * a series from a sample, and findUrl decides by the series count.
     */
    private String indexedKey(String prefix, int series, int sample) {
        String key = prefix;
        if (series >= 0)
            key = key + "_" + series;
        if (sample >= 0)
            key = key + "_" + sample;
        return key;
    }

    protected String[] getStringValues(String value) {
        String values[] = null;
        if (value != null) {
            // StringTokenizer skips empty tokens, so a leading delimiter is recorded here to
            // reserve an empty first slot. ",a,b" gives {null, "a", "b"}, while "a,,b" gives {"a",
            // "b"}. Every character of labelDelimiter acts as a separator, and tokens are not
            // trimmed.
            boolean leading = value.trim().startsWith(labelDelimiter);
            StringTokenizer tokenizer = new StringTokenizer(value, labelDelimiter);
            values = new String[tokenizer.countTokens() + (leading ? 1 : 0)];
            for (int i = leading ? 1 : 0; i < values.length; i++)
                values[i] = tokenizer.nextToken();
        }
        return values;
    }

    protected static Double[] getDoubleValues(String value) {
        Double values[] = null;
        // Both null and the empty string give null, not an empty array.
        if (value != null && !value.equals("")) {
            // As with labels, a leading comma leaves slot 0 null. Empty entries in the middle
            // collapse, so "1,,3" gives {1.0, 3.0}.
            boolean leading = value.trim().startsWith(",");
            StringTokenizer tokenizer = new StringTokenizer(value, ",");
            int count = tokenizer.countTokens();
            values = new Double[count + (leading ? 1 : 0)];
            for (int j = leading ? 1 : 0; j < values.length; j++)
                try {
                    // An unparsable token leaves its slot null, but the tokenizer still advances,
                    // so "1,x,3" gives {1.0, null, 3.0} and later positions stay aligned.
                    values[j] = new Double(tokenizer.nextToken());
                } catch (NumberFormatException _ex) {
                }

        }
        return values;
    }

    protected Color[] getColorValues(String value) {
        Color colors[] = null;
        if (value != null) {
            // Entries are split on commas, so each list entry must be a colour name or #rrggbb. An
            // r,g,b triple would be split into three entries. An entry that createColor rejects
            // stays null.
            StringTokenizer tokenizer = new StringTokenizer(value, ",");
            int count = tokenizer.countTokens();
            colors = new Color[count];
            for (int j = 0; j < colors.length; j++)
                if (tokenizer.hasMoreTokens())
                    colors[j] = createColor(tokenizer.nextToken().trim());

        }
        return colors;
    }

    private static int parseFontStyle(String token) {
        // Matching ignores case and surrounding spaces. 1, 2 and 3 are the values of Font.BOLD,
        // Font.ITALIC and their combination, and any other word gives plain (0).
        String word = token.toLowerCase().trim();
        int style;
        if (word.equals("bold"))
            style = 1;
        else if (word.equals("italic"))
            style = 2;
        else
            style = !word.equals("bolditalic") && !word.equals("italicbold") ? 0 : 3;
        return style;
    }

    private void copyParameter(String key, String value) {
        // Skipping null keeps an absent parameter from reaching setParameter, where a null value
        // resets many settings to their defaults.
        if (value != null)
            setParameter(key, value);
    }

    /**
     * True for a non-blank parameter, or always when force is set.
     */
    private boolean hasValueOr(String name, boolean force) {
        String value = getParameter(name);
        // The && binds tighter than ||, so force alone is enough even when the parameter is
        // missing or blank.
        return value != null && value.trim().length() > 0 || force;
    }

    private URL toUrl(String spec) {
        URL url = null;
        try {
            // An absolute spec is used as given. Only a MalformedURLException leads to resolving
            // it against the document base.
            url = new URL(spec);
        } catch (MalformedURLException _ex) {
            // An overlay resolves links against its parent's page, because it has no document base
            // of its own.
            URL documentBase = parentApplet != null ? parentApplet.getDocumentBase() : getDocumentBase();
            if (documentBase == null)
                return null;
            String base = documentBase.toExternalForm();
            int queryStart = base.lastIndexOf("?");
            if (queryStart > -1)
                base = base.substring(0, queryStart);
            if (!base.endsWith("/"))
                base = base.substring(0, base.lastIndexOf("/") + 1);
            if (base.startsWith("file:/\\"))
                base = "file://" + base.substring(8);
            try {
                url = new URL(base + spec);
            } catch (MalformedURLException _ex2) {
                // The failure is only logged, and url stays null, so the caller drops that key.
                System.out.println("Invalid URL: " + base);
            }
        }
        return url;
    }

    protected static Color createColor(String value) {
        if (value == null || value.length() == 0)
            return null;
        // Any comma selects the r,g,b form. Spaces also separate tokens, so "255, 128, 0" works. A
        // missing part or a part outside 0 to 255 throws, and the catch turns that into a logged
        // null.
        if (value.indexOf(",") >= 0) {
            StringTokenizer tokenizer = new StringTokenizer(value, ", ");
            try {
                return new Color(Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()), Integer.parseInt(tokenizer.nextToken()));
            } catch (Exception _ex) {
                System.out.println("Invalid RGB color: " + value);
            }
        } else if (value.startsWith("#")) {
            try {
                // Needs the full #rrggbb form. #ff8000 gives 255, 128, 0, while a short form such
                // as #f00 throws on the substring and yields null.
                return new Color(Integer.parseInt(value.substring(1, 3), 16), Integer.parseInt(value.substring(3, 5), 16), Integer.parseInt(value.substring(5, 7), 16));
            } catch (Exception _ex) {
                System.out.println("Invalid hex color: " + value);
            }
        } else {
            // Names match case-insensitively but are not trimmed. Only the thirteen names below
            // are known, and darkgray and lightgray are written as one word.
            String name = value.toLowerCase();
            if (name.equals("black"))
                return Color.black;
            if (name.equals("blue"))
                return Color.blue;
            if (name.equals("cyan"))
                return Color.cyan;
            if (name.equals("darkgray"))
                return Color.darkGray;
            if (name.equals("gray"))
                return Color.gray;
            if (name.equals("green"))
                return Color.green;
            if (name.equals("lightgray"))
                return Color.lightGray;
            if (name.equals("magenta"))
                return Color.magenta;
            if (name.equals("orange"))
                return Color.orange;
            if (name.equals("pink"))
                return Color.pink;
            if (name.equals("red"))
                return Color.red;
            if (name.equals("white"))
                return Color.white;
            if (name.equals("yellow"))
                return Color.yellow;
            System.out.println("Invalid color name: " + name);
        }
        // Every unrecognised or failed form ends here, and callers substitute their own default
        // colour.
        return null;
    }

    /**
     * value is "family,style,size", and each part is optional from the left. A missing part takes the
     * default, and a negative default size becomes 0. An unparsable size becomes 12, not the
     * default. "Arial,bold" with defaults (Dialog, 1, 14) gives Arial bold 14.
     */
    protected Font createFont(String value, String defaultFamily, int defaultStyle, int defaultSize) {
        StringTokenizer tokenizer = new StringTokenizer(value, ",");
        String family = defaultFamily;
        int size = Math.max(0, defaultSize);
        int style = defaultStyle;
        if (tokenizer.hasMoreTokens())
            family = tokenizer.nextToken();
        if (tokenizer.hasMoreTokens())
            style = parseFontStyle(tokenizer.nextToken());
        if (tokenizer.hasMoreTokens())
            try {
                size = Integer.parseInt(tokenizer.nextToken().trim());
            } catch (NumberFormatException _ex) {
                size = 12;
            }
        return new Font(family, style, size);
    }

    public void init() {
        // The chart class is read under this applet's prefix, so an overlay can choose its own
        // class.
        String chartClass = getParameter(parameterPrefix + "chartClass");
        if (chartClass != null)
            theChart = createChart(chartClass);
        // reset must run before any parameter is applied, because the url and target tables it
        // creates are filled by setParameter.
        reset();
        if (theChart == null)
            return;
        String value = getParameter(parameterPrefix + "doubleBufferingOff");
        // Only the exact string true, case-sensitive, skips the double-buffering panel. Any other
        // value wraps the chart in a NonFlickerPanel.
        if (value != null && value.equals("true")) {
            add("Center", theChart);
        } else {
            Container panel = new NonFlickerPanel(new BorderLayout());
            panel.add("Center", theChart);
            add("Center", panel);
        }
        // Automatic repainting stays off while the many setters below run, and it is turned back
        // on at the end of init.
        theChart.setAutomaticRepaintOn(false);
        int seriesCount = 1;
        int sampleCount = 0;
        // The single-series form. Its entry count becomes the sample count unless sampleCount
        // overrides it, so "5,7,9" gives 3 samples.
        Double values[] = getDoubleValues(getParameter(parameterPrefix + "sampleValues"));
        if (values != null) {
            sampleCount = values.length;
            String countValue = getParameter(parameterPrefix + "sampleCount");
            if (countValue != null)
                try {
                    sampleCount = Integer.parseInt(countValue);
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid sampleCount: " + countValue);
                }
            // The counts are set before the values are copied, because the samplevalues branch
            // fills only getSampleCount() positions.
            theChart.setSeriesCount(seriesCount);
            theChart.setSampleCount(sampleCount);
            copyParameter("sampleValues", getParameter(parameterPrefix + "sampleValues"));
        }
        // The multi-series form is used only when there is no single sampleValues list.
        if (values == null) {
            value = getParameter(parameterPrefix + "seriesCount");
            if (value != null)
                try {
                    // The series count is clamped to at least 1. An unparsable count is logged and
                    // stays 1.
                    seriesCount = Math.max(1, Integer.parseInt(value));
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid seriesCount: " + value);
                }
            value = getParameter(parameterPrefix + "sampleCount");
            // Without an explicit sampleCount, the longest series list sets the count. Series 0
            // "1,2" and series 1 "3,4,5" give 3 samples.
            if (value == null) {
                for (int series = 0; series < seriesCount; series++) {
                    // Each series may use either sampleValues_N or seriesN_values, and the first
                    // form wins when both are present.
                    String key = parameterPrefix + "sampleValues_" + series;
                    Double seriesValues[] = getDoubleValues(getParameter(key));
                    if (seriesValues == null) {
                        key = parameterPrefix + "series" + series + "_values";
                        seriesValues = getDoubleValues(getParameter(key));
                    }
                    if (seriesValues != null)
                        sampleCount = Math.max(sampleCount, seriesValues.length);
                }

            } else {
                try {
                    sampleCount = Integer.parseInt(value);
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid sampleCount: " + value);
                }
            }
            theChart.setSeriesCount(seriesCount);
            theChart.setSampleCount(sampleCount);
            for (int series = 0; series < seriesCount; series++) {
                String seriesValues = getParameter(parameterPrefix + "sampleValues_" + series);
                if (seriesValues == null)
                    seriesValues = getParameter(parameterPrefix + "series" + series + "_values");
                // The values are stored under the unprefixed sampleValues_N name, which
                // setParameter handles.
                copyParameter("sampleValues_" + series, seriesValues);
            }

        }
        String title = getParameter(parameterPrefix + "chartTitle");
        // A non-blank chartTitle wins. Otherwise title is used, and copyParameter skips it when
        // that is also absent.
        if (title != null && title.trim().length() > 0) {
            copyParameter("chartTitle", title);
        } else {
            title = getParameter(parameterPrefix + "title");
            copyParameter("chartTitle", title);
        }
        copyParameter("sampleColors", getParameter(parameterPrefix + "sampleColors"));
        copyParameter("legendColors", getParameter(parameterPrefix + "legendColors"));
        copyParameter("valueLabelsOn", getParameter(parameterPrefix + "valueLabelsOn"));
        copyParameter("legendOn", getParameter(parameterPrefix + "legendOn"));
        // labelDelimiter is applied before sampleLabels and seriesLabels, so those labels are
        // split with the custom delimiter.
        copyParameter("labelDelimiter", getParameter(parameterPrefix + "labelDelimiter"));
        copyParameter("sampleLabels", getParameter(parameterPrefix + "sampleLabels"));
        copyParameter("seriesLabels", getParameter(parameterPrefix + "seriesLabels"));
        copyParameter("sampleLabelColors", getParameter(parameterPrefix + "sampleLabelColors"));
        copyParameter("seriesLabelColors", getParameter(parameterPrefix + "seriesLabelColors"));
        copyParameter("legendPosition", getParameter(parameterPrefix + "legendPosition"));
        copyParameter("automaticRefreshTime", getParameter(parameterPrefix + "automaticRefreshTime"));
        copyParameter("background", getParameter(parameterPrefix + "background"));
        copyParameter("foreground", getParameter(parameterPrefix + "foreground"));
        copyParameter("chartBackground", getParameter(parameterPrefix + "chartBackground"));
        copyParameter("chartForeground", getParameter(parameterPrefix + "chartForeground"));
        copyParameter("titleFont", getParameter(parameterPrefix + "titleFont"));
        copyParameter("font", getParameter(parameterPrefix + "font"));
        copyParameter("legendFont", getParameter(parameterPrefix + "legendFont"));
        copyParameter("3DModeOn", getParameter(parameterPrefix + "3DModeOn"));
        copyParameter("3DDepth", getParameter(parameterPrefix + "3DDepth"));
        // legendLabels comes after sampleLabels and seriesLabels, so its sampleLabels or
        // seriesLabels alias picks up the labels already set.
        copyParameter("legendLabels", getParameter(parameterPrefix + "legendLabels"));
        copyParameter("graphInsets", getParameter(parameterPrefix + "graphInsets"));
        copyParameter("rangeDecimalCount", getParameter(parameterPrefix + "rangeDecimalCount"));
        copyParameter("rangeDecimalCount_2", getParameter(parameterPrefix + "rangeDecimalCount_2"));
        copyParameter("valueLinesOn", getParameter(parameterPrefix + "valueLinesOn"));
        copyParameter("maxValueLineCount", getParameter(parameterPrefix + "maxValueLineCount"));
        copyParameter("sampleAxisRange", getParameter(parameterPrefix + "sampleAxisRange"));
        copyParameter("defaultGridLinesOn", getParameter(parameterPrefix + "defaultGridLinesOn"));
        copyParameter("gridLines", getParameter(parameterPrefix + "gridLines"));
        copyParameter("gridLinesColor", getParameter(parameterPrefix + "gridLinesColor"));
        copyParameter("defaultGridLinesColor", getParameter(parameterPrefix + "defaultGridLinesColor"));
        copyParameter("gridLineColors", getParameter(parameterPrefix + "gridLineColors"));
        copyParameter("valueLinesColor", getParameter(parameterPrefix + "valueLinesColor"));
        copyParameter("rangeLabelsOff", getParameter(parameterPrefix + "rangeLabelsOff"));
        copyParameter("rangeLabelFont", getParameter(parameterPrefix + "rangeLabelFont"));
        copyParameter("rangeLabelPrefix", getParameter(parameterPrefix + "rangeLabelPrefix"));
        copyParameter("rangeLabelPostfix", getParameter(parameterPrefix + "rangeLabelPostfix"));
        copyParameter("sampleAxisLabel", getParameter(parameterPrefix + "sampleAxisLabel"));
        copyParameter("rangeAxisLabel", getParameter(parameterPrefix + "rangeAxisLabel"));
        copyParameter("rangeAxisLabel_2", getParameter(parameterPrefix + "rangeAxisLabel_2"));
        copyParameter("sampleAxisLabelFont", getParameter(parameterPrefix + "sampleAxisLabelFont"));
        copyParameter("rangeAxisLabelFont", getParameter(parameterPrefix + "rangeAxisLabelFont"));
        copyParameter("visibleSamples", getParameter(parameterPrefix + "visibleSamples"));
        copyParameter("rangeAxisLabelAngle", getParameter(parameterPrefix + "rangeAxisLabelAngle"));
        copyParameter("rangeAxisLabelAngle_2", getParameter(parameterPrefix + "rangeAxisLabelAngle_2"));
        copyParameter("sampleAxisLabelAngle", getParameter(parameterPrefix + "sampleAxisLabelAngle"));
        copyParameter("valueLabelAngle", getParameter(parameterPrefix + "valueLabelAngle"));
        copyParameter("barLabelAngle", getParameter(parameterPrefix + "barLabelAngle"));
        copyParameter("sampleLabelAngle", getParameter(parameterPrefix + "sampleLabelAngle"));
        copyParameter("rangePosition", getParameter(parameterPrefix + "rangePosition"));
        copyParameter("rangePosition_2", getParameter(parameterPrefix + "rangePosition_2"));
        copyParameter("rangeAdjusterPosition", getParameter(parameterPrefix + "rangeAdjusterPosition"));
        copyParameter("rangeAdjusterPosition_2", getParameter(parameterPrefix + "rangeAdjusterPosition_2"));
        copyParameter("rangeColor", getParameter(parameterPrefix + "rangeColor"));
        copyParameter("rangeColor_2", getParameter(parameterPrefix + "rangeColor_2"));
        copyParameter("rangeAdjusted_1", getParameter(parameterPrefix + "rangeAdjusted_1"));
        copyParameter("rangeAdjusted_2", getParameter(parameterPrefix + "rangeAdjusted_2"));
        copyParameter("sampleDecimalCount", getParameter(parameterPrefix + "sampleDecimalCount"));
        copyParameter("valueLabelPrefix", getParameter(parameterPrefix + "valueLabelPrefix"));
        copyParameter("valueLabelPostfix", getParameter(parameterPrefix + "valueLabelPostfix"));
        copyParameter("printAsBitmap", getParameter(parameterPrefix + "printAsBitmap"));
        copyParameter("floatingLabelFont", getParameter(parameterPrefix + "floatingLabelFont"));
        copyParameter("floatingOnLegendOff", getParameter(parameterPrefix + "floatingOnLegendOff"));
        // Per-series settings are copied for each series index below the final series count.
        for (int series = 0; series < seriesCount; series++) {
            String prefix = "valueLabelPrefix_";
            copyParameter(prefix + series, getParameter(parameterPrefix + prefix + series));
            prefix = "valueLabelPostfix_";
            copyParameter(prefix + series, getParameter(parameterPrefix + prefix + series));
            prefix = "seriesRange_";
            copyParameter(prefix + series, getParameter(parameterPrefix + prefix + series));
            prefix = "valueLabelsOn_";
            copyParameter(prefix + series, getParameter(parameterPrefix + prefix + series));
            prefix = "sampleDecimalCount_";
            copyParameter(prefix + series, getParameter(parameterPrefix + prefix + series));
        }

        // Deprecated spellings are copied under the new key names, so setParameter sees only the
        // current forms here.
        copyParameter("urltarget", getParameter(parameterPrefix + "sample_urltarget"));
        for (int sample = 0; sample < sampleCount; sample++) {
            copyParameter("url_" + sample, getParameter(parameterPrefix + "sample" + sample + "_url"));
            copyParameter("urltarget_" + sample, getParameter(parameterPrefix + "sample" + sample + "_urltarget"));
        }

        copyParameter("url", getParameter(parameterPrefix + "url"));
        // A default target of _self is stored before the explicit urltarget, so the global target
        // entry exists even when no target is given.
        setParameter("urltarget", "_self");
        copyParameter("urltarget", getParameter(parameterPrefix + "urltarget"));
        // url_N may name either a series or a sample, so N runs up to the larger of the two
        // counts.
        int count = Math.max(seriesCount, sampleCount);
        for (int index = 0; index < count; index++) {
            copyParameter("url_" + index, getParameter(parameterPrefix + "url_" + index));
            copyParameter("urltarget_" + index, getParameter(parameterPrefix + "urltarget_" + index));
        }

        // The most specific links are read for every series and sample pair within the counts.
        // Pairs beyond the counts are never read.
        for (int series = 0; series < seriesCount; series++) {
            for (int sample = 0; sample < sampleCount; sample++) {
                String key = "url_" + series + "_" + sample;
                copyParameter(key, getParameter(parameterPrefix + key));
                key = "urltarget_" + series + "_" + sample;
                copyParameter(key, getParameter(parameterPrefix + key));
            }

        }

        int line = 0;
        // The target-line table is rebuilt on each init, so labels from a previous init are no
        // longer tracked.
        targetValueLines = new Hashtable();
        String lineValue = getParameter(parameterPrefix + "targetValueLine_" + line);
        for (; lineValue != null && lineValue.length() > 0; lineValue = getParameter(parameterPrefix + "targetValueLine_" + line)) {
            copyParameter("targetValueLine_" + line, lineValue);
            line++;
        }

        // Legend images are loaded only for indices that have legend labels, which is why
        // legendLabels was applied earlier.
        String labels[] = theChart.getLegendLabels();
        if (labels != null) {
            for (int index = 0; index < labels.length; index++) {
                copyParameter("legendImage_" + index, getParameter(parameterPrefix + "legendImage_" + index));
            }

        }
        theChart.setAutomaticRepaintOn(true);
    }

    protected void init(Chart chart) {
        // The given chart becomes theChart before init runs. A chartClass parameter still makes
        // init replace it.
        theChart = chart;
        init();
    }

    /**
     * An empty hook that run calls on each tick. Subclasses override it to reload data.
     */
    protected void refresh() {
    }

    public void itemStateChanged(ItemEvent itemevent) {
        // The event item is cast to ChartSample, so the source chart must report ChartSample
        // items.
        ChartSample chartsample = (ChartSample) itemevent.getItem();
        Chart chart = (Chart) itemevent.getSource();
        // Only selections count. Deselection events neither open links nor update the click
        // history.
        if (itemevent.getStateChange() == ItemEvent.SELECTED && chartsample != null && chart != null) {
            int seriesCount = chart.getSeriesCount();
            int index = chartsample.getIndex();
            int series = chartsample.getSeries();
            long now = System.currentTimeMillis();
            // a second selection of the same sample within the interval opens its url
            boolean repeat = index == lastIndex && series == lastSeries;
            // CLICK_INTERVAL_MS is 350. Selections of one sample at 1000 ms and 1200 ms are 200 ms
            // apart, so the second one opens the link.
            if (repeat && now - lastClickTime < CLICK_INTERVAL_MS) {
                URL url = findUrl(seriesCount, series, index);
                if (url != null) {
                    // The target lookup mirrors findUrl. It tries the series-and-sample key first,
                    // then the per-series or per-sample key, then the global urltarget.
                    String key = indexedKey("urltarget", series, index);
                    String target = (String) urlTargets.get(key);
                    if (target == null) {
                        if (seriesCount > 1)
                            key = indexedKey("urltarget", series, -1);
                        else
                            key = indexedKey("urltarget", -1, index);
                        target = (String) urlTargets.get(key);
                    }
                    if (target == null)
                        target = (String) urlTargets.get("urltarget");
                    AppletContext appletcontext = getAppletContext();
                    // Without an applet context the link is not shown, but the click is still
                    // recorded.
                    if (appletcontext != null)
                        appletcontext.showDocument(url, target);
                }
            }
            // Every selection updates the history, whether or not a link opened. A third click 300
            // ms after the second therefore opens the link again.
            lastIndex = index;
            lastSeries = series;
            lastClickTime = now;
        }
    }

    public void mouseDragged(MouseEvent mouseevent) {
    }

    public void mouseMoved(MouseEvent mouseevent) {
        // With no links configured the cursor is never changed.
        if (urls.size() == 0)
            return;
        Chart chart = (Chart) mouseevent.getSource();
        // The chart hit-tests the pointer position and returns null when no sample is under it.
        ChartSample chartsample = chart.checkSelection(new Point(mouseevent.getX(), mouseevent.getY()));
        int seriesCount = chart.getSeriesCount();
        Cursor cursor = defaultCursor;
        if (chartsample != null) {
            URL url = findUrl(seriesCount, chartsample.getSeries(), chartsample.getIndex());
            if (url != null)
                cursor = handCursor;
        }
        // The hand cursor is shown only over a sample that resolves to a url at some level.
        setCursor(cursor);
    }

    public void print(Graphics g) {
        // Printing is left entirely to the chart.
        theChart.print(g);
    }

    public void reset() {
        urls = new Hashtable();
        urlTargets = new Hashtable();
        // The cursors are static, so each reset replaces the ones shared by all instances.
        handCursor = new Cursor(Cursor.HAND_CURSOR);
        defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        // With -1 for both, the first selection after a reset can never match the previous one.
        lastIndex = -1;
        lastSeries = -1;
        // The delimiter returns to a comma until a labelDelimiter parameter sets another.
        labelDelimiter = ",";
        overlayChartApplets.removeAllElements(); // theChart.reset() drops their charts too
        theChart.reset();
    }

    public void run() {
        try {
            // The first tick is offset by a random 0 to 999 ms, so applets started together do not
            // refresh in step.
            Thread.sleep((int) (Math.random() * 1000));
            do {
                // refreshTime is read on every pass, so a new automaticRefreshTime takes effect
                // from the next sleep.
                Thread.sleep(refreshTime);
                refresh();
            } while (true);
        } catch (InterruptedException _ex) {
            // An interrupt during a sleep ends the thread.
            return;
        }
    }

    protected void setParameter(Chart chart, String key, String value) {
        // The chart switch lasts beyond this call. Later parameters also go to this chart.
        theChart = chart;
        setParameter(key, value);
    }

    public void setParameter(String key, String value) {
        // A missing key, or having no chart, makes the call a no-op.
        if (key == null || theChart == null)
            return;
        // Names are matched in lowercase, so parameter names ignore case, and the url and target
        // tables hold lowercase keys. The branches are tested in order, so an exact name such as
        // samplevalues or urltarget is checked before a broader prefix test that would also match
        // it.
        String name = key.toLowerCase();
        if (name.startsWith("series") && name.endsWith("_values"))
            try {
                // series2_values becomes samplevalues_2. A non-numeric middle part leaves the name
                // unchanged.
                int series = Integer.parseInt(name.substring(6, name.indexOf("_values")));
                name = "samplevalues_" + series;
            } catch (NumberFormatException _ex) {
            }
        if (name.equals("width")) {
            if (value != null && value.trim().length() > 0)
                try {
                    int width = Integer.parseInt(value.trim());
                    // Each dimension is changed separately, and the other one is taken from the
                    // chart's current size.
                    setSize(width, theChart.getSize().height);
                    theChart.setSize(width, theChart.getSize().height);
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid width: " + value);
                }
        } else if (name.equals("height")) {
            if (value != null && value.trim().length() > 0)
                try {
                    int height = Integer.parseInt(value.trim());
                    setSize(theChart.getSize().width, height);
                    theChart.setSize(theChart.getSize().width, height);
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid height: " + value);
                }
        } else if (name.equals("samplevalues")) {
            Double values[] = getDoubleValues(value);
            // A blank list leaves the existing values alone. This differs from samplevalues_N,
            // which clears the series.
            if (values == null || value.trim().length() <= 0)
                return;
            int count = theChart.getSampleCount();
            // Only the current sample count is filled. With 4 samples, "1,,3" sets samples 0 and 1
            // to 1 and 3, because empty entries collapse, and clears samples 2 and 3.
            for (int sample = 0; sample < count; sample++)
                if (sample < values.length && values[sample] != null) {
                    theChart.setSampleValue(0, sample, values[sample]);
                } else {
                    ChartSample chartsample = theChart.getSample(0, sample);
                    if (chartsample != null)
                        chartsample.clearValue();
                }

        } else if (name.equals("samplecount")) {
            if (value != null && value.trim().length() > 0)
                try {
                    // A negative count is clamped to 0.
                    theChart.setSampleCount(Math.max(0, Integer.parseInt(value.trim())));
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid sampleCount: " + value);
                }
        } else if (name.equals("samplecolors")) {
            if (value != null && value.trim().length() > 0) {
                theChart.setSampleColors(getColorValues(value));
            } else {
                theChart.setSampleColors(null);
            }
        } else if (name.equals("legendcolors")) {
            if (value != null && value.trim().length() > 0) {
                theChart.setLegendColors(getColorValues(value));
            } else {
                theChart.setLegendColors(null);
            }
        } else if (name.equals("seriescount")) {
            if (value != null && value.trim().length() > 0)
                try {
                    // The series count is clamped to at least 1, and a blank value also gives 1.
                    theChart.setSeriesCount(Math.max(1, Integer.parseInt(value.trim())));
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid seriesCount: " + value);
                }
            else
                theChart.setSeriesCount(1);
        } else if (name.startsWith("samplevalues_")) {
            try {
                // The index follows the 13 characters of samplevalues_. An index outside the
                // current series count is ignored.
                int series = Integer.parseInt(name.substring(13));
                if (series < 0 || series >= theChart.getSeriesCount())
                    return;
                Double values[] = getDoubleValues(value);
                int count = theChart.getSampleCount();
                for (int sample = 0; sample < count; sample++)
                    if (values != null && sample < values.length && values[sample] != null) {
                        theChart.setSampleValue(series, sample, values[sample]);
                    } else {
                        ChartSample chartsample = theChart.getSample(series, sample);
                        if (chartsample != null)
                            chartsample.clearValue();
                    }

            } catch (NumberFormatException _ex) {
                System.out.println("Invalid series index: " + value);
            }
        } else if (name.startsWith("seriesrange_")) {
            try {
                int series = Integer.parseInt(name.substring(12));
                if (series < 0 || series >= theChart.getSeriesCount())
                    return;
                if (value != null && value.length() > 0) {
                    try {
                        // Only 2 selects the second range (index 1). Any other number, such as 1
                        // or 3, selects index 0.
                        int range = Integer.parseInt(value.trim()) != 2 ? 0 : 1;
                        theChart.setSeriesRange(series, range);
                    } catch (NumberFormatException _ex) {
                        System.out.println("Invalid range index: " + name + " " + value);
                    }
                } else {
                    theChart.setSeriesRange(series, 0);
                }
            } catch (NumberFormatException _ex) {
                System.out.println("Invalid series index: " + name + " " + value);
            }
        } else if (name.startsWith("rangestep")) {
            // Only rangestep_2 selects index 1. rangestep and any other suffix select index 0.
            int range = !name.equals("rangestep_2") ? 0 : 1;
            try {
                if (value != null && value.trim().length() > 0) {
                    rangeSteps[range] = (new Double(value.trim())).doubleValue();
                    // The stored step is never negative, so a -1 in rangeSteps always means no
                    // step. The step is applied to both the upper and the lower relative range.
                    rangeSteps[range] = Math.abs(rangeSteps[range]);
                    theChart.setRelativeRange(range, 1.0D, rangeSteps[range]);
                    theChart.setLowerRelativeRange(range, 1.0D, rangeSteps[range]);
                } else {
                    // A blank step stores -1, which sends the blank cases of range and lowerrange
                    // to a reset.
                    rangeSteps[range] = -1D;
                    theChart.resetRange(range, 1.0D);
                    theChart.resetLowerRange(range, 1.0D);
                }
            } catch (NumberFormatException _ex) {
                System.out.println("Invalid rangeStep: " + value);
                rangeSteps[range] = -1D;
                theChart.setLowerRelativeRange(1.0D);
            }
        } else if (name.equals("range") || name.equals("range_2")) {
            int range = !name.equals("range_2") ? 0 : 1;
            try {
                // An explicit number fixes the upper bound. A blank value falls back to a relative
                // range with the stored step, or to a reset when there is none.
                if (value != null && value.trim().length() > 0)
                    theChart.setRange(range, (new Double(value.trim())).doubleValue());
                else if (rangeSteps[range] > -1D)
                    theChart.setRelativeRange(range, 1.0D, rangeSteps[range]);
                else
                    theChart.resetRange(range, 1.0D);
            } catch (NumberFormatException _ex) {
                System.out.println("Invalid range: " + value);
                if (rangeSteps[range] != -1D)
                    theChart.setRelativeRange(range, 1.0D, rangeSteps[range]);
                else
                    theChart.resetRange(range, 1.0D);
            }
        } else if (name.equals("lowerrange") || name.equals("lowerrange_2")) {
            int range = !name.equals("lowerrange_2") ? 0 : 1;
            try {
                // The same fallback order as range, applied to the lower bound.
                if (value != null && value.trim().length() > 0)
                    theChart.setLowerRange(range, (new Double(value.trim())).doubleValue());
                else if (rangeSteps[range] != -1D)
                    theChart.setLowerRelativeRange(range, 1.0D, rangeSteps[range]);
                else
                    theChart.resetLowerRange(range, 1.0D);
            } catch (NumberFormatException _ex) {
                System.out.println("Invalid lowerRange: " + value);
                if (rangeSteps[range] > -1D)
                    theChart.setLowerRelativeRange(range, 1.0D, rangeSteps[range]);
                else
                    theChart.resetLowerRange(range, 1.0D);
            }
        } else if (name.startsWith("rangeon")) {
            int range = !name.equals("rangeon_2") ? 0 : 1;
            // Only true, in any case, turns the range on. A blank value leaves the setting
            // unchanged.
            if (value != null && value.trim().length() > 0)
                theChart.setRangeOn(range, value.trim().toLowerCase().equals("true"));
        } else if (name.startsWith("rangecolor")) {
            int range = !name.equals("rangecolor_2") ? 0 : 1;
            // An unrecognised colour reaches the chart as null.
            if (value != null && value.trim().length() > 0)
                theChart.setRangeColor(range, createColor(value));
        } else if (name.startsWith("rangeposition")) {
            int range = !name.equals("rangeposition_2") ? 0 : 1;
            if (value != null && value.length() > 0) {
                String position = value.trim().toLowerCase();
                // right and top give position 1. Any other word gives 0, and a blank value leaves
                // the position unchanged.
                if (position.equals("right") || position.equals("top"))
                    theChart.setRangePosition(range, 1);
                else
                    theChart.setRangePosition(range, 0);
            }
        } else if (name.startsWith("rangeadjusteron")) {
            int range = !name.equals("rangeadjusteron_2") ? 0 : 1;
            theChart.setRangeAdjusterOn(range, value.trim().toLowerCase().equals("true"));
        } else if (name.startsWith("rangeadjusterposition")) {
            int range = !name.equals("rangeadjusterposition_2") ? 0 : 1;
            if (value != null && value.length() > 0) {
                String position = value.trim().toLowerCase();
                if (position.equals("right") || position.equals("top"))
                    theChart.setRangeAdjusterPosition(range, 1);
                else
                    theChart.setRangeAdjusterPosition(range, 0);
            }
        } else if (name.startsWith("rangeadjusted_")) {
            int range = !name.equals("rangeadjusted_2") ? 0 : 1;
            // The values are shifted down by one. 1 gives 0, 2 gives 1, and any other non-empty
            // value gives 2.
            if (value != null && value.length() > 0)
                if (value.trim().equals("1"))
                    theChart.setRangeAdjusted(range, 0);
                else if (value.trim().equals("2"))
                    theChart.setRangeAdjusted(range, 1);
                else
                    theChart.setRangeAdjusted(range, 2);
        } else if (name.startsWith("rangedecimalcount")) {
            int range = !name.equals("rangedecimalcount_2") ? 0 : 1;
            try {
                // A blank or unparsable count gives 0 decimals.
                if (value != null && value.trim().length() > 0)
                    theChart.setRangeDecimalCount(range, Integer.parseInt(value.trim()));
                else
                    theChart.setRangeDecimalCount(range, 0);
            } catch (NumberFormatException _ex) {
                System.out.println("Invalid " + name + ": " + value);
                theChart.setRangeDecimalCount(range, 0);
            }
        } else if (name.equals("labeldelimiter")) {
            // The string is stored untrimmed, and StringTokenizer treats each of its characters as
            // a separator, so ";|" splits on either character.
            if (value != null && value.trim().length() > 0)
                labelDelimiter = value;
            else
                labelDelimiter = ",";
        } else if (name.equals("serieslabels")) {
            // Backslash-n sequences are decoded before splitting, so a label can contain a line
            // break.
            theChart.setSeriesLabels(getStringValues(decodeNewlines(value)));
        } else if (name.equals("serieslabelcolors")) {
            Color colors[] = getColorValues(value);
            int count = theChart.getSeriesCount();
            // Colours are matched to series by position. Series without a colour get null.
            for (int series = 0; series < count; series++)
                if (colors != null && series < colors.length)
                    theChart.setSeriesLabelColor(series, colors[series]);
                else
                    theChart.setSeriesLabelColor(series, null);

        } else if (name.equals("samplelabels")) {
            theChart.setSampleLabels(getStringValues(decodeNewlines(value)));
        } else if (name.equals("samplelabelcolors")) {
            Color colors[] = getColorValues(value);
            int count = theChart.getSampleCount();
            for (int sample = 0; sample < count; sample++)
                if (colors != null && sample < colors.length)
                    theChart.setSampleLabelColor(sample, colors[sample]);
                else
                    theChart.setSampleLabelColor(sample, null);

        } else if (name.equals("legendlabels")) {
            // The legend labels are cleared first, so a blank value leaves none.
            theChart.setLegendLabels(null);
            if (value != null && value.trim().length() > 0) {
                String labels[] = getStringValues(decodeNewlines(value));
                // A value of just a delimiter, such as ",", gives a single null entry, so no
                // labels are set.
                if (labels.length > 1)
                    theChart.setLegendLabels(labels);
                else if (labels.length == 1 && labels[0] != null)
                    if (labels[0].trim().toLowerCase().equals("samplelabels"))
                        theChart.setLegendLabels(theChart.getSampleLabels());
                    else if (labels[0].trim().toLowerCase().equals("serieslabels"))
                        theChart.setLegendLabels(theChart.getSeriesLabels());
                    else
                        theChart.setLegendLabels(labels);
            }
        } else if (name.startsWith("valuelabelson")) {
            if (name.equals("valuelabelson"))
                theChart.setValueLabelsOn(-1, value != null && value.trim().toLowerCase().equals("true"));
            else if (name.startsWith("valuelabelson_"))
                try {
                    int series = Integer.parseInt(name.substring(14));
                    if (series >= 0 && series < theChart.getSeriesCount())
                        theChart.setValueLabelsOn(series, value != null && value.trim().toLowerCase().equals("true"));
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid " + name + " " + value);
                }
        } else if (name.startsWith("valuelabelprefix") || name.startsWith("valuelabelpostfix")) {
            // The full lowercase name, including any _N suffix, is passed to the chart as the
            // label key.
            theChart.setLabel(name, decodeNewlines(value));
        } else if (name.startsWith("sampledecimalcount")) {
            try {
                if (name.equals("sampledecimalcount")) {
                    if (value != null && value.trim().length() > 0)
                        theChart.setSampleDecimalCount(-1, Integer.parseInt(value.trim()));
                    else
                        theChart.setSampleDecimalCount(-1, 0);
                } else if (name.startsWith("sampledecimalcount_")) {
                    // The index follows the 19 characters of sampledecimalcount_.
                    int series = Integer.parseInt(name.substring(19));
                    if (series >= 0 && series < theChart.getSeriesCount())
                        if (value != null && value.trim().length() > 0)
                            theChart.setSampleDecimalCount(series, Integer.parseInt(value.trim()));
                        else
                            theChart.setSampleDecimalCount(series, 0);
                }
            } catch (NumberFormatException _ex) {
                System.out.println("Invalid " + name + " " + value);
            }
        } else if (name.equals("charttitle") || name.equals("title")) {
            theChart.setTitle(decodeNewlines(value));
            // The title is shown for any non-empty value, even one made only of spaces.
            theChart.setTitleOn(value != null && value.length() > 0);
        } else if (name.equals("legendon")) {
            theChart.setLegendOn(value != null && value.trim().toLowerCase().equals("true"));
        } else if (name.equals("legendposition")) {
            // Position 1, which is also what right gives, is the default for a blank or unknown
            // value. Matching is not trimmed, so " top" is rejected.
            theChart.setLegendPosition(1);
            if (value != null && value.trim().length() > 0) {
                String position = value.toLowerCase();
                if (position.equals("right"))
                    theChart.setLegendPosition(1);
                else if (position.equals("top"))
                    theChart.setLegendPosition(2);
                else if (position.equals("bottom"))
                    theChart.setLegendPosition(3);
                else if (position.equals("left"))
                    theChart.setLegendPosition(0);
                else
                    System.out.println("Invalid legendPosition: " + position);
            }
        } else if (name.equals("automaticrefreshtime")) {
            try {
                if (value != null && value.trim().length() > 0)
                    refreshTime = Math.max(100, Integer.parseInt(value));
                else
                    refreshTime = 3600000;
            } catch (NumberFormatException _ex) {
                System.out.println("Invalid automaticRefreshTime: " + value);
                refreshTime = 3600000;
            }
        } else if (name.equals("3dmodeon")) {
            theChart.set3DModeOn(value != null && value.toLowerCase().equals("true"));
        } else if (name.equals("3ddepth")) {
            // The depth is reset to -1 first, and an unparsable depth keeps that -1.
            theChart.set3DDepth(-1);
            if (value != null && value.trim().length() > 0)
                try {
                    theChart.set3DDepth(Integer.parseInt(value.trim()));
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid 3DDepth: " + value);
                }
        } else if (name.equals("foreground")) {
            if (value != null && value.trim().length() > 0) {
                Color color = createColor(value);
                if (color != null)
                    theChart.setForeground(color);
                else
                    theChart.setForeground(Color.black);
            } else {
                theChart.setForeground(Color.black);
            }
        } else if (name.equals("background")) {
            // The default background is the RGB colour (231, 221, 231), used both for a blank
            // value and for an unknown colour.
            if (value != null && value.trim().length() > 0) {
                Color color = createColor(value);
                if (color != null)
                    theChart.setBackground(color);
                else
                    theChart.setBackground(new Color(231, 221, 231));
            } else {
                theChart.setBackground(new Color(231, 221, 231));
            }
        } else if (name.equals("chartforeground")) {
            if (value != null && value.trim().length() > 0) {
                Color color = createColor(value);
                if (color != null)
                    theChart.setChartForeground(color);
                else
                    theChart.setChartForeground(Color.black);
            } else {
                theChart.setChartForeground(Color.black);
            }
        } else if (name.equals("chartbackground")) {
            if (value != null && value.trim().length() > 0) {
                Color color = createColor(value);
                if (color != null)
                    theChart.setChartBackground(color);
                else
                    theChart.setChartBackground(Color.white);
            } else {
                theChart.setChartBackground(Color.white);
            }
        } else if (name.equals("titlefont")) {
            if (value != null && value.trim().length() > 0)
                theChart.setFont("titleFont", createFont(value, "Dialog", Font.BOLD, 14));
            else
                theChart.setFont("titleFont", new Font("Dialog", Font.BOLD, 14));
        } else if (name.equals("font")) {
            if (value != null && value.trim().length() > 0)
                theChart.setFont(createFont(value, "宋体", Font.PLAIN, 11));
            else
                theChart.setFont(new Font("宋体", Font.PLAIN, 11));
        } else if (name.endsWith("font")) {
            // Catches each other key ending in font, such as legendfont or rangelabelfont, and
            // stores it under that name. A blank value stores null.
            if (value != null && value.trim().length() > 0)
                theChart.setFont(name, createFont(value, "宋体", Font.PLAIN, 11));
            else
                theChart.setFont(name, null);
        } else if (name.equals("graphinsets")) {
            if (value != null && value.trim().length() > 0) {
                // The order is top, left, bottom, right, and a missing part is -1. "10,20" gives
                // (10, 20, -1, -1). Any unparsable part leaves the insets unchanged.
                StringTokenizer tokenizer = new StringTokenizer(value.trim(), ",");
                int top = -1;
                int left = -1;
                int bottom = -1;
                int right = -1;
                try {
                    if (tokenizer.hasMoreTokens())
                        top = Integer.parseInt(((String) tokenizer.nextElement()).trim());
                    if (tokenizer.hasMoreTokens())
                        left = Integer.parseInt(((String) tokenizer.nextElement()).trim());
                    if (tokenizer.hasMoreTokens())
                        bottom = Integer.parseInt(((String) tokenizer.nextElement()).trim());
                    if (tokenizer.hasMoreTokens())
                        right = Integer.parseInt(((String) tokenizer.nextElement()).trim());
                    theChart.setGraphInsets(top, left, bottom, right);
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid graphinsets: " + value);
                }
            } else {
                theChart.setGraphInsets(-1, -1, -1, -1);
            }
        } else if (name.startsWith("urltarget")) {
            // A blank global target falls back to _self. A blank indexed target is removed, so the
            // lookup falls back to a broader key.
            if (value != null && value.trim().length() > 0)
                urlTargets.put(name, value);
            else if (name.equals("urltarget"))
                urlTargets.put(name, "_self");
            else
                urlTargets.remove(name);
        } else if (name.startsWith("url")) {
            // This covers url, url_N and url_S_M. A value that cannot be resolved removes the key,
            // so a stale link does not remain.
            if (value != null && value.trim().length() > 0) {
                URL url = toUrl(value);
                if (url != null)
                    urls.put(name, url);
                else
                    urls.remove(name);
            } else {
                urls.remove(name);
            }
        } else if (name.equals("sample_urltarget")) {
            System.out.println(name + " is deprecated, use urltarget");
            // This exact name is tested before the general sampleN_urltarget pattern below.
            setParameter("urltarget", value);
        } else if (name.startsWith("sample") && name.endsWith("_urltarget")) {
            System.out.println(name + " is deprecated, use urltarget_N_M");
            // sample3_urltarget becomes urltarget_3.
            String suffix = name.substring(6, name.indexOf("_urltarget"));
            setParameter("urltarget_" + suffix, value);
        } else if (name.startsWith("sample") && name.endsWith("_url")) {
            System.out.println(name + " is deprecated, use url_N_M");
            // sample3_url becomes url_3.
            String suffix = name.substring(6, name.indexOf("_url"));
            setParameter("url_" + suffix, value);
        } else if (name.equals("valuelineson")) {
            theChart.setValueLinesOn(value != null && value.trim().toLowerCase().equals("true"));
        } else if (name.equals("maxvaluelinecount")) {
            if (value != null && value.trim().length() > 0)
                try {
                    // A blank or invalid count gives -1.
                    theChart.setMaxValueLineCount(Integer.parseInt(value.trim()));
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid maxValueLineCount: " + value);
                    theChart.setMaxValueLineCount(-1);
                }
            else
                theChart.setMaxValueLineCount(-1);
        } else if (name.equals("defaultgridlineson")) {
            if (value != null) {
                // The value is split with labelDelimiter. "true,0,10" turns the lines on with a
                // start of 0 and a step of 10. With fewer than three parts only the on or off flag
                // is set.
                String parts[] = getStringValues(value);
                boolean on = parts.length > 0 && parts[0] != null && parts[0].trim().toLowerCase().equals("true");
                if (parts.length < 3)
                    theChart.setDefaultGridLinesOn(on);
                else if (parts.length >= 3) {
                    try {
                        double start = Double.valueOf(parts[1]).doubleValue();
                        double step = Double.valueOf(parts[2]).doubleValue();
                        theChart.setDefaultGridLinesOn(on, start, step);
                    } catch (NumberFormatException _ex) {
                        System.out.println("Invalid defaultGridLinesOn: " + value);
                    }
                }
            }
        } else if (name.equals("defaultgridlinescolor")) {
            theChart.setDefaultGridLinesColor(null);
            if (value != null && value.trim().length() > 0) {
                Color colors[] = getColorValues(value);
                // Only the first colour in the list is used, and the colour is cleared first.
                if (colors != null && colors.length > 0 && colors[0] != null)
                    theChart.setDefaultGridLinesColor(colors[0]);
            }
        } else if (name.equals("gridlines")) {
            theChart.setGridLines(null);
            if (value != null) {
                Double values[] = getDoubleValues(value);
                if (values != null) {
                    // An unparsable entry leaves 0.0 in its slot, so "10,x,30" gives {10, 0, 30}.
                    double lines[] = new double[values.length];
                    for (int i = 0; i < values.length; i++)
                        if (values[i] != null)
                            lines[i] = values[i].doubleValue();
                    theChart.setGridLines(lines);
                }
            }
        } else if (name.equals("gridlinescolor")) {
            theChart.setGridLinesColor(null);
            if (value != null && value.trim().length() > 0) {
                Color colors[] = getColorValues(value);
                if (colors != null && colors.length > 0 && colors[0] != null)
                    theChart.setGridLinesColor(colors[0]);
            }
        } else if (name.equals("gridlinecolors")) {
            if (value != null && value.trim().length() > 0)
                theChart.setGridLineColors(getColorValues(value));
            else
                theChart.setGridLineColors(null);
        } else if (name.equals("valuelinescolor")) {
            if (value != null && value.trim().length() > 0) {
                Color color = createColor(value);
                if (color != null)
                    theChart.setValueLinesColor(color);
                else
                    theChart.setValueLinesColor(Color.lightGray);
            } else {
                theChart.setValueLinesColor(Color.lightGray);
            }
        } else if (name.equals("sampleaxisrange")) {
            // The range is reset to 0 to 100 first. At least two entries are needed, and a missing
            // one keeps its default, so ",50" gives 0 to 50.
            theChart.setSampleAxisRange(0.0D, 100D);
            if (value != null && value.trim().length() > 0) {
                Double values[] = getDoubleValues(value);
                if (values.length >= 2)
                    theChart.setSampleAxisRange(values[0] != null ? values[0].doubleValue() : 0.0D, values[1] != null ? values[1].doubleValue() : 100D);
            }
        } else if (name.equals("rangelabelsoff")) {
            // The setting is inverted. Range labels stay on unless the value is true.
            theChart.setRangeLabelsOn(value == null || !value.trim().toLowerCase().equals("true"));
        } else if (name.equals("sampleaxislabel") || name.equals("rangeaxislabel") || name.equals("rangeaxislabel_2")) {
            theChart.setLabel(name, decodeNewlines(value));
        } else if (name.equals("rangelabelprefix") || name.equals("rangelabelpostfix")) {
            theChart.setLabel(name, decodeNewlines(value));
        } else if (name.endsWith("angle") || name.equals("rangeaxislabelangle_2")) {
            try {
                if (value != null && value.trim().length() > 0)
                    theChart.setLabelAngle(name, Integer.parseInt(value));
                else
                    theChart.setLabelAngle(name, 0);
            } catch (NumberFormatException _ex) {
                System.out.println("Invalid " + name + ": " + value);
            }
        } else if (name.startsWith("targetvalueline")) {
            // Any line set earlier under this key is removed through its stored label before the
            // new one is added.
            if (targetValueLines.containsKey(name)) {
                String oldLabel = (String) targetValueLines.remove(name);
                theChart.setTargetValueLine(oldLabel, 0.0D, null, 0);
            }
            if (value != null && value.length() > 0) {
                // The format is label, value, colour, style, split with labelDelimiter.
                // "Goal,75,red,label" gives the label Goal, value 75.0, red and style 1.
                StringTokenizer tokenizer = new StringTokenizer(value, labelDelimiter);
                String label = null;
                if (tokenizer.hasMoreElements())
                    label = (String) tokenizer.nextElement();
                double lineValue = 0.0D;
                if (tokenizer.hasMoreElements()) {
                    try {
                        lineValue = (new Double(((String) tokenizer.nextElement()).trim())).doubleValue();
                    } catch (NumberFormatException _ex) {
                        System.out.println("Invalid targetValueLine value: " + value);
                    }
                }

                // A missing or unknown colour falls back to the chart's value-line colour.
                Color color = theChart.getValueLinesColor();
                if (tokenizer.hasMoreElements()) {
                    color = createColor(((String) tokenizer.nextElement()).trim());
                    if (color == null)
                        color = theChart.getValueLinesColor();
                }
                // The style is 3 unless the fourth part is label (1) or value (2).
                int style = 3;
                if (tokenizer.hasMoreElements()) {
                    String styleName = ((String) tokenizer.nextElement()).trim();
                    if (styleName.equals("label"))
                        style = 1;
                    else if (styleName.equals("value"))
                        style = 2;
                    else
                        style = 3;
                }
                if (label != null) {
                    // The key remembers its label, so the next value for the same key can remove
                    // this line.
                    targetValueLines.put(name, label);
                    theChart.setTargetValueLine(label, lineValue, color, style);
                }
            }
        } else if (name.equals("samplescrolleron")) {
            theChart.setSampleScrollerOn(value != null && value.trim().toLowerCase().equals("true"));
        } else if (name.equals("visiblesamples")) {
            if (value != null && value.length() > 0) {
                int first = 0;
                int count = -1;
                // The format is first,count. "5" gives (5, -1). A parse error keeps whatever was
                // read before it.
                StringTokenizer tokenizer = new StringTokenizer(value, ",");
                try {
                    if (tokenizer.hasMoreTokens())
                        first = Integer.parseInt(((String) tokenizer.nextElement()).trim());
                    if (tokenizer.hasMoreTokens())
                        count = Integer.parseInt(((String) tokenizer.nextElement()).trim());
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid visibleSamples: " + value);
                }
                theChart.setVisibleSamples(first, count);
            } else {
                theChart.setVisibleSamples(0, -1);
            }
        } else if (name.equals("chart")) {
            // accepted without effect
        } else if (name.startsWith("overlay")) {
            // Only overlay and overlayN (after this applet's prefix) declare an overlay. Keys such as
            // overlay_sampleValues are accepted without effect: the overlay reads them itself.
            if (name.indexOf('_', parameterPrefix.length()) < 0 && value != null && value.trim().length() > 0) {
                // Only line, bar and pie are recognised. Other types are logged and create
                // nothing.
                String type = value.trim().toLowerCase();
                ChartApplet chartapplet = null;
                if (type.equals("line"))
                    chartapplet = new LineChartApplet();
                else if (type.equals("bar"))
                    chartapplet = new BarChartApplet();
                else if (type.equals("pie"))
                    chartapplet = new PieChartApplet();
                else
                    System.out.println("invalid " + name + " " + type);
                if (chartapplet != null) {
                    // The parent lets the child read this page's parameters and resolve images and
                    // links against the parent's document base.
                    chartapplet.setParentApplet(this);
                    // overlay1 gives the prefix overlay1_, so the child reads keys such as
                    // overlay1_sampleValues.
                    chartapplet.setParameterPrefix(name + "_");
                    // The child's full init runs now, before its chart is attached to this one.
                    chartapplet.init();
                    overlayChartApplets.addElement(chartapplet);
                    theChart.addOverlayChart(chartapplet.theChart);
                }
            }
        } else if (name.startsWith("legendimage_")) {
            try {
                // The index is the text after the first underscore.
                int index = Integer.parseInt(name.substring(name.indexOf("_") + 1));
                theChart.setLegendImage(index, null);
                if (value != null && value.trim().length() > 0) {
                    // The image is loaded relative to the parent's document base when there is a
                    // parent.
                    Image image = parentApplet != null ? parentApplet.getImage(parentApplet.getDocumentBase(), value) : getImage(getDocumentBase(), value);
                    if (image != null) {
                        // The image is registered under the parameter name, and the legend entry
                        // refers to it by that name.
                        theChart.addImage(name, image);
                        theChart.setLegendImage(index, name);
                    }
                }
            } catch (NumberFormatException _ex) {
                System.out.println("Invalid legend index: " + name);
            } catch (SecurityException _ex) {
                System.out.println("Security exception, could not load image: " + value);
            }
        } else if (name.startsWith("printasbitmap")) {
            // Any key starting with printasbitmap is accepted here.
            theChart.setPrintAsBitmap(value != null && value.trim().toLowerCase().equals("true"));
        } else if (name.equals("floatingonlegendoff")) {
            // The setting is inverted. Floating labels stay on unless the value is true.
            theChart.setFloatingOnLegendOn(value == null || !value.trim().equalsIgnoreCase("true"));
        } else {
            // An unknown name is only logged, and no state changes.
            System.out.println("Invalid parameter name: " + name);
        }
    }

    public String getParameter(String name) {
        String value = null;
        // A child delegates to its parent, so its prefixed names are looked up among the parent
        // page's parameters.
        if (parentApplet != null)
            value = parentApplet.getParameter(name);
        else
            try {
                // An applet that has no stub throws NullPointerException from Applet.getParameter,
                // and that case is treated as an absent parameter.
                value = super.getParameter(name);
            } catch (NullPointerException _ex) {
                value = null;
            }
        return value;
    }

    public void setParentApplet(Applet applet) {
        // A self-reference is stored as null, because getParameter would otherwise call itself
        // without end.
        if (applet == this)
            applet = null;
        parentApplet = applet;
    }

    public String getParameterPrefix() {
        return parameterPrefix;
    }

    public void setParameterPrefix(String prefix) {
        // A null prefix becomes "", so prefixed lookups never contain the text null.
        parameterPrefix = prefix != null ? prefix : "";
    }

    /**
     * Passing force true forces even absent parameters through setParameter, and a null value
     * resets that range. rangeStep is applied before range and lowerRange because their blank
     * cases read the step stored in rangeSteps.
     */
    protected void setRangeParameters(boolean force) {
        if (hasValueOr(parameterPrefix + "rangeStep", force))
            setParameter("rangeStep", getParameter(parameterPrefix + "rangeStep"));
        if (hasValueOr(parameterPrefix + "range", force))
            setParameter("range", getParameter(parameterPrefix + "range"));
        if (hasValueOr(parameterPrefix + "lowerRange", force))
            setParameter("lowerRange", getParameter(parameterPrefix + "lowerRange"));
        // rangeOn_2 is always forwarded, but the rangeon branch ignores a null or blank value.
        setParameter("rangeOn_2", getParameter(parameterPrefix + "rangeOn_2"));
        if (hasValueOr(parameterPrefix + "rangeStep_2", force))
            setParameter("rangeStep_2", getParameter(parameterPrefix + "rangeStep_2"));
        if (hasValueOr(parameterPrefix + "range_2", force))
            setParameter("range_2", getParameter(parameterPrefix + "range_2"));
        if (hasValueOr(parameterPrefix + "lowerRange_2", force))
            setParameter("lowerRange_2", getParameter(parameterPrefix + "lowerRange_2"));
        // These go through copyParameter, so they are sent only when present.
        copyParameter("rangeAdjusterOn", getParameter(parameterPrefix + "rangeAdjusterOn"));
        copyParameter("rangeAdjusterOn_2", getParameter(parameterPrefix + "rangeAdjusterOn_2"));
    }

    public void start() {
        // refreshTime is set only to 2500, to a value of at least 100, or to 3600000, so a new
        // thread starts on each start call.
        if (refreshTime > 0) {
            refreshThread = new Thread(this);
            refreshThread.start();
        }
    }

    public void stop() {
        if (refreshThread != null) {
            refreshThread.stop();
            // Clearing the field lets the next start create a new thread.
            refreshThread = null;
        }
    }

    /**
     * The chart being configured. init(Chart) and setParameter(Chart, ...) replace it.
     */
    public Chart theChart;
    /**
     * The characters used to split label lists and target-line values.
     */
    protected String labelDelimiter = ",";
    /**
     * The child applets that overlay keys create. reset empties the list.
     */
    protected Vector overlayChartApplets;
    /**
     * Prepended to every name that this applet reads. It is "" for a top-level applet and
     * overlayN_ for a child.
     */
    private String parameterPrefix;
    /**
     * Maps a lowercase key such as url, url_3 or url_1_3 to its resolved URL.
     */
    private Hashtable urls;
    /**
     * Maps a lowercase urltarget key to the target window name passed to showDocument.
     */
    private Hashtable urlTargets;
    /**
     * Maps each targetvalueline key to the label of the line it created.
     */
    private Hashtable targetValueLines;
    private static Cursor handCursor;
    private static Cursor defaultCursor;
    /**
     * Two selections of the same sample closer together than this many milliseconds open its link.
     */
    private static final int CLICK_INTERVAL_MS = 350;
    /**
     * The series and sample of the previous selection, -1 when there is none.
     */
    private int lastIndex;
    private int lastSeries;
    /**
     * The time in milliseconds of the previous selection.
     */
    private long lastClickTime;
    private Thread refreshThread;
    /**
     * The sleep between refresh calls, in milliseconds.
     */
    private int refreshTime;
    /**
     * The applet whose parameters and document base this one uses. It is null at top level.
     */
    private Applet parentApplet;
    /**
     * The upper- and lower-range step for ranges 0 and 1, where -1 means no relative step.
     */
    private double rangeSteps[];
}
