/*
 * Connects a PieChart to the applet's HTML parameters. createChart builds the chart object by
 * reflection. init reads each pie-specific parameter under the applet's prefix and forwards only
 * those present to setParameter, which checks, clamps or defaults each value before calling the
 * matching chart setter. Names it does not recognise are lowercased and passed to the superclass.
 * The chart field holds the same object as the inherited theChart, and every branch of
 * setParameter uses it, so it must be assigned before any parameter is applied.
 */
package cn.com.selmenex.chart;

public class PieChartApplet extends ChartApplet {

    /**
     * Typed view of the inherited theChart, assigned at the start of init; setParameter
     * dereferences it without a null check.
     */
    public PieChart chart;

    /* 
     * Sets an optional parameter only if a value was given for it.
     */
    private void setOptionalParameter(String name, String value) {
        String val = value;
        // A parameter the page omits arrives as null, so an absent option keeps whatever the chart
        // already holds instead of being reset to setParameter's default.
        if (val != null) {
            setParameter(name, val);
        }
    }

    /*
     * Creates the pie chart instance from the given class name, falling back to a
     * plain PieChart if the name is empty or the class can not be used.
     */
    protected Chart createChart(String javaClass) {
        String chartClass = javaClass;
        // Null and the empty string both select the default PieChart class.
        if (chartClass == null || chartClass.equals("")) {
            chartClass = "cn.com.selmenex.chart.PieChart";
        }
        try {
            // Class.newInstance needs an accessible no-argument constructor, and the cast below
            // throws ClassCastException when the loaded class is not a PieChart.
            Class chartCl = Class.forName(chartClass);
            PieChart chart = (PieChart) chartCl.newInstance();
            return chart;
        } catch (ClassNotFoundException ex) {
            System.out.println("Class not found: " + chartClass);
        } catch (InstantiationException ex) {
            System.out.println("Could not create an instance of teh class: " + chartClass);
        } catch (IllegalAccessException ex) {
            System.out.println("Illegal access, could not create an instance of class: " + chartClass);
        } catch (ClassCastException ex) {
            System.out.println("The class " + chartClass + ", does not extend from " +
                    "com.objectplanet.chart.PieChart");
        }
        // Reached after any of the caught failures, each reported on standard output, so a bad
        // class name still yields a default chart.
        return new PieChart();
    }

    /* 
     * Initializes the applet.
     */
    public void init() {
        // Assigned before super.init() because every setParameter branch here dereferences chart.
        chart = (PieChart) theChart;
        super.init();

        // Read and set the optional parameters given by HTML.
        String p = getParameterPrefix();
        // Each value is null when the page omits it; the prefix p is used for the lookup but is
        // not part of the name passed on to setParameter.
        String angle = getParameter(p + "angle"),
                depth = getParameter(p + "depth"),
                seriesLabelsOn = getParameter(p + "seriesLabelsOn"),
                seriesLabelStyle = getParameter(p + "seriesLabelStyle"),
                sampleLabelsOn = getParameter(p + "sampleLabelsOn"),
                sampleLabelStyle = getParameter(p + "sampleLabelStyle"),
                valueLabelsOn = getParameter(p + "valueLabelsOn"),
                valueLabelStyle = getParameter(p + "valueLabelStyle"),
                percentLabelsOn = getParameter(p + "percentLabelsOn"),
                percentLabelStyle = getParameter(p + "percentLabelStyle"),
                pieLabelsOn = getParameter(p + "pieLabelsOn"),
                percentDecimalCount = getParameter(p + "percentDecimalCount"),
                sliceSeperatorOn = getParameter(p + "sliceSeperatorOn"),
                sliceSeperatorColor = getParameter(p + "sliceSeperatorColor"),
                selectionStyle = getParameter(p + "selectionStyle"),
                pieLabelFont = getParameter(p + "pieLabelFont"),
                insideLabelFont = getParameter(p + "insideLabelFont"),
                detachedDistance = getParameter(p + "detachedDistance"),
                detachedSlices = getParameter(p + "detachedSlices");
        setOptionalParameter("angle", angle);
        setOptionalParameter("depth", depth);
        setOptionalParameter("seriesLabelsOn", seriesLabelsOn);
        setOptionalParameter("seriesLabelStyle", seriesLabelStyle);
        setOptionalParameter("sampleLabelsOn", sampleLabelsOn);
        setOptionalParameter("sampleLabelStyle", sampleLabelStyle);
        setOptionalParameter("valueLabelsOn", valueLabelsOn);
        setOptionalParameter("valueLabelStyle", valueLabelStyle);
        setOptionalParameter("percentLabelsOn", percentLabelsOn);
        setOptionalParameter("percentLabelStyle", percentLabelStyle);
        setOptionalParameter("pieLabelsOn", pieLabelsOn);
        setOptionalParameter("percentDecimalCount", percentDecimalCount);
        setOptionalParameter("sliceSeperatorOn", sliceSeperatorOn);
        setOptionalParameter("sliceSeperatorColor", sliceSeperatorColor);
        setOptionalParameter("selectionStyle", selectionStyle);
        setOptionalParameter("pieLabelFont", pieLabelFont);
        setOptionalParameter("insideLabelFont", insideLabelFont);
        // detachedDistance is applied before detachedSlices because the slice handling reads
        // getDetachedDistance to decide how far to move each listed slice.
        setOptionalParameter("detachedDistance", detachedDistance);

        setOptionalParameter("detachedSlices", detachedSlices);

        // With one series the loop runs once and checks detachedSlices_0; otherwise it checks
        // detachedSlices_N for every sample index N, e.g. three samples means detachedSlices_0 to
        // detachedSlices_2.
        int seriesCount = chart.getSeriesCount() == 1 ? 1 : chart.getSampleCount();
        for (int i = 0; i < seriesCount; i++) {
            String detSlices = getParameter(p + "detachedSlices_" + i);
            if (detSlices != null) setOptionalParameter("detachedSlices_" + i, detSlices);
        }

        // Unlike the options above, the overlay names are forwarded with the prefix still
        // attached.
        setOptionalParameter(p + "overlay", getParameter(p + "overlay"));
        // Numbering starts at 1 when a plain overlay parameter exists and at 0 otherwise, and
        // stops at the first gap, so overlay, overlay1 and overlay3 forward only overlay and
        // overlay1.
        int i = (getParameter(p + "overlay") == null ? 0 : 1);
        String param = getParameter(p + "overlay" + i);
        while (param != null) {
            setOptionalParameter(p + "overlay" + i, getParameter(p + "overlay" + i));
            i++;
            param = getParameter(p + "overlay" + i);
        }

        // Turn automatic repaint on.
        chart.setAutomaticRepaintOn(true);
    }

