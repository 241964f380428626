package cn.com.selmenex.chart;

import java.util.StringTokenizer;

public class LineChartApplet extends ChartApplet
{
    /**
     * The line chart shown in the applet.
     */
    public LineChart chart;

    /**
     * Sets parameter only if value is not null.
     */
    private void setParameterIfNotNull(String param, String value)
    {
        if (value != null)
        {
            setParameter(param, value);
        }
    }

    /**
     * Parses the highlight styles specified
     */
    private int[] parseHighlightStyles(String value)
    {
        int[] styles = null;
        if (value != null)
        {
            StringTokenizer tokenizer = new StringTokenizer(value, ",");
            styles = new int[tokenizer.countTokens()];
            for (int i = 0; i < styles.length; i++)
            {
                String style = tokenizer.nextToken().trim().toLowerCase();
                if (style.equals("circle")) styles[i] = 0;
                else if (style.equals("circle_opaque")) styles[i] = 1;
                else if (style.equals("circle_filled")) styles[i] = 2;
                else if (style.equals("square")) styles[i] = 3;
                else if (style.equals("square_opaque")) styles[i] = 4;
                else if (style.equals("square_filled")) styles[i] = 5;
                else if (style.equals("diamond")) styles[i] = 6;
                else if (style.equals("diamond_opaque")) styles[i] = 7;
                else if (style.equals("diamond_filled")) styles[i] = 8;
                else
                {
                    styles[i] = 0;
                    System.out.println("Invalid sampleHighlightStyle: " + style);
                }
            }
        }
        return styles;
    }

    /**
     * Parses the 'value1, value2,...valueN' boolean string, of true, false and no argument values.
     * If argument equals 'true', value is set to true, otherwise to false.
     */
    private boolean[] parseBooleans(String value)
    {
        boolean[] values = null;
        if (value != null)
        {
            StringTokenizer tokenizer = new StringTokenizer(value, ",");
            values = new boolean[tokenizer.countTokens()];
            for (int i = 0; i < values.length; i++)
            {
                values[i] = tokenizer.nextToken().trim().toLowerCase().equals("true");
            }
        }
        return values;
    }

    /**
     * Creates the chart. Parameter className specifies the class name 
     * of the class to create. A pre-defined default is used if value is 
     * null or the empty String.
     */
    protected Chart createChart(String className)
    {
        if (className == null || className.equals(""))
        {
            className = "cn.com.selmenex.chart.LineChart";
        }
        Chart chart = null;
        try
        {
            chart = (LineChart) Class.forName(className).newInstance();
            chart.setRange(0, 100.0);
        }
        catch (ClassNotFoundException e)
        {
            System.out.println("Class not found: " + className);
        }
        catch (InstantiationException e)
        {
            System.out.println("Could not create an instance of the class: " + className);
        }
        catch (IllegalAccessException e)
        {
            System.out.println("Illegal access, could not create an instance of class: " + className);
        }
        catch (ClassCastException e)
        {
            System.out.println("The class " + className + ", does not extend from com.objectplanet.chart.LineChart");
        }
        if (chart == null)
        {
            return new LineChart(1, 1, 100.0);
        }
        return chart;
    }

    public void init()
    {
        chart = (LineChart) theChart;
        super.init();
        String prefix = getParameterPrefix();

        setParameterIfNotNull("valueLabelFont", getParameter(prefix + "valueLabelFont"));
        setParameterIfNotNull("valueLabelStyle", getParameter(prefix + "valueLabelStyle"));
        setParameterIfNotNull("sampleDecimalCount", getParameter(prefix + "sampleDecimalCount"));
        setParameterIfNotNull("sampleLabelsOn", getParameter(prefix + "sampleLabelsOn"));
        setParameterIfNotNull("sampleLabelStyle", getParameter(prefix + "sampleLabelStyle"));
        setParameterIfNotNull("sampleLabelFont", getParameter(prefix + "sampleLabelFont"));
        setParameterIfNotNull("seriesLabelsOn", getParameter(prefix + "seriesLabelsOn"));
        setParameterIfNotNull("seriesLabels", getParameter(prefix + "seriesLabels"));
        setParameterIfNotNull("autoLabelSpacingOn", getParameter(prefix + "autoLabelSpacingOn"));
        setParameterIfNotNull("seriesLineOff", getParameter(prefix + "seriesLineOff"));
        setParameterIfNotNull("connectedLinesOn", getParameter(prefix + "connectedLinesOn"));
        setParameterIfNotNull("lineWidth", getParameter(prefix + "lineWidth"));
        setParameterIfNotNull("stackedOn", getParameter(prefix + "stackedOn"));
        setParameterIfNotNull("sampleHighlightOn", getParameter(prefix + "sampleHighlightOn"));
        setParameterIfNotNull("sampleHighlightStyle", getParameter(prefix + "sampleHighlightStyle"));
        setParameterIfNotNull("sampleHighlightSize", getParameter(prefix + "sampleHighlightSize"));
        setParameterIfNotNull("sampleScrollerOn", getParameter(prefix + "sampleScrollerOn"));
        String tmp = getParameter(prefix + "overlay");
        setParameterIfNotNull(prefix + "overlay", getParameter(prefix + "overlay"));

        // add overlay charts
        int index = tmp == null ? 0 : 1;
        while (getParameter(prefix + "overlay" + index) != null)
        {
            setParameterIfNotNull(prefix + "overlay" + index, getParameter(prefix + "overlay" + index));
            index++;
        }

        setRangeParameters(true);

        for (int i = 0; i < overlayChartApplets.size(); i++)
        {
            ChartApplet applet = (ChartApplet) overlayChartApplets.elementAt(i);
            if (applet != null)
            {
                applet.setRangeParameters(false);
            }
        }

        chart.setAutomaticRepaintOn(true);
    }

