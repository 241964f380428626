package cn.com.selmenex.report.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.com.selmenex.WebAppHarness;
import cn.com.selmenex.report.run.Engine;
import cn.com.selmenex.report.run.Env;
import cn.com.selmenex.report.run.Report;
import cn.com.selmenex.report.run.ReportDefine;
import cn.com.selmenex.util.CellNo;
import cn.com.selmenex.util.ReportError;

/**
 * A report definition with a MariaDB data set is read by ReportDefine and calculated by
 * Engine.calc, as RunReport does for a definition stored in a database.
 */
public class CalcReportTest {

  private static Connection conn;

  private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
      + "<TABLE e_rows=\"%d\" e_cols=\"%d\" style=\"\" e_report_type=\"2\" %s"
      + " e_page_size=\"4\" e_page_orientation=\"1\" e_size_unit=\"1\" e_page_style=\"1\""
      + " e_print_layout_row=\"1\" e_print_layout_col=\"1\" e_print_layout_index=\"1\" e_columns=\"1\">\n<COLGROUP>";

  /** Cells given row by row; one TR per row, one TD per cell. */
  private static String report(String dataSet, String[][] rows) {
    StringBuilder sb = new StringBuilder(String.format(HEAD, rows.length, rows[0].length, dataSet));
    for (int i = 0; i < rows[0].length; i++)
      sb.append("<COL style=\"WIDTH: 80px\"/>");
    sb.append("</COLGROUP>\n<TBODY>\n");
    for (String[] row : rows) {
      sb.append("<TR style=\"HEIGHT: 24px\">");
      for (String td : row)
        sb.append("<TD>").append(td).append("</TD>");
      sb.append("</TR>\n");
    }
    return sb.append("</TBODY>\n</TABLE>\n").toString();
  }

  private static Report calc(String xml) throws Exception {
    ReportDefine rd = new ReportDefine(xml, 1);
    Env env = new Env();
    env.setReportDefine(rd);
    env.setConnection(conn);
    return new Engine(env).calc();
  }

  @BeforeClass
  public static void createTable() throws Exception {
    conn = WebAppHarness.db();
    try (Statement st = conn.createStatement()) {
      st.execute("drop table if exists core_calc_sales");
      st.execute("create table core_calc_sales (id int primary key, region varchar(20), amount int, sold date)");
      st.execute("insert into core_calc_sales values (1,'East',7,'2024-01-15'), (2,'North',10,'2024-02-20'),"
          + " (3,'North',5,'2024-03-05'), (4,'South',25,'2024-03-30'), (5,'West',12,'2024-04-01')");
    }
  }

  @AfterClass
  public static void dropTable() throws Exception {
    try (Statement st = conn.createStatement()) {
      st.execute("drop table core_calc_sales");
    }
    conn.close();
  }

  private static void assertRow(Report r, int row, Object... values) {
    for (int c = 0; c < values.length; c++) {
      Object v = r.getValue(row, c + 1);
      if (v instanceof Number && values[c] instanceof Number)
        v = ((Number) v).intValue();
      assertEquals("row " + row + " col " + (c + 1), values[c], v);
    }
  }

  /**
   * Title with a forward reference to the total, a column of data set rows with a date and a
   * string function, a condition with and/or/=/&lt;&gt;/&lt;=, a running total through B3[-1],
   * totals with sum and in (the data set's index takes the in filter and a constant on the left), grouping and scopes.
   */
  @Test
  public void calculatesReportFromSqlDataSet() throws Exception {
    CellNo.isCheck = true;
    String ds = "e_dataset='name=ds1,sql=\"select region, amount, sold from core_calc_sales order by region, id\","
        + "type=normal,indexCols=region'";
    Report r = calc(report(ds, new String[][] {
        {"Sales report", "='Total ' + B4", "", "", ""},
        {"Region", "Amount", "Month", "Flag", "Running"},
        {"=ds1.get(region)", "=ds1.amount", "=month(ds1.sold)",
            "=if(B3 &lt;= 10 and A3 &lt;&gt; 'East' or A3 = 'West', left(upper(A3), 3), '-')", "=B3 + E3[-1]"},
        {"Total", "=sum(B3{})", "=sum(B3{A3 in ['North','South']})",
            "=ds1.sum(amount, region in ['North','South'])", "=ds1.sum(amount, 'North' &gt;= region) * 100 + ds1.sum(amount, region &gt; 'A' and region &lt;= 'O')"},
        {"=ds1.group(region, true)", "=ds1.sum(amount)", "", "", ""},
        {"=ds1.scope(amount, [10, 20])", "=ds1.sum(amount)", "", "", ""}}));

    assertEquals(16, r.getRowCount());
    assertRow(r, 1, "Sales report", "Total 59.0");
    assertRow(r, 3, "East", 7, 1, "-", 7);
    assertRow(r, 4, "North", 10, 2, "NOR", 17);
    assertRow(r, 5, "North", 5, 3, "NOR", 22);
    assertRow(r, 6, "South", 25, 3, "-", 47);
    assertRow(r, 7, "West", 12, 4, "WES", 59);
    assertRow(r, 8, "Total", 59, 40, 40, 2222);
    assertRow(r, 9, "West", 12);
    assertRow(r, 10, "South", 25);
    assertRow(r, 11, "North", 15);
    assertRow(r, 12, "East", 7);
    assertRow(r, 13, 0, 12);
    assertRow(r, 14, 1, 22);
    assertRow(r, 15, 2, 25);
  }

