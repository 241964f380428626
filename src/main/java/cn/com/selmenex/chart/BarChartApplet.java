/*
 * Configures a bar chart from applet parameters: init reads each bar-specific parameter,
 * optionally under a prefix, and forwards it to setParameter, which maps the text value onto a
 * BarChart setter or hands unknown keys to the parent applet. createChart builds the chart
 * reflectively and falls back to a plain BarChart. init depends on the chart field being assigned
 * before super.init(), and on repaint being switched off during setup. Overlay applets get their
 * range parameters only after the main chart has set its own.
 */
package cn.com.selmenex.chart;

public class BarChartApplet extends ChartApplet
{
    /**
     * Sets the specified parameter if the specified value is not null. A
     * convenience method for internal use.
     *
     * @param key
     *        the parameter key.
     * @param value
     *        the value, the actual value may also be null.
     */
    private void setParameterIfPresent(String key, String value)
    {

        // Skipping null means a parameter absent from the applet leaves the chart's current
        // setting alone; passing null to setParameter would instead reset many settings, for
        // example barWidth to 0.4.
        if (value != null)
        {
            setParameter(key, value);
        }

    }

    /**
     * Creates a chart from the specified chart class name by instantiating
     * the class reflectively. This will return an instance of a BarChart or a
     * class that extends from BarChart.
     *
     * @param className
     *        the class name
     * @return the chart, or a default BarChart, if an error occured while
     *          trying to instantiate the class.
     */
    protected Chart createChart(String className)
    {

        // A null or empty name selects the plain BarChart class.
        if ((className == null) || className.equals(""))
        {
            className = "cn.com.selmenex.chart.BarChart";
        }

        try
        {
            // The cast sits inside the try, so a class that is not a BarChart raises
            // ClassCastException and ends in the fallback. The class needs an accessible
            // no-argument constructor.
            return (BarChart) Class.forName(className).newInstance();
        }
        catch (ClassNotFoundException e)
        {
            System.out.println("Class not found: " + className);
        }
        catch (InstantiationException e)
        {
            System.out.println("Could not create an instance of teh class: " + className);
        }
        catch (IllegalAccessException e)
        {
            System.out.println("Illegal access, could not create an instance of class: " + className);
        }
        catch (ClassCastException e)
        {
            System.out.println("The class " + className + ", does not extend from com.objectplanet.chart.LineChart");
        }

        // Reached only after a caught failure, so the method never returns null.
        return new BarChart();

    }

    /**
     * Overrides the Applet.init() method.
     */
    public void init()
    {

        // Assigned before super.init() so that any setParameter call reaching this class finds a
        // non-null chart; while chart is null, setParameter returns without doing anything.
        chart = (BarChart) theChart;

        super.init();

        // Every applet parameter name below is this prefix followed by the bare key.
        String prefix = getParameterPrefix();

        // Turn automatic repaint off while we are setting stuff up.
        //

        chart.setAutomaticRepaintOn(false);

        setParameterIfPresent("sampleValues", getParameter(prefix + "sampleValues"));

        setParameterIfPresent("barLabelsOn", getParameter(prefix + "barLabelsOn"));
        setParameterIfPresent("barLabelStyle", getParameter(prefix + "barLabelStyle"));
        setParameterIfPresent("valueLabelStyle", getParameter(prefix + "valueLabelStyle"));
        setParameterIfPresent("autoLabelSpacingOn", getParameter(prefix + "autoLabelSpacingOn"));
        setParameterIfPresent("multiColorOn", getParameter(prefix + "multiColorOn"));
        setParameterIfPresent("multiSeriesOn", getParameter(prefix + "multiSeriesOn"));
        setParameterIfPresent("barOutlineOff", getParameter(prefix + "barOutlineOff"));
        setParameterIfPresent("barOutlineColor", getParameter(prefix + "barOutlineColor"));

        setParameterIfPresent("barAlignment", getParameter(prefix + "barAlignment"));
        setParameterIfPresent("barType", getParameter(prefix + "barType"));
        setParameterIfPresent("barWidth", getParameter(prefix + "barWidth"));
        setParameterIfPresent("barLabelFont", getParameter(prefix + "barLabelFont"));
        setParameterIfPresent("valueLabelFont", getParameter(prefix + "valueLabelFont"));
        setParameterIfPresent("barLabels", getParameter(prefix + "barLabels"));
        setParameterIfPresent("sampleScrollerOn", getParameter(prefix + "sampleScrollerOn"));

        // Overlay parameters are counted in one of two ways. If a bare "overlay" parameter exists,
        // numbering continues from 1; if not, it starts at 0.
        int oCount = 0;

        String val = getParameter(prefix + "overlay");

        setParameterIfPresent(prefix + "overlay", getParameter(prefix + "overlay"));

        if (val == null)
        {
            oCount = 0;
        }
        else
        {
            oCount = 1;
        }

        // The loop forwards consecutive numbered overlays and stops at the first gap. With
        // overlay, overlay1 and overlay2 defined, all three are forwarded and overlay3 ends the
        // loop; overlay4 would then be ignored.
        val = getParameter(prefix + "overlay" + oCount);

        while (val != null)
        {
            setParameterIfPresent(prefix + "overlay" + oCount,
                                  getParameter(prefix + "overlay" + oCount));

            oCount++;
            val = getParameter(prefix + "overlay" + oCount);
        }

        // The main chart takes the range parameters first, with true; each overlay applet then
        // takes them with false.
        setRangeParameters(true);

        for (int i = 0; i < overlayChartApplets.size(); i++)
        {
            ChartApplet ca = (ChartApplet) overlayChartApplets.elementAt(i);

            // Null entries in the overlay list are skipped.
            if (ca != null)
            {
                ca.setRangeParameters(false);
            }
        }

        // Turn automatic repaint on again.
        //

        chart.setAutomaticRepaintOn(true);

    }

