/*
 * Runs a stored-procedure call and returns the first column of its result. The first parameter is
 * the call string; each later parameter is bound at its own list position, except a value reading
 * "@@result" in any case, which registers an Oracle cursor out parameter. When a cursor was
 * registered, the first one is read as the result set; otherwise the statement's own query result
 * is used. One row yields its value alone, and any other row count yields a list.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;
import cn.com.selmenex.util.SQLTool;

import java.lang.reflect.Field;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

// 过程调用返回列表
public class CallRetList extends FunctionUnit {
	@Override
	public Object calculate() {
		CallableStatement call = null;
		ResultSet rst = null;
		try {
			Connection conn = env.getConnection();
			if (conn == null || conn.isClosed()) {
				throw new ReportError("过程调用函数执行异常，无有效数据库连接");
			}
			// 数据库编码
			String charset = env.getDBCharset();
			if (paramList.size() == 0) {
				throw new ReportError("过程调用函数参数列表为空");
			}
			ExpParse pe = (ExpParse) paramList.get(0);
			Object obj = ConvertTool.getValue(pe.calculate());
			Object result = null;
			if (obj instanceof String) {
				call = conn.prepareCall((String) obj);
			} else {
				throw new ReportError("过程调用函数参数1应为字符串");
			}
			// Position 0 holds the call string, so list position i lines up with JDBC parameter i;
			// for example the parameters ("{call p(?,?)}", 5, "@@result") bind 5 at index 1 and
			// register index 2 as a cursor.
			int start_index = 1;
			int cursor_index = 0;
			for (int i = start_index; i < paramList.size(); i++) {
				pe = (ExpParse) paramList.get(i);
				if (pe == null) {
					throw new ReportError("过程调用函数出现无效参数");
				}
				obj = ConvertTool.getValue(pe.calculate());
				if (obj != null
						&& obj.toString().equalsIgnoreCase("@@result")) {
					// 处理oracle 游标参数
					try {
						Class<?> cls = Class
								.forName("oracle.jdbc.driver.OracleTypes");
						Field f = cls.getField("CURSOR");
						int t = f.getInt(null);
						((CallableStatement) call).registerOutParameter(
								i, t);
						if (cursor_index == 0) {
							cursor_index = i;
						}
					} catch (Exception ee) {
						// ignore exception ,just for guess dbtype
					}
					// A marker is never bound as an input, even when the cursor type cannot be
					// loaded, because that exception is ignored.
					continue;
				}
				SQLTool.setObject(call, i, obj, charset);
			}
			// 只取第一个游标参数
			if (cursor_index > 0) {
				((CallableStatement) call).executeQuery();
				rst = (ResultSet) ((CallableStatement) call)
						.getObject(cursor_index);
			} else {
				rst = call.executeQuery();
			}
			if (rst != null) {
				// 只取结果的第一个字段
				List<Object> items = new ArrayList<Object>();
				while (rst.next()) {
					items.add(SQLTool.getObject(rst, 1, charset));
				}
				rst.close();
				call.close();
				if (items.size() == 1) {
					return items.get(0);
				} else {
					return items;
				}
			} else {
				call.close();
			}
			return null;
		} catch (Exception e) {
			// Every failure, including the ReportErrors thrown above, is rewrapped here with the
			// sql prefix.
			throw new ReportError("过程调用函数sql异常:" + e.getMessage(), e);
		} finally {
			if (rst != null) {
				try {
					rst.close();
				} catch (Exception ignore) {
				}
			}
			if (call != null) {
				try {
					call.close();
				} catch (Exception ignore) {
				}
			}
		}
	}
}