    /*
     * Tells the pie chart instance to update it self.
     */
    protected void refresh() {
        chart.repaint();
    }

    // Handle the optional parameters. 
    public void setParameter(String name, String value) {
        if (name == null) return;
        // Lowercasing makes name matching case-insensitive, and the lowercased name is what
        // reaches the superclass.
        String pn = name.toLowerCase();
        if (pn.equals("angle")) {
            if (value != null && value.trim().length() > 0) {
                try {
                    int angle = Integer.parseInt(value);
                    // Angles are clamped to 10..80, e.g. 95 becomes 80 and 5 becomes 10; blank or
                    // unparsable text gives 20, and parseInt does not trim, so " 30" counts as
                    // invalid.
                    chart.setAngle(Math.min(80, Math.max(10, angle)));
                } catch (NumberFormatException ex) {
                    System.out.println("Invalid angle: " + value);
                    chart.setAngle(20);
                }
            } else {
                chart.setAngle(20);
            }
        } else if (pn.equals("depth")) {
            if (value != null && value.trim().length() > 0) {
                try {
                    float depth = new Float(value).floatValue();
                    // Depth is clamped to 0.0..1.0, e.g. 1.5 becomes 1.0; blank or unparsable text
                    // gives 0.4.
                    chart.setDepth(Math.min(1.0f, Math.max(0.0f, depth)));
                } catch (NumberFormatException ex) {
                    System.out.println("Invalid depth: " + value);
                    chart.setDepth(0.4f);
                }
            } else {
                chart.setDepth(0.4f);
            }
        } else if (pn.equals("serieslabelson")) {
            // Only the text true, in any letter case, switches labels on; null, padded or any
            // other text switches them off.
            chart.setSeriesLabelsOn(value != null && value.toLowerCase().equals("true"));
        } else if (pn.equals("serieslabelstyle")) {
            // label styles: 0 = default, 1 = inside, 2 = outside
            chart.setSeriesLabelStyle(0);
            // The style is reset to 0 first, so an unrecognised word leaves the default rather
            // than the previous style; matching trims and ignores case.
            if (value != null && value.trim().length() > 0) {
                if (value.trim().toLowerCase().equals("inside"))
                    chart.setSeriesLabelStyle(1);
                else if (value.trim().toLowerCase().equals("outside"))
                    chart.setSeriesLabelStyle(2);
            }
        } else if (pn.equals("samplelabelson")) {
            chart.setSampleLabelsOn(value != null && value.toLowerCase().equals("true"));
        } else if (pn.equals("samplelabelstyle")) {
            // Same reset-then-match mapping as the series label style.
            chart.setSampleLabelStyle(0);
            if (value != null && value.trim().length() > 0) {
                if (value.trim().toLowerCase().equals("inside"))
                    chart.setSampleLabelStyle(1);
                else if (value.trim().toLowerCase().equals("outside"))
                    chart.setSampleLabelStyle(2);
            }
        } else if (pn.equals("valuelabelson")) {
            chart.setValueLabelsOn(value != null && value.toLowerCase().equals("true"));
        } else if (pn.equals("valuelabelstyle")) {
            chart.setValueLabelStyle(0);
            if (value != null && value.trim().length() > 0) {
                if (value.trim().toLowerCase().equals("inside"))
                    chart.setValueLabelStyle(1);
                else if (value.trim().toLowerCase().equals("outside"))
                    chart.setValueLabelStyle(2);
            }
        } else if (pn.equals("percentlabelson")) {
            chart.setPercentLabelsOn(value != null && value.toLowerCase().equals("true"));
        } else if (pn.equals("percentlabelstyle")) {
            chart.setPercentLabelStyle(0);
            if (value != null && value.trim().length() > 0) {
                if (value.trim().toLowerCase().equals("inside"))
                    chart.setPercentLabelStyle(1);
                else if (value.trim().toLowerCase().equals("outside"))
                    chart.setPercentLabelStyle(2);
            }
        } else if (pn.equals("pielabelson")) {
            chart.setPieLabelsOn(value != null && value.toLowerCase().equals("true"));
        } else if (pn.equals("percentdecimalcount")) {
            if (value != null && value.trim().length() > 0) {
                try {
                    // The count is passed on without clamping; blank or unparsable text gives 0.
                    int count = Integer.parseInt(value);
                    chart.setPercentDecimalCount(count);
                } catch (NumberFormatException ex) {
                    System.out.println("Invalid percentDecimalCount: " + value);
                    chart.setPercentDecimalCount(0);
                }
            } else {
                chart.setPercentDecimalCount(0);
            }
        } else if (pn.equals("sliceseperatoron")) {
            chart.setSliceSeperatorOn(value != null && value.toLowerCase().equals("true"));
        } else if (pn.equals("sliceseperatorcolor")) {
            // A missing or empty value sets the separator color to null; other text is converted
            // by the inherited createColor.
            if (value != null && value.length() > 0)
                chart.setSliceSeperatorColor(createColor(value));
            else
                chart.setSliceSeperatorColor(null);
        } else if (pn.equals("selectionstyle")) {
            // selection styles: 0 = none, 1 = circle, 2 = detached
            int style = 0;
            if (value != null) {
                // Unlike the label styles, these words match exactly, so Circle or a padded value
                // gives style 0.
                if (value.equals("circle")) {
                    style = 1;
                } else if (value.equals("detached")) {
                    style = 2;
                }
            }
            chart.setSelectionStyle(style);
        } else if (pn.equals("detacheddistance")) {
            // The default 0.1 is set first so that an unparsable value keeps it; negative
            // distances are raised to 0.0.
            chart.setDetachedDistance(0.1);
            if (value != null && value.length() > 0) {
                try {
                    double dist = new Double(value).doubleValue();
                    chart.setDetachedDistance(Math.max(0.0, dist));
                } catch (NumberFormatException ex) {
                    System.out.println("Invalid detachDistance: " + value);
                }
            }
        } else if (pn.startsWith("detachedslices")) {
            // The bare name maps to index 0, while a suffixed name starts at -1 so that a bad
            // suffix fails the range check below.
            int index = pn.equals("detachedslices") ? 0 : -1;
            try {
                // The first 15 characters are detachedslices_, so detachedslices_3 parses its tail
                // 3 as the sample index.
                if (pn.length() > 15)
                    index = Integer.parseInt(pn.substring(15));
            } catch (NumberFormatException ex) {
                System.out.println("Invalid index in detachedSlices_N parameter: " + pn);
            }
            // Each number is later truncated by intValue, e.g. 2.7 selects index 2.
            Double[] iDouble = ChartApplet.getDoubleValues(value);
            int seriesCount = chart.getSeriesCount(), sampleCount = chart.getSampleCount();
            // With one series every listed number is a sample index and the index from the name is
            // not used.
            if (seriesCount == 1) {
                // reset detached slices to start.
                for (int sample = 0; sample < sampleCount; sample++) {
                    // All samples are cleared first, so slices left out of the list move back into
                    // the pie.
                    chart.setDetachedSlice(0, sample, 0.0);
                }
                if (iDouble != null) {
                    // pick up detached slices.
                    double dist = chart.getDetachedDistance();
                    for (int i = 0; i < iDouble.length; i++) {
                        int sample = (iDouble[i]).intValue();
                        // Out-of-range numbers are skipped, e.g. with four samples the list 1, 7
                        // detaches only sample 1.
                        if (sample >= 0 && sample < sampleCount)
                            chart.setDetachedSlice(0, sample, dist);
                    }
                }
            } else {
                // With several series the name's index picks a sample and the numbers list series;
                // an index outside the samples leaves every slice unchanged.
                if (index >= 0 && index < sampleCount) {
                    for (int series = 0; series < seriesCount; series++) {
                        // Only this sample's column is cleared, so detachedSlices_N values for
                        // other samples keep their effect.
                        chart.setDetachedSlice(series, index, 0.0);
                    }
                    if (iDouble != null) {
                        // pick up detached slices.
                        double dist = chart.getDetachedDistance();
                        for (int i = 0; i < iDouble.length; i++) {
                            int series = (iDouble[i]).intValue();
                            if (series >= 0 && series < seriesCount)
                                chart.setDetachedSlice(series, index, dist);
                        }
                    }
                }
            }
        } else {
            // Let my superclass take care of it. 
            super.setParameter(pn, value);
        }
    }

}
