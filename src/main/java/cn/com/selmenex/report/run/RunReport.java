/*
 * Serves report requests from a servlet layer. It loads a report definition from a file under
 * FileAction.basePath or from the database, binds parameters and macros into an Env, opens the
 * named data sources, runs an Engine to get a Report, and then returns HTML or writes HTML, PDF or
 * Excel output. run, saveasExcel and saveasPdf share calc, which reuses a Report cached under
 * "cacheid" before computing a new one; genHtmlFile handles a batch of report files described by
 * an XML body. Files streamed by loadFileStream and files written by genHtmlFile and run are first
 * checked against the canonical base directory. fPrintRate is instance state that setPageSet
 * changes and later exports read, so a page set applied in one call affects later calls on the
 * same instance.
 */
package cn.com.selmenex.report.run;

import cn.com.selmenex.ajax.ConnectionConfig;
import cn.com.selmenex.ajax.FileAction;
import cn.com.selmenex.report.cell.CSReader;
import cn.com.selmenex.report.cell.CellSet;
import cn.com.selmenex.report.export.CachedReportPool;
import cn.com.selmenex.report.export.ParamsPool;
import cn.com.selmenex.report.export.html.ImagePool;
import cn.com.selmenex.report.ext.GBTool;
import cn.com.selmenex.report.ext.SetInRunReport;
import cn.com.selmenex.report.ext.ToDatabase;
import cn.com.selmenex.util.Arg;
import cn.com.selmenex.util.ArgDataType;
import cn.com.selmenex.util.Args;
import cn.com.selmenex.util.Escape;
import cn.com.selmenex.util.Logger;
import cn.com.selmenex.util.PathTool;
import cn.com.selmenex.util.StringMap;
import cn.com.selmenex.util.StringTools;
import cn.com.selmenex.util.Tools;
import cn.com.selmenex.util.UnitSet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bsf.tools.guid.GUID;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class RunReport {
	/**
	 * Scale passed to HTML export. It starts at 1.0 and is replaced by an "e_print_rate" entry in
	 * a page set string, so the new value stays for later calls on this instance.
	 */
	private float fPrintRate = 1.0f;
	/**
	 * Appended to run's reply after the "save,,," marker; this class only reads it.
	 */
	private StringBuffer sbArgAndMacro = new StringBuffer();
	
	/**
	 * Set only by the one-argument constructor and passed to exportToHTML by run and saveHtmlFile;
	 * it stays null with the no-argument constructor.
	 */
	private HttpServletRequest request = null;
	public RunReport() {
		
	}
	public RunReport (HttpServletRequest req) {
		request = req;
	}
	
	/**
	 * Looks up the bytes stored in ImagePool under the "imageid" parameter and writes them as a
	 * JPEG body. Any exception is swallowed, and the output stream is closed in finally.
	 */
	public void getTempImage(HttpServletRequest req,HttpServletResponse res){
		ServletOutputStream out = null;
		InputStream is = null;
		try{			
			String graphId = req.getParameter("imageid");			
			byte[] b = null;
			if(graphId != null) 
				b = ImagePool.get(graphId);
			res.setContentType("image/jpeg");
			out = res.getOutputStream();
			out.write(b);
			out.flush();
		}
		catch(Exception ex){
		}finally{
            try{
                if(is != null){
                    is.close();
                }
                if(out != null){
                    out.close();
                }
            }catch(Exception e){}
        }
		
	}
	public void loadFileStream(HttpServletRequest req,HttpServletResponse res){	
		// The "spath" parameter is appended to the base path and resolved to a real path; its last
		// four characters pick the content type, so "a/b.pdf" gives ".pdf".
		String spath = PathTool.getRealPath(req, new StringBuffer(String.valueOf(FileAction.basePath)).append(req.getParameter("spath")).toString());
		// A resolved path shorter than four characters throws here, before the try block.
		String sType = spath.substring(spath.length()-4,spath.length());
		String fileName = "ereport";
		// Clears any buffered body before the headers below are set.
		res.resetBuffer();
		// Only .xls, .xlt and .pdf get a content type and the attachment name "ereport" with that
		// extension; any other file is streamed with no content type set here.
		if(sType.toLowerCase().equals(".xls")) {
			res.setContentType("application/x-msdownload");
			res.addHeader("Content-Disposition","attachment; filename="+fileName+".xls");		
		}
		if(sType.toLowerCase().equals(".xlt")) {
			res.setContentType("application/x-msdownload");
			res.addHeader("Content-Disposition","attachment; filename="+fileName+".xlt");		
		}
		if(sType.toLowerCase().equals(".pdf")) {
			res.setContentType("application/pdf");
			res.addHeader("Content-Disposition","attachment; filename="+fileName+".pdf");

		}
		try{
			File file = new File(spath);
			File baseDir = new File(PathTool.getRealPath(req, String.valueOf(FileAction.basePath)));
			// The exception message is the raw spath parameter, which the catch block writes back
			// to the client as text.
			if(!isInsideDir(baseDir, file)) {
				throw new FileNotFoundException(req.getParameter("spath"));
			}
	        byte[] labelDataBytes = new byte[1024];
			BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
			try {
			ServletOutputStream sender = null;
			int b;
			sender = res.getOutputStream();
	        // read returns how many bytes it filled, so only that many are sent; a 2500-byte file
	        // is written as 1024, 1024 and 452 bytes.
	        while ((b = bufferedInputStream.read(labelDataBytes, 0, labelDataBytes.length)) != -1) {
	            sender.write(labelDataBytes, 0, b);
	        }
			sender.flush();
			sender.close();  
			} finally {
			bufferedInputStream.close();
			}
		}catch(Exception ex){
			// On any failure the content type becomes GBTool.resEncode and the exception message
			// is the body.
			res.setContentType(GBTool.resEncode);
			try {
				res.getWriter().print(ex.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Compares canonical paths, which resolve ".", ".." and symbolic links. The separator is added
	 * before the prefix test so that a sibling such as "/data/base2/x" does not match the base
	 * "/data/base"; the base directory itself also counts as inside.
	 */
	private static boolean isInsideDir(File baseDir, File file) throws IOException {
		String base = baseDir.getCanonicalPath();
		String target = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	
	/**
	 * Uses start page offset 0 and an empty page area, which means every page of the report is
	 * exported.
	 */
	private int saveHtmlFile(Report rpt,String sGenRootPath,String sGenPath,float printRate) throws Exception{
		return saveHtmlFile(rpt,sGenRootPath,sGenPath,printRate,0,"");
	}
	
	/**
	 * Writes one .htm file per page, named root + gen + "_" + n + ".htm" with n counting from 1,
	 * and returns how many files were produced. With an empty pageNoArea the list starts as [1].
	 * After the first export the report's page count is known, so pages 2 to pages are appended
	 * and the same loop reaches them: a 3-page report gives _1, _2 and _3 and returns 3. A
	 * non-empty area is turned into page numbers by StringTools.getNumArea.
	 */
	private int saveHtmlFile(Report rpt,String sGenRootPath,String sGenPath,float printRate,int startPageNo,String pageNoArea) throws Exception{
		String sHtml = "";
		int curPageNo;
		OutputStream os = null;
		PrintWriter pw = null;
		String sExpType = "htm";
		String tmpFile = new StringBuffer(String.valueOf(sGenRootPath)).append(sGenPath).append(".").append(sExpType).toString();
		int Pages = 1;
		int count = 1;
		ArrayList arr = new ArrayList();
		if (pageNoArea.equals("")) arr.add(new Integer(1));
		else arr = StringTools.getNumArea(pageNoArea);
		for(int i = 0; i < arr.size(); i++) {
			curPageNo = ((Integer)arr.get(i)).intValue();
			tmpFile = new StringBuffer(String.valueOf(sGenRootPath)).append(sGenPath).append("_").append(Integer.toString(count)).append(".").append(sExpType).toString();
			try{
				// The page is exported both to the target path and as the returned string, with
				// startPageNo passed as the page offset and the instance's request.
				sHtml = rpt.exportToHTML(tmpFile,printRate,curPageNo,startPageNo,request,false);
				// The list is extended only once: after that Pages no longer equals 1, or it stays
				// 1 for a single-page report.
				if (pageNoArea.equals("") && Pages == 1 && rpt.pages > 1) {
					Pages = rpt.pages;
					for(int j = 1;j < Pages; j++) arr.add(new Integer(j+1));
				}
				// A page number beyond the report's count is skipped without advancing count, so
				// the next listed page reuses that file number.
				if(curPageNo > rpt.pages) continue;
				// The returned string is written here only for reports without pictures, encoded
				// with FileAction.encoding.
				if(rpt.IsHavePic == false){
					byte[] buf = sHtml.getBytes(FileAction.encoding);
					if(buf != null){
						os = new FileOutputStream(tmpFile);
						try {
							os.write(buf, 0, buf.length);
						} finally {
							os.close();
						}
					}
				}
				
			}
			catch(Exception e){
				throw e;
			}
			++count;
		}
		// count starts at 1 and is advanced once per processed page, so count - 1 is the number of
		// pages handled.
		return count - 1;
	}
	/**
	 * Reads the batch description from the request body.
	 */
	public String genHtmlFile(HttpServletRequest req) {
		return genHtmlFile(req, null);
	}

	/**
	 * Takes the batch description as an XML string; the request is null on this path.
	 */
	public String genHtmlFile(String sXml) {
		return genHtmlFile(null, sXml);
	}
	
	/**
	 * Expects /root/paths with exptype, fromdb, gen and an optional orderpageno, and a list of
	 * /root/filenames/fn with in, out and optional params/p, rate, pagenoarea and pageset. It
	 * returns one <reportfile> fragment per fn containing name, pages, errmsg, genname and, when a
	 * report was computed, a pageset element. A failure in one file is reported in that file's
	 * errmsg and does not stop the others; an unparsable body throws RuntimeException.
	 */
	private String genHtmlFile(HttpServletRequest req,String sXml){
		StringBuffer sbRet = new StringBuffer();
		Report rpt = null;
		Document xdoc = null;

		if (sXml != null) {
			try {
				xdoc = DocumentHelper.parseText(sXml);
			} catch (Exception e) {
				Logger.error(e.getMessage(),e);
				throw new RuntimeException(e);
			}

		} else {
			//获取请求的XML字符串
			SAXReader reader = new SAXReader();
			try{
				xdoc = reader.read( req.getInputStream());
			}catch(Exception e){
				Logger.error(e.getMessage(),e);
				throw new RuntimeException(e);
			}
		}
		
		// These three nodes are required; a missing one throws NullPointerException, which nothing
		// here catches.
		String sExpType = xdoc.selectSingleNode("/root/paths/exptype").getText();
		String sFromDb = xdoc.selectSingleNode("/root/paths/fromdb").getText();
		String sGenRootPath = xdoc.selectSingleNode("/root/paths/gen").getText();
		String sOrderPageNo = null;
		try {
			// orderpageno is optional; a missing node makes getText throw, which leaves the value
			// null.
			sOrderPageNo = xdoc.selectSingleNode("/root/paths/orderpageno").getText();
		}
		catch (Exception e) {
			sOrderPageNo = null;
		}
		sGenRootPath = PathTool.getRealPath(req,new  StringBuffer(String.valueOf(FileAction.basePath)).append(sGenRootPath).toString()); //加虚拟目录
		
		// Page offset carried across files only when orderpageno is "yes": files of 3 and then 2
		// pages start at offsets 0 and 3.
		int startPageNo = 0;
		List list1 = xdoc.selectNodes("/root/filenames/fn");
		Iterator it1 = list1.iterator();
		while(it1.hasNext()){
			Element nodeFile = (Element)it1.next();
			// Reset for each file so a failure cannot attach the previous file's page settings to
			// this entry.
			rpt = null;
			String sReportFile = nodeFile.selectSingleNode("in").getText();
			sReportFile = GBTool.fcTrans(sReportFile);
			// The name is echoed after GBTool.fcTrans and before resolving to a real path,
			// appended without XML escaping.
			sbRet.append(new StringBuffer("<reportfile><name>").append(sReportFile).append("</name>").toString());
			// With fromdb "yes" the name stays a database key; it is unescaped and passed to
			// ToDatabase.Load together with the fn element's XML.
			if(!sFromDb.equals("yes")){
				sReportFile = PathTool.getRealPath(req, new StringBuffer(String.valueOf(FileAction.basePath)).append(sReportFile).toString()); //加虚拟目录
			}
			String sGenPath = nodeFile.selectSingleNode("out").getText();	//文件名称，除去路径和后缀名和.
			Env env = null;
			//解析参数
			try{
				ReportDefine rd = null;
				
				File baseDir = new File(PathTool.getRealPath(req, String.valueOf(FileAction.basePath)));
				// The output location root + out must lie inside the base directory before
				// anything is computed or written.
				if(!isInsideDir(baseDir, new File(new StringBuffer(String.valueOf(sGenRootPath)).append(sGenPath).toString()))) {
					throw new FileNotFoundException(sGenPath);
				}
				if(sFromDb != null && sFromDb.equals("yes")){
					String sContent = ToDatabase.Load(req, Escape.unescape(sReportFile),nodeFile.asXML());
					// Empty content from the database is treated as an error for this file.
					if(sContent.equals("")) {
						throw new Exception("从数据库中读出的报表内容为空");
					}
					rd = new ReportDefine(sContent,1);
				}else{
					rd = new ReportDefine(sReportFile);
				}
				env = new Env(rd);
				env.setRequest(req);
				
				Hashtable paramsHash = new Hashtable();
				List oParamList = (List)nodeFile.selectNodes("params/p");
				Iterator it2 = oParamList.iterator();
				while(it2.hasNext()){
					Element nodeParam = (Element)it2.next();
					String sName = nodeParam.selectSingleNode("name").getText();
					String sValue = nodeParam.selectSingleNode("value").getText();
					sValue = GBTool.fcTrans(sValue);
					
					// Entries with a blank name or value are dropped. "e_setdataset" and
					// "e_setparammacro" go into the Env's own parameters rather than becoming
					// report arguments; putParamMacro2Env reads "e_setparammacro" from there when
					// there is no request.
					if(sName != null && sName.trim().length() > 0 && sValue != null && sValue.trim().length() > 0  ){
						if(sName.equals("e_setdataset") || sName.equals("e_setparammacro")){
							env.setParameter(sName, sValue);
						}else{
							paramsHash.put(sName, sValue);
						}
						
					}
				}
				float rate = 1.0f;
				// A missing or unparsable rate falls back to 1.0.
				try{
					String sRate = nodeFile.selectSingleNode("rate").getText();
					rate = Float.parseFloat(sRate);
				}catch(Exception e){
					rate = 1.0f;
				}
				//字段其他变量赋上
				putParamMacro2Env(rd,paramsHash,env);
				//打开数据库
				openDataSources(rd.getDataSetConfigs().getDataSourceNames(),env);				
				Engine eg = new Engine(env);
				rpt = eg.calc();
				String pageNoArea = "";
				try {
					pageNoArea = nodeFile.selectSingleNode("pagenoarea").getText();
				}
				catch (Exception e) {
					pageNoArea = "";
				}
				String pageSet = "";
				try {
					pageSet = nodeFile.selectSingleNode("pageset").getText();
				}
				catch (Exception e) {
					pageSet = "";
				}
				
				// Applied after calc because it edits the computed report's cell set; this method
				// still exports HTML at the per-file rate.
				setPageSet(pageSet,rpt);
				String tmpFile = new StringBuffer(String.valueOf(sGenRootPath)).append(sGenPath).append(".").append(sExpType).toString();
				// Pages stays 1 for pdf, xls and xlt, so each of those files counts as one page.
				int Pages = 1;
				if(sExpType.equals("htm")){
					// An empty out name gets a new timestamp_GUID name, and files in the gen root
					// older than an hour are purged; the generated name is what genname reports.
					if(sGenPath.length() == 0) {
						sGenPath = getTempFileName();
						removeFiles(sGenRootPath);
					}
					Pages = saveHtmlFile(rpt,sGenRootPath,sGenPath,rate,startPageNo,pageNoArea);
				}else if(sExpType.equals("pdf")){
					rpt.exportToPDF(tmpFile);
				}else if(sExpType.equals("xls")){
					rpt.exportToExcel(tmpFile,false);
				}else if(sExpType.equals("xlt")){
					rpt.exportToExcel(tmpFile,true);
				}else if(sExpType.equals("*")){
					Pages = saveHtmlFile(rpt,sGenRootPath,sGenPath,rate,startPageNo,pageNoArea);
					
					tmpFile = new StringBuffer(String.valueOf(sGenRootPath)).append(sGenPath).append(".").append("pdf").toString();
					rpt.exportToPDF(tmpFile);
					tmpFile= new StringBuffer(String.valueOf(sGenRootPath)).append(sGenPath).append(".").append("xls").toString();
					rpt.exportToExcel(tmpFile,false);
					tmpFile = new StringBuffer(String.valueOf(sGenRootPath)).append(sGenPath).append(".").append("xlt").toString();
					rpt.exportToExcel(tmpFile,true);
				}

				if (sOrderPageNo != null && sOrderPageNo.equals("yes")) {
					startPageNo = startPageNo + Pages;
				}

				sbRet.append(new StringBuffer("<pages>").append(Integer.toString(Pages)).append("</pages>").append("<errmsg></errmsg>").toString());
			}catch(Exception ex){
				// A failure reports 0 pages with the exception message.
				sbRet.append(new StringBuffer("<pages>0</pages>").append("<errmsg>").append(ex.getMessage()).append("</errmsg>").toString());
			}finally{
				// Runs on every path; if Env was never created, closeAllDb swallows the resulting
				// exception.
				closeAllDb(env);
			}
			sbRet.append(new StringBuffer("<genname>").append(sGenPath).append("</genname>").toString());			
			if (rpt != null) sbRet.append(getPageSetInfo(rpt));
			sbRet.append("</reportfile>");
		}

		
		return sbRet.toString();
	}
	/**
	 * Builds one self-closing pageset element from the report's paper, margin, orientation and
	 * printer values, appended as they are.
	 */
	private String getPageSetInfo(Report rpt){
		StringBuffer sb = new StringBuffer();
		sb.append("<pageset ");
		//PageSize
		sb.append(new StringBuffer(" e_page_size=\"").append(rpt.getPaperType()).append("\"").toString());
		//纸张宽度
		sb.append(new StringBuffer(" e_paper_width=\"").append(rpt.getPaperWidth()).append("\"").toString()); 
		//纸张高度
		sb.append(new StringBuffer(" e_paper_height=\"").append(rpt.getPaperHeight()).append("\"").toString()); 
		//页边距-左
		sb.append(new StringBuffer(" e_paper_margin_left=\"").append(rpt.getPaperLeftMargin()).append("\"").toString());
		//页边距-上
		sb.append(new StringBuffer(" e_paper_margin_top=\"").append(rpt.getPaperTopMargin()).append("\"").toString());
		//页边距-右
		sb.append(new StringBuffer(" e_paper_margin_right=\"").append(rpt.getPaperRightMargin()).append("\"").toString());
		//页边距-下
		sb.append(new StringBuffer(" e_paper_margin_bottom=\"").append(rpt.getPaperBottomMargin()).append("\"").toString());
		//页面方向
 		sb.append(new StringBuffer(" e_page_orientation=\"").append(rpt.getPaperOrientation()).append("\"").toString());
		//打印机名字
		sb.append(new StringBuffer(" e_printer_name=\"").append(rpt.getPrinterName()).append("\"").toString());

		sb.append("/>");
		return sb.toString();
		
	}

	/**
	 * Computes or reuses a report for interactive viewing and returns fields joined by ",,,":
	 * cache key, page count, error message, parameter id, then either "save" with sbArgAndMacro or
	 * "html" with the page's HTML. Errors inside the try become the error field, and fields not
	 * yet set stay empty.
	 */
	public String run(HttpServletRequest req) throws Exception{
		// A non-empty result from Tools.demoAction is thrown as an exception to the caller, not
		// returned in the error field.
		String sDemo=Tools.demoAction(req);
		if(!sDemo.equals("")){
			 throw new Exception(sDemo); 
		}
		String spath = PathTool.getRealPath(req,new StringBuffer(String.valueOf(FileAction.basePath)).append(req.getParameter("spath")).toString());//加虚拟目录
		String sPageNo = req.getParameter("pageno");
		String sFixRowCol = req.getParameter("e_fixrowcol");
		boolean isFixRowCol = false;
		// Fixed rows and columns are used when e_fixrowcol is "1", or when it is absent and pageno
		// is "-1" (all pages); pageno must be present.
		if((sFixRowCol == null && sPageNo.equals("-1")) || (sFixRowCol != null && sFixRowCol.equals("1")))  isFixRowCol = true;
		String sRet = "";
		Report rpt = null;
		String sErr = "";
		String cacheKey = "";
		String sPages = "";
		String e_paramid = "";
		String allParams = "";
		String sHtml = "";
		String RunSaveFile = "";

		try{			
			Document xdoc = getReqDom(req);
			Element root = xdoc.getRootElement();
			// The first child of the request body's root supplies the parameter string that
			// calcBefore later splits on "&" and "=".
			allParams = Tools.getSubNodeValue(root, 0);
			try {
				rpt = calc(spath,req,allParams);
			}catch(Exception e) {
				throw e;

			}
			String sPath = PathTool.getRealPath(req,new  StringBuffer(String.valueOf(FileAction.basePath)).append(req.getParameter("tempfilepath")).toString()); //生成相应文件路径
			RunSaveFile = req.getParameter("e_runsavefile");
			if(RunSaveFile != null && RunSaveFile.length() > 0) {
				File baseDir = new File(PathTool.getRealPath(req, String.valueOf(FileAction.basePath)));
				if(!isInsideDir(baseDir, new File(new StringBuffer(String.valueOf(sPath)).append(RunSaveFile).toString()))) {
					throw new FileNotFoundException(RunSaveFile);
				}
				// The HTML is written at fPrintRate, which calc's setPageSet may just have changed
				// through "e_print_rate".
				saveHtmlFile(rpt,sPath,RunSaveFile,fPrintRate);	//生成相应的htm文件
				rpt.exportToPDF(new StringBuffer(String.valueOf(sPath)).append(RunSaveFile).append(".pdf").toString());
				rpt.exportToExcel(new StringBuffer(String.valueOf(sPath)).append(RunSaveFile).append(".xls").toString(),false);
				rpt.exportToExcel(new StringBuffer(String.valueOf(sPath)).append(RunSaveFile).append(".xlt").toString(),true);
			}

			try {
				// Only the requested page is exported here, as a string with no file.
				sHtml = rpt.exportToHTML(null,fPrintRate,Integer.parseInt(sPageNo),request,isFixRowCol);
				
			}catch(Exception e){
				throw e;
			}
			
			try{
				sPages = Integer.toString(rpt.pages);
				
				cacheKey = req.getParameter("cacheid");
				
				
				// A new report is cached only for a single-page request that arrived without a
				// cacheid; an existing cacheid is returned unchanged so later page requests reuse
				// the same report through calc.
				if(!sPageNo.equals("-1") && (cacheKey == null || cacheKey.trim().length() == 0)){
					
					cacheKey = CachedReportPool.put(rpt);
				}

				// Parameters are stored so that saveasExcel and saveasPdf can recover them from
				// e_paramid; an incoming id is passed along to put.
				if(allParams != null && allParams.trim().length() > 0){
					e_paramid = req.getParameter("e_paramid");
					if(e_paramid != null && e_paramid.trim().length() > 0){
						e_paramid = ParamsPool.put(e_paramid, allParams);
					}else{
						e_paramid = ParamsPool.put(allParams);
					}
				}

			}catch(Exception e){
				throw e;
			}
						
		}catch(Exception ee){
			sErr = ee.getMessage();
		}
			
		

		// With key "k1", 3 pages, no error and id "p1", the reply starts "k1,,,3,,,,,,p1,,,"; on
		// an all-pages request without cacheid the key appears as the text "null".
		String sReturn = new StringBuffer(String.valueOf(cacheKey)).append(",,,").append(sPages).append(",,,").append(sErr).append(",,,").append(e_paramid).append(",,,").toString();
		if(RunSaveFile != null && RunSaveFile.length() > 0) {
			sReturn = new StringBuffer(String.valueOf(sReturn)).append("save,,,").append(sbArgAndMacro.toString()).toString();
		}
		else{
			sReturn = new StringBuffer(String.valueOf(sReturn)).append("html,,,").append(sHtml).toString();
		}

		return sReturn;
	}
	
	/**
	 * Computes or reuses the report with parameters recovered from ParamsPool and streams it as an
	 * Excel attachment; bBreakPage is passed through to exportToExcel. Headers are set before
	 * computing, so a failure can only send an error if the response is not yet committed.
	 */
	public void saveasExcel(HttpServletRequest req,HttpServletResponse res, boolean bBreakPage){	
		String spath = PathTool.getRealPath(req, new StringBuffer(String.valueOf(FileAction.basePath)).append(req.getParameter("spath")).toString());
		String sPageNo = req.getParameter("pageno");
		String fileName = "ereport";
		res.setContentType("application/x-msdownload");
		res.setHeader("Content-Disposition",String.valueOf(String.valueOf(new StringBuffer("attachment; filename=").append(fileName).append(".xls"))));
		try{
			Report rpt = calc(spath,req, getAllParams( req.getParameter("e_paramid")));
			
			ServletOutputStream sos = res.getOutputStream();			
			rpt.exportToExcel(sos, bBreakPage);
			sos.close();				
		}catch (Exception ex){		
			 System.out.println(ex.getMessage());
			 try {
				 if(!res.isCommitted()) res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
			 } catch (IOException e) {
				 e.printStackTrace();
			 }
		}
		
	}
	
	/**
	 * Same flow as saveasExcel, producing a PDF attachment and logging failures through Logger.
	 */
	public void saveasPdf(HttpServletRequest req,HttpServletResponse res){	
				
		String spath = PathTool.getRealPath(req, new StringBuffer(String.valueOf(FileAction.basePath)).append(req.getParameter("spath")).toString());
		String sPageNo = req.getParameter("pageno");
		
		String fileName = "ereport";
		res.setContentType("application/pdf");
		res.setHeader("Content-Disposition",String.valueOf(String.valueOf(new StringBuffer("attachment; filename=").append(fileName).append(".pdf"))));
		try{
			Report rpt = calc(spath,req, getAllParams( req.getParameter("e_paramid")));
			 
			ServletOutputStream sos = res.getOutputStream();			
			rpt.exportToPDF(sos);
			sos.close();	
						
		}catch (Exception e){
			Logger.error(e.getMessage(),e);
			try {
				if(!res.isCommitted()) res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Returns an empty string when no id is given, otherwise whatever ParamsPool holds for it.
	 */
	private String getAllParams(String e_paramid){
		String allParams = "";
		if(e_paramid != null && e_paramid.trim().length() > 0){
			allParams = ParamsPool.get(e_paramid);
		}
		return allParams;
	}
	
	/**
	 * The report definition is the first child of the root's first child, taken as XML, and the
	 * parameters come from the root's second child. Every page (-1) is exported at rate 1.0, and
	 * on any error the exception message is returned instead of HTML.
	 */
	public String calcStr(HttpServletRequest req){
		String sHtml = "";
		String sContent = "";
		Env env = null;
		ReportDefine rd = null;
		Report report = null;
		try{
			Document xdoc = getReqDom(req);
			Element root = xdoc.getRootElement();
			sContent = ((Element)((Element)root.elements().get(0)).elements().get(0)).asXML();
			rd = new ReportDefine(sContent,1);

			env = new Env(rd);
			
			env.setRequest(req);
			String allParams = Tools.getSubNodeValue(root,1);
			//处理参数和宏
			calcBefore(allParams,env,rd);			
			Engine eg = new Engine(env);
			report = eg.calc();
			sHtml = report.exportToHTML(null,1.0f,-1,req,false);
			
		}catch(Exception e){
			sHtml = e.getMessage();
		}finally{
			closeAllDb(env);
		}
		return sHtml;
	}
	
	/**
	 * A report found in CachedReportPool under "cacheid" skips loading, parameter binding and
	 * database access; otherwise it is computed from the file or database. The connections are
	 * closed in finally right after calc, so the returned report must not need them. The "pageset"
	 * parameter is applied in both cases.
	 */
	private Report calc(String spath,HttpServletRequest req,String allParams) throws java.lang.Exception{
		Report report = null;
		String cacheId = req.getParameter("cacheid");
		if(cacheId != null && cacheId.trim().length() > 0 ){
			report = (Report)CachedReportPool.get(cacheId);
		}
		
		if(report == null){
			Env env = null;
			// The file path is unescaped once; on the database path the raw spath parameter is
			// unescaped twice before use as the key.
			spath = Escape.unescape(spath);
			try{
				ReportDefine rd = null;
				String sFromDb = req.getParameter("fromdb");
				if(sFromDb != null && sFromDb.equals("yes")){
					String sContent = ToDatabase.Load(req, Escape.unescape(Escape.unescape(req.getParameter("spath"))));
					if(sContent.equals("")) {
						throw new Exception("从数据库中读出的报表内容为空");
					}
					rd = new ReportDefine(sContent,1);
				}
				else{
					rd = new ReportDefine(spath);
				}
				env = new Env(rd);
				
				env.setRequest(req);
				
				//处理参数和宏
				calcBefore(allParams,env,rd);				
				Engine eg = new Engine(env);
				report = eg.calc();
								
				
				
			}catch(FileNotFoundException fe){
				throw fe;
			}catch(Exception e){
				throw e;
			}finally{
				closeAllDb(env);
			}
			
		}

		setPageSet(req.getParameter("pageset"),report);
		return report;
		
	}
	
	/**
	 * Parses the request body as XML; the body stream can be read only once per request.
	 */
	private Document getReqDom(HttpServletRequest req) throws Exception{
		Document document = null;
		//获取请求的XML字符串
		SAXReader reader = new SAXReader();
		try{
			document = reader.read(req.getInputStream());
		}catch(Exception e){
			throw e;
		}
		return document;
		
	}
	
	/**
	 * The input has the form "name:value;name:value". For example,
	 * "e_print_rate:0.8;e_page_orientation:1" sets fPrintRate to 0.8 and passes the other entry to
	 * CSReader._setMainProperty. Each non-blank entry must contain a colon, and a null or empty
	 * input changes nothing.
	 */
	private void setPageSet(String sPageSet,Report report){
		String[] arr = null;
		if(sPageSet != null && sPageSet.length() > 0){
			CellSet cs = report.cs;
			UnitSet seg = new UnitSet("dddd",';');
			arr = StringTools.split(sPageSet,";");
			for(int ii = 0;ii < arr.length ; ii++){
				if(arr[ii] != null && arr[ii].trim().length() > 0 ){
					String[] arr1 = StringTools.split(arr[ii],":");
					if(arr1[0].equals("e_print_rate")){
						fPrintRate = Float.parseFloat(arr1[1]);
					}
					else{
						CSReader._setMainProperty(cs,arr1[0],arr1[1],seg);
					}
				}
			}
			
			
		}
	}
	
	/**
	 * The string is split on "&" and then on "=". For "a=1&b=&c" only a is kept, with its value
	 * unescaped: b has an empty value and c has no "=", and a value that itself contains "="
	 * splits into more than two parts and is also dropped. Parameters are then bound and the data
	 * sources opened, in that order.
	 */
	private void calcBefore(String e_paramid,Env env,ReportDefine rd) throws java.lang.Exception{
		try{
			Hashtable params = new Hashtable();
			String[] arr = StringTools.split(e_paramid,"&");
						
			for(int i = 0;i<arr.length;i++){
				String sub = arr[i];
				if(sub != null && sub.trim().length() > 0 ){
					String[] arrSub = StringTools.split(arr[i],"=");
					if (arrSub.length == 2){	                		
						String paramName = arrSub[0];
						String paramValue = arrSub[1];
						if(paramValue != null && paramValue.trim().length() != 0){
							params.put(paramName, Escape.unescape(paramValue));
						}
					}               	
					
				}
			}
			putParamMacro2Env(rd,params,env);
			openDataSources(rd.getDataSetConfigs().getDataSourceNames(),env);
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * A blank name sets the main connection and its charset, type and encoding flags from the
	 * default ConnectionConfig; every other name is registered as an extra connection under that
	 * name. A null or empty array opens nothing.
	 */
	private void openDataSources(String[] datasources,Env env) throws java.lang.Exception {

		ConnectionConfig connConfig = null;
		if (datasources != null && datasources.length > 0) {
			for (String sName : datasources) {
				if (sName == null || sName.trim().length() == 0) {
					connConfig = new ConnectionConfig();
					// 设置主连接
					env.setConnection(connConfig.getConnection());
					env.setDBCharset(connConfig.getDbCharset());
					env.setDBType(connConfig.getDbType());
					env.setNeedTransSQLcode(connConfig.getSqlEncoding());
					env.setIsEncoding(connConfig.getEncoding());
				} else {
					connConfig = new ConnectionConfig(sName);
					// 额外的连接
					env.setConnection(sName, connConfig.getConnection(),
							connConfig.getDbCharset(), connConfig.getDbType(),
							connConfig.getSqlEncoding(),
							connConfig.getEncoding());
				}
			}
		}
	}
	
	/**
	 * Closes the main connection and then each named one; every failure is swallowed, including a
	 * null env, so cleanup never throws.
	 */
	private void closeAllDb(Env env){
		try{
			Connection conn = env.getConnection();
			if(conn != null && ! conn.isClosed()){
				conn.close();
			}
			
		}catch(Exception e){
		}
		try{
			
			StringMap conns = env.getConnections();
			if(conns != null && conns.size() > 0 ){
				Iterator it = conns.keySet().iterator();
				while(it.hasNext()){
					String dsn = (String)it.next();
					Connection o = (Connection)conns.get(dsn);
					try{
						if(o != null && !o.isClosed()){
							o.close();
						}
					}catch(Exception e){
					}
				}
			}
			
		}catch(Exception e){
		}
		
	}

	/**
	 * For each defined argument the value comes from params by its enName, unescaped, or else from
	 * its non-blank default. It is converted with ArgDataType.getProperData using the type parsed
	 * from arg.type, and any conversion failure becomes an Exception naming the argument and the
	 * value. Macros take the parameter of the same name or else their defined value. Finally a
	 * non-empty "e_setparammacro" lets SetInRunReport set parameters and macros on the Env.
	 */
	private void putParamMacro2Env(ReportDefine define,Hashtable params,Env env) throws Exception{
		Args args = define.getArguments();
        if (args.size() > 0) {
            int     argCount    = args.size();
            for (int i = 0; i < argCount; i++) {
                Arg arg     = (Arg)args.get(i);
                String argValue = null;
                if(params != null){
                	argValue = (String)params.get(arg.enName);
                	argValue = Escape.unescape(argValue);
                }
                if (argValue == null && arg.value != null && arg.value.trim().length() > 0) {
                	argValue = arg.value;
                }
                int argType = Integer.parseInt(arg.type);
                Object valueObj = null;
                try{
                	valueObj = ArgDataType.getProperData(argType, argValue);
                }catch(Throwable t){
                	
                	throw new Exception(new StringBuffer("参数\"").append(arg.chName).append("\"的值").append(argValue).append("与其类型不匹配!").toString());
                }

                env.putParam(arg.enName,valueObj);
                
            }
        }
        StringMap macros = define.getMacros();
        if (macros != null && macros.size() > 0) {
            Iterator it = macros.keySet().iterator();
            while(it.hasNext()){
            	String macroName = (String)it.next();
            	String macroValue = null;
            	if(params != null){
            		macroValue = Escape.unescape((String)params.get(macroName));
            	}
            	if(macroValue == null){
            		macroValue = (String)macros.get(macroName);
            	}
            	env.putMacro(macroName,macroValue);
            }
        }
        String sParamTag = null;
        // The flag is read from the request when the Env has one, otherwise from the Env's
        // parameters, which genHtmlFile fills from the XML.
        if(env.getRequest() != null){
        	sParamTag = env.getRequest().getParameter("e_setparammacro");
        }
        else{
        	sParamTag = env.getParameter("e_setparammacro");
        }
        if(sParamTag != null && sParamTag.length() > 0){
        	SetInRunReport sr = new SetInRunReport();
        	sr.setParams(env);
        	sr.setMacros(env);
        }
        
        
	}
	
	/**
	 * Names start with the current time in seconds followed by "_" and a GUID; removeFiles parses
	 * that leading number to find the file's age.
	 */
	private String getTempFileName(){
		GUID guid = new GUID(); 
		String sFileName = guid.toString();
		String sTime = String.valueOf(System.currentTimeMillis()/1000);		
		String sAll = new StringBuffer(String.valueOf(sTime)).append("_").append(sFileName).toString();
		return sAll;
	}
	
	/**
	 * Resolves the "tempfilepath" parameter under the base path and purges it.
	 */
	private void removeFiles(HttpServletRequest Request) {
		removeFiles(PathTool.getRealPath(Request, new StringBuffer(String.valueOf(FileAction.basePath)).append(Request.getParameter("tempfilepath")).toString()));
	}
	
	/**
	 * Deletes entries whose name starts with a seconds timestamp more than 3600 seconds old; with
	 * now at 10000, "6000_x.htm" (age 4000) is deleted and "7000_x.htm" (age 3000) is kept. Names
	 * whose part before the first "_" is not a number are skipped. Directories are emptied one
	 * level deep and then deleted. sPath is joined to names by plain concatenation, so it must end
	 * with a separator.
	 */
	private void removeFiles(String sPath) {
		String tempDir = sPath;
		File file = new File(tempDir);
		String fileName;
		String[] files = file.list();
		if (files == null) return;
		String [] arr;
		long time2 = System.currentTimeMillis()/1000;
		for(int i = 0; i < files.length; i++) {
			fileName = files[i];
			arr = StringTools.split(fileName,"_");
			String stime1 = arr[0];
			stime1 = StringTools.replace(stime1,tempDir,"");
			long time1 = 0;
			try{
				time1 = Long.parseLong(arr[0]);
			} catch(Exception e){
				continue;
			}
			if(time2 - time1 > 3600) {	//把超时的file目录清掉
				File curFile = new File(new StringBuffer(String.valueOf(tempDir)).append(fileName).toString());
				if(curFile.isDirectory()) {
					File []subFile = curFile.listFiles();
					if(subFile != null){
						for(int j = 0; j < subFile.length; j++) subFile[j].delete();
					}
				}
				curFile.delete();
			}

		}
	}

}
