/*
 * Runs server-side validation rules for one table before it is saved. genData fills parallel name
 * and value arrays from form input, converting each value by its data-type label. execute builds
 * an Env from those arrays, can add the table's other columns from the first matching row, and
 * evaluates every active rule for that table stored in fc_entityvalid. A rule whose expression is
 * true supplies the error message that execute throws. Tables with no rules are recorded in
 * checkedTables and skipped on later calls.
 */
package cn.com.selmenex.report.run;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.ext.DBConn;
import cn.com.selmenex.util.Escape;
import cn.com.selmenex.util.StringMap;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

public class ValidData {
	/**
	 * Comma-terminated list of table names known to have no rules, e.g. "a,b,".
	 */
	private String checkedTables = "";

	private DBConn conn = null;

	private String[] fieldNames;

	private Object[] fieldValues;

	/**
	 * size fixes the number of fields; every slot from 0 to size - 1 must be filled by genData
	 * before execute, because each name is lower-cased there.
	 */
	public ValidData(DBConn _conn, int size) {
		conn = _conn;
		fieldNames = new String[size];
		fieldValues = new Object[size];
	}

	/**
	 * 对表执行后台验证公式
	 */
	private String checkTable(String tbName, String strCond, boolean needRead)
			throws Exception {
		// Commas around both sides make the lookup match whole names: with checkedTables "ab,",
		// table "b" searches ",b," in ",ab," and is not found.
		String errMsg = null;
		// 按完整表名匹配已记录的表
		if (("," + checkedTables).indexOf("," + tbName + ",") >= 0)
			return errMsg;

		Env env = new Env(); // 构造一个执行环境
		env.setConnection(conn.getConnection());
		for (int i = 0; i < fieldNames.length; i++)
			env.putEformFieldValue(fieldNames[i].toLowerCase(), fieldValues[i]);

		// Only with a condition and needRead: columns of the first matching row are added when the
		// form did not supply them, so form values win over stored ones, and any further rows are
		// ignored.
		if (strCond != null && needRead) {
			String strSql = "select * from " + tbName + " where " + strCond;
			ResultSet rs = null;
			try {
				rs = conn.executeQuery(strSql);
				if (rs.next()) {
					ResultSetMetaData rsmd = rs.getMetaData();
					StringMap sm = env.getEformFieldValueMap();
					for (int i = 1; i <= rsmd.getColumnCount(); ++i) {
						String col = rsmd.getColumnName(i);
						if (!sm.containsKey(col.toLowerCase()))
							env.putEformFieldValue(col.toLowerCase(), rs
									.getObject(col));
					}
				}
				rs.close();
			} catch (Exception e) {
				throw new Exception("从库中读出其它字段的值来供验证时出错," + "错误信息:"
						+ e.getMessage());
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (Exception e) {
					}
				}
			}
		}

		// 表名作为字符串常量时需转义单引号
		String strSql = "select exp,errmsg,showtype from "
				+ "fc_entityvalid where isactive='是' and tbname='"
				+ String.valueOf(tbName).replace("'", "''")
				+ "'";
		ResultSet rs = null;
		try {
			rs = conn.executeQuery(strSql);
			boolean empty = true;
			// Every active rule is evaluated, and when several are true the last one's errmsg is
			// kept. An expression that does not yield a Boolean fails the cast and is reported as
			// an error fetching the rules.
			while (rs.next()) {
				String exp = Escape.unescape(rs.getString("exp"));
				ExpParse expressionParser = new ExpParse(env, exp);
				if (((Boolean) expressionParser.calculate()).booleanValue()) {
					errMsg = rs.getString("errmsg");
				}
				empty = false;
			}
			rs.close();
			if (empty) {
				// 没有配置时也记下来
				checkedTables += tbName + ",";
			}
		} catch (Exception e) {
			throw new Exception("取验证公式时出错," + "错误信息:" + e.getMessage());
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
				}
			}
		}

		return errMsg;
	}

	/**
	 * strCond就是selectkey,即select * from tbname where strCond
	 */
	public void execute(String tbName, String strCond) throws Exception {
		String errMsg = null;
		// needRead is always true here, so a non-null condition always pulls in the stored row.
		errMsg = checkTable(tbName, strCond, true);
		if (errMsg != null)
			throw new Exception("表" + tbName + "保存前的后台验证没通过,信息是:"
					+ errMsg);
	}

	// 取表单字段值,供验证函数使用
	public void genData(int ii, String colname, String sValue, String datatype) {
		// An unrecognised label sets the name but leaves the value slot unchanged, and datatype
		// must not be null. Integers become Long and reals Double after trimming, e.g. " 42 "
		// gives 42, while null or unparsable input gives null.
		fieldNames[ii] = colname;
		if (datatype.equals("整数")) {
			fieldValues[ii] = null; // 空值或非整数时置空
			if (sValue != null) {
				try {
					fieldValues[ii] = Long.valueOf(sValue.trim());
				} catch (NumberFormatException e) {
					fieldValues[ii] = null;
				}
			}
		}
		if (datatype.equals("实数")) {
			fieldValues[ii] = null; // 空值或非实数时置空
			if (sValue != null) {
				try {
					fieldValues[ii] = Double.valueOf(sValue.trim());
				} catch (NumberFormatException e) {
					fieldValues[ii] = null;
				}
			}
		}
		if (datatype.equals("日期")) {
			fieldValues[ii] = ConvertTool.parseDate(sValue);
		}
		if (datatype.equals("字符")) {
			fieldValues[ii] = sValue;
		}
	}
}