  /**
   * Filters on the indexed column: a further test on another column that no row of the group passes,
   * and an upper bound that leaves out the region asked for.
   */
  @Test
  public void indexedFiltersWithoutMatch() throws Exception {
    CellNo.isCheck = true;
    String ds = "e_dataset='name=ds1,sql=\"select region, amount from core_calc_sales order by region, id\","
        + "type=normal,indexCols=region'";
    Report r = calc(report(ds, new String[][] {{"=ds1.get1(amount, region = 'North' and amount &gt; 100)",
        "=ds1.sum(amount, region &lt; 'M' and region = 'North')"}}));
    assertRow(r, 1, null, 0);
  }

  /** A filter on the first of two index columns and on another column tests the rows under each id too. */
  @Test
  public void filterOnPartOfTwoColumnIndex() throws Exception {
    CellNo.isCheck = true;
    String ds = "e_dataset='name=ds1,sql=\"select region, id, amount from core_calc_sales order by region, id\","
        + "type=normal,indexCols=\"region,id\"'";
    Report r = calc(report(ds, new String[][] {{"=ds1.sum(amount, region = 'North' and amount &gt; 6)"}}));
    assertRow(r, 1, 10);
  }

  /** and binds tighter than or; in takes a list or a single value; and/or need Booleans. */
  @Test
  public void operatorRules() {
    assertEquals(Boolean.TRUE, new ExpParse("1 = 1 or 1 = 2 and 1 = 2").calculate());
    assertEquals(Boolean.FALSE, new ExpParse("(1 = 1 or 1 = 2) and 1 = 2").calculate());
    assertEquals(Boolean.TRUE, new ExpParse("3 in (1 to 3) and not (4 in (1 to 3)) and 2 in 2").calculate());
    assertEquals(Boolean.TRUE, new ExpParse("2 <= 2 and 'a' <> 'b' and 'a' != 'a' = false").calculate());
    try {
      new ExpParse("1 and true").calculate();
      fail();
    } catch (ReportError e) {
      assertTrue(e.getMessage(), e.getMessage().contains("and操作的左操作数应为布尔值"));
    }
  }

  /** Two cells that need each other, or one that needs itself, end in a cycle error instead of looping forever. */
  @Test
  public void cycleIsReported() throws Exception {
    CellNo.isCheck = true;
    for (String[] row : new String[][] {{"=B1 + 1", "=A1 + 1"}, {"1", "=B1 + 1"}}) {
      try {
        calc(report("", new String[][] {row}));
        fail(row[1]);
      } catch (ReportError e) {
        assertTrue(e.getMessage(), e.getMessage().contains("存在循环引用"));
      }
    }
  }

  /** Without a licence key file the calculation stops before any cell is calculated. */
  @Test
  public void missingKeyFileStopsCalculation() throws Exception {
    boolean check = CellNo.isCheck;
    String version = CellNo.sVersionNo;
    CellNo.isCheck = false;
    CellNo.sVersionNo = "1";
    try {
      calc(report("", new String[][] {{"=1 + 1"}}));
      fail();
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("未发现密钥文件eb_sn.key"));
    } finally {
      CellNo.isCheck = check;
      CellNo.sVersionNo = version;
    }
  }
}