    /**
     * Repaints the chart.
     */
    protected void refresh()
    {
        chart.repaint();
    }

    /**
     * Sets the specified parameter. If the specified parameter is recognized by
     * the applet, a corresponding setting of the chart is performed, else the
     * method is delegated to the parent's setParameter() method.
     *
     * @param key
     *        the parameter key.
     * @param value
     *        the value, the actual value may also be null.
     */
    public void setParameter(String key, String value)
    {

        // A null key, or a chart not yet created, makes the call a no-op.
        if ((key == null) || (chart == null))
        {
            return;
        }

        // Keys are lowercased, so callers may use any capitalisation, such as "barLabelsOn".
        key = key.toLowerCase();

        if (key.equals("barlabels"))
        {

            // A null or empty value clears the labels rather than keeping the old ones.
            if ((value != null) && (value.length() > 0))
            {

                String[] sval = getStringValues(ChartApplet._$1(value));

                chart.setBarLabels(sval);

            }
            else
            {
                chart.setBarLabels(null);
            }

        }
        else if (key.equals("barlabelson"))
        {
            chart.setBarLabelsOn((value != null) && value.toLowerCase().equals("true"));

        }
        else if (key.equals("barlabelstyle"))
        {

            // The value is trimmed and compared case-insensitively. "floating" maps to style 1 and
            // "below_and_floating" to 2; anything else, including null, maps to 0.
            if ((value != null) && value.trim().toLowerCase().equals("floating"))
            {
                chart.setBarLabelStyle(1);

            }
            else if ((value != null) && value.trim().toLowerCase().equals("below_and_floating"))
            {
                chart.setBarLabelStyle(2);

            }
            else
            {
                chart.setBarLabelStyle(0);
            }

        }
        else if (key.equals("valuelabelstyle"))
        {

            // In the same way, "inside" maps to 1 and "floating" to 2; any other value maps to 0.
            if ((value != null) && value.trim().toLowerCase().equals("inside"))
            {
                chart.setValueLabelStyle(1);

            }
            else if ((value != null) && value.trim().toLowerCase().equals("floating"))
            {
                chart.setValueLabelStyle(2);

            }
            else
            {
                chart.setValueLabelStyle(0);
            }

        }
        else if (key.equals("autolabelspacingon"))
        {
            chart.setAutoLabelSpacingOn((value != null) && value.trim().toLowerCase().equals("true"));

        }
        else if (key.equals("multicoloron"))
        {
            chart.setMultiColorOn((value != null) &&
                                  value.trim().toLowerCase().equals("true"));

        }
        else if (key.equals("multiserieson"))
        {
            chart.setMultiSeriesOn((value != null) &&
                                   value.trim().toLowerCase().equals("true"));

        }
        else if (key.equals("baroutlineoff"))
        {
            // The flag is inverted: outlines stay on unless the value is exactly "true". A null
            // value therefore turns them on.
            chart.setBarOutlineOn((value == null) || !value.trim().toLowerCase().equals("true"));

        }
        else if (key.startsWith("baroutlinecolor"))
        {

            // The colour is cleared first, so a null value leaves no outline colour.
            chart.setBarOutlineColor(null);

            if (value != null)
            {
                chart.setBarOutlineColor(ChartApplet.createColor(value));
            }
        }
        else if (key.equals("baralignment"))
        {

            // Only "horizontal" selects alignment 0; every other value, null included, selects 1.
            if ((value != null) && value.trim().toLowerCase().equals("horizontal"))
            {
                chart.setBarAlignment(0);

            }
            else
            {
                chart.setBarAlignment(1);
            }

        }
        else if (key.equals("bartype"))
        {

            // Only "stacked" selects type 1; otherwise type 0.
            if ((value != null) && value.trim().toLowerCase().equals("stacked"))
            {
                chart.setBarType(1);

            }
            else
            {
                chart.setBarType(0);
            }

        }
        else if (key.equals("barwidth"))
        {

            try
            {

                // For example, "0.6" sets a width of 0.6. A blank value and a non-numeric one such
                // as "wide" both end at the 0.4 default, and the non-numeric one also prints a
                // message.
                if ((value != null) && (value.trim().length() > 0))
                {
                    chart.setBarWidth(new Double(value.trim()).doubleValue());

                }
                else
                {
                    chart.setBarWidth(0.4);
                }

            }
            catch (NumberFormatException e)
            {
                System.out.println("Invalid barWidth: " + value);
                chart.setBarWidth(0.4);
            }

        }
        else
        {
            // Unrecognised keys reach the parent already lowercased.
            super.setParameter(key, value);
        }

    }

    /**
     * The same object as theChart, held as a BarChart so the bar-specific setters can be called
     * without casting.
     */
    public BarChart chart;
}
