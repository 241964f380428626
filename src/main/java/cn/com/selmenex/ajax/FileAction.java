/*
 * Serves file work under the directory in the static basePath: saving and reading design HTML,
 * building a page from a template, deleting, uploading, reading and testing for files. Every
 * public method except uploadFile first calls init to take the XML request document and the
 * servlet request from the MyEnv given to the constructor. Arguments then come from the document's
 * child elements by position or from request parameters. Relative paths go through checkPath
 * before being joined to basePath and resolved by PathTool.getRealPath. Design text is written and
 * read in the static encoding, GBK unless changed.
 */
package cn.com.selmenex.ajax;

import cn.com.selmenex.report.ext.GBTool;
import cn.com.selmenex.util.Escape;
import cn.com.selmenex.util.PathTool;
import cn.com.selmenex.util.StringTools;
import cn.com.selmenex.util.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.bsf.tools.guid.GUID;
import org.dom4j.Document;
import org.dom4j.Element;

public class FileAction {
    public Document document = null;

    public HttpServletRequest req = null;

    private MyEnv myenv = null;
    
    /**
     * Prefix joined to each relative path; it must be set before use, as a null here turns into
     * the text 'null' inside the path.
     */
    public static String basePath = null;
    
    public static String rootPath = null;
    
    public static String encoding = "GBK";

    public FileAction(MyEnv myenv) {
		this.myenv = myenv;
	}

    private void init() throws Exception{
		document = myenv.getXmlDocument();
	    req = myenv.getRequest();
	}

	/**
	 * A non-empty message from Tools.demoAction is thrown. Child 0 is the path under basePath and
	 * child 1 the text, which passes through GBTool.fcTrans and overwrites the file; write errors
	 * come back as the message, empty on success.
	 */
	public String savedesignhtml() throws Exception {
		init();
        String sDemo = Tools.demoAction(req);
		if(!sDemo.equals("")){
			throw new Exception(sDemo);
	    }
	    Element root = document.getRootElement();
	    String subPath = Tools.getSubNodeValue(root, 0);
	    checkPath(subPath);
	    String designtext = Tools.getSubNodeValue(root,1);
		designtext = GBTool.fcTrans(designtext);
		String sErr = "";
		String sFileName = PathTool.getRealPath(req, basePath+subPath);
	    byte[] buf;
	    try {
	        if (designtext != null) {
	            buf = designtext.getBytes(encoding);
	            if (buf != null) {
	                FileOutputStream outputStream = new FileOutputStream(sFileName);
	                try {
	                    outputStream.write(buf);
	                } finally {
	                    outputStream.close();
	                }
	            }
	        }
	    } catch (Exception e) {
	        sErr = e.getMessage();
	    }
	    return sErr;
	    
	}
	
	public String readdesignhtml() throws Exception {
		    init();
		    Element root = document.getRootElement();
		    String subPath = Tools.getSubNodeValue(root, 0);
		    checkPath(subPath);
		    String sRet = "";
		    String sFileName = PathTool.getRealPath(req, basePath+subPath);
		    try {
		    	sRet = GetFileContent(sFileName);
                return sRet;
		    } catch (Exception e) {
		        throw e;
		    }
			
	}
	/**
	 * Writes basePath/typePath+djsn+'.'+extname as a JSP page directive when extname is jsp in any
	 * case, then fceform/common/dj.htm with each '~' replaced by '../../fceform', then the HTML of
	 * child 0, then closing body and html tags. For example typePath 'a/', djsn '12', extname
	 * 'JSP' gives a/12.JSP starting with the directive.
	 */
	public String genDjHtmlFile() throws Exception {
		init();
	    Element root = document.getRootElement();
	    String htmlContent = Tools.getSubNodeValue(root, 0);
	    String djsn = Tools.getSubNodeValue(root, 1);
	    String typePath = Tools.getSubNodeValue(root, 2);
	    String extname = Tools.getSubNodeValue(root, 3);
	    checkPath(typePath+djsn+"."+extname);
	    byte[] indj = null;
	    byte[] buf = null;
	    byte[] bEnd = null;
	    String sErr = "";
	    String sFileName = PathTool.getRealPath(req,
	            basePath+"/"+typePath+djsn+"."+extname);
	    String sBegin = "";
	    if(extname.toLowerCase().equals("jsp")){
	    	sBegin = "<%@ page contentType=\"text/html; charset=gb2312\" %>";
	    }
	    // The directive and closing tags use the platform default charset; the template and
	    // content use encoding.
	    byte[] bBegin = sBegin.getBytes();
	    try {
            FileInputStream iStream = new FileInputStream(PathTool.getRealPath(req,
                    basePath+"/fceform/common/dj.htm"));
            byte[] templateData = new byte[iStream.available()];
            iStream.read(templateData);
            iStream.close();
            String sFile = new String(templateData);
            sFile = StringTools.replace(sFile,"~","../../fceform");
            indj = sFile.getBytes(encoding);
            String sEnd = "</body></html>";
            bEnd = sEnd.getBytes();
        } catch (Exception e) {
            sErr = e.getMessage();
        }
	    
	    try {
	        buf = htmlContent.getBytes(encoding);
	    } catch (Exception e1) {
	    }
	    try {
	        if (buf != null) {
	            FileOutputStream outputStream = new FileOutputStream(sFileName);
	            try {
	                outputStream.write(bBegin);
	                outputStream.write(indj);
	                outputStream.write(buf);
	                outputStream.write(bEnd);
	            } finally {
	                outputStream.close();
	            }
	        }
	    } catch (Exception e) {
	        sErr = e.getMessage();
	    }
	    return sErr;
	}

