/*
 * Handles login, logout and module-open requests. Each public entry point first calls init, which
 * takes the XML document, request and connection from MyEnv and opens the connection.
 * loginPassword matches the first two child nodes of the document root against fcq_user and hands
 * the user's fields to EformRole. logout drops the user from EformRole.htLoginUser, and zkLoadMod
 * checks the session's profile against fcq_profilesub. Successful logins, logouts and module opens
 * are recorded in FCQ_USERLOGNOTE through writeLog.
 */
package cn.com.selmenex.report.ext;

import cn.com.selmenex.ajax.ConnectionConfig;
import cn.com.selmenex.ajax.MaxNo;
import cn.com.selmenex.ajax.MyEnv;
import cn.com.selmenex.ajax.SqlRunException;
import cn.com.selmenex.ajax.SubmitEventParam;
import cn.com.selmenex.util.SQLTool;
import cn.com.selmenex.util.Tools;

import java.sql.ResultSet;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.dom4j.Document;
import org.dom4j.Element;

public class LoginCheck {
	private DBConn conn = null;
	private Document doc = null;
	private HttpServletRequest request = null;
	private PermitRecord permitRecord = new PermitRecord();
	private MyEnv env = null;
	private String dbCharset = null;

	public LoginCheck(MyEnv env) {
		this.env = env;
	}

	/**
	 * Must run before anything else in a public method. dbCharset stays null unless the connection
	 * config enables encoding. The SubmitEventParam handed to permitRecord shares the opened JDBC
	 * connection and the request.
	 */
	private void init() throws Exception {
		doc = env.getXmlDocument();
		conn = env.getDBConn();
		request = env.getRequest();
		conn.open();
		SubmitEventParam sep = new SubmitEventParam();
		sep.pConn = conn.getConnection();
		sep.req = request;
		permitRecord.sep = sep;
		ConnectionConfig cc = conn.getConnectionConfig();
		if (cc.getEncoding()) {
			dbCharset = cc.getDbCharset();
		}
	}

	// 将单引号转义，防止拼接SQL时被注入
	private static String escapeQuote(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Inserts one FCQ_USERLOGNOTE row with an id from MaxNo's LOG counter, the quoted server time
	 * and the client IP. itemName picks the shape: login fills loginTime, logout fills logoutTime,
	 * and any other value is stored as moduleId next to loginTime. It opens and closes conn itself
	 * and rethrows any failure as SqlRunException carrying the SQL built so far.
	 */
	private void writeLog(String userId, String itemName)
			throws SqlRunException {
		String recordtime = new StringBuffer("'")
				.append(Tools.getServerTime()).append("'").toString();
		String sLoginIP = getIpAddr(request);
		String sql = "";
		try {
			conn.open();
			MaxNo maxNo = new MaxNo(env);
			String recnum = maxNo.getRecnum1("LOG", conn);
			if (itemName.equals("login")) {
				sql = new StringBuffer(
						"insert into FCQ_USERLOGNOTE (id,userId,loginTime,loginIp) Values('")
						.append(recnum).append("','").append(escapeQuote(userId))
						.append("',").append(recordtime).append(",'")
						.append(escapeQuote(sLoginIP)).append("')").toString();
			} else if (itemName.equals("logout")) {
				sql = new StringBuffer(
						"insert into FCQ_USERLOGNOTE (id,userId,logoutTime,loginIp) Values('")
						.append(recnum).append("','").append(escapeQuote(userId))
						.append("',").append(recordtime).append(",'")
						.append(escapeQuote(sLoginIP)).append("')").toString();
			} else {
				sql = new StringBuffer(
						"insert into FCQ_USERLOGNOTE (id,userId,loginTime,loginIp,moduleId) Values('")
						.append(recnum).append("','").append(escapeQuote(userId))
						.append("',").append(recordtime).append(",'")
						.append(escapeQuote(sLoginIP)).append("','").append(escapeQuote(itemName))
						.append("')").toString();
			}

			conn.executeUpdate(sql);
		} catch (Exception e) {
			throw new SqlRunException(sql, e.getMessage());
		} finally {
			conn.close();
		}

	}

	/**
	 * Falls through x-forwarded-for, Proxy-Client-IP and WL-Proxy-Client-IP while a value is null,
	 * empty or unknown, then uses the socket address. A forwarded header is returned whole, so a
	 * proxy chain gives a comma-separated list.
	 */
	public String getIpAddr(HttpServletRequest request) {
		String ipAddress = request.getHeader("x-forwarded-for");
		if (ipAddress == null || ipAddress.length() == 0
				|| "unknown".equalsIgnoreCase(ipAddress)) {
			ipAddress = request.getHeader("Proxy-Client-IP");
		}
		if (ipAddress == null || ipAddress.length() == 0
				|| "unknown".equalsIgnoreCase(ipAddress)) {
			ipAddress = request.getHeader("WL-Proxy-Client-IP");
		}
		if (ipAddress == null || ipAddress.length() == 0
				|| "unknown".equalsIgnoreCase(ipAddress)) {
			ipAddress = request.getRemoteAddr();
		}

		return ipAddress;
	}

	public String loginPassword() throws Exception {
		init();
		String loginError = "";

		Element root = doc.getRootElement();
		String loginName, password;

		loginName = Tools.getSubNodeValue(root, 0);
		password = Tools.getSubNodeValue(root, 1);

		// Both values are concatenated into the query unescaped, so a single quote ends the
		// attempt here with an error message.
		if ((loginName.indexOf("'") > -1) || (password.indexOf("'") > -1)) {
			return "登录名或密码中含有非法字符!";
		}
		String sql = new StringBuffer(
				"select userid,username,profileid,roleid,skin from fcq_user where  loginname='")
				.append(loginName).append("' and password='").append(password)
				.append("'").toString();
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(sql);
			if (rs.next()) {
				// Builds the key=value list passed to EformRole.loginAfter from the five columns
				// in select order plus a fixed unit name, e.g.
				// 用户.ID=u1,用户.名称=n1,用户简档.ID=p1,角色.ID=r1,皮肤颜色=blue,系统.单位名称=示例单位.
				String tmp = "";
				String userId = SQLTool.getStr(rs, 1, dbCharset);
				String e_userId = "用户.ID=" + userId;
				tmp = tmp + e_userId;
				tmp = tmp + ",";
				String e_userName = "用户.名称="
						+ SQLTool.getStr(rs, 2, dbCharset);
				tmp = tmp + e_userName;
				tmp = tmp + ",";
				String e_profileId = "用户简档.ID="
						+ SQLTool.getStr(rs, 3, dbCharset);
				tmp = tmp + e_profileId;
				tmp = tmp + ",";
				String e_roleId = "角色.ID=" + SQLTool.getStr(rs, 4, dbCharset);
				tmp = tmp + e_roleId;
				tmp = tmp + ",";
				String e_skin = "皮肤颜色=" + SQLTool.getStr(rs, 5, dbCharset);
				tmp = tmp + e_skin;
				tmp = tmp + ",";
				String e_unitName = "系统.单位名称=示例单位";
				tmp = tmp + e_unitName;

				rs.close();
				EformRole eformRole = new EformRole(env);
				eformRole.loginAfter(tmp, request);
				writeLog(userId, "login");
				// 记录该用户登录了
				eformRole.htLoginUserRecord(userId, request.getSession(true).getId());
				return "ok";
			} else {
				rs.close();
				loginError = "登录名或密码错误!";
				return loginError;
			}
		} catch (Exception e) {
			throw new SqlRunException(sql, e.getMessage());
		} finally {
			try {
				rs.close();
			} catch (Exception e) {
			}
			conn.close();
		}
	}

