package cn.com.selmenex.chart;

import cn.com.selmenex.chart.jpeg.JpegEncoder;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Servlet that creates chart images. The chart type (bar, line or pie) and 
 * data are given as request parameters, and the chart is returned as a JPEG image.
 * <p>
 * URL: http://localhost/servlets/cn.com.selmenex.chart.ChartServlet?chart=bar&width=100&height=300&seriesCount=2&sampleCount=2&sampleValues=32,22&barChartGrouping=0
 */
public class ChartServlet extends GenericServlet
{
    protected PieChartApplet pieChart;
    protected LineChartApplet lineChart;
    protected BarChartApplet barChart;
    /** The request being served; the applets read it as their <param> values. */
    private ServletRequest request;

    /**
     * Returns true to disable the watermark.
     */
    private final boolean watermarkDisabled()
    {
        return true;
    }

    /**
     * Writes the image to the output stream. Should return an appropriate mime type
     */
    public String encodeChartImage(Image image, OutputStream out) throws IOException
    {
        if (image != null && out != null)
        {
            new JpegEncoder(image, 75, out).Compress();
            out.flush();
        }
        return "image/jpeg";
    }

    /**
     * Parses a comma separated string of double values, and returns them in an array. 
     * Returns null if value is null or empty
     */
    protected static Double[] getDoubleValues(String value)
    {
        Double[] values = null;
        if (value == null || value.equals(""))
        {
            return values;
        }

        StringTokenizer tokenizer = new StringTokenizer(value, ",");
        values = new Double[tokenizer.countTokens()];
        for (int i = 0; i < values.length; i++)
        {
            try
            {
                values[i] = new Double(tokenizer.nextToken());
            }
            catch (NumberFormatException nfe)
            {
            }
        }
        return values;
    }

    public void init(ServletConfig config)
    {
        try
        {
            super.init(config);
        }
        catch (ServletException se)
        {
        }

        barChart = new BarChartApplet();
        lineChart = new LineChartApplet();
        pieChart = new PieChartApplet();

        // Overlay applets read their overlay_x parameters through the applet, so each applet
        // gets a stub that serves the request parameters, matched without regard to case as a
        // browser matches <param> names.
        AppletStub stub = new AppletStub()
        {
            public String getParameter(String name)
            {
                for (Enumeration e = request == null ? null : request.getParameterNames(); e != null && e.hasMoreElements();)
                {
                    String key = (String) e.nextElement();
                    if (key.equalsIgnoreCase(name))
                        return request.getParameter(key);
                }
                return null;
            }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public AppletContext getAppletContext() { return null; }
            public boolean isActive() { return true; }
            public void appletResize(int width, int height) { }
        };
        barChart.setStub(stub);
        lineChart.setStub(stub);
        pieChart.setStub(stub);

        barChart.init();
        lineChart.init();
        pieChart.init();
    }

    /**
     * Services this servlet. Reads out the request parameters and instantiates the correct 
     * chart type, and passes the parameters to it. Then it encodes the chart, 
     * finally writing the image to the output stream.
     */
    public synchronized void service(ServletRequest req, ServletResponse res) throws ServletException, IOException
    {

        ChartApplet chart = null;
        request = req;

        String chartType = req.getParameter("chart");
        if (chartType == null)
        {
            chartType = "bar"; // default type
        }

        if (chartType.equals("bar"))
        {
            chart = barChart;
        }
        else if (chartType.equals("line"))
        {
            chart = lineChart;
        }
        else if (chartType.equals("pie"))
        {
            chart = pieChart;
        }

        if (chart == null)
        { // return if invalid chart
            return;
        }

        // set size and reset
        chart.theChart.setSize(300, 200);
        chart.reset();

        // parse and set seriesCount
        chart.setParameter("seriesCount", req.getParameter("seriesCount"));

        // parse and set sampleCount
        String tmp = req.getParameter("sampleCount"); // check if sampleCount is set, if not set it by examining the sampleValues
        if (tmp == null || tmp.trim().length() == 0)
        {
            Double[] values = getDoubleValues(req.getParameter("sampleValues"));
            int sampleCount = values == null ? 0 : values.length;
            int seriesCount = chart.theChart.getSeriesCount();
            for (int i = 0; i < seriesCount; i++)
            {
                values = getDoubleValues(req.getParameter("sampleValues_" + i));
                sampleCount = values == null ? sampleCount : Math.max(sampleCount, values.length);
            }
            chart.setParameter("sampleCount", String.valueOf(sampleCount));
        }
        else
        {
            chart.setParameter("sampleCount", tmp);
        }

        // traverse and set other parameters
        for (Enumeration enumer = req.getParameterNames(); enumer.hasMoreElements();)
        {
            String key = (String) enumer.nextElement();
            String val = req.getParameter(key);
            chart.setParameter(key, val);
        }

        // set the 2 range axis' parameters.
        chart.setParameter("rangeStep", req.getParameter("rangeStep"));
        chart.setParameter("range", req.getParameter("range"));
        chart.setParameter("lowerRange", req.getParameter("lowerRange"));
        chart.setParameter("rangeStep_2", req.getParameter("rangeStep_2"));
        chart.setParameter("range_2", req.getParameter("range_2"));
        chart.setParameter("lowerRange_2", req.getParameter("lowerRange_2"));

        //encode chart image
        Dimension size = chart.theChart.getSize();
        Image image = chart.theChart.getImage(size.width, size.height);
        if (!watermarkDisabled())
        {
            Graphics g = image.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0, size.height - 8, size.width, 8);
            g.setColor(Color.gray);
            g.setFont(new Font("Arial", Font.PLAIN, 9));
            g.drawString("www.chartmaker.example www.chartmaker.example www.chartmaker.example www.chartmaker.example www.chartmaker.example", 0,
                    size.height - 2);
        }
        // encoded first, so the content type can be set before the response is committed
        java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
        String contentType = encodeChartImage(image, buffer);

        if (contentType != null && contentType.length() > 0)
        {
            res.setContentType(contentType);
        }
        else
        { // fall back to a generic content type
            res.setContentType("image");
        }
        buffer.writeTo(res.getOutputStream());
    }
}
