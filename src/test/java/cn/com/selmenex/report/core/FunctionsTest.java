/*
 * Builds small report definitions in memory, calculates them against a four-row sales table and a
 * doubling procedure, and checks each output cell. calc turns a grid of cell texts into definition
 * XML and runs it through Engine with the shared connection. assertRow then reads the result by
 * output row and column. The table and procedure are created once before all tests and dropped
 * after them, so every test sees the same data: ids 1 to 4, amounts 7, 10, 5 and 25.
 */
package cn.com.selmenex.report.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.Statement;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import cn.com.selmenex.WebAppHarness;
import cn.com.selmenex.report.run.Engine;
import cn.com.selmenex.report.run.Env;
import cn.com.selmenex.report.run.Report;
import cn.com.selmenex.report.run.ReportDefine;
import cn.com.selmenex.util.CellNo;
import cn.com.selmenex.util.ReportError;

/**
 * The functions LoadFunction registers by name, used in the cells of a report whose data set comes
 * from MariaDB, calculated by Engine.calc as RunReport does.
 */
public class FunctionsTest {

  /**
   * Opened once in createTable, used by every calc call and closed in dropTable.
   */
  private static Connection conn;

  /** One TR per row; a cell written as a whole TD keeps its attributes. */
  private static Report calc(String[][] rows) throws Exception {
    // e_rows and e_cols come from the grid, so every row is expected to be as wide as the first.
    // The data set orders by id, which fixes what first, last and get1 return.
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TABLE e_rows=\"" + rows.length
        + "\" e_cols=\"" + rows[0].length + "\" style=\"\" e_report_type=\"2\""
        + " e_dataset='name=ds1,sql=\"select region, amount, code from fn_sales order by id\",type=normal'"
        + " e_page_size=\"4\" e_page_orientation=\"1\" e_size_unit=\"1\" e_page_style=\"1\""
        + " e_print_layout_row=\"1\" e_print_layout_col=\"1\" e_print_layout_index=\"1\" e_columns=\"1\">\n<COLGROUP>");
    for (int i = 0; i < rows[0].length; i++)
      sb.append("<COL style=\"WIDTH: 120px\"/>");
    sb.append("</COLGROUP><TBODY>\n");
    for (String[] row : rows) {
      sb.append("<TR style=\"HEIGHT: 40px\">");
      for (String td : row)
        sb.append(td.startsWith("<TD") ? td : "<TD>" + td + "</TD>");
      sb.append("</TR>\n");
    }
    ReportDefine rd = new ReportDefine(sb.append("</TBODY></TABLE>\n").toString(), 1);
    Env env = new Env();
    env.setReportDefine(rd);
    env.setConnection(conn);
    // The same connection is also registered under the name fc with the mysql type, which is the
    // name dbcall('fc', ...) looks up.
    env.setConnection("fc", conn, null, "mysql");
    // The calculated report is read by output row and column, both counted from 1.
    return new Engine(env).calc();
  }

  @BeforeClass
  public static void createTable() throws Exception {
    conn = WebAppHarness.db();
    try (Statement st = conn.createStatement()) {
      // Dropping first lets the test run again after an earlier run that never reached dropTable.
      st.execute("drop table if exists fn_sales");
      st.execute("create table fn_sales (id int primary key, region varchar(20), amount int, code varchar(10))");
      st.execute("insert into fn_sales values (1,'East',7,'A1'), (2,'North',10,'B2'), (3,'North',5,'C3'),"
          + " (4,'South',25,'D4')");
      st.execute("drop procedure if exists fn_twice");
      // The out parameter is varchar, so dbcall answers the text 42 for 21, not a number.
      st.execute("create procedure fn_twice(in x int, out y varchar(20)) set y = x * 2");
    }
  }

  @AfterClass
  public static void dropTable() throws Exception {
    try (Statement st = conn.createStatement()) {
      st.execute("drop table fn_sales");
      st.execute("drop procedure fn_twice");
    }
    conn.close();
  }

  private static void assertRow(Report r, int row, Object... values) {
    for (int c = 0; c < values.length; c++) {
      Object v = r.getValue(row, c + 1);
      // The result is cut to int only when the expected value is an Integer, so a sum that comes
      // back as some other Number still equals 47. Other expectations, such as 11.75, are compared
      // with equals and must match the returned type.
      if (v instanceof Number && values[c] instanceof Integer)
        v = ((Number) v).intValue();
      assertEquals("row " + row + " col " + (c + 1), values[c], v);
    }
  }

  @Test
  public void calculatesReportWithFunctions() throws Exception {
    // This static flag is changed by other tests in the same JVM (ReportJobsTest turns it off in
    // one test), so it is set again before each calculation.
    CellNo.isCheck = true;
    // The five template rows become seven. The group cell in row 3 extends that row once per
    // region (East, North, South), so Total lands on row 6 and the last template row on row 7.
    Report r = calc(new String[][] {
        // aggregates over the whole data set
        {"=str(ds1.sum(amount), '#,##0.00')", "=ds1.count()", "=ds1.count(amount, region = 'North')",
            "=ds1.avg(amount)", "=ds1.max(amount)"},
        // single rows and columns
        {"=ds1.first(region)", "=ds1.last(region)", "=ds1.get1(amount, region = 'North')",
            "=ds1.fieldname(2)", "=ds1.get1(ds1.field('code'), amount = 5)"},
        // per group: getall and groupall ignore the current group
        {"=ds1.group(region)", "=ds1.sum(amount)", "=row()", "=scope(B3, [10, 20])",
            "=sum(ds1.getall(amount)) + count(ds1.groupall(region))"},
        {"Total", "=sum(B3{})", "=col()", "=str(sort(list(3, 1, 2), true))",
            "=sql('select max(amount) from fn_sales where region = ?', 'North')"},
        {"=dbcall('fc', '{call fn_twice(?, ?)}', 21, '@@result')",
            "<TD e_data_type=\"3\">=barcode(ds1.first(code) + '-' + tostring(E1))</TD>",
            "=isempty(list())", "=tobigdouble('0.10')",
            "<TD e_extensible=\"2\">=ds1.cols()</TD>"}});

    // The amounts 7+10+5+25 = 47 are formatted as 47.00. There are 4 rows, 2 of them North, the
    // average is 47/4 = 11.75 and the largest amount is 25.
    assertRow(r, 1, "47.00", 4, 2, 11.75, 25);
    // In id order the first region is East and the last is South. The first North row has amount
    // 10, field 2 is amount, and the row with amount 5 has code C3.
    assertRow(r, 2, "East", "South", 10, "amount", "C3");
    // scope places B3's group sums 7, 15 and 25 against the bounds 10 and 20 as 0, 1 and 2, and
    // row() gives the output rows 3, 4 and 5. Column E ignores the group: 47 + 3 regions = 50 on
    // every row.
    assertRow(r, 3, "East", 7, 3, 0, 50);
    assertRow(r, 4, "North", 15, 4, 1, 50);
    assertRow(r, 5, "South", 25, 5, 2, 50);
    // sum(B3{}) adds the three group sums back to 47 and col() is 3. sort with true gives the
    // descending 3,2,1, and the largest North amount is 10.
    assertRow(r, 6, "Total", 47, 3, "3,2,1", 10);
    // dbcall's out value for 21 is 21*2 = 42, returned as text.
    assertRow(r, 7, "42");
    assertEquals(Boolean.TRUE, r.getValue(7, 3));
    assertEquals(new java.math.BigDecimal("0.10"), r.getValue(7, 4));
    // ds1.cols() in the extensible E7 spreads the three field names across columns E, F and G.
    for (int c = 5; c <= 7; c++)
      assertEquals(new String[] {"region", "amount", "code"}[c - 5], r.getValue(7, c));

    // The barcode cell holds image bytes. Its text is the first code A1, a dash and E1's 25, and
    // its width follows the 120px column.
    byte[] png = (byte[]) r.getValue(7, 2);
    BufferedImageLuminanceSource image = new BufferedImageLuminanceSource(ImageIO.read(new ByteArrayInputStream(png)));
    assertEquals(120, image.getWidth());
    assertEquals("A1-25", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(image))).getText());
  }

  /** avg leaves out a cell whose lookup found nothing; max and min of a nested list give a single value. */
  @Test
  public void aggregatesOverLists() throws Exception {
    CellNo.isCheck = true;
    // A1 = 2, B1 is empty because no row is West, and C1 = 4. avg skips B1, so the result is
    // (2+4)/2 = 3.0 rather than 6/3 = 2.0.
    Report r = calc(new String[][] {{"2", "=ds1.get1(amount, region = 'West')", "4", "=avg(A1:C1)",
        "=str(max(list(1, list(7, 2), 3)))", "=str(min(list(9, list(2, 8), 5)))"}});
    assertRow(r, 1, 2, null, 4, 3.0, "7", "2");
  }

  /** In a row extended by a list, each flash cell holds its own chart script only. */
  @Test
  public void flashCellsOfExtendedRowHoldOneChartEach() throws Exception {
    CellNo.isCheck = true;
    // The list [1,2,3] extends the row into three rows, each with its own flash cell.
    Report r = calc(new String[][] {{"<TD e_extensible=\"1\">=[1,2,3]</TD>",
        "<TD e_data_type=\"8\">=flash('width=100&amp;height=50')</TD>"}});
    for (int row = 1; row <= 3; row++) {
      String js = (String) r.getValue(row, 2);
      // Splitting on the constructor call gives exactly two parts only when it occurs once, so no
      // row carries the charts of earlier rows.
      assertTrue(js, js.startsWith("var chartJs") && js.split("new FusionCharts\\(").length == 2);
    }
  }

  /** Argument errors stop the calculation with the function's own message. */
  @Test
  public void argumentErrorsAreReported() throws Exception {
    CellNo.isCheck = true;
    // Each pair holds a single-cell formula and a piece of text that its ReportError message must
    // contain.
    String[][] cases = {
        {"=scope(1)", "scope函数参数个数应为2到4"},
        {"=ds1.fieldname(4)", "fieldname函数的列号4超出范围"},
        {"=barcode('12ab', 'ean_13')", "barcode函数不能生成条码"},
        {"=row(1)", "row函数的参数应为单元格"},
        {"=tobigdouble('1x')", "tobigdouble函数不能将非法字符串转换成大浮点数"},
        {"=todouble('1x')", "todouble函数不能将非法字符串转换成浮点数"},
        {"=tobigint('1.5')", "tobigint函数不能将非法字符串转换成大整数"},
        {"=sum(A1:)", "冒号操作缺少右操作数"}};
    for (String[] c : cases) {
      try {
        calc(new String[][] {{c[0]}});
        // fail throws an AssertionError, which the ReportError catch does not take, so a formula
        // that calculates without error fails the test.
        fail(c[0]);
      } catch (ReportError e) {
        assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
      }
    }
  }
}
