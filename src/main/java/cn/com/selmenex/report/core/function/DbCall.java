/*
 * Runs a stored-procedure call on a named database, or on the default connection when the first
 * argument is null. The second argument is the call text given to prepareCall, and each further
 * argument is bound in order, except that the text @@result registers a VARCHAR output parameter
 * whose value becomes the result. A ReportError passes through unchanged, and any other exception
 * is wrapped in one.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;
import cn.com.selmenex.util.SQLTool;

import java.sql.CallableStatement;
import java.sql.Connection;

/**
 * <p>指定数据库的“执行过程"函数（dbcall('数据库逻辑名','过程名',...)），同call，但在给定的数据库上执行;</p>
 * <p>参数值为"@@result"的位置作为字符串输出参数，其值作为函数结果；第一个参数为空时使用默认数据库。</p>
 */
public class DbCall extends FunctionUnit {
	public Object calculate() {
		try {
			if (paramList.size() < 2) {
				throw new ReportError("dbcall函数参数列表至少有2个");
			}
			String dblabel = null;
			ExpParse pe = (ExpParse) paramList.get(0);
			if (pe != null) {
				Object o = ConvertTool.getValue(pe.calculate());
				if (!(o instanceof String)) {
					throw new ReportError("dbcall函数参数1应为数据库逻辑名");
				}
				dblabel = (String) o;
			}
			Connection con = dblabel == null ? env.getConnection() : env.getConnection(dblabel);
			if (con == null || con.isClosed()) {
				throw new ReportError("过程调用函数执行异常，无有效数据库连接");
			}
			// The charset is looked up by the same label as the connection and handed to
			// SQLTool.setObject for each bound value.
			String enc = dblabel == null ? env.getDBCharset() : env.getDBCharset(dblabel);
			pe = (ExpParse) paramList.get(1);
			Object o = pe == null ? null : ConvertTool.getValue(pe.calculate());
			if (!(o instanceof String)) {
				throw new ReportError("dbcall函数参数2应为字符串");
			}
			CallableStatement state = con.prepareCall((String) o);
			try {
				int result = 0;
				// Argument i (from the third on) maps to statement index i-1.
				for (int i = 2; i < paramList.size(); i++) {
					ExpParse ep = (ExpParse) paramList.get(i);
					if (ep == null) {
						throw new ReportError("过程调用函数出现无效参数");
					}
					Object param = ConvertTool.getValue(ep.calculate());
					if (param != null && param.toString().equalsIgnoreCase("@@result")) {
						state.registerOutParameter(i - 1, java.sql.Types.VARCHAR);
						// Only the first @@result index is kept: for the arguments (db, call, 5,
						// '@@result', '@@result'), indexes 2 and 3 are registered and index 2 is
						// returned.
						if (result == 0)
							result = i - 1;
					} else
						SQLTool.setObject(state, i - 1, param, enc);
				}
				state.execute();
				// Without an "@@result" argument there is nothing to return.
				return result == 0 ? null : state.getString(result);
			} finally {
				// Closing in finally releases the statement whether binding, execution or reading
				// fails.
				state.close();
			}
		} catch (ReportError e) {
			throw e;
		} catch (Exception ex) {
			throw new ReportError("过程调用函数sql异常:" + ex.getMessage(), ex);
		}
	}
}
