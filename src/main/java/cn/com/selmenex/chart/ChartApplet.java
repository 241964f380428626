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

public abstract class ChartApplet extends Applet implements Runnable, ItemListener, MouseMotionListener {

    protected abstract Chart createChart(String s);

    /**
     * createChart runs before parameterPrefix and overlayChartApplets are assigned, so an
     * implementation must not depend on them. The listeners are attached only to this first chart.
     * A chart installed later by init or by setParameter(Chart, ...) does not get them here.
     */
    public ChartApplet() {
        refreshTime = 2500;
        rangeSteps = new double[2];
        theChart = createChart(null);
        overlayChartApplets = new Vector();
        parameterPrefix = "";
        setLayout(new BorderLayout());
        theChart.addItemListener(this);
        theChart.addMouseMotionListener(this);
    }

    /**
     * Turns each two-character backslash-n into a newline, and keeps every other backslash. The
     * output is never longer than the input, so ac1 can have the input's length.
     */
    static String decodeNewlines(String s) {
        if (s == null)
            return null;
        char ac[] = s.toCharArray();
        char ac1[] = new char[ac.length];
        int i = 0;
        for (int j = 0; j < ac.length; j++)
            if (j < ac.length - 1 && ac[j] == '\\' && ac[j + 1] == 'n') {
                ac1[i++] = '\n';
                j++;
            } else {
                ac1[i++] = ac[j];
            }
        return new String(ac1, 0, i);
    }

    static String _$1(String s) {
        return decodeNewlines(s);
    }

    // Looks up the most specific url key first, then the per-series or per-sample one, then the global one.
    private URL findUrl(int i, int j, int k) {
        // Example with 3 series, series 2 and sample 5: url_2_5, then url_2, then url. With 1
        // series and sample 5: url_0_5, then url_5, then url.
        String s = indexedKey("url", j, k);
        URL url = (URL) urls.get(s);
        if (url == null) {
            if (i > 1)
                s = indexedKey("url", j, -1);
            else
                s = indexedKey("url", -1, k);
            url = (URL) urls.get(s);
        }
        if (url == null) {
            s = indexedKey("url", -1, -1);
            url = (URL) urls.get(s);
        }
        return url;
    }

    /**
     * A negative index is left out. ("url", 2, -1) gives "url_2" and ("url", -1, 2) also gives
     * "url_2". A single-suffix key therefore cannot tell series from sample, which is why findUrl
     * chooses by series count.
     */
    private String indexedKey(String s, int i, int j) {
        String s1 = s;
        if (i >= 0)
            s1 = s1 + "_" + i;
        if (j >= 0)
            s1 = s1 + "_" + j;
        return s1;
    }

    /**
     * Splits on labelDelimiter. Adjacent delimiters merge, so empty fields are dropped. A leading
     * delimiter reserves slot 0 as null. With ",", ",a,b" gives [null, "a", "b"] and "a,,b" gives
     * ["a", "b"].
     */
    protected String[] getStringValues(String s) {
        String as[] = null;
        if (s != null) {
            boolean flag = s.trim().startsWith(labelDelimiter);
            StringTokenizer stringtokenizer = new StringTokenizer(s, labelDelimiter);
            as = new String[stringtokenizer.countTokens() + (flag ? 1 : 0)];
            for (int i = flag ? 1 : 0; i < as.length; i++)
                as[i] = stringtokenizer.nextToken();
        }
        return as;
    }

    /**
     * Null or "" gives null. A leading comma leaves slot 0 null, and tokens that fail to parse
     * leave null slots. Empty fields collapse. "1,x,3" gives [1.0, null, 3.0], ",5" gives [null,
     * 5.0], and "1,,3" gives [1.0, 3.0].
     */
    protected static Double[] getDoubleValues(String s) {
        Double adouble[] = null;
        if (s != null && !s.equals("")) {
            boolean flag = s.trim().startsWith(",");
            StringTokenizer stringtokenizer = new StringTokenizer(s, ",");
            int i = stringtokenizer.countTokens();
            adouble = new Double[i + (flag ? 1 : 0)];
            for (int j = flag ? 1 : 0; j < adouble.length; j++)
                try {
                    adouble[j] = new Double(stringtokenizer.nextToken());
                } catch (NumberFormatException _ex) {
                }

        }
        return adouble;
    }

    /**
     * Entries are split on commas, so list entries must be names or #rrggbb. An "r,g,b" triple
     * would be split into single numbers. Entries that fail to parse become null elements.
     */
    protected Color[] getColorValues(String s) {
        Color acolor[] = null;
        if (s != null) {
            StringTokenizer stringtokenizer = new StringTokenizer(s, ",");
            int i = stringtokenizer.countTokens();
            acolor = new Color[i];
            for (int j = 0; j < acolor.length; j++)
                if (stringtokenizer.hasMoreTokens())
                    acolor[j] = createColor(stringtokenizer.nextToken().trim());

        }
        return acolor;
    }

    /**
     * The values are Font.PLAIN 0, BOLD 1, ITALIC 2 and BOLD|ITALIC 3. Any unknown word gives
     * plain.
     */
    private static int parseFontStyle(String s) {
        String s1 = s.toLowerCase().trim();
        int i;
        if (s1.equals("bold"))
            i = 1;
        else if (s1.equals("italic"))
            i = 2;
        else
            i = !s1.equals("bolditalic") && !s1.equals("italicbold") ? 0 : 3;
        return i;
    }

    /**
     * Null means the parameter is absent, so the chart keeps its current setting. An empty string
     * is still passed on, and there it usually clears or resets.
     */
    private void copyParameter(String s, String s1) {
        if (s1 != null)
            setParameter(s, s1);
    }

    /**
     * True for a non-blank parameter, or always when flag is set.
     */
    private boolean hasValueOr(String s, boolean flag) {
        String s1 = getParameter(s);
        return s1 != null && s1.trim().length() > 0 || flag;
    }

    private URL toUrl(String s) {
        URL url = null;
        try {
            url = new URL(s);
        } catch (MalformedURLException _ex) {
            URL url1 = parentApplet != null ? parentApplet.getDocumentBase() : getDocumentBase();
            if (url1 == null)
                return null;
            String s1 = url1.toExternalForm();
            int i = s1.lastIndexOf("?");
            if (i > -1)
                s1 = s1.substring(0, i);
            if (!s1.endsWith("/"))
                s1 = s1.substring(0, s1.lastIndexOf("/") + 1);
            if (s1.startsWith("file:/\\"))
                s1 = "file://" + s1.substring(8);
            try {
                url = new URL(s1 + s);
            } catch (MalformedURLException _ex2) {
                System.out.println("Invalid URL: " + s1);
            }
        }
        return url;
    }