	/**
	 * Deletes basePath plus the text of each child; an exception skips only that entry, and the
	 * last such message is returned, empty if none.
	 */
	public String DelUploadFile() throws Exception {
		init();
	    Element root = document.getRootElement();
	    String sPath = PathTool.getRealPath(req, FileAction.basePath);
	    String sErr = "";
	    String filename = "";
	    Iterator elements = root.elementIterator();
	    while (elements.hasNext()) {
	        Element subEle = (Element) elements.next();
	        filename = subEle.getText();
	        try {
	            checkPath(filename);
	            File oFile = new File(sPath + filename);
	            oFile.delete();
	        } catch (Exception e) {
	            sErr = e.getMessage();
	        }
	    }
	    return sErr;
	}
	
	public String GetFileContent() throws Exception {
		init();
		String sFileName = req.getParameter("pathfile");
		checkPath(sFileName);
		sFileName = PathTool
				.getRealPath(req, basePath+sFileName);
		return GetFileContent(sFileName);
	}
	
	/**
	 * Decodes with encoding and rejoins lines with CRLF, so every line ending becomes CRLF and a
	 * last line without one gains it.
	 */
	private String GetFileContent(String  sFileName) throws Exception {
		 StringBuffer sb = new StringBuffer();
		 String sRet = "";
		 try {
	            File f = new File(sFileName);
	            InputStreamReader read = new InputStreamReader(
	            		new FileInputStream(f),encoding);
	            BufferedReader reader = new BufferedReader(read);
	            String line;
	            while ((line = reader.readLine()) != null) {
	                sb.append(line);
	                sb.append("\r\n");
	            }
	            read.close();
	            reader.close();
	            sRet = sb.toString();
	            return sRet;
	        } catch (Exception e) {
                throw e;
	        }
	}
	
	
	/**
	 * Saves a multipart upload into basePath + the unescaped setpath parameter and answers with a
	 * script for the parent window. Each file part is stored under a new GUID name keeping its
	 * lower-cased extension, e.g. 'Photo.JPG' becomes '<guid>.jpg', and arr[2] gets setPath plus
	 * that name; with several files the last one wins.
	 */
	public String uploadFile() throws Exception {
		req = myenv.getRequest();
        String setPath = Escape.unescape(req.getParameter("setpath"));
        checkPath(setPath);
        
		String tempPath = PathTool.getRealPath(req,basePath+setPath);
        
        StringBuffer sRet = new StringBuffer(
                "<script> var arr = new Array();");
        sRet.append("arr[0]=parent.pubFileName;");
        sRet.append("arr[1]=parent.pubBz;");
       try {
        	DiskFileUpload fu = new DiskFileUpload();
            // The request may be up to 400 MB; parts above 4096 bytes are buffered on disk in the
            // target directory itself.
            fu.setSizeMax(400 * 1024 * 1024L);
            fu.setSizeThreshold(4096);
            fu.setRepositoryPath(tempPath);
            List fileItems = fu.parseRequest(req);
            Iterator iterator = fileItems.iterator();
            while (iterator.hasNext()) {
                FileItem fi = (FileItem) iterator.next();
                String fileName = fi.getName();
                if (fileName == null) {
                    continue;
                }
                String extFileName = "";
                int ipos = fileName.lastIndexOf(".");
                if (ipos > 0) {
                    extFileName = fileName.substring(ipos,
                            fileName.length()).toLowerCase();
                }
                // A part whose extension starts with .jsp is removed and fails the whole upload.
                if (extFileName.trim().startsWith(".jsp")) {
                    fi.delete();
                    throw new Exception("File type not allowed");
                }
                GUID guid = new GUID();
                String guidText=guid.toString();
                fi.write(new File(tempPath  + guidText + extFileName));
                
                fi.delete();
                sRet.append("arr[2]='" + jsString(setPath +guidText
                        + extFileName) + "';");
            }
            sRet
                    .append("parent.returnValue=arr;parent.opener=null;parent.close();</script>");
        } catch (Exception e) {
            throw e;
        }
        return sRet.toString();
	}
	
	/**
	 * Unescapes the path, splits it on / and \ and rejects any segment that is '..' after
	 * trimming; null passes. E.g. 'a/ .. /b' is rejected, 'a..b' is not.
	 */
	private static void checkPath(String p) throws Exception {
		if (p == null) {
			return;
		}
		String[] parts = Escape.unescape(p).split("[/\\\\]");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].trim().equals("..")) {
				throw new Exception("Invalid path");
			}
		}
	}
	
	private static String jsString(String s) {
		s = String.valueOf(s);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
					|| c == '&' || c < 0x20 || c == 0x2028 || c == 0x2029) {
				String h = Integer.toHexString(c);
				sb.append("\\u").append("0000".substring(h.length())).append(h);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Answers 'yes' or 'no' for the unescaped spath parameter resolved by PathTool.getRealPath,
	 * with no basePath prepended.
	 */
	public String fileExist() throws Exception {
		init();
		String sFileName = req.getParameter("spath");
		sFileName = Escape.unescape(sFileName);
		sFileName = PathTool
				.getRealPath(req, sFileName);
		String sRet = "";
		try {
            boolean exists = false;
            File oFile = new File(sFileName);
            exists = oFile.exists();
            if(exists)
            	sRet = "yes";
            else
            	sRet = "no";
            return sRet;
        } catch (Exception e) {
            throw e;
        }
	}
}