	/**
	 * Reads the user id from the first child of the document root, logs the logout, then removes
	 * the id from the static EformRole.htLoginUser table. Always returns an empty string.
	 */
	public String logout() throws Exception {
		init();
		Element root = doc.getRootElement();
		String userId = Tools.getSubNodeValue(root, 0);
		writeLog(userId, "logout");
		// 记录该用户登出了
		Hashtable loginUser = EformRole.htLoginUser;
		if (loginUser.containsKey(userId)) {
			loginUser.remove(userId);
		}
		return "";
	}

	/**
	 * Returns ok when the session may open the unit named by the unitid parameter, otherwise an
	 * HTML script snippet for the browser. The value under 用户简档.ID in the session's eformPubValue
	 * decides: systemadmin skips all checks, and any other value needs a fcq_profilesub row whose
	 * detail is the unit id. A query failure is returned as the result text.
	 */
	public String zkLoadMod() throws Exception {
		init();
		String menuId = request.getParameter("unitid");
		String sql = "";
		boolean b_istrue = false;
		String sRe = "ok";
		String sUserId = null;

		HttpSession session = request.getSession(true);

		@SuppressWarnings("unchecked")
		Hashtable<String, String> eformPubValue = (Hashtable<String, String>) session
				.getAttribute("eformPubValue");
		if (eformPubValue == null) {
			sRe = "<script>alert('你还没成功登录，或session失效'); top.location.replace('../../zk/main/login.htm') </script> ";
			conn.close();
			return sRe;
		} else
			sUserId = eformPubValue.get("用户简档.ID");

		if(!sUserId.equals("systemadmin")){
		if (menuId != null && menuId.length() > 0) {
			sql = new StringBuffer(
					"select profileid from fcq_profilesub where  profileid='")
					.append(sUserId).append("'and detail='").append(escapeQuote(menuId))
					.append("'").toString();

			try {
				ResultSet rs = conn.executeQuery(sql);
				if (rs.next()) {
					b_istrue = true;
				}
				rs.close();
			} catch (Exception e) {
				return e.getMessage();
			} finally {
				conn.close();
			}
		}

		// b_istrue is also false when unitid is missing or empty, so that case shows the same
		// no-permission alert.
		if (!(b_istrue)) {
			sRe = "<script>alert('你没有打开此表单的权限')</script>";
		} else {

			EformRole role = new EformRole(request);
			// Only a matching session id logs the open, with the unit id as itemName so writeLog
			// stores it as moduleId.
			if (role.sessionIdIsSame()) {
				
				writeLog(EformRole.getPubParamValue(request, "用户.ID"), menuId);
			} else {
				sRe = "<script>alert('你的帐号已在其它服务器上登录，请重新登录！'); top.location.replace('../../zk/main/login.htm')</script> ";
			}
		}
	}
		conn.close();
		return sRe;
	}

}