    /**
     * There are three accepted forms: "r,g,b" with commas or spaces as separators ("255, 0, 0"),
     * "#rrggbb" (only the six digits after # are read), or a case-insensitive name from the list.
     * Components outside 0..255 make Color throw. That case, like every other failure, returns
     * null.
     */
    protected static Color createColor(String s) {
        if (s == null || s.length() == 0)
            return null;
        if (s.indexOf(",") >= 0) {
            StringTokenizer stringtokenizer = new StringTokenizer(s, ", ");
            try {
                return new Color(Integer.parseInt(stringtokenizer.nextToken()), Integer.parseInt(stringtokenizer.nextToken()), Integer.parseInt(stringtokenizer.nextToken()));
            } catch (Exception _ex) {
                System.out.println("Invalid RGB color: " + s);
            }
        } else if (s.startsWith("#")) {
            try {
                return new Color(Integer.parseInt(s.substring(1, 3), 16), Integer.parseInt(s.substring(3, 5), 16), Integer.parseInt(s.substring(5, 7), 16));
            } catch (Exception _ex) {
                System.out.println("Invalid hex color: " + s);
            }
        } else {
            String s1 = s.toLowerCase();
            if (s1.equals("black"))
                return Color.black;
            if (s1.equals("blue"))
                return Color.blue;
            if (s1.equals("cyan"))
                return Color.cyan;
            if (s1.equals("darkgray"))
                return Color.darkGray;
            if (s1.equals("gray"))
                return Color.gray;
            if (s1.equals("green"))
                return Color.green;
            if (s1.equals("lightgray"))
                return Color.lightGray;
            if (s1.equals("magenta"))
                return Color.magenta;
            if (s1.equals("orange"))
                return Color.orange;
            if (s1.equals("pink"))
                return Color.pink;
            if (s1.equals("red"))
                return Color.red;
            if (s1.equals("white"))
                return Color.white;
            if (s1.equals("yellow"))
                return Color.yellow;
            System.out.println("Invalid color name: " + s1);
        }
        return null;
    }

    /**
     * s is "family,style,size", and each part is optional from the left. A missing part takes the
     * default, and a negative default size becomes 0. An unparsable size becomes 12, not the
     * default. "Arial,bold" with defaults (Dialog, 1, 14) gives Arial bold 14.
     */
    protected Font createFont(String s, String s1, int i, int j) {
        StringTokenizer stringtokenizer = new StringTokenizer(s, ",");
        String s2 = s1;
        int k = Math.max(0, j);
        int l = i;
        if (stringtokenizer.hasMoreTokens())
            s2 = stringtokenizer.nextToken();
        if (stringtokenizer.hasMoreTokens())
            l = parseFontStyle(stringtokenizer.nextToken());
        if (stringtokenizer.hasMoreTokens())
            try {
                k = Integer.parseInt(stringtokenizer.nextToken().trim());
            } catch (NumberFormatException _ex) {
                k = 12;
            }
        return new Font(s2, l, k);
    }

    /**
     * The chartClass chart is created before reset(), because reset() rebuilds the url and target
     * tables that later setParameter calls fill. Automatic repaint stays off while the parameters
     * are copied, and only the final step turns it back on.
     */
    public void init() {
        String s = getParameter(parameterPrefix + "chartClass");
        if (s != null)
            theChart = createChart(s);
        reset();
        if (theChart == null)
            return;
        String s1 = getParameter(parameterPrefix + "doubleBufferingOff");
        if (s1 != null && s1.equals("true")) {
            add("Center", theChart);
        } else {
            Container panel = new NonFlickerPanel(new BorderLayout());
            panel.add("Center", theChart);
            add("Center", panel);
        }
        theChart.setAutomaticRepaintOn(false);
        int i = 1;
        int i1 = 0;
        // Single-series form. sampleValues gives one series, and the sample count is the number of
        // values unless sampleCount overrides it. The counts must be set before the values are
        // copied, because setParameter writes only as many slots as the chart's sample count.
        Double adouble[] = getDoubleValues(getParameter(parameterPrefix + "sampleValues"));
        if (adouble != null) {
            i1 = adouble.length;
            String s2 = getParameter(parameterPrefix + "sampleCount");
            if (s2 != null)
                try {
                    i1 = Integer.parseInt(s2);
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid sampleCount: " + s2);
                }
            theChart.setSeriesCount(i);
            theChart.setSampleCount(i1);
            copyParameter("sampleValues", getParameter(parameterPrefix + "sampleValues"));
        }
        // Multi-series form. seriesCount is at least 1. With no sampleCount, the count is the
        // longest value list. For example, sampleValues_0 "1,2" and sampleValues_1 "1,2,3" give 3
        // samples.
        if (adouble == null) {
            s1 = getParameter(parameterPrefix + "seriesCount");
            if (s1 != null)
                try {
                    i = Math.max(1, Integer.parseInt(s1));
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid seriesCount: " + s1);
                }
            s1 = getParameter(parameterPrefix + "sampleCount");
            if (s1 == null) {
                for (int l = 0; l < i; l++) {
                    String s3 = parameterPrefix + "sampleValues_" + l;
                    Double adouble2[] = getDoubleValues(getParameter(s3));
                    if (adouble2 == null) {
                        s3 = parameterPrefix + "series" + l + "_values";
                        adouble2 = getDoubleValues(getParameter(s3));
                    }
                    if (adouble2 != null)
                        i1 = Math.max(i1, adouble2.length);
                }

            } else {
                try {
                    i1 = Integer.parseInt(s1);
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid sampleCount: " + s1);
                }
            }
            theChart.setSeriesCount(i);
            theChart.setSampleCount(i1);
            // sampleValues_N takes precedence over seriesN_values for the same series.
            for (int i2 = 0; i2 < i; i2++) {
                String s4 = getParameter(parameterPrefix + "sampleValues_" + i2);
                if (s4 == null)
                    s4 = getParameter(parameterPrefix + "series" + i2 + "_values");
                copyParameter("sampleValues_" + i2, s4);
            }

        }
        String s5 = getParameter(parameterPrefix + "chartTitle");
        if (s5 != null && s5.trim().length() > 0) {
            copyParameter("chartTitle", s5);
        } else {
            s5 = getParameter(parameterPrefix + "title");
            copyParameter("chartTitle", s5);
        }
        copyParameter("sampleColors", getParameter(parameterPrefix + "sampleColors"));
        copyParameter("legendColors", getParameter(parameterPrefix + "legendColors"));
        copyParameter("valueLabelsOn", getParameter(parameterPrefix + "valueLabelsOn"));
        copyParameter("legendOn", getParameter(parameterPrefix + "legendOn"));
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
        for (int j = 0; j < i; j++) {
            String s6 = "valueLabelPrefix_";
            copyParameter(s6 + j, getParameter(parameterPrefix + s6 + j));
            s6 = "valueLabelPostfix_";
            copyParameter(s6 + j, getParameter(parameterPrefix + s6 + j));
            s6 = "seriesRange_";
            copyParameter(s6 + j, getParameter(parameterPrefix + s6 + j));
            s6 = "valueLabelsOn_";
            copyParameter(s6 + j, getParameter(parameterPrefix + s6 + j));
            s6 = "sampleDecimalCount_";
            copyParameter(s6 + j, getParameter(parameterPrefix + s6 + j));
        }

        // The legacy sampleN_url and sampleN_urltarget names are copied first, so that the url_N
        // and urltarget_N parameters copied below override them. setParameter rewrites the legacy
        // names to the new keys.
        copyParameter("urltarget", getParameter(parameterPrefix + "sample_urltarget"));
        for (int k = 0; k < i1; k++) {
            copyParameter("url_" + k, getParameter(parameterPrefix + "sample" + k + "_url"));
            copyParameter("urltarget_" + k, getParameter(parameterPrefix + "sample" + k + "_urltarget"));
        }

        copyParameter("url", getParameter(parameterPrefix + "url"));
        // The base target is forced to _self here and replaced only when a urltarget parameter
        // exists.
        setParameter("urltarget", "_self");
        copyParameter("urltarget", getParameter(parameterPrefix + "urltarget"));
        // url_N may mean a series or a sample, depending on the series count, so the loop covers
        // whichever count is larger.
        int l1 = Math.max(i, i1);
        for (int l2 = 0; l2 < l1; l2++) {
            copyParameter("url_" + l2, getParameter(parameterPrefix + "url_" + l2));
            copyParameter("urltarget_" + l2, getParameter(parameterPrefix + "urltarget_" + l2));
        }

        for (int i3 = 0; i3 < i; i3++) {
            for (int j3 = 0; j3 < i1; j3++) {
                String s7 = "url_" + i3 + "_" + j3;
                copyParameter(s7, getParameter(parameterPrefix + s7));
                s7 = "urltarget_" + i3 + "_" + j3;
                copyParameter(s7, getParameter(parameterPrefix + s7));
            }

        }

        // Target lines are read as targetValueLine_0, _1 and so on, stopping at the first missing
        // or empty one. A gap therefore ends the list. The table is recreated on every init.
        int k3 = 0;
        targetValueLines = new Hashtable();
        String s8 = getParameter(parameterPrefix + "targetValueLine_" + k3);
        for (; s8 != null && s8.length() > 0; s8 = getParameter(parameterPrefix + "targetValueLine_" + k3)) {
            copyParameter("targetValueLine_" + k3, s8);
            k3++;
        }

        // Legend images are read only for indexes below the current number of legend labels. That
        // is why legendLabels is copied earlier in this method.
        String as[] = theChart.getLegendLabels();
        if (as != null) {
            for (int i4 = 0; i4 < as.length; i4++) {
                String s9 = getParameter(parameterPrefix + "legendImage_" + i4);
                copyParameter("legendImage_" + i4, s9);
            }

        }
        theChart.setAutomaticRepaintOn(true);
    }

