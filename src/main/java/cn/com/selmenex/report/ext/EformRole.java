/*
 * Manages per-session public parameters and builds client-side permission script. pubparam, a
 * comma-separated list of parameter names, drives loginAfter, which copies matching name=value
 * pairs from a user info string into a Hashtable stored in the session as "eformPubValue";
 * getPubParamValue and getAllPubParamValue read them back. roleCheckEmployee and roleSet need the
 * MyEnv constructor, because loadContext fills the XML document, connection and request from it
 * and opens the connection. htLoginUser is static, shared by every instance, and maps a user id to
 * the last recorded session id, which sessionIdIsSame compares.
 */
package cn.com.selmenex.report.ext;

import cn.com.selmenex.ajax.MyEnv;
import cn.com.selmenex.util.Escape;
import cn.com.selmenex.util.StringTools;

import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

public class EformRole {
	
	/**
	 * Static and shared by all requests; null or blank turns off parameter storage and lookup.
	 */
	public static String pubparam = null;
	/**
	 * Read only when getPubParamValue is called with a null request.
	 */
	public static Hashtable pubParamMap = null;

	// 记录已经登录的用户信息和sessionId(key= 用户id,value = sessionId)
	public static Hashtable htLoginUser = new java.util.Hashtable();

	private Document xmlDocument = null;
	private DBConn dbConn = null;
	private HttpServletRequest request = null;
	private MyEnv env = null;

	public EformRole(MyEnv myEnv) {
		this.env = myEnv;
	}

