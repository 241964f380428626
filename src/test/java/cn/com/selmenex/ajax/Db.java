package cn.com.selmenex.ajax;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import cn.com.selmenex.WebAppHarness;

/** Test setup and checks straight on the database (MariaDB fc). */
final class Db {
  private Db() {
  }

  static void exec(String... sqls) throws Exception {
    try (Connection c = WebAppHarness.db(); Statement s = c.createStatement()) {
      for (String sql : sqls) s.execute(sql);
    }
  }

  /** Rows of a query, columns joined by ',' and rows by ';'. */
  static String rows(String sql) throws Exception {
    StringBuilder sb = new StringBuilder();
    try (Connection c = WebAppHarness.db(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
      int n = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        if (sb.length() > 0) sb.append(';');
        for (int i = 1; i <= n; i++) sb.append(i > 1 ? "," : "").append(rs.getString(i));
      }
    }
    return sb.toString();
  }

  /** A WebBill request: POSTs xml when given, else a GET. */
  static String call(String query, String xml) throws Exception {
    WebAppHarness h = WebAppHarness.get();
    String path = "/servlet/WebBill?" + query;
    return (xml == null ? h.get(path) : h.post(path, xml)).text();
  }
}