    protected void init(Chart chart) {
        theChart = chart;
        init();
    }

    /**
     * Hook called by the refresh thread. It does nothing here.
     */
    protected void refresh() {
    }

    /**
     * A state change of 1 is ItemEvent.SELECTED. The target lookup follows the same order as the
     * url lookup: urltarget_S_M, then urltarget_S or urltarget_M, then urltarget.
     */
    public void itemStateChanged(ItemEvent itemevent) {
        ChartSample chartsample = (ChartSample) itemevent.getItem();
        Chart chart = (Chart) itemevent.getSource();
        if (itemevent.getStateChange() == 1 && chartsample != null && chart != null) {
            int i = chart.getSeriesCount();
            int j = chartsample.getIndex();
            int k = chartsample.getSeries();
            long l = System.currentTimeMillis();
            // a second selection of the same sample within the interval opens its url
            boolean flag = j == lastIndex && k == lastSeries;
            if (flag && l - lastClickTime < CLICK_INTERVAL_MS) {
                // The argument order is series count, series, then sample index.
                URL url = findUrl(i, k, j);
                if (url != null) {
                    String s = indexedKey("urltarget", k, j);
                    String s1 = (String) urlTargets.get(s);
                    if (s1 == null) {
                        if (i > 1)
                            s = indexedKey("urltarget", k, -1);
                        else
                            s = indexedKey("urltarget", -1, j);
                        s1 = (String) urlTargets.get(s);
                    }
                    if (s1 == null)
                        s1 = (String) urlTargets.get("urltarget");
                    AppletContext appletcontext = getAppletContext();
                    if (appletcontext != null)
                        appletcontext.showDocument(url, s1);
                }
            }
            // The click history is updated even after a url opens. A further quick selection of
            // the same sample within the interval opens it again.
            lastIndex = j;
            lastSeries = k;
            lastClickTime = l;
        }
    }

    public void mouseDragged(MouseEvent mouseevent) {
    }

    /**
     * Hit testing is skipped entirely while no url is registered. The hand cursor appears only
     * over samples for which some url key resolves.
     */
    public void mouseMoved(MouseEvent mouseevent) {
        if (urls.size() == 0)
            return;
        Chart chart = (Chart) mouseevent.getSource();
        ChartSample chartsample = chart.checkSelection(new Point(mouseevent.getX(), mouseevent.getY()));
        int i = chart.getSeriesCount();
        Cursor cursor = defaultCursor;
        if (chartsample != null) {
            URL url = findUrl(i, chartsample.getSeries(), chartsample.getIndex());
            if (url != null)
                cursor = handCursor;
        }
        setCursor(cursor);
    }

    public void print(Graphics g) {
        theChart.print(g);
    }

    public void reset() {
        urls = new Hashtable();
        urlTargets = new Hashtable();
        handCursor = new Cursor(12);
        defaultCursor = new Cursor(0);
        lastIndex = -1;
        lastSeries = -1;
        labelDelimiter = ",";
        overlayChartApplets.removeAllElements(); // theChart.reset() drops their charts too
        theChart.reset();
    }

    /**
     * Waits a random 0 to 999 ms before the first period, then calls refresh() every refreshTime
     * ms until it is interrupted.
     */
    public void run() {
        try {
            Thread.sleep((int) (Math.random() * 1000));
            do {
                Thread.sleep(refreshTime);
                refresh();
            } while (true);
        } catch (InterruptedException _ex) {
            return;
        }
    }

    /**
     * The given chart stays as theChart after the call.
     */
    protected void setParameter(Chart chart, String s, String s1) {
        theChart = chart;
        setParameter(s, s1);
    }

