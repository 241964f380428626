/*
 * Drives the WebBill servlet through WebAppHarness with posted XML bodies and GET queries. The
 * answers are checked as text, HTML cells, Excel workbooks, PDF page images and files written
 * under the web root. setUp builds the shared fixtures once: a five-row sales table, a red 40x20
 * logo whose bytes later comparisons use, and the sales.htm definition from report. With minamt=5
 * four detail rows qualify, two to a page, so most tests expect three pages: two of detail rows
 * and a third with the total and the picture. The helpers cells and sheet reduce HTML and sheets
 * to lists of non-empty texts.
 */
package cn.com.selmenex.report.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.selmenex.WebAppHarness;
import cn.com.selmenex.report.export.excel.ExcelReport;
import cn.com.selmenex.report.run.Report;
import cn.com.selmenex.util.CellNo;
import cn.com.selmenex.util.NetworkInfo;

/**
 * The report jobs of WebBill, requested as a browser does, on a report of our own: a data set from
 * SQL on MariaDB (a parameter and a macro), a merged title, a header, a total and a picture cell,
 * paged two rows a page.
 */
public class ReportJobsTest {
  /**
   * This is the base of every request; the action name is appended directly after key=.
   */
  static final String W = "/servlet/WebBill?key=";
  static WebAppHarness h;
  static File dir;
  static byte[] png;

  @BeforeClass
  public static void setUp() throws Exception {
    h = WebAppHarness.get();
    CellNo.isCheck = true;
    CellNo.sVersionNo = "1"; // as before any key check in this JVM, whatever ran before
    try (Connection c = WebAppHarness.db(); Statement st = c.createStatement()) {
      st.execute("create table if not exists rjt_sales (region varchar(20), amount int)");
      // Rows and saved definitions from earlier runs are cleared so counts and FC_REPORTFILE
      // lookups start from the same state. The rjt prefix leaves other rows untouched.
      st.execute("delete from rjt_sales");
      st.execute("insert into rjt_sales values ('North',10),('South',25),('East',7),('North',5),('West',3)");
      st.execute("delete from FC_REPORTFILE where sName like 'rjt%'");
    }
    // The folder sits under the web root, so the relative spath rjt/sales.htm reaches it.
    dir = new File(h.webRoot(), "rjt");
    new File(dir, "out").mkdirs();
    BufferedImage img = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    g.setColor(Color.RED);
    g.fillRect(0, 0, 40, 20);
    File pic = new File(dir, "logo.png");
    ImageIO.write(img, "png", pic);
    // The exact bytes on disk are kept so that getTempImage and saved pages can be compared with
    // the picture byte for byte.
    png = Files.readAllBytes(pic.toPath());
    write("sales.htm", report(pic.getAbsolutePath()));
  }

