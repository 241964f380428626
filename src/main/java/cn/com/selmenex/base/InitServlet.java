/*
 * Runs once when the container initializes this servlet and copies settings from the web
 * application's files into static fields of other classes. It first loads logging properties from
 * fclog.properties. It then parses fcconfig.xml and reads optional nodes for data sources, file
 * root, public parameter, encoding, cache time-outs and a workflow timer. Last, it starts two
 * daemon cleaner threads. A missing node leaves its target unchanged, and failures are logged
 * rather than thrown, so a configuration error does not stop the servlet from initializing.
 */
package cn.com.selmenex.base;

import cn.com.selmenex.ajax.ConnectionConfig;
import cn.com.selmenex.ajax.FileAction;
import cn.com.selmenex.report.export.CachedReportPool;
import cn.com.selmenex.report.export.CleanTimeoutCachedReports;
import cn.com.selmenex.report.export.CleanTimeoutParams;
import cn.com.selmenex.report.export.ParamsPool;
import cn.com.selmenex.report.ext.EformRole;
import cn.com.selmenex.util.FcTimerDaemon;
import cn.com.selmenex.util.Logger;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class InitServlet extends HttpServlet {
  public InitServlet() {
  }

  public void init() {
    ServletContext application = this.getServletContext();

    try {
      String logConfig = "/WEB-INF/fclog.properties";
      InputStream lcis = null;
      try {
        lcis = application.getResourceAsStream(logConfig);
      } catch (Exception ex) {
      }
      // The lower-case path is tried when the upper-case WEB-INF lookup finds nothing.
      if (lcis == null)
        lcis = application.getResourceAsStream("/web-inf/fclog.properties");
      if (lcis != null) {
        Properties p = new Properties();
        try {
          p.load(lcis);
          // Logging is set up first, so the later Logger calls in this method use these
          // properties.
          Logger.setPropertyConfig(p);
          lcis.close();
        } catch (Exception ex1) {
        }
      }
      InputStream is = null;
      try {
        is = application.getResourceAsStream("/WEB-INF/fcconfig.xml");
      }
      catch (Exception e) {
      }
      if (is == null) {
        is = application.getResourceAsStream("/web-inf/fcconfig.xml");
      }
      SAXReader reader = new SAXReader();
      try {
        // If neither path found fcconfig.xml, is is null, and the failure from read is caught and
        // logged below; the cleaner threads still start.
        Document docConfig = reader.read(is);
        Element root = docConfig.getRootElement();
        // The XPath expressions are absolute, so the document's root element must be named root
        // for any setting to be found.
        ConnectionConfig.oDsXml = (Element) root
            .selectSingleNode("/root/datasources");
        //从配置XML读入文件上传路径
        Node oNode = root.selectSingleNode("/root/fileroot");
        if (oNode != null) {
          FileAction.basePath = oNode.getText();
        }
        //从配置XML读入公用参数
        oNode = root.selectSingleNode("/root/pubparam");
        if (oNode != null) {
          EformRole.pubparam = oNode.getText();
        }
        //从配置XML读入Encoding的编码方式
        oNode = root.selectSingleNode("/root/encoding");
        if (oNode != null) {
          FileAction.encoding = oNode.getText();
        }
        //从配置XML读入报表对象及参数的缓存时间
        oNode = root.selectSingleNode("/root/cachetime");
        if (oNode != null) {
          Element oElement = (Element) oNode;
          // Both attributes must hold integers. A missing or non-numeric eb or ebparam makes
          // parseInt throw, which skips the root path and workflow timer settings and goes to the
          // log.
          CachedReportPool.timeOut = Integer.parseInt(oElement
              .attributeValue("eb"));
          ParamsPool.timeOut = Integer.parseInt(oElement
              .attributeValue("ebparam"));
        }
        //记录应用根路径
        FileAction.rootPath = application.getRealPath("/");
        //启动fcconfig.xml中workflow-timer节点设置的定时器
        oNode = root.selectSingleNode("/root/workflow-timer");
        if (oNode != null) {
          FcTimerDaemon.getInstance().WorkflowSchedule((Element) oNode);
        }
      }
      catch (Exception e1) {
        Logger.info("读取fcconfig.xml配置失败: " + e1.getMessage(), e1);
      }
      if (is != null) {
        is.close();
      }

      // getRealPath can return null when the application is not unpacked on disk. setProperty then
      // throws, and the outer catch skips the cleaner threads.
      System.setProperty("webappHome", application.getRealPath(""));
      //启动报表缓存及参数缓存的超时清理线程
      Thread cleaner = new CleanTimeoutCachedReports();
      // As daemon threads, the cleaners do not keep the JVM running at shutdown.
      cleaner.setDaemon(true);
      cleaner.start();
      cleaner = new CleanTimeoutParams();
      cleaner.setDaemon(true);
      cleaner.start();
    }
    catch (Throwable ex) {
      Logger.info(ex.getMessage(), ex);
    }
    Logger.info("完成InitServlet初始化工作!");
  }
}