	public EformRole(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * With the request-only constructor this does nothing, leaving xmlDocument and dbConn null for
	 * whatever runs next.
	 */
	private void loadContext() throws Exception {
		if (env == null)
			return;
		// 得到保存参数用的xmlDocument
		xmlDocument = env.getXmlDocument();
		dbConn = env.getDBConn();
		request = env.getRequest();
		// Open Connection
		dbConn.open();
	}

	public String getAllPubParamValue() throws Exception {
		if (pubparam == null || pubparam.trim().length() == 0) {
			return "";
		}

		// Replaces request with the one from MyEnv when an env is present.
		loadContext();
		Object obj = request.getSession(true).getAttribute("eformPubValue");
		if (obj == null) {
			return "";
		}

		StringBuffer returnStr = new StringBuffer();
		// Output keeps each name as written, but lookup trims and uppercases it, and a missing
		// value is appended as "null". Example: pubparam "dept, user" with session {DEPT=5} gives
		// "dept=5, user=null".
		String[] names = StringTools.split(pubparam, ",");
		for (int n = 0; n < names.length; n++) {
			returnStr.append(names[n] + "=");
			returnStr.append(getPubParamValue(request, names[n].trim().toUpperCase()));
			if (n < (names.length - 1))
				returnStr.append(",");
		}

		return returnStr.toString();
	}

	/**
	 * 获取公用参数值
	 * 
	 * @param request
	 *            为空时从pubParamMap中取值
	 * @param paramName
	 * @return
	 */
	public static String getPubParamValue(HttpServletRequest request,
			String paramName) {
		// Returns null when the session map, the static map or the key is absent.
		String paramValue = null;
		if (request != null) {
			Object obj = request.getSession(true).getAttribute("eformPubValue");
			if (obj != null)
				paramValue = (String) ((Hashtable) obj).get(paramName);
		} else {
			if (pubParamMap != null)
				paramValue = (String) pubParamMap.get(paramName);
		}
		return paramValue;
	}

	/**
	 * 记录已经登录的用户信息
	 * 
	 * @param userId
	 *            登录名称
	 * @param sessionId
	 *            sessionId
	 */
	public void htLoginUserRecord(String userId, String sessionId) {
		// A later login by the same user overwrites the earlier session id.
		htLoginUser.put(userId, sessionId);
	}

	/*
	 * 登录后工作
	 */
	public String loginAfter(String userInfo, HttpServletRequest request) {

		// With no pubparam nothing is put in the session and the result is always "ok".
		if (pubparam == null || pubparam.trim().length() == 0)
			return "ok";

		Hashtable pubValue = new Hashtable();
		// 根据用户信息param = paramValue,param1 = paramValue1,...
		// 取相应所需的参数值，存入公用HashTable中
		String[] names = StringTools.split(pubparam, ",");
		String[] userparams = StringTools.split(userInfo, ",");

		for (int n = 0; n < names.length; n++) {
			String pub = names[n].trim().toUpperCase();
			String value = null;
			// The first pair whose trimmed, uppercased name matches wins; its value is kept as
			// written, untrimmed.
			for (int m = 0; m < userparams.length; m++) {
				String tmp[] = StringTools.split(userparams[m], "=");
				// 属性名称是否相同
				if (pub.equals(tmp[0].trim().toUpperCase())) {
					value = tmp[1];
					break;
				}
			}
			// Names with no matching pair are skipped, since Hashtable rejects null values.
			if (value != null) {
				pubValue.put(pub, value);
			}
		}

		// 更新用户信息
		HttpSession session = request.getSession(true);
		session.setAttribute("eformPubValue", pubValue);
		// Under the servlet API, setting a null value removes the attribute, so a missing user id
		// or name clears any earlier one.
		session.setAttribute("userid", pubValue.get("用户.ID"));
		session.setAttribute("username", pubValue.get("用户.名称"));
		session.setAttribute("grantorid", "");

		// The result depends only on the first two raw pairs being non-empty and is decided after
		// the session is already updated. Example: "a=1" alone gives "no".
		if (userparams.length < 2 || userparams[0].equals("") || userparams[1].equals(""))
			return "no";
		else
			return "ok";
	}

	/**
	 * 根据当前用户的权限设置生成控件显示、禁用、只读的脚本
	 */
	public String roleCheckEmployee() throws Exception {
		// Falls back to a fixed default name when the session has no username; a stored name is
		// unescaped first.
		loadContext();
		String employeename = "王小明";

		// 读取session值
		HttpSession session = request.getSession(true);
		if (session.getAttribute("username") != null)
			employeename = Escape.unescape(session.getAttribute("username")
					.toString());

		Hashtable htcontrolfield = new Hashtable();
		StringBuffer sb = new StringBuffer();
		// Each matching Name element's first three children are read, in order, as the hide,
		// disable and read-only flags.
		List<Element> l = (List<Element>) (List) ((Node) xmlDocument)
				.selectNodes("root/record/Name[@value = '" + employeename
						+ "']");
		for (Element e : l) {
			String controlid = e.getParent().attributeValue("id");
			Element eleshow = (Element) e.elements().get(0);
			Element eledisable = (Element) e.elements().get(1);
			Element eleread = (Element) e.elements().get(2);
			if (e.getParent().attributeValue("controltype")
					.equals("dataset")) {
				String fieldname = e.getParent().attributeValue("fieldname");

				// For a grid column a true hide flag adds the field to a comma-terminated list per
				// control, such as "A,B,".
				if (eleshow.getText().equals("true")) {
					if (htcontrolfield.containsKey(controlid)) {
						htcontrolfield.put(controlid, htcontrolfield
								.get(controlid)
								+ fieldname + ",");
					} else {
						htcontrolfield.put(controlid, fieldname + ",");
					}
				}
				// Each read-only column gets its own SetGridColProp call.
				if (eleread.getText().equals("true")) {
					sb.append("SetGridColProp(" + controlid + ",'" + fieldname
							+ "');");
				}
			} else {
				String value = "";
				// 隐藏的控件设置display为none
				if (eleshow.getText().equals("true"))
					value = "none";

				String disable = eledisable.getText();
				String read = eleread.getText();

				// An empty display value puts the control back to its default display.
				sb.append("$id('" + controlid + "').style.display = '" + value
						+ "';");
				sb.append("$id('" + controlid + "').disabled = " + disable
						+ ";");
				// When not disabled, the disabled attribute is also removed outright.
				if ("false".equals(disable))
					sb.append("$id('" + controlid
							+ "').removeAttribute('disabled');");

				sb.append("$id('" + controlid + "').readOnly = " + read
						+ ";");
			}
		}
		// 更新列的显示属性
		Enumeration enumeral = htcontrolfield.keys();

		while (enumeral.hasMoreElements()) {
			String controlid = enumeral.nextElement().toString();
			String value = (String) htcontrolfield.get(controlid);
			// Strips the trailing comma, so "A,B," becomes "A,B" before SetGridColHide.
			value = value.substring(0, value.length() - 1);

			sb.append("SetGridColHide(" + controlid + ",'" + value + "');");
		}
		dbConn.close();
		return sb.toString();
	}

	/**
	 * Builds an HTML table with one row per employee, each holding disable, hide and read-only
	 * checkboxes.
	 */
	public String roleSet() throws Exception {
		loadContext();
		String sql = "Select semployeeid,semployeename from FCS_EMPLOYEE ";
		StringBuffer sb = new StringBuffer();
		ResultSet rs = null;
		try {
			rs = dbConn.executeQuery(sql);
			sb
					.append("<table cellpadding=\"0\" id=\"tab\" name=\"tab\" cellspacing=\"0\"  height=\"25\" width=\"100%\" frame=border>");
			while (rs.next()) {
				sb.append("<tr>");
				sb.append("<td width = \"100px\">" + rs.getString("semployeename")
						+ "</td>");
				sb
						.append("<td><input type='checkbox' id='chkDisabled' name='chkDisabled'>&nbsp;禁用&nbsp;&nbsp;&nbsp;&nbsp;<input type='checkbox' id='chkDisplay' name='chkDisplay'>&nbsp;隐藏&nbsp;&nbsp;&nbsp;&nbsp;<input type='checkbox' id='chkRead' name='chkRead'>&nbsp;只读</td>");
				sb.append("</tr>");
			}
			sb.append("</table>");
			rs.close();
		} catch (Exception e1) {
			throw e1;
		} finally {
			// If executeQuery threw, rs is still null and this close fails; the catch absorbs
			// that.
			try {
				rs.close();
			} catch (Exception e) {
			}
			// The connection is released whether or not building the table succeeded.
			dbConn.close();
		}
		return sb.toString();
	}

	/**
	 * 判断当前sessionId和从htLogin中取出sessionId是否相同
	 */
	public boolean sessionIdIsSame() {
		// True only when the session map holds a user id and htLoginUser stores this session's id
		// for it; false if a different session id was recorded for that user later.
		boolean isSame = false;
		HttpSession session = request.getSession(true);
		if ((java.util.Hashtable) session.getAttribute("eformPubValue") != null) {
			String userId = (String) ((Hashtable) session.getAttribute("eformPubValue"))
					.get("用户.ID");
			if (userId != null) {
				String sessionId = (String) htLoginUser.get(userId);
				if (session.getId().equals(sessionId))
					isSame = true;
			}
		}
		return isSame;
	}
}