  /**
   * Selects amounts of at least the minamt parameter (17 unless given), ordered by the ord macro
   * and then amount. The title row is merged over both columns, pages hold two rows, and the last
   * row holds the picture path.
   */
  static String report(String picPath) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TABLE e_rows=\"5\" e_cols=\"2\" style=\"\" e_report_type=\"2\""
        + " e_dataset='name=ds1,sql=\"select region, amount as amt from rjt_sales where amount >= ? order by ${ord}, amount\",param=minamt:17,type=normal'"
        + " e_args=\"en=minamt,ch=min,tp=17,val=0\" e_macros=\"ord=region,region\" e_page_size=\"4\" e_page_orientation=\"1\""
        + " e_size_unit=\"1\" e_page_style=\"2\" e_rows_per_page=\"2\" e_paper_margin_left=\"19\" e_paper_margin_right=\"19\""
        + " e_paper_margin_top=\"19\" e_paper_margin_bottom=\"19\" e_print_layout_row=\"1\" e_print_layout_col=\"1\""
        + " e_print_layout_index=\"1\" e_header_footer_setup=\"1\" e_columns=\"1\">"
        + "<COLGROUP><COL style=\"WIDTH: 120px\"/><COL style=\"WIDTH: 80px\"/></COLGROUP><TBODY>"
        + "<TR style=\"HEIGHT: 30px\" e_row_type=\"0\"><TD e_merge=\"1,1-1,2\" style=\"font-weight:bold\">Sales by region</TD>"
        + "<TD e_merge=\"1,1-1,2\"></TD></TR>"
        + "<TR style=\"HEIGHT: 24px\" e_row_type=\"1\"><TD>Region</TD><TD>Amount</TD></TR>"
        + "<TR style=\"HEIGHT: 24px\"><TD>=ds1.get(region)</TD><TD>=ds1.amt</TD></TR>"
        + "<TR style=\"HEIGHT: 24px\"><TD>Total</TD><TD e_display_style=\"#,##0\">=sum(B3{})</TD></TR>"
        + "<TR style=\"HEIGHT: 24px\"><TD e_data_type=\"2\">" + picPath + "</TD><TD></TD></TR></TBODY></TABLE>";
  }

  static void write(String name, String text) throws Exception {
    Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** run: answers cacheKey,,,pages,,,error,,,paramId,,,html,,,<html> (or save,,, with e_runsavefile). */
  static String[] run(String query, String params) throws Exception {
    // Parameters travel inside the XML body, so & must become &amp; to keep the body well formed.
    String body = "<root><p>" + params.replace("&", "&amp;") + "</p></root>";
    // The limit of 6 keeps any ,,, inside the HTML within the last element.
    return h.post(W + "run&spath=rjt/sales.htm&" + query, body).text().split(",,,", 6);
  }

  /** The texts of the table cells, empty ones left out. */
  static List<String> cells(String html) {
    List<String> out = new ArrayList<>();
    // (?is) lets a cell span lines and match TD in any case. Inner tags are stripped, so the
    // picture cell and the empty merged cell drop out of the list.
    Matcher m = Pattern.compile("(?is)<td[^>]*>(.*?)</td>").matcher(html);
    while (m.find()) {
      String t = m.group(1).replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim();
      if (!t.isEmpty()) out.add(t);
    }
    return out;
  }

  static List<String> list(String... s) {
    return Arrays.asList(s);
  }

  @Test
  public void runWithoutKeyFileAnswersTheLicenceError() throws Exception {
    // With the flag off, the run is expected to answer the missing key file error. The finally
    // block restores both statics so later tests run as set up in setUp.
    CellNo.isCheck = false;
    CellNo.sVersionNo = "1"; // as before any check in this JVM
    try {
      String[] r = run("pageno=1", "");
      assertTrue(r[2], r[2].contains("未发现密钥文件eb_sn.key"));
    } finally {
      CellNo.isCheck = true;
      CellNo.sVersionNo = "1";
    }
  }

  @Test
  public void runPagesWithParameterMacroAndCache() throws Exception {
    // minamt=5 keeps 5, 7, 10 and 25 (West's 3 drops out). Ordered by amount they fill two pages
    // of two, and the total with the picture makes a third, hence 3 pages.
    String[] p1 = run("pageno=1", "minamt=5&ord=amount");
    assertEquals("", p1[2]);
    assertEquals("3", p1[1]);
    assertEquals("html", p1[4]);
    assertEquals(list("Sales by region", "Region", "Amount", "North", "5", "East", "7"), cells(p1[5]));
    // With cacheid the cached result is paged again, so the empty parameter text still gives the
    // minamt=5, ord=amount rows.
    String[] p2 = run("pageno=2&cacheid=" + p1[0], "");
    assertEquals(list("Sales by region", "Region", "Amount", "North", "10", "South", "25"), cells(p2[5]));
    // Page -1 returns every page at once. Without ord, the macro default orders by region and then
    // amount: East 7, North 5, North 10, South 25.
    String[] all = run("pageno=-1", "minamt=5");
    assertEquals(list("Sales by region", "Region", "Amount", "East", "7", "North", "5", "North", "10", "South", "25",
        "Total", "47"), cells(all[5]));
    // Page 4 of 3 is rejected.
    String[] out = run("pageno=4&cacheid=" + p1[0], "");
    assertEquals("页号无效", out[2]);
    // A missing definition answers an error that names the file.
    String[] missing = h.post(W + "run&spath=rjt/none.htm&pageno=1", "<root><p/></root>").text().split(",,,", 6);
    assertTrue(missing[2], missing[2].contains("none.htm"));
  }

  @Test
  public void bigReportStillPagesOut() throws Exception {
    String[] p1 = run("pageno=1", "minamt=5");
    ((Report) CachedReportPool.get(p1[0])).setValue(0, 0, (short) 218, Boolean.TRUE);
    String[] p2 = run("pageno=2&cacheid=" + p1[0], "");
    assertEquals("", p2[2]);
    assertEquals("3", p2[1]);
    assertEquals(list("Sales by region", "Region", "Amount", "North", "10", "South", "25"), cells(p2[5]));
  }

  @Test
  public void getTempImageServesThePictureOfThePage() throws Exception {
    // Page 3 holds only the title, header, total and picture cell, whose img link carries the
    // image id.
    String html = run("pageno=3", "minamt=5")[5];
    assertEquals(list("Sales by region", "Region", "Amount", "Total", "47"), cells(html));
    Matcher m = Pattern.compile("key=getTempImage&imageid=([^\"&]+)").matcher(html);
    assertTrue(html, m.find());
    WebAppHarness.Response r = h.get(W + "getTempImage&imageid=" + m.group(1));
    // The content type says JPEG, yet the body must equal the PNG bytes written in setUp. An
    // unknown id gives an empty body.
    assertEquals("image/jpeg", r.contentType);
    assertArrayEquals(png, r.body);
    assertEquals(0, h.get(W + "getTempImage&imageid=nosuch").body.length);
  }

  @Test
  public void calcStrCalculatesTheDefinitionInTheBody() throws Exception {
    // The XML declaration is stripped because the definition is embedded in the <d> element of
    // another XML document, where a second declaration is not allowed.
    String def = report(new File(dir, "logo.png").getAbsolutePath()).replaceFirst("<\\?xml[^>]*>\n", "");
    // minamt=20 leaves only South 25, so both the detail and the total are 25.
    String html = h.post(W + "calcStr", "<root><d>" + def + "</d><p>minamt=20</p></root>").text();
    assertEquals(list("Sales by region", "Region", "Amount", "South", "25", "Total", "25"), cells(html));
  }

  static List<String> sheet(HSSFSheet s) {
    List<String> out = new ArrayList<>();
    for (int i = s.getFirstRowNum(); i <= s.getLastRowNum(); i++) {
      HSSFRow row = s.getRow(i);
      // Rows and cells that were never written are null and are skipped. Numeric cells are cut to
      // long so that 10.0 reads as 10.
      if (row == null) continue;
      for (int j = 0; j < row.getLastCellNum(); j++) {
        HSSFCell c = row.getCell(j);
        if (c == null) continue;
        String t = c.getCellType() == HSSFCell.CELL_TYPE_NUMERIC
            ? String.valueOf((long) c.getNumericCellValue()) : c.toString().trim();
        if (!t.isEmpty()) out.add(t);
      }
    }
    return out;
  }

  @Test
  public void saveasExcelWritesPagedAndWholeWorkbooks() throws Exception {
    String paramId = run("pageno=1", "minamt=5")[3];
    WebAppHarness.Response r = h.get(W + "saveasExcel&spath=rjt/sales.htm&e_paramid=" + paramId);
    assertEquals("application/x-msdownload", r.contentType);
    HSSFWorkbook paged = new HSSFWorkbook(new ByteArrayInputStream(r.body));
    // The paged workbook has one sheet per page. Sheet index 1 is page 2, and the merged title
    // shows as one region on the first sheet.
    assertEquals(3, paged.getNumberOfSheets());
    assertEquals(list("Sales by region", "Region", "Amount", "North", "10", "South", "25"), sheet(paged.getSheetAt(1)));
    assertEquals(1, paged.getSheetAt(0).getNumMergedRegions());
    r = h.get(W + "saveasExcelAll&spath=rjt/sales.htm&e_paramid=" + paramId);
    HSSFWorkbook whole = new HSSFWorkbook(new ByteArrayInputStream(r.body));
    assertEquals(1, whole.getNumberOfSheets());
    assertEquals(list("Sales by region", "Region", "Amount", "East", "7", "North", "5", "North", "10", "South", "25",
        "Total", "47"), sheet(whole.getSheetAt(0)));
    // The picture is the only drawing on the whole sheet.
    assertEquals(1, whole.getSheetAt(0).getDrawingPatriarch().getChildren().size());
    // a password given to the export protects the sheets
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    // Exports the cached report of a fresh run with the password pw; the first sheet must come
    // back protected.
    new ExcelReport(((Report) CachedReportPool.get(run("pageno=1", "minamt=5")[0])).getCellSet(), 0, 0, 0, "pw").out(os);
    assertTrue(new HSSFWorkbook(new ByteArrayInputStream(os.toByteArray())).getSheetAt(0).getProtect());
  }

  /** The pages of a PDF drawn by pdftoppm at 72 dpi (one pixel a point). */
  static List<BufferedImage> pdfPages(byte[] pdf) throws Exception {
    File d = Files.createTempDirectory("rjt").toFile();
    Files.write(new File(d, "a.pdf").toPath(), pdf);
    // The external pdftoppm program writes numbered PNG files into the temp folder, and waitFor
    // blocks until it ends.
    new ProcessBuilder("pdftoppm", "-r", "72", "-png", "a.pdf", "p").directory(d).inheritIO().start().waitFor();
    List<BufferedImage> pages = new ArrayList<>();
    // The loop stops at the first missing page number, so the list holds the pages in order.
    for (int i = 1; new File(d, "p-" + i + ".png").isFile(); i++) pages.add(ImageIO.read(new File(d, "p-" + i + ".png")));
    return pages;
  }

  /** Bounds {x0, y0, x1, y1} of the pixels that are red, or of those that are dark (ink). */
  static int[] bounds(BufferedImage img, boolean red) {
    // x0 and y0 start at MAX_VALUE and x1 and y1 at -1, so an image with no matching pixel gives
    // x1 = -1.
    int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
    for (int y = 0; y < img.getHeight(); y++)
      for (int x = 0; x < img.getWidth(); x++) {
        Color c = new Color(img.getRGB(x, y));
        // Red means R above 200 and G below 60. Ink means every channel below 100, so the red
        // picture never counts as ink.
        if (red ? c.getRed() > 200 && c.getGreen() < 60 : Math.max(c.getRed(), Math.max(c.getGreen(), c.getBlue())) < 100) {
          b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y); b[2] = Math.max(b[2], x); b[3] = Math.max(b[3], y);
        }
      }
    return b;
  }

  @Test
  public void saveasPdfDrawsEveryPage() throws Exception {
    String paramId = run("pageno=1", "minamt=5")[3];
    WebAppHarness.Response r = h.get(W + "saveasPdf&spath=rjt/sales.htm&e_paramid=" + paramId);
    assertEquals("application/pdf", r.contentType);
    List<BufferedImage> pages = pdfPages(r.body);
    assertEquals(3, pages.size());
    // Page 1 has no red pixel.
    assertEquals(-1, bounds(pages.get(0), true)[2]);
    // page 3: title, header and total, then the picture stretched over its 120 x 24 cell
    int[] pic = bounds(pages.get(2), true), ink = bounds(pages.get(2), false);
    // The 40x20 picture fills the 120x24 cell, so x1 - x0 = 119 and y1 - y0 = 23, each within one
    // pixel at 72 dpi.
    assertEquals(119, pic[2] - pic[0], 1);
    assertEquals(23, pic[3] - pic[1], 1);
    // All ink lies above the picture and starts at least 60 pixels higher, so the title, header
    // and total are drawn above it.
    assertTrue(ink[1] < pic[1] - 60 && ink[3] < pic[1]);
  }

  @Test
  public void runSavesFilesThatLoadFileStreamServes() throws Exception {
    // e_runsavefile switches the answer from html to save and writes files named after sales into
    // tempfilepath.
    String[] r = run("pageno=1&e_runsavefile=sales&tempfilepath=rjt/out/", "minamt=5");
    assertEquals("", r[2]);
    assertEquals("save", r[4]);
    File out = new File(dir, "out");
    // There is one page file per page, plus PDF, XLS and XLT exports.
    for (String f : new String[] {"sales_1.htm", "sales_2.htm", "sales_3.htm", "sales.pdf", "sales.xls", "sales.xlt"})
      assertTrue(f, new File(out, f).isFile());
    String page3 = new String(Files.readAllBytes(new File(out, "sales_3.htm").toPath()), StandardCharsets.UTF_8);
    Matcher m = Pattern.compile("<img src=\"([^\"]+)\"").matcher(page3);
    assertTrue(page3, m.find());
    // The img src is relative to the out folder, and the copied picture keeps the bytes of
    // logo.png.
    assertArrayEquals(png, Files.readAllBytes(new File(out, m.group(1)).toPath()));
    WebAppHarness.Response x = h.get(W + "loadFileStream&spath=rjt/out/sales.xlt");
    assertEquals("application/x-msdownload", x.contentType);
    assertArrayEquals(Files.readAllBytes(new File(out, "sales.xlt").toPath()), x.body);
    assertEquals(3, new HSSFWorkbook(new ByteArrayInputStream(x.body)).getNumberOfSheets());
    // A missing file answers text that names it.
    assertTrue(h.get(W + "loadFileStream&spath=rjt/out/none.pdf").text().contains("none.pdf"));
  }

  @Test
  public void genHtmlFileWritesEachReport() throws Exception {
    // The first entry runs sales.htm with minamt=20 into gen/big, and the second names a missing
    // definition. The answer carries one reportfile element for each, in this order.
    String body = "<root><paths><exptype>htm</exptype><fromdb>no</fromdb><gen>rjt/gen/</gen></paths><filenames>"
        + "<fn><in>rjt/sales.htm</in><out>big</out><params><p><name>minamt</name><value>20</value></p><p><name>e_setparammacro</name><value>1</value></p></params></fn>"
        + "<fn><in>rjt/none.htm</in><out>none</out><params/></fn></filenames></root>";
    new File(dir, "gen").mkdirs();
    String r = h.post(W + "genHtmlFile", body).text();
    // minamt=20 gives one detail row. big_1 holds that row and the total, so the picture makes
    // page 2.
    assertTrue(r, r.startsWith("<reportfile><name>rjt/sales.htm</name><pages>2</pages><errmsg></errmsg><genname>big</genname>"
        + "<pageset  e_page_size=\"4\""));
    // The missing report answers pages 0 with an error that names it, and it still gets its
    // genname.
    assertTrue(r, r.matches("(?s).*<reportfile><name>rjt/none.htm</name><pages>0</pages><errmsg>.*none.htm.*</errmsg>"
        + "<genname>none</genname></reportfile>$"));
    String p1 = new String(Files.readAllBytes(new File(dir, "gen/big_1.htm").toPath()), StandardCharsets.UTF_8);
    assertEquals(list("Sales by region", "Region", "Amount", "South", "25", "Total", "25"), cells(p1));
  }

  @Test
  public void saveFileAndLoadFileKeepTheDesignInFileAndTable() throws Exception {
    // The empty second TD of the merge is removed, and nine rows a page keep the design on one
    // page.
    String design = report(new File(dir, "logo.png").getAbsolutePath())
        .replace("<TD e_merge=\"1,1-1,2\"></TD>", "").replace("e_rows_per_page=\"2\"", "e_rows_per_page=\"9\"");
    assertEquals("", h.post(W + "saveFile&spath=rjt/saved.htm", design).text());
    String saved = new String(Files.readAllBytes(new File(dir, "saved.htm").toPath()), StandardCharsets.UTF_8);
    // Saving writes an empty fc element where that TD was left out.
    assertTrue(saved, saved.contains("Sales by region</TD><fc></fc></TR>"));
    String loaded = h.get(W + "loadFile&spath=rjt/saved.htm").text();
    // loadFile answers the saved text without the fc element and without line breaks.
    assertEquals(saved.replace("<fc></fc>", "").replaceAll("\r?\n", ""), loaded);
    String[] run = h.post(W + "run&spath=rjt/saved.htm&pageno=1", "<root><p>minamt=20</p></root>").text().split(",,,", 6);
    assertEquals(list("Sales by region", "Region", "Amount", "South", "25", "Total", "25"), cells(run[5]));

    // fromdb=yes stores the same text in FC_REPORTFILE, under an sName equal to spath.
    assertEquals("", h.post(W + "saveFile&fromdb=yes&spath=rjt_db", design).text());
    try (Connection c = WebAppHarness.db(); Statement st = c.createStatement();
        ResultSet rs = st.executeQuery("select sText from FC_REPORTFILE where sName='rjt_db'")) {
      assertTrue(rs.next());
      assertEquals(saved, rs.getString(1));
    }
    // When loaded from the table, only the fc element is removed and the line breaks remain.
    assertEquals(saved.replace("<fc></fc>", ""), h.get(W + "loadFile&fromdb=yes&spath=rjt_db").text());
    run = h.post(W + "run&fromdb=yes&spath=rjt_db&pageno=-1", "<root><p>minamt=20</p></root>").text().split(",,,", 6);
    assertEquals(list("Sales by region", "Region", "Amount", "South", "25", "Total", "25"), cells(run[5]));
  }

  @Test
  public void toInDsAnswersOnePageOfRows() throws Exception {
    // Ordered by amount the rows are 3, 5, 7, 10 and 25, so page 2 of size 2 holds East 7 and
    // North 10.
    String r = h.post(W + "ToInDs", "<root><sql>select region, amount from rjt_sales order by amount</sql>"
        + "<pageno>2</pageno><pagesize>2</pagesize></root>").text();
    assertTrue(r, r.startsWith("<root><tr><td>East</td><td>7</td></tr><tr><td>North</td><td>10</td></tr><set><pages>5</pages>"
        + "<fields><field><fieldname>region</fieldname><datatype>字符串</datatype>"));
    assertTrue(r, r.contains("<fieldname>amount</fieldname><datatype>整数</datatype>"));
  }

  @Test
  public void reportFileKeysAnswerTheirErrors() throws Exception {
    // a body cut short answers the parse error, and nothing is saved
    String cut = "must start and end within the same entity";
    // A body cut off mid-element answers a JSON errInfo carrying the XML parser's message.
    String r = h.post(W + "genHtmlFile", "<root><paths><exptype>htm</exptype>").text();
    assertTrue(r, r.startsWith("{\"errInfo\":") && r.contains(cut));
    r = h.post(W + "saveFile&spath=rjt/cut.htm", "<TABLE e_rows=\"1\"><TBODY><TR><TD>x</TD></TR>").text();
    assertTrue(r, r.startsWith("{\"errInfo\":") && r.contains(cut));
    // The failed parse leaves no file behind.
    assertFalse(new File(dir, "cut.htm").exists());
    r = h.post(W + "ToInDs", "<root><sql>select nosuchcol from rjt_sales</sql><pageno>1</pageno><pagesize>2</pagesize></root>").text();
    assertTrue(r, r.startsWith("{\"errInfo\":") && r.contains("nosuchcol"));
  }

  @Test
  public void getRegDataAnswersTheMacAddress() throws Exception {
    // getRegData answers the same MAC address text that NetworkInfo gives in the test JVM.
    assertEquals(NetworkInfo.getMacAddress(), h.get(W + "getRegData").text());
  }

  @Test
  public void importExcelWritesOneFileASheetInTheFolder() throws Exception {
    HSSFWorkbook wb = new HSSFWorkbook();
    for (String name : new String[] {"a", "b"}) {
      HSSFRow row = wb.createSheet(name).createRow(0);
      row.createCell(0).setCellValue("sheet " + name);
      row.createCell(1).setCellValue(42);
    }
    try (FileOutputStream os = new FileOutputStream(new File(dir, "book.xls"))) {
      wb.write(os);
    }
    new File(dir, "imp").mkdirs();
    // An empty answer means success. Each sheet becomes book_sheet_N.htm, with N counted from 1 in
    // sheet order.
    assertEquals("", h.get(W + "importExcel&spath=rjt/book.xls&excelfile=rjt/imp").text());
    for (String name : new String[] {"a", "b"}) {
      File f = new File(dir, "imp/book_sheet_" + ("a".equals(name) ? 1 : 2) + ".htm");
      String html = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
      // The numeric 42 is written as 42, not 42.0.
      assertEquals(list("sheet " + name, "42"), cells(html));
    }
  }

  @Test
  public void importExcelReadsTextFormulasAndMergedEmptyRows() throws Exception {
    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFSheet s = wb.createSheet("a");
    HSSFCell f = s.createRow(0).createCell(0);
    f.setCellFormula("\"North\"&\"-\"&\"East\"");
    // Setting the value after the formula stores the cached result, and the import is expected to
    // read that text, North-East.
    f.setCellValue("North-East");
    s.addMergedRegion(new CellRangeAddress(1, 1, 0, 1)); // row 2: merged, no cells
    // Row index 1 is never created, so the import must still emit it from the merged region alone.
    s.createRow(2).createCell(1).setCellValue(42);
    try (FileOutputStream os = new FileOutputStream(new File(dir, "book2.xls"))) {
      wb.write(os);
    }
    new File(dir, "imp").mkdirs();
    assertEquals("", h.get(W + "importExcel&spath=rjt/book2.xls&excelfile=rjt/imp").text());
    String html = new String(Files.readAllBytes(new File(dir, "imp/book2_sheet_1.htm").toPath()), StandardCharsets.UTF_8);
    assertEquals(list("North-East", "42"), cells(html));
    // The merged empty row comes out as one TD spanning both columns, at 18.0px height.
    assertTrue(html, html.contains("<TR style=\"HEIGHT: 18.0px\"><TD colSpan=\"2\" rowSpan=\"1\" ></TD></TR>"));
  }
}
