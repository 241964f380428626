/*
 * Decides which rows of a result set the current user may see. init inspects the metadata once:
 * unless the last column is named fc_owner_id_ plus a table name and that table has permit 1 in
 * fc_entity, every row is visible. Otherwise it loads from fcq_sharerule the ids sharing that
 * table with the user. isRecordCanShow is then called with each row's owner id.
 */
package cn.com.selmenex.report.ext;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import javax.servlet.http.HttpServletRequest;

/**
 * 记录显示权限检查
 * 
 * 
 */
public class RecordCheck {
	/**
	 * DBConn
	 */
	private DBConn conn = null;
	/**
	 * request
	 */
	private HttpServletRequest request = null;
	/**
	 * 数据集指定的所有者.
	 */
	private String ownerField = null;

	/**
	 * 共享ID列表,用逗号分开,例如：ids,ids2，
	 */
	private String sharedIds = "";

	/**
	 * 当前登录用户ID
	 */
	private String userId = null;

	/**
	 * true=全部可见，false=受权限限制
	 */
	private boolean allVisible = false;

	/**
	 * 构造函数
	 * 
	 * @param request
	 *            request
	 * @param conn
	 *            Connection
	 */
	public RecordCheck(HttpServletRequest request, DBConn conn) {
		this.request = request;
		this.conn = conn;
	}

	/**
	 * 初始化
	 * @param  rmd rmd
	 * 
	 * @throws Exception
	 *             Exception
	 */
	public void init(ResultSetMetaData rmd) throws Exception {

		if (!ConfigFix.isCheckDataPermit) {
			allVisible = true;
			return;
		}

		userId = ZkCommon.getUserId(request);
		if (userId == null) {
			allVisible = false;
			return;
		} else {
			if (userId.equals("systemadmin")) { // /系统管理员权限
				allVisible = true;
				return;
			}
		}

		// 查 是否 指定了拥有者 字段,
		// 如果数据集最后一列存在,并且是以字符串 fc_owner_id_开头,
		// 则以后缀作为 表名
		String tmp = null;
		// 通过计算结果集字段个数判定是数据集类型还是表类型和视图类型
		int dsType = rmd.getColumnCount();
		// A single-column result cannot carry an owner column, so it stays unrestricted. Example:
		// a last column fc_owner_id_orders gives table ORDERS, while a column named exactly
		// fc_owner_id_ has no suffix and leaves every row visible.
		if (dsType > 1) {
			// 数据集类型,则dsType > 1,并且最后一个字段名称为约定的格式.

			String lastCol = "";
			lastCol = rmd.getColumnName(dsType);
			// 指定所有者字段为 fc_owner_id_任何内容
			String preFix = "fc_owner_id_";

			if (lastCol.startsWith(preFix)) {
				if (lastCol.length() > preFix.length()) {
					// /指定了 拥有者 字段
					tmp = lastCol.substring(preFix.length());
				}
			}

		}
		if (tmp == null) {
			allVisible = true;
			return;
		} else {
			ownerField = tmp;
		}

		// 查 是否 有 共享
		ResultSet rs = null;
		try {
			String tb = tmp.toUpperCase();
			String sql = "select permit from fc_entity where tbname='" + tb
					+ "'";
			rs = conn.executeQuery(sql);
			if ((rs.next())) {
				if (rs.getObject(1) == null) {
					allVisible = true;
					return;
				}
				int permit = rs.getInt(1);
				// Only a permit of exactly 1 restricts rows. A null value, any other number, or a
				// table missing from fc_entity makes all rows visible.
				if (permit != 1) { // /不受限制
					allVisible = true;
					return;
				}
				rs.close();
			} else {
				allVisible = true; // /因为 没有在fc_entity中指定
				return;

			}
			// /查共享
			StringBuffer strBuf = new StringBuffer();
			sql = "select fromId from fcq_sharerule where tbname='" + tb
					+ "' and toId='" + userId + "'";
			rs = conn.executeQuery(sql);
			while (rs.next()) {
				strBuf.append(rs.getString(1));
				strBuf.append(",");
			}
			// Each fromId is followed by a comma, e.g. u2,u3, which isRecordCanShow relies on for
			// whole-id matching.
			sharedIds = strBuf.toString();
			rs.close();
		} finally {
			try {
				rs.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 一个记录是否可以显示
	 * 
	 * @param ownerId
	 *            String
	 * @return boolean
	 */
	public boolean isRecordCanShow(String ownerId) throws Exception {
		if (allVisible) { // /全部可显示
			return true;
		}
		if (ownerId == null) {
			return true;
		}
		if (ownerId.equals(userId)) {
			return true;
		}
		// Prefixing a comma gives ,u2,u3, so ownerId u3 matches ,u3, while u matches nothing.
		if (("," + sharedIds).indexOf("," + ownerId + ",") >= 0) {
			return true;
		}
		// Last resort: the current user's role and the owner's role must both be non-blank, then
		// ZkCommon.isRoleUp decides, taking the owner's role first and the current role second.
		String cId = ZkCommon.getRoleId(request);
		if ((cId == null) || (cId.trim().length() == 0)) {
			return false;
		}
		String oId = ZkCommon.getRoleIdFromUser(ownerId, conn);
		if ((oId == null) || (oId.trim().length() == 0)) {
			return false;
		}
		if (ZkCommon.isRoleUp(oId, cId, conn)) {
			return true;
		} else {
			return false;
		}
	}
}
