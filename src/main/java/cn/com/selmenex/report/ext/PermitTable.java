/*
 * Answers per-table checks for the logged-in profile from a bitmask: 1 insert, 2 update, 4 delete,
 * 8 alter, 16 drop. init loads the profile's fcq_profilesub rows into permits once, keyed by
 * lowercase table name. Each is* method ANDs one bit of the mask that getPermission returns. init
 * must run first; until it sets userId, every check sees full rights.
 */
package cn.com.selmenex.report.ext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class PermitTable {
	private DBConn conn = null;
	private HttpServletRequest request = null;
	private String userId = null;

	/**
	 * Maps a lowercase table name to the permit value as read from the database; getPermission
	 * casts it to String and parses it.
	 */
	private Hashtable permits = new Hashtable();

	/**
	 * 构造函数
	 * 
	 * @param request
	 *            request
	 * @param conn
	 *            Connection
	 */
	public PermitTable(HttpServletRequest request, DBConn conn) {
		this.request = request;
		this.conn = conn;
	}

	/**
	 * Returns 31 (every bit) when data checks are off, no user is known or the profile is
	 * systemadmin. Returns 7 (insert, update and delete only) for a table with no row, and
	 * otherwise the stored value.
	 */
	private int getPermission(String tableName) {

		if (!ConfigFix.isCheckDataPermit) {
			return 31;
		}

		String name = tableName.toLowerCase();
		if (userId == null) {
			return 31;
		}
		if (userId.equals("systemadmin")) { // /系统管理员权限
			return 31;
		}
		if (!permits.containsKey(name)) {
			return 7;
		} else {
			String ret = (String) permits.get(name);
			return Integer.parseInt(ret);
		}
	}

	/**
	 * 初始化
	 * 
	 * @throws SQLException
	 */
	public void init() throws SQLException {
		if (!ConfigFix.isCheckDataPermit) {
			return;
		}

		HttpSession session = request.getSession(true);
		Hashtable eformPubValue = (Hashtable) session
				.getAttribute("eformPubValue");
		if (eformPubValue == null) {
			return;
		}
		ResultSet rs = null;
		userId = (String) eformPubValue.get("用户简档.ID");
		if ((userId == null) || (userId.equals("systemadmin"))) {
			return;
		}

		StringBuffer sql = new StringBuffer();
		sql.append("select detail,permit from fcq_profilesub where ");
		sql.append("profileid=").append("'").append(userId).append("'");
		rs = this.conn.executeQuery(sql.toString());
		try {
			while (rs.next()) {
				permits.put(rs.getString(1).toLowerCase(), rs.getObject(2));
			}
		} finally {
			rs.close();
		}
	}

	/**
	 * 是否允许修改表结构
	 * 
	 * @param tableName
	 *            String
	 * @return boolean
	 */
	public boolean isAlter(String tableName) {
		int p = getPermission(tableName);
		// Example: a stored permit of 10 is 8+2, so isAlter and isUpdate are true and the other
		// three checks are false.
		return (p & 8) == 8;
	}

	/**
	 * 是否允许删除表的数据
	 * 
	 * @param tableName
	 *            表
	 * @return boolean
	 */
	public boolean isDelete(String tableName) {
		int p = getPermission(tableName);
		return (p & 4) == 4;
	}

	/**
	 * 是否允许删除表。<br>
	 * 
	 * 
	 * @param tableName
	 *            表
	 * @return boolean
	 */
	public boolean isDrop(String tableName) {
		int p = getPermission(tableName);
		return (p & 16) == 16;
	}

	/**
	 * 是否允许向表插入数据
	 * 
	 * @param tableName
	 *            表
	 * @return boolean
	 */
	public boolean isInsert(String tableName) {
		int p = getPermission(tableName);
		return (p & 1) == 1;
	}

	/**
	 * 是否运行更新表的数据
	 * 
	 * @param tableName
	 *            表
	 * @return boolean
	 */
	public boolean isUpdate(String tableName) {
		int p = getPermission(tableName);
		return (p & 2) == 2;
	}

}