    /**
     * Names are matched case-insensitively, and the order of the branches matters. "urltarget" has
     * to be tested before "url" because it starts with "url". "font" has to be tested by equality
     * before the generic endsWith("font") branch. "samplevalues" is tested by equality before the
     * "samplevalues_" prefix.
     */
    public void setParameter(String s, String s1) {
        if (s == null || theChart == null)
            return;
        String s2 = s.toLowerCase();
        if (s2.startsWith("series") && s2.endsWith("_values"))
            try {
                int j1 = Integer.parseInt(s2.substring(6, s2.indexOf("_values")));
                s2 = "samplevalues_" + j1;
            } catch (NumberFormatException _ex) {
            }
        if (s2.equals("width")) {
            if (s1 != null && s1.trim().length() > 0)
                try {
                    int l1 = Integer.parseInt(s1.trim());
                    setSize(l1, theChart.getSize().height);
                    theChart.setSize(l1, theChart.getSize().height);
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid width: " + s1);
                }
        } else if (s2.equals("height")) {
            if (s1 != null && s1.trim().length() > 0)
                try {
                    int i2 = Integer.parseInt(s1.trim());
                    setSize(theChart.getSize().width, i2);
                    theChart.setSize(theChart.getSize().width, i2);
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid height: " + s1);
                }
        } else if (s2.equals("samplevalues")) {
            Double adouble[] = getDoubleValues(s1);
            if (adouble == null || s1.trim().length() <= 0)
                return;
            int j3 = theChart.getSampleCount();
            for (int j4 = 0; j4 < j3; j4++)
                if (j4 < adouble.length && adouble[j4] != null) {
                    theChart.setSampleValue(0, j4, adouble[j4]);
                } else {
                    ChartSample chartsample = theChart.getSample(0, j4);
                    if (chartsample != null)
                        chartsample.clearValue();
                }

        } else if (s2.equals("samplecount")) {
            if (s1 != null && s1.trim().length() > 0)
                try {
                    // A negative count becomes 0. A blank sampleCount is ignored, while a blank
                    // seriesCount resets the count to 1.
                    theChart.setSampleCount(Math.max(0, Integer.parseInt(s1.trim())));
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid sampleCount: " + s1);
                }
        } else if (s2.equals("samplecolors")) {
            if (s1 != null && s1.trim().length() > 0) {
                Color acolor[] = getColorValues(s1);
                theChart.setSampleColors(acolor);
            } else {
                theChart.setSampleColors(null);
            }
        } else if (s2.equals("legendcolors")) {
            if (s1 != null && s1.trim().length() > 0) {
                Color acolor1[] = getColorValues(s1);
                theChart.setLegendColors(acolor1);
            } else {
                theChart.setLegendColors(null);
            }
        } else if (s2.equals("seriescount")) {
            if (s1 != null && s1.trim().length() > 0)
                try {
                    theChart.setSeriesCount(Math.max(1, Integer.parseInt(s1.trim())));
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid seriesCount: " + s1);
                }
            else
                theChart.setSeriesCount(1);
        } else if (s2.startsWith("samplevalues_")) {
            try {
                int k2 = Integer.parseInt(s2.substring(13));
                if (k2 < 0 || k2 >= theChart.getSeriesCount())
                    return;
                Double adouble1[] = getDoubleValues(s1);
                int k3 = theChart.getSampleCount();
                for (int k4 = 0; k4 < k3; k4++)
                    if (adouble1 != null && k4 < adouble1.length && adouble1[k4] != null) {
                        theChart.setSampleValue(k2, k4, adouble1[k4]);
                    } else {
                        ChartSample chartsample1 = theChart.getSample(k2, k4);
                        if (chartsample1 != null)
                            chartsample1.clearValue();
                    }

            } catch (NumberFormatException _ex) {
                System.out.println("Invalid series index: " + s1);
            }
        } else if (s2.startsWith("seriesrange_")) {
            try {
                int l2 = Integer.parseInt(s2.substring(12));
                if (l2 < 0 || l2 >= theChart.getSeriesCount())
                    return;
                if (s1 != null && s1.length() > 0) {
                    try {
                        int l3 = Integer.parseInt(s1.trim());
                        int l4 = l3 != 2 ? 0 : 1;
                        theChart.setSeriesRange(l2, l4);
                    } catch (NumberFormatException _ex) {
                        System.out.println("Invalid range index: " + s2 + " " + s1);
                    }
                } else {
                    theChart.setSeriesRange(l2, 0);
                }
            } catch (NumberFormatException _ex) {
                System.out.println("Invalid series index: " + s2 + " " + s1);
            }
        } else if (s2.startsWith("rangestep")) {
            int i3 = !s2.equals("rangestep_2") ? 0 : 1;
            try {
                if (s1 != null && s1.trim().length() > 0) {
                    rangeSteps[i3] = (new Double(s1.trim())).doubleValue();
                    rangeSteps[i3] = Math.abs(rangeSteps[i3]);
                    theChart.setRelativeRange(i3, 1.0D, rangeSteps[i3]);
                    theChart.setLowerRelativeRange(i3, 1.0D, rangeSteps[i3]);
                } else {
                    rangeSteps[i3] = -1D;
                    theChart.resetRange(i3, 1.0D);
                    theChart.resetLowerRange(i3, 1.0D);
                }
            } catch (NumberFormatException _ex) {
                System.out.println("Invalid rangeStep: " + s1);
                rangeSteps[i3] = -1D;
                theChart.setLowerRelativeRange(1.0D);
            }
        } else if (s2.equals("range") || s2.equals("range_2")) {
            int j3 = !s2.equals("range_2") ? 0 : 1;
            try {
                if (s1 != null && s1.trim().length() > 0)
                    theChart.setRange(j3, (new Double(s1.trim())).doubleValue());
                else if (rangeSteps[j3] > -1D)
                    theChart.setRelativeRange(j3, 1.0D, rangeSteps[j3]);
                else
                    theChart.resetRange(j3, 1.0D);
            } catch (NumberFormatException _ex) {
                System.out.println("Invalid range: " + s1);
                if (rangeSteps[j3] != -1D)
                    theChart.setRelativeRange(j3, 1.0D, rangeSteps[j3]);
                else
                    theChart.resetRange(j3, 1.0D);
            }
        } else if (s2.equals("lowerrange") || s2.equals("lowerrange_2")) {
            int k3 = !s2.equals("lowerrange_2") ? 0 : 1;
            try {
                if (s1 != null && s1.trim().length() > 0)
                    theChart.setLowerRange(k3, (new Double(s1.trim())).doubleValue());
                else if (rangeSteps[k3] != -1D)
                    theChart.setLowerRelativeRange(k3, 1.0D, rangeSteps[k3]);
                else
                    theChart.resetLowerRange(k3, 1.0D);
            } catch (NumberFormatException _ex) {
                System.out.println("Invalid lowerRange: " + s1);
                if (rangeSteps[k3] > -1D)
                    theChart.setLowerRelativeRange(k3, 1.0D, rangeSteps[k3]);
                else
                    theChart.resetLowerRange(k3, 1.0D);
            }
        } else if (s2.startsWith("rangeon")) {
            int l3 = !s2.equals("rangeon_2") ? 0 : 1;
            if (s1 != null && s1.trim().length() > 0)
                theChart.setRangeOn(l3, s1.trim().toLowerCase().equals("true"));
        } else if (s2.startsWith("rangecolor")) {
            int i4 = !s2.equals("rangecolor_2") ? 0 : 1;
            if (s1 != null && s1.trim().length() > 0)
                theChart.setRangeColor(i4, createColor(s1));
        } else if (s2.startsWith("rangeposition")) {
            int j4 = !s2.equals("rangeposition_2") ? 0 : 1;
            if (s1 != null && s1.length() > 0) {
                // "right" or "top" gives position 1, and any other value gives 0.
                String s3 = s1.trim().toLowerCase();
                if (s3.equals("right") || s3.equals("top"))
                    theChart.setRangePosition(j4, 1);
                else
                    theChart.setRangePosition(j4, 0);
            }
        } else if (s2.startsWith("rangeadjusteron")) {
            int k4 = !s2.equals("rangeadjusteron_2") ? 0 : 1;
            theChart.setRangeAdjusterOn(k4, s1.trim().toLowerCase().equals("true"));
        } else if (s2.startsWith("rangeadjusterposition")) {
            int l4 = !s2.equals("rangeadjusterposition_2") ? 0 : 1;
            if (s1 != null && s1.length() > 0) {
                String s4 = s1.trim().toLowerCase();
                if (s4.equals("right") || s4.equals("top"))
                    theChart.setRangeAdjusterPosition(l4, 1);
                else
                    theChart.setRangeAdjusterPosition(l4, 0);
            }
        } else if (s2.startsWith("rangeadjusted_")) {
            // "1" maps to 0, "2" maps to 1, and any other non-empty value maps to 2. The key
            // suffix _1 also selects the first range.
            int i5 = !s2.equals("rangeadjusted_2") ? 0 : 1;
            if (s1 != null && s1.length() > 0)
                if (s1.trim().equals("1"))
                    theChart.setRangeAdjusted(i5, 0);
                else if (s1.trim().equals("2"))
                    theChart.setRangeAdjusted(i5, 1);
                else
                    theChart.setRangeAdjusted(i5, 2);
        } else if (s2.startsWith("rangedecimalcount")) {
            // A blank or invalid count becomes 0.
            int j5 = !s2.equals("rangedecimalcount_2") ? 0 : 1;
            try {
                if (s1 != null && s1.trim().length() > 0)
                    theChart.setRangeDecimalCount(j5, Integer.parseInt(s1.trim()));
                else
                    theChart.setRangeDecimalCount(j5, 0);
            } catch (NumberFormatException _ex) {
                System.out.println("Invalid " + s2 + ": " + s1);
                theChart.setRangeDecimalCount(j5, 0);
            }
        } else if (s2.equals("labeldelimiter")) {
            if (s1 != null && s1.trim().length() > 0)
                labelDelimiter = s1;
            else
                labelDelimiter = ",";
        } else if (s2.equals("serieslabels")) {
            theChart.setSeriesLabels(getStringValues(decodeNewlines(s1)));
        } else if (s2.equals("serieslabelcolors")) {
            Color acolor2[] = getColorValues(s1);
            int k5 = theChart.getSeriesCount();
            for (int l5 = 0; l5 < k5; l5++)
                if (acolor2 != null && l5 < acolor2.length)
                    theChart.setSeriesLabelColor(l5, acolor2[l5]);
                else
                    theChart.setSeriesLabelColor(l5, null);

        } else if (s2.equals("samplelabels")) {
            theChart.setSampleLabels(getStringValues(decodeNewlines(s1)));
        } else if (s2.equals("samplelabelcolors")) {
            Color acolor3[] = getColorValues(s1);
            int i6 = theChart.getSampleCount();
            for (int j6 = 0; j6 < i6; j6++)
                if (acolor3 != null && j6 < acolor3.length)
                    theChart.setSampleLabelColor(j6, acolor3[j6]);
                else
                    theChart.setSampleLabelColor(j6, null);

        } else if (s2.equals("legendlabels")) {
            theChart.setLegendLabels(null);
            if (s1 != null && s1.trim().length() > 0) {
                String as[] = getStringValues(decodeNewlines(s1));
                if (as.length > 1)
                    theChart.setLegendLabels(as);
                else if (as.length == 1 && as[0] != null)
                    if (as[0].trim().toLowerCase().equals("samplelabels"))
                        theChart.setLegendLabels(theChart.getSampleLabels());
                    else if (as[0].trim().toLowerCase().equals("serieslabels"))
                        theChart.setLegendLabels(theChart.getSeriesLabels());
                    else
                        theChart.setLegendLabels(as);
            }
        } else if (s2.startsWith("valuelabelson")) {
            // Without a suffix, series index -1 is passed. With _N, the setting applies only when
            // N is below the series count.
            if (s2.equals("valuelabelson"))
                theChart.setValueLabelsOn(-1, s1 != null && s1.trim().toLowerCase().equals("true"));
            else if (s2.startsWith("valuelabelson_"))
                try {
                    int k6 = Integer.parseInt(s2.substring(14));
                    if (k6 >= 0 && k6 < theChart.getSeriesCount())
                        theChart.setValueLabelsOn(k6, s1 != null && s1.trim().toLowerCase().equals("true"));
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid " + s2 + " " + s1);
                }
        } else if (s2.startsWith("valuelabelprefix") || s2.startsWith("valuelabelpostfix")) {
            theChart.setLabel(s2, decodeNewlines(s1));
        } else if (s2.startsWith("sampledecimalcount")) {
            try {
                if (s2.equals("sampledecimalcount")) {
                    if (s1 != null && s1.trim().length() > 0)
                        theChart.setSampleDecimalCount(-1, Integer.parseInt(s1.trim()));
                    else
                        theChart.setSampleDecimalCount(-1, 0);
                } else if (s2.startsWith("sampledecimalcount_")) {
                    int l6 = Integer.parseInt(s2.substring(19));
                    if (l6 >= 0 && l6 < theChart.getSeriesCount())
                        if (s1 != null && s1.trim().length() > 0)
                            theChart.setSampleDecimalCount(l6, Integer.parseInt(s1.trim()));
                        else
                            theChart.setSampleDecimalCount(l6, 0);
                }
            } catch (NumberFormatException _ex) {
                System.out.println("Invalid " + s2 + " " + s1);
            }
        } else if (s2.equals("charttitle") || s2.equals("title")) {
            theChart.setTitle(decodeNewlines(s1));
            theChart.setTitleOn(s1 != null && s1.length() > 0);
        } else if (s2.equals("legendon")) {
            theChart.setLegendOn(s1 != null && s1.trim().toLowerCase().equals("true"));
        } else if (s2.equals("legendposition")) {
            // The position is first set to 1, the same as "right", so an unknown value leaves 1.
            // The mapping is left 0, right 1, top 2 and bottom 3. The value is compared untrimmed.
            theChart.setLegendPosition(1);
            if (s1 != null && s1.trim().length() > 0) {
                String s5 = s1.toLowerCase();
                if (s5.equals("right"))
                    theChart.setLegendPosition(1);
                else if (s5.equals("top"))
                    theChart.setLegendPosition(2);
                else if (s5.equals("bottom"))
                    theChart.setLegendPosition(3);
                else if (s5.equals("left"))
                    theChart.setLegendPosition(0);
                else
                    System.out.println("Invalid legendPosition: " + s5);
            }
        } else if (s2.equals("automaticrefreshtime")) {
            // The minimum is 100 ms. A blank value, or one that does not parse (including one with
            // spaces), gives 3600000 ms, which is one hour. run() reads the new value at its next
            // sleep.
            try {
                if (s1 != null && s1.trim().length() > 0)
                    refreshTime = Math.max(100, Integer.parseInt(s1));
                else
                    refreshTime = 3600000;
            } catch (NumberFormatException _ex) {
                System.out.println("Invalid automaticRefreshTime: " + s1);
                refreshTime = 3600000;
            }
        } else if (s2.equals("3dmodeon")) {
            theChart.set3DModeOn(s1 != null && s1.toLowerCase().equals("true"));
        } else if (s2.equals("3ddepth")) {
            // The depth is set to -1 first, so a blank or invalid value leaves -1.
            theChart.set3DDepth(-1);
            if (s1 != null && s1.trim().length() > 0)
                try {
                    int l7 = Integer.parseInt(s1.trim());
                    theChart.set3DDepth(l7);
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid 3DDepth: " + s1);
                }
        } else if (s2.equals("foreground")) {
            // An invalid color falls back to the same default as a blank value.
            if (s1 != null && s1.trim().length() > 0) {
                Color color = createColor(s1);
                if (color != null)
                    theChart.setForeground(color);
                else
                    theChart.setForeground(Color.black);
            } else {
                theChart.setForeground(Color.black);
            }
        } else if (s2.equals("background")) {
            if (s1 != null && s1.trim().length() > 0) {
                Color color1 = createColor(s1);
                if (color1 != null)
                    theChart.setBackground(color1);
                else
                    theChart.setBackground(new Color(231, 221, 231));
            } else {
                theChart.setBackground(new Color(231, 221, 231));
            }
        } else if (s2.equals("chartforeground")) {
            if (s1 != null && s1.trim().length() > 0) {
                Color color2 = createColor(s1);
                if (color2 != null)
                    theChart.setChartForeground(color2);
                else
                    theChart.setChartForeground(Color.black);
            } else {
                theChart.setChartForeground(Color.black);
            }
        } else if (s2.equals("chartbackground")) {
            if (s1 != null && s1.trim().length() > 0) {
                Color color3 = createColor(s1);
                if (color3 != null)
                    theChart.setChartBackground(color3);
                else
                    theChart.setChartBackground(Color.white);
            } else {
                theChart.setChartBackground(Color.white);
            }
        } else if (s2.equals("titlefont")) {
            // titleFont defaults to Dialog bold 14, and font defaults to plain 11. Any other *font
            // key is set to null when blank.
            if (s1 != null && s1.trim().length() > 0)
                theChart.setFont("titleFont", createFont(s1, "Dialog", 1, 14));
            else
                theChart.setFont("titleFont", new Font("Dialog", 1, 14));
        } else if (s2.equals("font")) {
            if (s1 != null && s1.trim().length() > 0)
                theChart.setFont(createFont(s1, "宋体", 0, 11));
            else
                theChart.setFont(new Font("宋体", 0, 11));
        } else if (s2.endsWith("font")) {
            if (s1 != null && s1.trim().length() > 0)
                theChart.setFont(s2, createFont(s1, "宋体", 0, 11));
            else
                theChart.setFont(s2, null);
        } else if (s2.equals("graphinsets")) {
            // Up to four integers are read, and missing ones are -1. A single bad token skips the
            // whole call and keeps the previous insets.
            if (s1 != null && s1.trim().length() > 0) {
                StringTokenizer stringtokenizer = new StringTokenizer(s1.trim(), ",");
                int i7 = -1;
                int l1 = -1;
                int j2 = -1;
                int l2 = -1;
                try {
                    if (stringtokenizer.hasMoreTokens())
                        i7 = Integer.parseInt(((String) stringtokenizer.nextElement()).trim());
                    if (stringtokenizer.hasMoreTokens())
                        l1 = Integer.parseInt(((String) stringtokenizer.nextElement()).trim());
                    if (stringtokenizer.hasMoreTokens())
                        j2 = Integer.parseInt(((String) stringtokenizer.nextElement()).trim());
                    if (stringtokenizer.hasMoreTokens())
                        l2 = Integer.parseInt(((String) stringtokenizer.nextElement()).trim());
                    theChart.setGraphInsets(i7, l1, j2, l2);
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid graphinsets: " + s1);
                }
            } else {
                theChart.setGraphInsets(-1, -1, -1, -1);
            }
        } else if (s2.startsWith("urltarget")) {
            if (s1 != null && s1.trim().length() > 0)
                urlTargets.put(s2, s1);
            else if (s2.equals("urltarget"))
                urlTargets.put(s2, "_self");
            else
                urlTargets.remove(s2);
        } else if (s2.startsWith("url")) {
            if (s1 != null && s1.trim().length() > 0) {
                URL url = toUrl(s1);
                if (url != null)
                    urls.put(s2, url);
                else
                    urls.remove(s2);
            } else {
                urls.remove(s2);
            }
        } else if (s2.equals("sample_urltarget")) {
            System.out.println(s2 + " is deprecated, use urltarget");
            setParameter("urltarget", s1);
        } else if (s2.startsWith("sample") && s2.endsWith("_urltarget")) {
            System.out.println(s2 + " is deprecated, use urltarget_N_M");
            String s6 = s2.substring(6, s2.indexOf("_urltarget"));
            setParameter("urltarget_" + s6, s1);
        } else if (s2.startsWith("sample") && s2.endsWith("_url")) {
            System.out.println(s2 + " is deprecated, use url_N_M");
            String s7 = s2.substring(6, s2.indexOf("_url"));
            setParameter("url_" + s7, s1);
        } else if (s2.equals("valuelineson")) {
            theChart.setValueLinesOn(s1 != null && s1.trim().toLowerCase().equals("true"));
        } else if (s2.equals("maxvaluelinecount")) {
            if (s1 != null && s1.trim().length() > 0)
                try {
                    theChart.setMaxValueLineCount(Integer.parseInt(s1.trim()));
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid maxValueLineCount: " + s1);
                    theChart.setMaxValueLineCount(-1);
                }
            else
                theChart.setMaxValueLineCount(-1);
        } else if (s2.equals("defaultgridlineson")) {
            if (s1 != null) {
                String as1[] = getStringValues(s1);
                boolean flag = as1.length > 0 && as1[0] != null && as1[0].trim().toLowerCase().equals("true");
                if (as1.length < 3)
                    theChart.setDefaultGridLinesOn(flag);
                else if (as1.length >= 3) {
                    try {
                        double d = Double.valueOf(as1[1]).doubleValue();
                        double d1 = Double.valueOf(as1[2]).doubleValue();
                        theChart.setDefaultGridLinesOn(flag, d, d1);
                    } catch (NumberFormatException _ex) {
                        System.out.println("Invalid defaultGridLinesOn: " + s1);
                    }
                }
            }
        } else if (s2.equals("defaultgridlinescolor")) {
            theChart.setDefaultGridLinesColor(null);
            if (s1 != null && s1.trim().length() > 0) {
                Color acolor4[] = getColorValues(s1);
                if (acolor4 != null && acolor4.length > 0 && acolor4[0] != null)
                    theChart.setDefaultGridLinesColor(acolor4[0]);
            }
        } else if (s2.equals("gridlines")) {
            theChart.setGridLines(null);
            if (s1 != null) {
                Double adouble2[] = getDoubleValues(s1);
                if (adouble2 != null) {
                    double ad[] = new double[adouble2.length];
                    for (int l7 = 0; l7 < adouble2.length; l7++)
                        if (adouble2[l7] != null)
                            ad[l7] = adouble2[l7].doubleValue();
                    theChart.setGridLines(ad);
                }
            }
        } else if (s2.equals("gridlinescolor")) {
            theChart.setGridLinesColor(null);
            if (s1 != null && s1.trim().length() > 0) {
                Color acolor5[] = getColorValues(s1);
                if (acolor5 != null && acolor5.length > 0 && acolor5[0] != null)
                    theChart.setGridLinesColor(acolor5[0]);
            }
        } else if (s2.equals("gridlinecolors")) {
            if (s1 != null && s1.trim().length() > 0)
                theChart.setGridLineColors(getColorValues(s1));
            else
                theChart.setGridLineColors(null);
        } else if (s2.equals("valuelinescolor")) {
            if (s1 != null && s1.trim().length() > 0) {
                Color color4 = createColor(s1);
                if (color4 != null)
                    theChart.setValueLinesColor(color4);
                else
                    theChart.setValueLinesColor(Color.lightGray);
            } else {
                theChart.setValueLinesColor(Color.lightGray);
            }
        } else if (s2.equals("sampleaxisrange")) {
            // The range is reset to 0..100 first. Each bound falls back on its own when its value
            // does not parse.
            theChart.setSampleAxisRange(0.0D, 100D);
            if (s1 != null && s1.trim().length() > 0) {
                Double adouble3[] = getDoubleValues(s1);
                if (adouble3.length >= 2)
                    theChart.setSampleAxisRange(adouble3[0] != null ? adouble3[0].doubleValue() : 0.0D, adouble3[1] != null ? adouble3[1].doubleValue() : 100D);
            }
        } else if (s2.equals("rangelabelsoff")) {
            // Range labels stay on unless the value is "true".
            theChart.setRangeLabelsOn(s1 == null || !s1.trim().toLowerCase().equals("true"));
        } else if (s2.equals("sampleaxislabel") || s2.equals("rangeaxislabel") || s2.equals("rangeaxislabel_2")) {
            theChart.setLabel(s2, decodeNewlines(s1));
        } else if (s2.equals("rangelabelprefix") || s2.equals("rangelabelpostfix")) {
            theChart.setLabel(s2, decodeNewlines(s1));
        } else if (s2.endsWith("angle") || s2.equals("rangeaxislabelangle_2")) {
            try {
                if (s1 != null && s1.trim().length() > 0)
                    theChart.setLabelAngle(s2, Integer.parseInt(s1));
                else
                    theChart.setLabelAngle(s2, 0);
            } catch (NumberFormatException _ex) {
                System.out.println("Invalid " + s2 + ": " + s1);
            }
        } else if (s2.startsWith("targetvalueline")) {
            if (targetValueLines.containsKey(s2)) {
                String s9 = (String) targetValueLines.remove(s2);
                theChart.setTargetValueLine(s9, 0.0D, null, 0);
            }
            if (s1 != null && s1.length() > 0) {
                StringTokenizer stringtokenizer1 = new StringTokenizer(s1, labelDelimiter);
                String s10 = null;
                if (stringtokenizer1.hasMoreElements())
                    s10 = (String) stringtokenizer1.nextElement();
                double d1 = 0.0D;
                if (stringtokenizer1.hasMoreElements()) {
                    try {
                        String s11 = (String) stringtokenizer1.nextElement();
                        d1 = (new Double(s11.trim())).doubleValue();
                    } catch (NumberFormatException _ex) {
                        System.out.println("Invalid targetValueLine value: " + s1);
                    }
                }

                Color color5 = theChart.getValueLinesColor();
                if (stringtokenizer1.hasMoreElements()) {
                    color5 = createColor(((String) stringtokenizer1.nextElement()).trim());
                    if (color5 == null)
                        color5 = theChart.getValueLinesColor();
                }
                int i8 = 3;
                if (stringtokenizer1.hasMoreElements()) {
                    String s12 = ((String) stringtokenizer1.nextElement()).trim();
                    if (s12.equals("label"))
                        i8 = 1;
                    else if (s12.equals("value"))
                        i8 = 2;
                    else
                        i8 = 3;
                }
                if (s10 != null) {
                    targetValueLines.put(s2, s10);
                    theChart.setTargetValueLine(s10, d1, color5, i8);
                }
            }
        } else if (s2.equals("samplescrolleron")) {
            // The value is "first,count", with defaults 0 and -1. On a parse error, whatever was
            // parsed before the error is still applied.
            theChart.setSampleScrollerOn(s1 != null && s1.trim().toLowerCase().equals("true"));
        } else if (s2.equals("visiblesamples")) {
            if (s1 != null && s1.length() > 0) {
                int i9 = 0;
                int i10 = -1;
                StringTokenizer stringtokenizer2 = new StringTokenizer(s1, ",");
                try {
                    if (stringtokenizer2.hasMoreTokens())
                        i9 = Integer.parseInt(((String) stringtokenizer2.nextElement()).trim());
                    if (stringtokenizer2.hasMoreTokens())
                        i10 = Integer.parseInt(((String) stringtokenizer2.nextElement()).trim());
                } catch (NumberFormatException _ex) {
                    System.out.println("Invalid visibleSamples: " + s1);
                }
                theChart.setVisibleSamples(i9, i10);
            } else {
                theChart.setVisibleSamples(0, -1);
            }
        } else if (s2.equals("chart")) {
            // accepted without effect
        } else if (s2.startsWith("overlay")) {
            // Only overlay and overlayN (after this applet's prefix) declare an overlay. Keys such as
            // overlay_sampleValues are accepted without effect: the overlay reads them itself.
            if (s2.indexOf('_', parameterPrefix.length()) < 0 && s1 != null && s1.trim().length() > 0) {
                String s8 = s1.trim().toLowerCase();
                ChartApplet chartapplet = null;
                if (s8.equals("line"))
                    chartapplet = new LineChartApplet();
                else if (s8.equals("bar"))
                    chartapplet = new BarChartApplet();
                else if (s8.equals("pie"))
                    chartapplet = new PieChartApplet();
                else
                    System.out.println("invalid " + s2 + " " + s8);
                if (chartapplet != null) {
                    chartapplet.setParentApplet(this);
                    chartapplet.setParameterPrefix(s2 + "_");
                    chartapplet.init();
                    overlayChartApplets.addElement(chartapplet);
                    theChart.addOverlayChart(chartapplet.theChart);
                }
            }
        } else if (s2.startsWith("legendimage_")) {
            // Any existing image is cleared first. The image is registered under the parameter key
            // itself.
            try {
                int j9 = Integer.parseInt(s2.substring(s2.indexOf("_") + 1));
                theChart.setLegendImage(j9, null);
                if (s1 != null && s1.trim().length() > 0) {
                    Image image = parentApplet != null ? parentApplet.getImage(parentApplet.getDocumentBase(), s1) : getImage(getDocumentBase(), s1);
                    if (image != null) {
                        theChart.addImage(s2, image);
                        theChart.setLegendImage(j9, s2);
                    }
                }
            } catch (NumberFormatException _ex) {
                System.out.println("Invalid legend index: " + s2);
            } catch (SecurityException _ex) {
                System.out.println("Security exception, could not load image: " + s1);
            }
        } else if (s2.startsWith("printasbitmap")) {
            theChart.setPrintAsBitmap(s1 != null && s1.trim().toLowerCase().equals("true"));
        } else if (s2.equals("floatingonlegendoff")) {
            // The floating label stays on unless the value is "true".
            theChart.setFloatingOnLegendOn(s1 == null || !s1.trim().equalsIgnoreCase("true"));
        } else {
            System.out.println("Invalid parameter name: " + s2);
        }
    }

