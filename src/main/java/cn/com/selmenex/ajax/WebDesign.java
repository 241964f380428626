/*
 * Handles two requests from the form designer against the FC_BILLZL table. Each method reads its
 * arguments by position from the child nodes of the request's XML root. Both public methods first
 * call openResources, which takes the XML document, connection and request from the shared MyEnv
 * and opens the connection. Each method closes that connection before it returns or throws.
 * designdjsave converts and wraps the submitted parts and hands them to EformDesignSave, while
 * loadClob checks a column name against the table's real columns before it reads one CLOB by
 * numeric djid.
 */
package cn.com.selmenex.ajax;

import cn.com.selmenex.report.ext.DBConn;
import cn.com.selmenex.report.ext.EformDesignSave;
import cn.com.selmenex.report.ext.GBTool;
import cn.com.selmenex.util.StringTools;
import cn.com.selmenex.util.Tools;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 报表设计器Action处理类
 */

public class WebDesign {
  // xml数据类
  private Document xmlDoc = null;
  /**
   * These fields stay null until openResources copies them from env, so each public method must
   * call it first.
   */
  private DBConn dbConn = null;
  private HttpServletRequest request = null;
  private MyEnv env = null;

  /**
   * Only stores the environment; no connection is opened until a method runs.
   */
  public WebDesign(MyEnv _env) {
    this.env = _env;
  }

  /**
   * Opening happens here and not in the constructor, so WebBill can build this object for any
   * non-report key without opening a connection.
   */
  private void openResources() throws Exception {
    xmlDoc = env.getXmlDocument();
    dbConn = env.getDBConn();
    request = env.getRequest();

    dbConn.open();
  }

  public String designdjsave() throws Exception {
    openResources(); // 初始化资源
    try {

    // A non-empty message from demoAction stops the save and becomes the exception text; only the
    // empty string lets the save go on.
    String msg = Tools.demoAction(request);
    if (!msg.equals("")) {
      throw new Exception(msg);
    }

    Element rootElement = xmlDoc.getRootElement();
    // Children 0 to 9 fill djid through djjs in declaration order, and child 11 names the data
    // table. Child 10 is not read, because the database type comes from the open connection.
    String djid = Tools.getSubNodeValue(rootElement, 0);
    String djname = Tools.getSubNodeValue(rootElement, 1);
    String djnum = Tools.getSubNodeValue(rootElement, 2);
    String djtype = Tools.getSubNodeValue(rootElement, 3);
    String djbz = Tools.getSubNodeValue(rootElement, 4);
    String djbody = Tools.getSubNodeValue(rootElement, 5);
    String djini = Tools.getSubNodeValue(rootElement, 6);
    String djvbs = Tools.getSubNodeValue(rootElement, 7);
    String djips = Tools.getSubNodeValue(rootElement, 8);
    String djjs = Tools.getSubNodeValue(rootElement, 9);
    String srcDbType = dbConn.getConnectionConfig().getDbType();
    String tableName = Tools.getSubNodeValue(rootElement, 11); // 存表单数据的表名

    // djid, djtype and tableName are passed on without this conversion.
    djname = GBTool.fcTrans(djname); // 对于gb2312字符转码
    djnum = GBTool.fcTrans(djnum);
    djbz = GBTool.fcTrans(djbz);
    djbody = GBTool.fcTrans(djbody);
    djini = GBTool.fcTrans(djini);
    djvbs = GBTool.fcTrans(djvbs);
    djips = GBTool.fcTrans(djips);
    djjs = GBTool.fcTrans(djjs);

    // 脚本段放在初始化内容和正文之前，js内容接在后面
    djini = "<script>" + djvbs + "</script>" + djini + djjs;
    // Example: with djvbs "x", djbody "B" and djjs "J", the body becomes "<script>x</script>BJ".
    // djini is wrapped the same way, and djvbs and djjs are still passed separately to Save.
    djbody = "<script>" + djvbs + "</script>" + djbody + djjs;

    // 调用公共保存处理类
    String[] s = EformDesignSave.Save(env, rootElement, djid, djname, djnum,
        djtype, djbz, djini, djbody, djvbs, djjs, srcDbType, tableName);

    // The caller gets the first two entries of Save's result, joined by a comma.
    return s[0] + "," + s[1];
    } finally {
      // The finally block closes the connection even when demoAction or Save throws.
      dbConn.close();
    }
  }

  /**
   * 装载clob字段到界面显示
   * 
   * @throws Exception
   *           异常
   * @return String
   */
  public String loadClob() throws Exception {
    openResources(); // 初始化资源

    Element rootElement = xmlDoc.getRootElement();
    // Child 0 names the column to read, and child 1 holds the numeric djid.
    String field = Tools.getSubNodeValue(rootElement, 0);
    String djid = Tools.getSubNodeValue(rootElement, 1);
    String jg = "";
    ResultSet rs = null;
    try {
      // The column is matched against the table's metadata and djid is parsed to a long before
      // either goes into the SQL text, so only a real column name and a number reach the query. A
      // djid that is not numeric throws NumberFormatException.
      String column = billzlColumn(field);
      long id = Long.parseLong(djid.trim());
      rs = dbConn.executeQuery("select " + column + " from FC_BILLZL where djid=" + id);
      String xml = "";
      // When several rows share the djid, the last non-null CLOB wins. With no row or a null CLOB,
      // the result stays the empty string.
      while (rs.next()) {
        Clob clob = rs.getClob(column);
        if (clob != null) {
          // getSubString is 1-based, so the range (1, length) reads the whole value after the
          // length is cast to int.
          int lengthOfTheClob = (int) clob.length();
          jg = clob.getSubString(1, lengthOfTheClob);
        }
      }
      rs.close();
    } catch (Exception e) {
      throw e;
    } finally {
      try {
        // rs is still null here if billzlColumn or parseLong threw; that exception is ignored so
        // the connection still closes.
        rs.close();
      } catch (Exception e) {
      }
      dbConn.close(); // 关闭连接
    }
    return jg;
  }

  /**
   * 返回FC_BILLZL表中与field同名的字段名
   */
  private String billzlColumn(String field) throws Exception {
    String name = field == null ? "" : field.trim();
    // The where clause is always false, so no rows come back, but the result still carries the
    // table's column metadata.
    ResultSet meta = dbConn.executeQuery("select * from FC_BILLZL where 1=0");
    try {
      ResultSetMetaData md = meta.getMetaData();
      for (int i = 1; i <= md.getColumnCount(); i++) {
        // The match ignores case but returns the metadata spelling. For example, the field "
        // djbody " trims to "djbody" and returns "DJBODY" if the driver reports the column in
        // upper case.
        if (md.getColumnName(i).equalsIgnoreCase(name)) {
          return md.getColumnName(i);
        }
      }
    } finally {
      meta.close();
    }
    // Reached for a null, empty or unknown name.
    throw new Exception("FC_BILLZL中不存在该字段!");
  }
}
