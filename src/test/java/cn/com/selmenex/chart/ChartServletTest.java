package cn.com.selmenex.chart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

import cn.com.selmenex.WebAppHarness;
import cn.com.selmenex.report.run.Engine;
import cn.com.selmenex.report.run.Env;
import cn.com.selmenex.report.run.Report;
import cn.com.selmenex.report.run.ReportDefine;
import cn.com.selmenex.util.CellNo;

/**
 * Charts as JPEG images: through ChartServlet over HTTP, and from a report cell with =chart(...).
 * The images are decoded again and the bars, lines and slices of the given colours are looked for
 * where their values put them. Needs an X display (run under xvfb-run).
 */
public class ChartServletTest {

  private static final String SERVLET = "/servlets/cn.com.selmenex.chart.ChartServlet?";

  /** Bounds and pixel count of the pixels near one colour: 0 red, 1 green, 2 blue. */
  private static int[] find(BufferedImage img, int colour) {
    int[] r = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1, 0}; // minX, minY, maxX, maxY, count
    for (int y = 0; y < img.getHeight(); y++)
      for (int x = 0; x < img.getWidth(); x++) {
        int p = img.getRGB(x, y);
        int[] c = {(p >> 16) & 255, (p >> 8) & 255, p & 255};
        if (c[colour] > 180 && c[(colour + 1) % 3] < 70 && c[(colour + 2) % 3] < 70) {
          r[0] = Math.min(r[0], x);
          r[1] = Math.min(r[1], y);
          r[2] = Math.max(r[2], x);
          r[3] = Math.max(r[3], y);
          r[4]++;
        }
      }
    return r;
  }

  /** Topmost y of a colour in column x. */
  private static int topIn(BufferedImage img, int x, int colour) {
    for (int y = 0; y < img.getHeight(); y++) {
      int p = img.getRGB(x, y);
      int[] c = {(p >> 16) & 255, (p >> 8) & 255, p & 255};
      if (c[colour] > 180 && c[(colour + 1) % 3] < 70 && c[(colour + 2) % 3] < 70)
        return y;
    }
    return -1;
  }

  /** Number of near-black (text) pixels. */
  private static int darkPixels(BufferedImage img) {
    int n = 0;
    for (int y = 0; y < img.getHeight(); y++)
      for (int x = 0; x < img.getWidth(); x++) {
        int p = img.getRGB(x, y);
        if (((p >> 16) & 255) < 80 && ((p >> 8) & 255) < 80 && (p & 255) < 80) n++;
      }
    return n;
  }

  private static BufferedImage chart(String query, int width, int height) throws Exception {
    WebAppHarness.Response r = WebAppHarness.get().get(SERVLET + query);
    assertEquals(200, r.status);
    assertEquals("image/jpeg", r.contentType);
    BufferedImage img = ImageIO.read(new ByteArrayInputStream(r.body));
    assertEquals(width, img.getWidth());
    assertEquals(height, img.getHeight());
    return img;
  }

  /** Two bars standing on one axis, their heights in the ratio of their values. */
  private static void assertBars(BufferedImage img, double ratio) {
    int[] red = find(img, 0);
    int[] blue = find(img, 2);
    assertTrue("red bar left of blue bar", red[2] < blue[0]);
    assertEquals("common base line", red[3], blue[3], 2);
    assertEquals(ratio, (red[3] - red[1] + 1.0) / (blue[3] - blue[1] + 1.0), 0.04);
  }

  @Test
  public void drawsEachChartTypeAsJpeg() throws Exception {
    // bar: values 20 and 80 on a range up to 100
    BufferedImage bar = chart("chart=bar&width=320&height=240&sampleValues=20,80&multiColorOn=true"
        + "&sampleColors=red,blue&range=100&title=Bars", 320, 240);
    assertBars(bar, 0.25);

    // line: a red line rising from 10 to 90, a blue one falling from 90 to 10
    BufferedImage line = chart("chart=line&width=300&height=200&seriesCount=2&sampleValues_0=10,90"
        + "&sampleValues_1=90,10&sampleColors=red,blue&lineWidth=6&range=100", 300, 200);
    int[] red = find(line, 0);
    int[] blue = find(line, 2);
    assertEquals(red[0], blue[0], 3);
    assertEquals(red[2], blue[2], 3);
    assertTrue("red rises", topIn(line, red[0] + 4, 0) > topIn(line, red[2] - 4, 0) + 80);
    assertTrue("blue falls", topIn(line, blue[0] + 4, 2) + 80 < topIn(line, blue[2] - 4, 2));
    // values given as seriesN_values: now red falls and blue rises
    line = chart("chart=line&width=300&height=200&seriesCount=2&sampleCount=2&series0_values=90,10"
        + "&series1_values=10,90&sampleColors=red,blue&lineWidth=6&range=100", 300, 200);
    red = find(line, 0);
    blue = find(line, 2);
    assertTrue("red falls", topIn(line, red[0] + 4, 0) + 80 < topIn(line, red[2] - 4, 0));
    assertTrue("blue rises", topIn(line, blue[0] + 4, 2) > topIn(line, blue[2] - 4, 2) + 80);

    // pie: a quarter red slice from twelve to three o'clock, the rest blue
    BufferedImage pie = chart("chart=pie&width=200&height=200&sampleValues=25,75&sampleColors=red,blue", 200, 200);
    red = find(pie, 0);
    blue = find(pie, 2);
    assertEquals(1 / 3.0, red[4] / (double) blue[4], 0.05);
    assertTrue("red slice top right", red[0] >= 95 && red[3] <= 105);
    assertTrue("blue slice around it", blue[0] < 20 && blue[3] > 180);
  }

  /** A red line overlay from 10 up to 90 and down to 50, drawn over three blue bars of 30 on one range. */
  @Test
  public void drawsOverlayOverBars() throws Exception {
    String query = "chart=bar&width=300&height=200&sampleValues=30,30,30&sampleColors=blue&range=100"
        + "&overlay=line&overlay_sampleValues=10,90,50&overlay_sampleColors=red&overlay_lineWidth=4";
    BufferedImage img = chart(query, 300, 200);
    int[] red = find(img, 0);
    int[] blue = find(img, 2);
    assertTrue("line over the bars", red[4] > 100 && red[0] >= blue[0] && red[2] <= blue[2]);
    double unit = (blue[3] - blue[1] + 1) / 3.0; // 10 on the range
    int mid = (red[0] + red[2]) / 2;
    assertEquals("peak of 90 in the middle", blue[3] - 9 * unit, topIn(img, mid, 0), 5);
    assertTrue("starts inside the first bar", topIn(img, red[0] + 1, 0) > blue[1] + unit);
    assertEquals("ends at 50", blue[3] - 5 * unit, topIn(img, red[2] - 1, 0), 5);
    // a link on the overlay (relative to the page) draws the same line
    assertArrayEquals(red, find(chart(query + "&overlay_url=detail.html", 300, 200), 0));
  }

  /** An unknown chart type gives an empty answer; a value that is no number leaves its bar out. */
  @Test
  public void mistakesAreHarmless() throws Exception {
    WebAppHarness.Response r = WebAppHarness.get().get(SERVLET + "chart=radar&sampleValues=1,2");
    assertEquals(200, r.status);
    assertEquals(0, r.body.length);

    BufferedImage bar = chart("chart=bar&width=320&height=240&sampleValues=20,abc,80&multiColorOn=true"
        + "&sampleColors=red,green,blue&range=100", 320, 240);
    assertEquals(0, find(bar, 1)[4]);
    assertBars(bar, 0.25);
    // a blank defaultGridLinesOn draws the chart without grid lines
    assertBars(chart("chart=bar&width=320&height=240&sampleValues=20,80&multiColorOn=true&sampleColors=red,blue"
        + "&range=100&defaultGridLinesOn=", 320, 240), 0.25);
  }

  /** A request's labelDelimiter (bar) or seriesLabelsOn (pie) is not kept for the next request to the same chart type. */
  @Test
  public void settingsDoNotCarryOverToTheNextRequest() throws Exception {
    chart("chart=bar&width=400&height=200&sampleValues=50,50,50&labelDelimiter=;&sampleLabels=X;Y;Z", 400, 200);
    BufferedImage img = chart("chart=bar&width=400&height=200&sampleValues=50,50,50,50&sampleLabels=Jan,Feb,Mar,Apr"
        + "&sampleColors=red&range=100", 400, 200);
    int[] red = find(img, 0);
    int ink = 0; // dark label pixels under the last bar
    for (int y = red[3] + 4; y < img.getHeight(); y++)
      for (int x = red[2] - (red[2] - red[0]) / 8; x <= red[2]; x++)
        if ((img.getRGB(x, y) & 0xFF) < 100) ink++;
    assertTrue("label under the fourth bar", ink > 10);

    String pie = "chart=pie&width=300&height=200&seriesCount=2&sampleValues_0=40,60&sampleValues_1=70,30"
        + "&sampleColors=yellow,cyan&seriesLabels=North,South&seriesLabelStyle=inside";
    int plain = darkPixels(chart(pie, 300, 200));
    assertTrue("labels drawn", darkPixels(chart(pie + "&seriesLabelsOn=true", 300, 200)) > plain + 50);
    assertEquals(plain, darkPixels(chart(pie, 300, 200)));
  }

  /**
   * Through WebBill: a chart cell over a column with a NULL keeps the gap in its place, and a flash
   * cell without dataXml is made without data.
   */
  @Test
  public void reportWithNullDataAndFlashCell() throws Exception {
    CellNo.isCheck = true;
    WebAppHarness h = WebAppHarness.get();
    try (Connection conn = WebAppHarness.db(); Statement st = conn.createStatement()) {
      st.execute("drop table if exists chart_month");
      st.execute("create table chart_month (m int, coffee int)");
      st.execute("insert into chart_month values (1, 20), (2, null), (3, 80)");
    }
    String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TABLE e_rows=\"3\" e_cols=\"1\" style=\"\""
        + " e_report_type=\"2\" e_dataset='name=ds1,sql=\"select coffee from chart_month order by m\",type=normal'"
        + " e_page_size=\"4\" e_page_orientation=\"1\" e_size_unit=\"1\" e_page_style=\"1\" e_print_layout_row=\"1\""
        + " e_print_layout_col=\"1\" e_print_layout_index=\"1\" e_columns=\"1\"><COLGROUP><COL style=\"WIDTH: 240px\"/>"
        + "</COLGROUP><TBODY><TR style=\"HEIGHT: 24px\"><TD>=ds1.get(coffee)</TD></TR><TR style=\"HEIGHT: 160px\">"
        + "<TD e_data_type=\"4\">=chart('chart=bar&amp;multiColorOn=true&amp;sampleColors=red,green,blue&amp;range=100"
        + "&amp;sampleValues=A1{}')</TD></TR><TR style=\"HEIGHT: 100px\"><TD e_data_type=\"8\">=flash('type=Column2D')</TD>"
        + "</TR></TBODY></TABLE>";
    Files.write(new File(h.webRoot(), "month.htm").toPath(), xml.getBytes("UTF-8"));
    String[] r = h.post("/servlet/WebBill?key=run&spath=month.htm&pageno=1", "<root><p/></root>").text().split(",,,", 6);
    assertEquals("", r[2]);
    assertTrue(r[5], r[5].contains("new FusionCharts(\"../../fceformext/flash/Column2D.swf\""));
    Matcher m = Pattern.compile("key=getTempImage&imageid=(\\w+)").matcher(r[5]);
    assertTrue(r[5], m.find());
    BufferedImage img = ImageIO.read(new ByteArrayInputStream(h.get("/servlet/WebBill?key=getTempImage&imageid=" + m.group(1)).body));
    assertEquals(0, find(img, 1)[4]);
    assertBars(img, 0.25);
  }

  /**
   * A report cell =chart(...) over the data set's values calculates to a JPEG of the cell's size,
   * with a numbered overlay: a green line through the tops of the bars. A colour for an overlay
   * that is not declared is left out.
   */
  @Test
  public void reportChartCellIsJpeg() throws Exception {
    CellNo.isCheck = true;
    try (Connection conn = WebAppHarness.db(); Statement st = conn.createStatement()) {
      st.execute("drop table if exists chart_sales");
      st.execute("create table chart_sales (id int primary key, amount int)");
      st.execute("insert into chart_sales values (1, 30), (2, 60)");
      String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TABLE e_rows=\"3\" e_cols=\"1\" style=\"\""
          + " e_report_type=\"2\" e_dataset='name=ds1,sql=\"select amount from chart_sales order by id\",type=normal'"
          + " e_page_size=\"4\" e_page_orientation=\"1\" e_size_unit=\"1\" e_page_style=\"1\" e_print_layout_row=\"1\""
          + " e_print_layout_col=\"1\" e_print_layout_index=\"1\" e_columns=\"1\">\n<COLGROUP><COL style=\"WIDTH: 240px\"/>"
          + "</COLGROUP><TBODY>\n<TR style=\"HEIGHT: 24px\"><TD>=ds1.get(amount)</TD></TR>\n<TR style=\"HEIGHT: 160px\">"
          + "<TD>=chart('chart=bar&amp;multiColorOn=true&amp;sampleColors=red,blue&amp;range=100&amp;sampleValues=A1{}"
          + "&amp;overlay1=line&amp;overlay1_sampleValues=A1{}&amp;overlay1_sampleColors=green&amp;overlay1_lineWidth=3')"
          + "</TD></TR>\n<TR style=\"HEIGHT: 160px\"><TD>=chart('chart=bar&amp;multiColorOn=true&amp;sampleColors=red,blue"
          + "&amp;range=100&amp;sampleValues=A1{}&amp;overlay1_sampleColors=green')</TD></TR>\n</TBODY></TABLE>\n";
      Env env = new Env();
      env.setReportDefine(new ReportDefine(xml, 1));
      env.setConnection(conn);
      Report report = new Engine(env).calc();
      st.execute("drop table chart_sales");

      byte[] jpeg = (byte[]) report.getValue(3, 1);
      assertEquals(0xFF, jpeg[0] & 0xFF);
      assertEquals(0xD8, jpeg[1] & 0xFF);
      BufferedImage img = ImageIO.read(new ByteArrayInputStream(jpeg));
      assertEquals(240, img.getWidth());
      assertEquals(160, img.getHeight());
      assertBars(img, 0.5);
      int[] green = find(img, 1);
      assertTrue("overlay drawn", green[4] > 30 && green[0] > find(img, 0)[0] && green[2] < find(img, 2)[2]);
      assertEquals("line from the red bar's top", find(img, 0)[1], topIn(img, green[0] + 1, 1), 4);
      assertEquals("to the blue bar's top", find(img, 2)[1], topIn(img, green[2] - 1, 1), 4);

      Object noOverlay = report.getValue(4, 1);
      assertTrue(String.valueOf(noOverlay), noOverlay instanceof byte[]);
      img = ImageIO.read(new ByteArrayInputStream((byte[]) noOverlay));
      assertBars(img, 0.5);
      assertEquals(0, find(img, 1)[4]);
    }
  }
}