    /**
     * Overlay applets read every parameter through their parent. Without an applet stub,
     * super.getParameter throws NullPointerException, which is turned into null here.
     */
    public String getParameter(String s) {
        String s1 = null;
        if (parentApplet != null)
            s1 = parentApplet.getParameter(s);
        else
            try {
                s1 = super.getParameter(s);
            } catch (NullPointerException _ex) {
                s1 = null;
            }
        return s1;
    }

    /**
     * A self-reference is stored as null, because getParameter would otherwise call itself without
     * end.
     */
    public void setParentApplet(Applet applet) {
        if (applet == this)
            applet = null;
        parentApplet = applet;
    }

    public String getParameterPrefix() {
        return parameterPrefix;
    }

    public void setParameterPrefix(String s) {
        parameterPrefix = s != null ? s : "";
    }

    /**
     * Passing flag true forces even absent parameters through setParameter, and a null value
     * resets that range. rangeStep is applied before range and lowerRange because their blank
     * cases read the step stored in rangeSteps.
     */
    protected void setRangeParameters(boolean flag) {
        if (hasValueOr(parameterPrefix + "rangeStep", flag))
            setParameter("rangeStep", getParameter(parameterPrefix + "rangeStep"));
        if (hasValueOr(parameterPrefix + "range", flag))
            setParameter("range", getParameter(parameterPrefix + "range"));
        if (hasValueOr(parameterPrefix + "lowerRange", flag))
            setParameter("lowerRange", getParameter(parameterPrefix + "lowerRange"));
        setParameter("rangeOn_2", getParameter(parameterPrefix + "rangeOn_2"));
        if (hasValueOr(parameterPrefix + "rangeStep_2", flag))
            setParameter("rangeStep_2", getParameter(parameterPrefix + "rangeStep_2"));
        if (hasValueOr(parameterPrefix + "range_2", flag))
            setParameter("range_2", getParameter(parameterPrefix + "range_2"));
        if (hasValueOr(parameterPrefix + "lowerRange_2", flag))
            setParameter("lowerRange_2", getParameter(parameterPrefix + "lowerRange_2"));
        copyParameter("rangeAdjusterOn", getParameter(parameterPrefix + "rangeAdjusterOn"));
        copyParameter("rangeAdjusterOn_2", getParameter(parameterPrefix + "rangeAdjusterOn_2"));
    }

    /**
     * A new refresh thread is started on every start(). stop() ends it.
     */
    public void start() {
        if (refreshTime > 0) {
            refreshThread = new Thread(this);
            refreshThread.start();
        }
    }

    public void stop() {
        if (refreshThread != null) {
            refreshThread.stop();
            refreshThread = null;
        }
    }

    public Chart theChart;
    protected String labelDelimiter = ",";
    protected Vector overlayChartApplets;
    private String parameterPrefix;
    private Hashtable urls;
    private Hashtable urlTargets;
    private Hashtable targetValueLines;
    /**
     * The cursors are shared by all instances and reassigned by every reset().
     */
    private static Cursor handCursor;
    private static Cursor defaultCursor;
    /**
     * Two selections of the same sample closer together than this count as a repeat.
     */
    private static final int CLICK_INTERVAL_MS = 350;
    private int lastIndex;
    private int lastSeries;
    private long lastClickTime;
    private Thread refreshThread;
    private int refreshTime;
    private Applet parentApplet;
    /**
     * Index 0 is the first range and index 1 is "_2". -1 marks a range with no step.
     */
    private double rangeSteps[];
}
