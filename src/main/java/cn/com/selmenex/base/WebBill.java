/*
 * A single HTTP entry point reads a key from the request, sends it to a handler, and writes the
 * handler's string result back as the response body. Keys listed in isReport go to RunReport or
 * EbiaoFile, and five of them write their own response and return early. All other keys run
 * through a long chain of separate if checks, each against a handler built from the shared MyEnv.
 * An exception from a handler is logged and turned into a JSON error string, which is written like
 * a normal result.
 */
package cn.com.selmenex.base;

import cn.com.selmenex.ajax.ClobField;
import cn.com.selmenex.ajax.ConnectionConfig;
import cn.com.selmenex.ajax.DbStru;
import cn.com.selmenex.ajax.DoSession;
import cn.com.selmenex.ajax.FileAction;
import cn.com.selmenex.ajax.ImageField;
import cn.com.selmenex.ajax.JSON;
import cn.com.selmenex.ajax.MaxNo;
import cn.com.selmenex.ajax.MyEnv;
import cn.com.selmenex.ajax.PathFile;
import cn.com.selmenex.ajax.QuerySql;
import cn.com.selmenex.ajax.SqlToTree;
import cn.com.selmenex.ajax.SubmitData;
import cn.com.selmenex.ajax.WebDesign;
import cn.com.selmenex.report.export.excel.ImportExcel;
import cn.com.selmenex.report.ext.DBConn;
import cn.com.selmenex.report.ext.EformRole;
import cn.com.selmenex.report.ext.GBTool;
import cn.com.selmenex.report.ext.LoginCheck;
import cn.com.selmenex.report.ext.PermitForm;
import cn.com.selmenex.report.ext.PermitReport;
import cn.com.selmenex.report.run.EbiaoFile;
import cn.com.selmenex.report.run.RunReport;
import cn.com.selmenex.util.Logger;
import cn.com.selmenex.util.PathTool;
import cn.com.selmenex.util.Tools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 远程调用接口
 */
