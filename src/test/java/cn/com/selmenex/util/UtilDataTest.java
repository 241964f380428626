/*
 * Checks three areas against the running application and database. The first is the crosstab
 * action of WebBill pivoting a four-row union query. The second is the strict parsing and calendar
 * arithmetic of DateTimeTool, ConvertTool and DateTimeFactory. The third is DBConn connections
 * from the pool named fcpool, whose test runs in a fixed order on one server connection: a
 * transaction left open, the same connection handed out again, then that connection killed on the
 * server.
 */
package cn.com.selmenex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;

import org.junit.Test;

import cn.com.selmenex.WebAppHarness;
import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.ext.DBConn;

/** Date parsing and calendar rules, the crosstab key of WebBill, and the fcpool connection pool. */
public class UtilDataTest {

  @Test
  public void crosstabPivotsRowsAndColumnsWithTotals() throws Exception {
    WebAppHarness h = WebAppHarness.get();
    // The rows are 2023/A 1.5, 2023/B 2, 2024/A 3 and 2023/A 4.
    String sql = "select '2023' y, 'A' p, 1.5 amt union all select '2023', 'B', 2"
        + " union all select '2024', 'A', 3 union all select '2023', 'A', 4";
    // column field 1 (y), row field 2 (p), value field AMT, captions of the right and bottom totals
    String body = "<root><a>" + sql + "</a><a>1</a><a>1</a><a>2</a><a>1</a><a>AMT</a><a>合计</a><a>总计</a></root>";
    String t = h.post("/servlet/WebBill?key=crosstab&datasourceName=fc", body).text();
    // A under 2023 sums 1.5 + 4 = 5.5, and B has no 2024 row, so that cell is empty. The row
    // totals are 8.5 and 2.0, the column totals 7.5 and 3.0, and the grand total 10.5.
    assertEquals("<table border=\"1\"><tr><th>p</th><th>2023</th><th>2024</th><th rowspan=\"1\">合计</th></tr>"
        + "<tr><th>A</th><td>5.5</td><td>3.0</td><td>8.5</td></tr>"
        + "<tr><th>B</th><td>2.0</td><td></td><td>2.0</td></tr>"
        + "<tr><th colspan=\"1\">总计</th><td>7.5</td><td>3.0</td><td>10.5</td></tr></table>", t);
  }

  @Test
  public void datesParseStrictlyAndCalendarRulesHold() throws Exception {
    // Single-digit months and days are accepted.
    assertEquals(java.sql.Date.valueOf("2013-07-02"), DateTimeTool.parseDate("2013-7-2"));
    assertEquals(Timestamp.valueOf("2013-07-20 17:20:38.1"), DateTimeTool.parseTimestamp("2013-07-20 17:20:38.1"));
    // February 30 is not rolled into March. It, a date-time without seconds and plain text all
    // raise ParseException.
    for (String s : new String[] {"2013-02-30", "2013-07-20 10:00", "abc"}) {
      try {
        DateTimeTool.parseDate(s);
        fail(s);
      } catch (ParseException expected) {
      }
    }
    // ConvertTool tries date, time, timestamp, and keeps text that is none of them
    assertEquals("2013-02-30", ConvertTool.parseDate("2013-02-30"));
    // When no parse succeeds the text itself comes back, while 12:30:00 becomes a Time.
    assertTrue(ConvertTool.parseDate("12:30:00") instanceof java.sql.Time);

    DateTimeFactory f = new DateTimeFactory();
    java.util.Date sunday = DateTimeTool.parseDate("2024-03-31");
    // 2024-03-31 is a Sunday and weekBegin returns it unchanged, so weeks start on Sunday.
    assertEquals(java.util.Calendar.SUNDAY, f.week(sunday));
    assertEquals(sunday, f.weekBegin(sunday));
    // One month back from March 31 lands on the last day of February, which is the 29th in the
    // leap year 2024.
    assertEquals(java.sql.Date.valueOf("2024-02-29"), f.lastMonth(sunday));
    assertEquals(java.sql.Date.valueOf("2024-03-31"), f.quaterEnd(DateTimeTool.parseDate("2024-02-10")));
    // 1900 is divisible by 100 but not by 400, so it is not a leap year.
    assertEquals(365, f.daysInYear(1900));
  }

  @Test
  public void poolReusesReturnedConnectionsAndDropsDeadOnes() throws Exception {
    WebAppHarness.get();
    try (Connection c = WebAppHarness.db(); Statement st = c.createStatement()) {
      // The table uses InnoDB so the insert is transactional and can be rolled back.
      st.executeUpdate("create table if not exists utildata_pool (id int) engine=InnoDB");
      st.executeUpdate("delete from utildata_pool");
    }
    DBConn a = new DBConn("fcpool");
    Connection first = a.open();
    a.beginTrans();
    a.executeUpdate("insert into utildata_pool values (1)");
    a.close(); // returned with the transaction left open

    DBConn b = new DBConn("fcpool");
    // The pool hands back the very same Connection object.
    assertSame(first, b.open());
    assertTrue(first.getAutoCommit());
    ResultSet rs = b.executeQuery("select count(*), connection_id() from utildata_pool");
    rs.next();
    // The count is 0 and autocommit is on again, so the uncommitted insert did not survive the
    // return to the pool.
    assertEquals(0, rs.getInt(1));
    // connection_id() gives the server thread of the pooled connection, which is then killed.
    long id = rs.getLong(2);
    b.close();

    try (Connection c = WebAppHarness.db(); Statement st = c.createStatement()) {
      // Killed from a separate connection, the pooled one is dead on the server while still held
      // by the pool.
      st.execute("kill " + id);
      st.executeUpdate("drop table utildata_pool");
    }
    DBConn d = new DBConn("fcpool");
    Connection fresh = d.open();
    // The dead connection is not handed out, and a new one answers queries.
    assertNotSame(first, fresh);
    rs = d.executeQuery("select 1");
    assertTrue(rs.next());
    d.close();
  }
}
