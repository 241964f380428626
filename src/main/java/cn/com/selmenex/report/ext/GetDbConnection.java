/*
 * Opens a new direct connection on each call from a fixed driver, URL and account, the same values
 * DBConn.open uses for the temp datasource name.
 */
package cn.com.selmenex.report.ext;

import java.sql.Connection;
import java.sql.DriverManager;

public class GetDbConnection {
  public static Connection getConnection() throws Exception{
    String driverName = "com.newatlanta.jturbo.driver.Driver";
    String url =
        "jdbc:JTurbo://localhost/ebtest/charset=GBK";
    String userName = "sa";
    String passWord = "";
    Class.forName(driverName);
    return DriverManager.getConnection(url,userName,passWord);
  }
}