    protected void refresh()
    {
        chart.repaint();
    }

    /**
     * Assign a property. The parameter name is matched case-insensitively.
     * Note that the parameter prefix is not attached to param when it is
     * set explicitly by a call to setParameter().
     */
    public void setParameter(String param, String value)
    {
        if (param == null)
        {
            return;
        }
        param = param.toLowerCase();
        if (param.equals("valuelabelstyle"))
        {
            chart.setValueLabelStyle(0);
            if (value != null)
            {
                if (value.equals("point"))
                    chart.setValueLabelStyle(1);
                else if (value.equals("floating")) chart.setValueLabelStyle(2);
            }
        }
        else if (param.equals("samplelabelson"))
        {
            chart.setSampleLabelsOn(value != null && value.toLowerCase().equals("true"));
        }
        else if (param.equals("samplelabelstyle"))
        {
            chart.setSampleLabelStyle(3);
            if (value != null && value.trim().toLowerCase().equals("floating"))
                chart.setSampleLabelStyle(2);
        }
        else if (param.equals("serieslabelson"))
        {
            chart.setSeriesLabelsOn(value != null && value.toLowerCase().equals("true"));
        }
        else if (param.equals("autolabelspacingon"))
        {
            chart.setAutoLabelSpacingOn(value != null && value.toLowerCase().equals("true"));
        }
        else if (param.equals("serieslineoff"))
        {
            if (value != null && value.trim().toLowerCase().equals("true"))
            {
                chart.setSeriesLineOn(false);
            }
            else
            {
                if (value == null || value.trim().length() <= 0)
                {
                    chart.setSeriesLineOn(true);
                }
                else
                {
                    // value is non-null and has text
                    chart.setSeriesLineOn(true);
                    Double[] series = getDoubleValues(value);
                    int count = chart.getSeriesCount();
                    for (int i = 0; i < series.length; i++)
                    {
                        if (series[i] != null && series[i].intValue() >= 0 && series[i].intValue() < count)
                        {
                            chart.setSeriesLineOn(series[i].intValue(), false);
                        }
                    }
                }
            }
        }
        else if (param.equals("connectedlineson"))
        {
            chart.setConnectedLinesOn(-1, false);
            if (value != null && value.trim().toLowerCase().equals("true"))
            {
                chart.setConnectedLinesOn(-1, true);
            }
            else if (value != null && value.trim().length() > 0)
            {
                Double[] series = getDoubleValues(value);
                int count = chart.getSeriesCount();
                for (int i = 0; i < series.length; i++)
                {
                    if (series[i] != null && series[i].intValue() >= 0 && series[i].intValue() < count)
                    {
                        chart.setConnectedLinesOn(series[i].intValue(), true);
                    }
                }
            }
        }
        else if (param.equals("linewidth"))
        {
            if (value != null && value.trim().length() > 0)
            {
                Double[] values = getDoubleValues(value);
                // set all if only one value present
                if (values.length == 1 && chart.getSeriesCount() > 1)
                    chart.setLineWidth(-1, values[0].intValue());
                else
                    for (int i = 0; i < values.length; i++)
                    {
                        chart.setLineWidth(i, values[i].intValue());
                    }
            }
            else
            {
                // set default to 2
                chart.setLineWidth(-1, 2);
            }
        }
        else if (param.equals("stackedon"))
        {
            chart.setStackedOn(value != null && value.toLowerCase().equals("true"));
        }
        else if (param.equals("samplehighlighton"))
        {
            boolean[] highlightOn = parseBooleans(value);
            int count = chart.getSeriesCount();

            for (int i = 0; i < count; i++)
            {
                // cycle through highlight state values and apply to all series
                if (highlightOn != null && highlightOn.length > 0)
                    chart.setSampleHighlightOn(i, highlightOn[i % highlightOn.length]);
                else
                    // turn off
                    chart.setSampleHighlightOn(i, false);
            }
        }
        else if (param.equals("samplehighlightstyle"))
        {
            int[] styles = parseHighlightStyles(value);
            int sampleHighlightSize;
            int count = chart.getSeriesCount();

            for (int i = 0; i < count; i++)
            {
                // cycle through styles and apply to all series
                sampleHighlightSize = chart.getSampleHighlightSize(i);
                if (styles != null && styles.length > 0)
                    chart.setSampleHighlightStyle(i, styles[i % styles.length], sampleHighlightSize);
                else
                    chart.setSampleHighlightStyle(i, 0, sampleHighlightSize);
            }
        }
        else if (param.equals("samplehighlightsize"))
        {
            int sampleHighlightStyle;
            int count = chart.getSeriesCount();
            Double[] values = getDoubleValues(value);

            for (int i = 0; i < count; i++)
            {
                // cycle through sizes and apply to all series
                sampleHighlightStyle = chart.getSampleHighlightStyle(i);
                if (values != null && values[i % values.length] != null)
                    chart.setSampleHighlightStyle(i, sampleHighlightStyle, values[i % values.length].intValue());
                else
                    chart.setSampleHighlightStyle(i, sampleHighlightStyle, 6);
            }
        }
        else
        {
            super.setParameter(param, value);
        }
    }
}
