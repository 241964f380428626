/*
 * Holds the context of one request for the ajax handlers: the servlet request, the XML body and a
 * DBConn. The XML body and the DBConn are created on first use and cached. Handlers given the same
 * MyEnv therefore share one parsed document and one connection object.
 */
package cn.com.selmenex.ajax;

import cn.com.selmenex.report.ext.DBConn;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * 保存辅助运行时环境的信息
 */
public class MyEnv {
	private HttpServletRequest request = null;
	private Document xmlDocument = null;
	private DBConn dbConn = null;

	public MyEnv(HttpServletRequest request) {
		this.request = request;
	}
    /**
     * 获取数据库事务链接
     *
     * @return DBConn
     */
    public DBConn getDBConn(){
    	if (dbConn==null){
    		// The data source comes from the "datasourceName" request parameter, and the
    		// connection object is created only once.
    		String dataSourceName = request.getParameter("datasourceName");
    		dbConn = new DBConn(dataSourceName);
    	}
        return dbConn;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

	/**
	 * 从请求的输入流中读取XML参数文档
	 * @throws Exception
	 */
	public Document getXmlDocument() throws Exception {
		// The body stream is parsed once, and later calls reuse the cached document.
		if (xmlDocument == null) {
			SAXReader xmlReader = new SAXReader();
			try{
				//禁止DOCTYPE,防止外部实体注入
				xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				xmlDocument = xmlReader.read(request.getInputStream());
			}catch (Exception e ){
				// Every parse or read failure is rethrown as a plain Exception carrying the
				// original message.
				throw new Exception("非法的XML格式的参数,错误信息是 "+e.getMessage());
			}
    	}
		return xmlDocument;
	}

	/**
	 * 设置 dbConn 的值
	 * @param dbConn DBConn
	 */
	public void setDBConn(DBConn dbConn) {
		this.dbConn = dbConn;
	}

	/**
	 * 设置 xmlDocument 的值
	 * @param xmlDocument Document
	 */
	public void setXmlDocument(Document xmlDocument) {
		this.xmlDocument = xmlDocument;
	}
}
