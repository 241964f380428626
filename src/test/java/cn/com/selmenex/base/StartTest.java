/*
 * Boots the application through WebAppHarness and then checks it three ways: static fields set at
 * startup, live threads and HTTP answers from WebBill, and a query through each configured data
 * source, opened and closed one after another.
 */
package cn.com.selmenex.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;

import org.junit.Test;

import cn.com.selmenex.WebAppHarness;
import cn.com.selmenex.ajax.ConnectionConfig;
import cn.com.selmenex.ajax.FileAction;
import cn.com.selmenex.report.export.CleanTimeoutCachedReports;
import cn.com.selmenex.report.export.CleanTimeoutParams;
import cn.com.selmenex.report.ext.DBConn;

/** The web app starts, InitServlet reads fcconfig.xml and starts the cache cleaners, and both configured data sources reach MariaDB. */
public class StartTest {

  @Test
  public void appStartsAndDataSourcesReachTheDatabase() throws Exception {
    WebAppHarness h = WebAppHarness.get();
    assertNotNull(ConnectionConfig.oDsXml);
    assertEquals("/", FileAction.basePath);
    // Thread.getAllStackTraces covers every live thread, so this passes only if startup has
    // started a thread of each cleaner class.
    assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof CleanTimeoutCachedReports));
    assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof CleanTimeoutParams));
    assertEquals("HelloWorld", h.get("/servlet/WebBill?HelloWorld").text());
    assertEquals(200, h.get("/servlet/WebBill").status);
    String dsns = h.get("/servlet/WebBill?key=getDsns").text();
    assertTrue(dsns, dsns.contains("<option value=\"fc\">") && dsns.contains("<option value=\"fcpool\">"));
    for (String ds : new String[] {"fc", "fcpool"}) {
      DBConn conn = new DBConn(ds);
      conn.open();
      // The database works out the sum, so reading 42 back shows the query made the round trip.
      ResultSet rs = conn.executeQuery("select 40 + 2");
      assertTrue(rs.next());
      assertEquals(42, rs.getInt(1));
      conn.close();
    }
  }
}