public class WebBill extends HttpServlet {
  /**
   * 按请求参数key分发到对应的处理类
   * 
   * @param req
   * @throws IOException
   * @throws ServletException
   */
  public void service(HttpServletRequest req, HttpServletResponse res)
      throws IOException, ServletException {
    // Stays null for an unmatched key, and PrintWriter.print then writes the text "null".
    String retString = null;

    PrintWriter out = null;
    // Without a key parameter the whole query string serves as the key, so a URL ending in
    // ?HelloWorld matches the check below.
    String strKey = req.getParameter("key");
    if (strKey == null) {
      strKey = req.getQueryString() == null ? "" : req.getQueryString();
    }

    // This answers before MyEnv is built, so it needs no XML body and no database.
    if (strKey.equals("HelloWorld")) {
      out = res.getWriter();
      out.print("HelloWorld");
      return;
    }

    try {
      Logger.debug("进入后台程序! key=" + strKey);

      MyEnv myenv = new MyEnv(req); // 环境类初始化
      // Read here but used only by the batch branch, where each child node's attribute replaces
      // it.
      String datasourceName = req.getParameter("datasourceName");

      try {
        // isReport marks the keys answered by the report classes, so the whole non-report block
        // below can be skipped for them.
        boolean isReport = strKey.equals("loadFileStream")
            || strKey.equals("getTempImage") || strKey.equals("saveasExcelAll")
            || strKey.equals("saveasExcel") || strKey.equals("saveasPdf")
            || strKey.equals("run") || strKey.equals("calcStr")
            || strKey.equals("importExcel")
            || strKey.equals("genHtmlFile") || strKey.equals("saveFile")
            || strKey.equals("loadFile") || strKey.equals("ToInDs")
            || strKey.equals("getRegData");

        // A RunReport is built for every key that gets this far, including non-report keys.
        RunReport rr = new RunReport(req);
        /*****************************************************************************************************************************************************************************************************************************************************************************************
         ** 报表运算
         ****************************************************************************************************************************************************************************************************************************************************************************************/

        if (strKey.equals("loadFileStream")) { // 返回报表源文件流
          // The streaming handlers write to res themselves and return before a writer is fetched,
          // so the shared output step at the end is skipped for them unless they throw.
          rr.loadFileStream(req, res);
          return;
        }

        if (strKey.equals("getTempImage")) { // 返回报表页图片或缩略图
          rr.getTempImage(req, res);
          return;
        }

        if (strKey.equals("saveasExcelAll")) { // 生成excel报表页
          // saveasExcelAll and saveasExcel differ only in this flag, false here and true below.
          rr.saveasExcel(req, res, false);
          return;
        }

        if (strKey.equals("saveasExcel")) { // 生成excel报表页
          rr.saveasExcel(req, res, true);
          return;
        }

        if (strKey.equals("saveasPdf")) { // 生成pdf报表页
          rr.saveasPdf(req, res);
          return;
        }

        if (!strKey.equals("readImage")) { // readImage自行输出，不设置编码
          // The content type is set before getWriter so that any charset in it applies to the
          // writer.
          res.setContentType(GBTool.resEncode);
          out = res.getWriter();
        }
        if (strKey.equals("run")) {
          retString = rr.run(req);
        }
        if (strKey.equals("calcStr")) { // 报表设计器中注册的参数函数
          retString = rr.calcStr(req);
        }
        /** * 导入excel数据 ** */
        if (strKey.equals("importExcel")) { // 导入excel数据
          String sSour = req.getParameter("spath");
          // Both paths are resolved under FileAction.basePath and compared in canonical form. A
          // value such as ../x that climbs out of the base directory is rejected before the import
          // runs.
          sSour = PathTool.getRealPath(req, FileAction.basePath + sSour);
          String sfile = req.getParameter("excelfile");
          sfile = PathTool.getRealPath(req, FileAction.basePath + sfile);
          String sBase = PathTool.getRealPath(req, FileAction.basePath);
          if (!isUnder(sBase, sSour) || !isUnder(sBase, sfile)) {
            throw new Exception("路径无效!");
          }
          retString = ImportExcel.FileConvert(sSour, sfile);
        }
        /*******************************************************************************************************************************************************************************************************************************************************************************************
         ** 批运算直接生成html档浏览 ****************************************************************************************************************************************************************************************************************************************************************************************/
        if (strKey.equals("genHtmlFile")) { // 单张报表直接产生html档
          Logger.debug("开始成批运算报表:");
          retString = rr.genHtmlFile(req);
        }

        /** * 保存成*.eb档，可以重新装载 ** */
        EbiaoFile ef = new EbiaoFile();
        if (strKey.equals("saveFile")) { // 保存成*.eb文档
          retString = ef.saveFile(req); // 目前报表回显
        }
        if (strKey.equals("loadFile")) { // 装载*.eb文档后显示
          retString = ef.loadFile(req); // 显示eb文档
        }
        if (strKey.equals("ToInDs")) { // 按*.eb文档报表批量重新运算
          retString = ef.ToInDs(req);
        }
        if (strKey.equals("getRegData")) {
          retString = ef.getRegData();
        }

        if (!isReport) {
          /*******************************************************************************************************************************************************************************************************************************************************************************************
           ** 系统中非运算部分 ****************************************************************************************************************************************************************************************************************************************************************************************/
          // 批处理的处理类开始
          if (strKey.equals("loadingBatchAction")) {
            // The body holds one child element per call, each with key and datasourceName
            // attributes. Each call's result is wrapped in its own inner root; for example, two
            // calls give <root><root>A</root><root>B</root></root>.
            Document document = myenv.getXmlDocument();// 读取原Xml文件的数据，此文件为组合后的Xml串
            StringBuffer sb1 = new StringBuffer("<root>");
            Element root = document.getRootElement();// 取根节点
            for (int i = 0; i < root.elements().size(); i++) {
              Element oNode = (Element) root.elements().get(i);// 得到节点
              // 构造成新的Xml文件
              Document document1 = DocumentHelper.parseText(oNode.asXML());
              try {
                // attributeValue returns null for a missing attribute, so a call without
                // datasourceName passes null to DBConn.
                datasourceName = oNode.attributeValue("datasourceName");// 得到数据源名称
              }
              catch (Exception e) {
              }
              // A missing key attribute gives null, and the equals call below then throws, which
              // fails the whole batch through the outer catch.
              String sKey = oNode.attributeValue("key");// 得到方法名称
              sb1.append("<root>");
              // 循环调用
              myenv.setDBConn(new DBConn(datasourceName));
              myenv.setXmlDocument(document1);
              QuerySql qs1 = new QuerySql(myenv);
              SqlToTree stt1 = new SqlToTree(myenv);
              // An unknown sKey still adds an empty inner root.
              if (sKey.equals("fillcombox")) {
                sb1.append(qs1.fillcombox());
              } else if (sKey.equals("getDsns")) {
                sb1.append(ConnectionConfig.getDsns());
              } else if (sKey.equals("fc_select")) {
                sb1.append(qs1.fc_select());
              } else if (sKey.equals("dataset_fields1")) {
                sb1.append(qs1.dataset_fields1());
              } else if (sKey.equals("dataset_select")) {
                sb1.append(qs1.dataset_select());
              } else if (sKey.equals("sqltotreedata")) {
                sb1.append(stt1.sqltotreedata());
              } else if (sKey.equals("getTreeXml")) {
                sb1.append(stt1.getTreeXml());
              }
              sb1.append("</root>");
            }
            sb1.append("</root>");
            retString = sb1.toString();
          }

          // getDsns is static and needs no handler object or connection from myenv.
          if (strKey.equals("getDsns")) { // 返回可见dsns
            retString = ConnectionConfig.getDsns();
          }
          
          //设计表单权限控制
          if(strKey.equals("isRunForm")){
            PermitForm permitForm = new PermitForm();
            // The request reaches the permission object through its sep field before the check
            // runs.
            permitForm.sep.req = req;
            retString = permitForm.isRunForm(req.getParameter("djtype"),
                req.getParameter("djsn"));
          }

          
          //报表权限控制
          if(strKey.equals("isRunReport")){
            PermitReport permitReport = new PermitReport();
            permitReport.sep.req = req;
            retString = permitReport.isRunReport(req.getParameter("spath"));
          }
          
          // Each handler below is built for every non-report key but called only when its key
          // matches. Keys are distinct strings, so at most one branch produces retString.
          QuerySql qs = new QuerySql(myenv);
          if (strKey.equals("fillcombox")) {
            retString = qs.fillcombox();
          }
          if (strKey.equals("sqltoxml")) {
            retString = qs.sqltoxml();
          }
          if (strKey.equals("SqlToField")) {
            retString = qs.SqlToField();
          }
          if (strKey.equals("fc_select")) {
            retString = qs.fc_select();
          }
          if (strKey.equals("dataset_fields1")) {
            retString = qs.dataset_fields1();
          }
          if (strKey.equals("dataset_select")) {
            retString = qs.dataset_select();
          }
          if (strKey.equals("doUploadInfo")) {
            retString = qs.doUploadInfo();
          }
          if (strKey.equals("crosstab")) {
            retString = qs.crosstab();
          }

          // 取得表单设计库 FC_BILLZL 的写操作
          WebDesign wdn = new WebDesign(myenv);
          // designdjsave and loadClob open and close the connection themselves.
          if (strKey.equals("designdjsave")) {
            retString = wdn.designdjsave();
          }
          if (strKey.equals("loadClob")) {
            retString = wdn.loadClob();
          }

          PathFile pfile = new PathFile(myenv);
          if (strKey.equals("GetUrl")) {
            // The request is passed straight in, apart from the copy held by myenv.
            retString = pfile.GetUrl(req);
          }

          DbStru dbS = new DbStru(myenv);
          if (strKey.equals("GetAllTables")) {
            retString = dbS.GetAllTables();
            myenv.getDBConn().close(); // GetAllTables leaves it open for setDbStru
          }
          if (strKey.equals("GetFieldName")) {
            retString = dbS.GetFieldName();
          }
          if (strKey.equals("setDbStru")) {
            retString = dbS.setDbStru();
          }

          SubmitData smData = new SubmitData(myenv);
          if (strKey.equals("doSubmitData")) {
            retString = smData.doSubmitData();
          }
          if (strKey.equals("doSaveData")) {
            retString = smData.doSaveData();
          }

          FileAction fa = new FileAction(myenv);
          if (strKey.equals("readdesignhtml")) {
            retString = fa.readdesignhtml();
          }
          if (strKey.equals("savedesignhtml")) {
            retString = fa.savedesignhtml();
          }
          if (strKey.equals("genDjHtmlFile")) {
            retString = fa.genDjHtmlFile();// 设计表单直接产生html档
          }
          if (strKey.equals("GetFileContent")) {
            retString = fa.GetFileContent();
          }

          if (strKey.equals("DelUploadFile")) {
            retString = fa.DelUploadFile();
          }
          if (strKey.equals("uploadFile")) {
            retString = fa.uploadFile();
          }
          if (strKey.equals("fileExist")) {
            retString = fa.fileExist();
          }

          MaxNo mn = new MaxNo(myenv);
          if (strKey.equals("getMaxIntNo")) {
            retString = mn.getMaxIntNo();
          }
          if (strKey.equals("getRecnum")) {
            retString = mn.getRecnum();
          }
          if (strKey.equals("getAutoNum")) {
            retString = mn.getAutoNum();
          }

          SqlToTree stt = new SqlToTree(myenv);
          if (strKey.equals("sqltotreedata")) { // 获取sql表达式查询结果的顺序关系
            retString = stt.sqltotreedata();
          }
          if (strKey.equals("getTreeXml")) { // 通过xml获取tree初始化结点数据模型
            retString = stt.getTreeXml();
          }

          DoSession dosn = new DoSession();
          // DoSession gets the request directly instead of through myenv.
          dosn.req = req;
          if (strKey.equals("setSession")) {
            retString = dosn.setSession();
          }
          if (strKey.equals("getSession")) {
            retString = dosn.getSession();
          }

          ImageField ifd = new ImageField(myenv);
          if (strKey.equals("readImage")) {
            // readImage writes to res itself and leaves retString null, which suppresses the text
            // output below.
            ifd.readImage(res); // 获取图片源码
          }
          if (strKey.equals("writeImage")) {
            retString = ifd.writeImage();
          }

          ClobField cfd = new ClobField(myenv);
          if (strKey.equals("readClob")) {

            retString = cfd.readClob();
          }
          if (strKey.equals("writeClob")) {
            retString = cfd.writeClob();
          }

          EformRole er = new EformRole(myenv);
          if (strKey.equals("roleSet")) {
            retString = er.roleSet();
          }
          if (strKey.equals("roleCheckEmployee")) {
            retString = er.roleCheckEmployee();
          }

          LoginCheck Lchk = new LoginCheck(myenv);
          if (strKey.equals("loginPassword")) {
            retString = Lchk.loginPassword();
          }
          if (strKey.equals("logout")) {
            retString = Lchk.logout();
          }

          if (strKey.equals("zkLoadMod")) {
            retString = Lchk.zkLoadMod();
          }
          /*******************************************************************************************************************************************************************************************************************************************************************************************
           ** 批量SQL执行函数
           ****************************************************************************************************************************************************************************************************************************************************************************************/
          if (strKey.equals("batchExecSql")) {
            // 1.0 验证当前身份
            String userId = EformRole.getPubParamValue(req, "用户.ID");
            // 取用户编号，判断是否有运行权限
            if (!"systemadmin".equals(userId)) {
              throw new Exception("只有用户 admin 才有权做此操作!");
            }

            Document document = myenv.getXmlDocument();
            Element root = document.getRootElement();
            // The SQL text comes from child 0 and runs as one executeUpdate inside a transaction,
            // committed only if it succeeds.
            String sql = Tools.getSubNodeValue(root, 0);
            DBConn dbConn = null;
            try {
              dbConn = myenv.getDBConn();
              dbConn.open();
              dbConn.beginTrans();
              dbConn.executeUpdate(sql);
              dbConn.commit();
              dbConn.close();
            } catch (Exception e) {
              try {
                // The rollback is attempted before the exception is thrown again, and the outer
                // catch reports it as JSON. Errors from the rollback itself are ignored so the
                // original exception is the one reported.
                dbConn.rollback();
              } catch (Exception e2) {
              }
              throw e;
            } finally {
              try {
                // Runs even after the close in the try block, and its errors are ignored.
                dbConn.close();
              } catch (Exception e) {
              }
            }
          }

        }
      }
      catch (Exception ex) {
        Logger.error(ex);
        // The client receives the error as a JSON string in the same response body a result would
        // use.
        retString = JSON.errInfoToJson(ex);
      }
      // Only a successful readImage, which leaves retString null, skips writing. A failed
      // readImage carries a JSON error string and is written.
      boolean isRetImage = retString == null && strKey.equals("readImage");
      if (!isRetImage) {
        // out is still null when a streaming key threw or when the failure happened before the
        // writer was fetched, so the content type is set first.
        if (out == null) {
          res.setContentType(GBTool.resEncode);
          out = res.getWriter();
        }
        out.print(retString);
      }
    }
    catch (Exception e) {

      // Failures in MyEnv construction or in writing are only printed to standard output, and the
      // client gets whatever was already written.
      System.out.println("30:" + e.getMessage());
    }
  }

  /**
   * Both paths are made canonical, which resolves ".." and symbolic links; p must then equal b or
   * start with b plus a separator. Example: base /data and path /data2/f share the prefix /data
   * but not /data/, so the result is false, while /data/x/../f becomes /data/f and gives true.
   */
  private static boolean isUnder(String base, String path) throws IOException {
    String b = new File(base).getCanonicalPath();
    String p = new File(path).getCanonicalPath();
    return p.equals(b) || p.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
  }
}
