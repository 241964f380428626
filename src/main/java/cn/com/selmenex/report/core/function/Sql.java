/*
 * Runs a query on the environment's connection. The first argument must evaluate to SQL text,
 * which becomes a PreparedStatement, and each further argument is bound in order. The first column
 * of every result row is collected using the environment's database charset.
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

// 默认数据库查询函数：sql('sql串', 参数1, ...)，同dbsql但使用默认数据库
public class Sql extends FunctionUnit {
	@Override
	public Object calculate() {
		try {
			if (paramList.size() < 1 || paramList.get(0) == null) {
				throw new ReportError("sql函数参数列表为空");
			}
			// The connection comes from env and is never closed here; only the statement and the
			// result set are closed.
			Connection conn = env.getConnection();
			if (conn == null || conn.isClosed()) {
				throw new ReportError("sql函数执行异常，无有效数据库连接");
			}
			String charset = env.getDBCharset();
			Object obj = ConvertTool.getValue(((ExpParse) paramList.get(0)).calculate());
			if (!(obj instanceof String)) {
				throw new ReportError("sql函数参数1应为sql串");
			}
			PreparedStatement ps = conn.prepareStatement((String) obj);
			try {
				// Argument i fills placeholder i, bound as VARCHAR as dbsql does.
				for (int i = 1; i < paramList.size(); i++) {
					ExpParse pe = (ExpParse) paramList.get(i);
					if (pe == null) {
						throw new ReportError("sql函数出现无效参数");
					}
					obj = ConvertTool.getValue(pe.calculate());
					SQLTool.setObject(ps, i, obj, Types.VARCHAR);
				}
				// execute() returns false when the statement yields an update count rather than
				// rows, and the function then gives null.
				if (!ps.execute()) {
					return null;
				}
				List<Object> items = new ArrayList<Object>();
				ResultSet rst = ps.getResultSet();
				while (rst.next()) {
					// Only column 1 is read; any other columns in the result are ignored.
					items.add(SQLTool.getObject(rst, 1, charset));
				}
				rst.close();
				// A single row gives its bare value; no rows or several rows give the list.
				if (items.size() == 1) {
					return items.get(0);
				}
				return items;
			} finally {
				// Runs on every path, including the early null return and a ReportError thrown
				// while binding arguments.
				ps.close();
			}
		} catch (UnsupportedEncodingException e) {
			throw new ReportError("sql函数sql异常:" + e.getMessage(), e);
		} catch (SQLException e) {
			throw new ReportError("sql函数sql异常:" + e.getMessage(), e);
		}
	}
}
