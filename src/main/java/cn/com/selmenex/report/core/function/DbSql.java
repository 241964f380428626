/*
 * Runs a SQL statement and returns the first column of its result. The first parameter names the
 * connection and charset, and a null entry there selects the environment's defaults; the second is
 * the SQL text; each later parameter is bound in order as VARCHAR. One row yields its value alone,
 * other row counts a list, and a statement without a result set yields null.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;
import cn.com.selmenex.util.SQLTool;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

// 数据库查询函数
public class DbSql extends FunctionUnit {
	@Override
	public Object calculate() {
		try {
			if (paramList.size() < 2) {
				throw new ReportError("dbsql函数参数列表至少有2个");
			}
			Connection conn = null;
			String dblabel = null;
			Object obj = null;
			ExpParse pe = (ExpParse) paramList.get(0);
			if (pe != null) {
				obj = ConvertTool.getValue(pe.calculate());
				// A non-null entry must evaluate to a string; a null value fails here too, because
				// instanceof is false for null.
				if (!(obj instanceof String)) {
					throw new ReportError("dbsql函数参数个数为1时参数应为数据库逻辑名");
				}
				dblabel = (String) obj;
			}
			if (dblabel == null) {
				conn = env.getConnection();
			} else {
				conn = env.getConnection(dblabel);
			}
			if (conn == null || conn.isClosed()) {
				throw new ReportError("dbsql函数执行异常，无有效数据库连接");
			}
			// 数据库编码
			String charset = null;
			if (dblabel == null) {
				charset = env.getDBCharset();
			} else {
				charset = env.getDBCharset(dblabel);
			}
			obj = ConvertTool.getValue(((ExpParse) paramList.get(1)).calculate());
			PreparedStatement ps = null;
			if (obj instanceof String) {
				ps = conn.prepareStatement((String) obj);
			} else {
				throw new ReportError("dbsql函数参数2应为sql串");
			}
			try {
			for (int i = 2; i < paramList.size(); i++) {
				pe = (ExpParse) paramList.get(i);
				if (pe == null) {
					throw new ReportError("数据库查询函数出现无效参数");
				}
				obj = ConvertTool.getValue(pe.calculate());
				// List position i binds to JDBC index i - 1, because the label and SQL occupy
				// positions 0 and 1; the third parameter becomes index 1.
				SQLTool.setObject(ps, i - 1, obj, Types.VARCHAR);
			}
			boolean isRS = ps.execute();
			if (isRS) {
				List<Object> items = new ArrayList<Object>();
				ResultSet rst = ps.getResultSet();
				while (rst.next()) {
					items.add(SQLTool.getObject(rst, 1, charset));
				}
				rst.close();
				ps.close();
				if (items.size() == 1) {
					return items.get(0);
				} else {
					return items;
				}
			} else {
				ps.close();
				return null;
			}
			} finally {
				// Closing an already closed JDBC statement has no effect, so this close after the
				// ones above changes nothing.
				try {
					ps.close();
				} catch (SQLException ignored) {
				}
			}
		} catch (UnsupportedEncodingException e) {
			// Only encoding and SQL exceptions are rewrapped; ReportErrors thrown above propagate
			// unchanged.
			throw new ReportError("dbsql函数sql异常:" + e.getMessage(), e);
		} catch (SQLException e) {
			throw new ReportError("dbsql函数sql异常:" + e.getMessage(), e);
		}
	}
}
