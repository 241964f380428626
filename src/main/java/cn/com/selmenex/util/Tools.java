/*
 * Static helpers for servlet code: a demo-build gate that checks the request host and an expiry
 * date from static fields of CellNo, a mapper from database column type names to seven Chinese
 * category labels, a session attribute reader, index-checked readers for first- and second-level
 * dom4j child elements, and a splitter that turns a delimited string into a Vector through
 * ArgToken. The methods keep no state of their own, so they can be called in any order.
 */
package cn.com.selmenex.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dom4j.Element;

/**
 * 描述: 通用工具类（演示版检查、字段类型转换、SESSION及XML节点读取、字符串拆分）。
 */
public class Tools {

	
	
	/**
	 * 获取服务器当前时间，返回自定义格式的系统时间
	 * @return
	 */
	public static String getServerTime(){
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
	/**
	 * 演示版判断是否允许运行
	 * @param request
	 * @return
	 */
	public static String demoAction(HttpServletRequest request){
		String msg="";
		// The checks run only when sVersionNo is an empty string; any other value skips them and
		// returns an empty message.
		if(CellNo.sVersionNo.equals("")){
			String host=request.getHeader("host");
			// Only the first nine characters are compared, so a host header with a port such as
			// "localhost:8080" still matches "localhost"; a shorter header is compared whole.
			if(host.length()>=9)host=host.substring(0,9);
			if(!host.toLowerCase().equals("localhost")){
				msg="演示版只能用localhost访问!";
				Logger.debug(msg);
				return msg;
			}
			Date today=new Date();
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); 
			Date demoDate=null;
			try {demoDate=formatter.parse(CellNo.sDemoDate);}catch (Exception e){}
			// The parsed date is midnight at the start of that day, so the demo already counts as
			// expired during that day itself.
			if(today.after(demoDate)){
				msg="演示版已经过期，请购买正式版本！";
				Logger.debug(msg);
				return msg;
			}
		}
		// An empty result means running is allowed; a non-empty one carries the reason it is
		// refused.
		return msg;
	}
	/**
	 * 演示版判断是否允许运行
	 * @return
	 */
	public static String demoAction(){
		String msg="";
		// Same expiry test as the request variant, but without the localhost check.
		if(CellNo.sVersionNo.equals("")){
			Date today=new Date();
			DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); 
			Date demoDate=null;
			try {demoDate=formatter.parse(CellNo.sDemoDate);}catch (Exception e){}
			if(today.after(demoDate)){
				msg="演示版已经过期，请购买正式版本！";
				Logger.debug(msg);
				return msg;
			}
		}
		return msg;
	}
	/**
	 * 将字段类型转为中文类型
	 * 
	 * @param type
	 *            注意：如果已经是中文则不转
	 */
	public static String getDsType(String type) {

		// Lowercasing first makes every match below case-insensitive, so "VARCHAR" maps to 字符.
		type = type.toLowerCase();
		if (type.equals("char") || type.equals("varchar")) {
			type = "字符";
		}
		if (type.equals("decimal") || type.equals("float")
				|| type.equals("numeric") || type.equals("money")
				|| type.equals("double") || type.equals("real")) {
			type = "实数";
		}
		if (type.equals("int") || type.equals("integer")
				|| type.equals("smallint")) {
			type = "整数";
		}
		if (type.equals("date") || type.equals("datetime")
				|| type.equals("smalldatetime") || type.equals("datestamp")) {
			type = "日期";
		}
		// "datestamp" also matched the 日期 test above, but this later test overwrites it, so
		// "datestamp" ends up as 时间.
		if (type.equals("timestamp") || type.equals("datestamp")) {
			type = "时间";
		}
		if (type.equals("graphic") || type.equals("vargraphic")
				|| type.equals("long vargraphic") || type.equals("blob")) {
			type = "图象";
		}
		if (type.equals("clob") || type.equals("dbclob")
				|| type.equals("text") || type.equals("ntext")) {
			type = "文本";
		}
		// Any value outside these seven Chinese names becomes 字符, so a Chinese name from this list
		// passes through unchanged.
		if (!(type.equals("文本") || type.equals("字符") || type.equals("整数")
				|| type.equals("实数") || type.equals("日期") || type.equals("时间")
				|| type.equals("图象"))) {
			type = "字符";
		}
		return type;
	}

	/**
	 * (session工具类)从SESSION中获取数据
	 * 
	 * @param request
	 * @param varName
	 * @return
	 */
	public static String getSessionValue(HttpServletRequest request,
			String varName) {
		String sTmp = null;
		// Passing true creates a session if none exists; a missing attribute yields null,
		// otherwise the attribute's toString() is returned.
		HttpSession session = request.getSession(true);

		if (session.getAttribute(varName) != null) {
			sTmp = session.getAttribute(varName).toString();
		}
		return sTmp;
	}

	/**
	 * 
	 * 方法的描述：读取node下子节点
	 * 
	 * @param node
	 * @param index
	 * @param index2
	 * @return
	 */
	public static Element getSubNode(Element node, int index, int index2) {
		Element result = null;
		// Each level is bounds-checked, so an out-of-range index at either level returns null
		// instead of throwing.
		if ((index >= 0) && (index < node.elements().size())) {
			Element node1 = (Element) node.elements().get(index);
			if ((index2 >= 0) && (index2 < node1.elements().size())) {
				result = (Element) node1.elements().get(index2);
			}
		}
		return result;
	}

	/**
	 * 方法的描述：读取子节点值
	 * 
	 * @param node
	 * @param index
	 * @return
	 */
	public static String getSubNodeValue(Element node, int index) {
		// This one-level reader returns "" for a bad index, while the two-level reader returns
		// null, so callers must handle both results.
		String result = "";
		if ((index >= 0) && (index < node.elements().size())) {
			result = ((Element) node.elements().get(index)).getText();
		}
		return result;
	}

	/**
	 * 返回节点下第二级子节点值
	 * 
	 * @param node
	 * @param index
	 * @param index2
	 * @return
	 */
	public static String getSubNodeValue(Element node, int index, int index2) {
		String result = null;
		if ((index >= 0) && (index < node.elements().size())) {
			Element node1 = (Element) node.elements().get(index);
			if ((index2 >= 0) && (index2 < node1.elements().size())) {
				result = ((Element) node1.elements().get(index2)).getText();
			}
		}
		return result;
	}

	/**
	 * 
	 * 方法的描述：读入strValue字符串,将以cDiv为分隔符的成员读入Vector中，并返回该Vector
	 * 
	 * @param strValue
	 * @param cDiv
	 * @return
	 */
	public static Vector getVector(String strValue, char cDiv) {
		return getVector(strValue, cDiv, false);
	}
	
	/**
	 * 
	 * 方法的描述：读入strValue字符串,将以cDiv为分隔符的成员读入Vector中，并返回该Vector
	 * 
	 * @param strValue
	 * @param cDiv
	 * @param isUnEscape
	 */
	public static Vector getVector(String strValue, char cDiv, boolean isUnEscape) {
		Vector c = new Vector();
		// A null input gives an empty Vector rather than null.
		if (strValue == null)
			return c;
		ArgToken t = new ArgToken(strValue, cDiv);
		while (t.hasMoreTokens()) {
			String sTemp = t.nextToken();
			// Unescaping runs before the blank test, so a token that becomes blank after
			// Escape.removeEscAndQuote is stored as "".
			if(isUnEscape)
				sTemp=Escape.removeEscAndQuote(sTemp);
			// A blank or whitespace-only token is stored as "" rather than dropped, so the Vector
			// keeps one entry per token; non-blank tokens keep their surrounding spaces.
			if (isValidString(sTemp)) {

				c.add(sTemp);
			} else {
				c.add("");
			}
		}
		return c;
	}

	/**
	 * 检查字符串是否有效（非空且去掉两边空白后不为空）
	 * 
	 * @param pValue
	 * @return
	 */
	public static boolean isValidString(Object pValue) {
		if (pValue == null)
			return false;
		// A non-String object counts as invalid even if its toString() is not blank.
		if (!(pValue instanceof String))
			return false;
		String s = ((String) pValue).trim();
		return s.length() != 0;
	}
}
