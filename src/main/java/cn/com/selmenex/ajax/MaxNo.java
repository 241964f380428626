/*
 * Builds serial numbers and running counters from an XML request body. getAutoNum puts
 * request-supplied variables, the current date and shared parameters into a rule string, then
 * replaces the first {0...0} run with the next counter value, zero-padded to the width of that
 * run. Every counter comes from getRecNumNo, which increments the FC_MAXBH row for a key and reads
 * it back. getAutoNum, getMaxIntNo and getRecnum each call loadContext first, which opens the
 * connection, and each closes that connection in a finally block.
 */
package cn.com.selmenex.ajax;

import cn.com.selmenex.report.ext.DBConn;
import cn.com.selmenex.report.ext.EformRole;
import cn.com.selmenex.util.StringTools;
import cn.com.selmenex.util.Tools;

import java.sql.ResultSet;
import java.util.Calendar;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 生成流水号和最大序号
 * */
public class MaxNo {
	private Document doc = null;
	private DBConn conn = null;
	private HttpServletRequest request = null;
	private MyEnv env = null;
	public MaxNo(MyEnv env) {
		this.env = env;
	}

	/**
	 * Fills doc, conn and request from MyEnv and opens the connection, so it must run before any
	 * of those fields is used.
	 */
	private void loadContext() throws Exception {
		this.doc = env.getXmlDocument();
		this.conn = env.getDBConn();
		this.request = env.getRequest();
		//根据参数打开数据库
		conn.open();
	}

	/**
	 * 根据规则替换流水号中的变量，形成自动编码并返回
	 */
	public String getAutoNum() throws Exception {
		loadContext();
		try {
		Element rootNode = doc.getRootElement();//返回要处理的节点
		// Child 0 of the root holds the rule; every later child is a pair of sub-nodes giving a
		// variable name and its value.
		String gzStr = Tools.getSubNodeValue(rootNode, 0);//从根节点中获取规则字符串
		// Starts at 1 to skip the rule child. For example, name DEPT with value A1 turns
		// "{DEPT}-{0000}" into "A1-{0000}".
		for (int i = 1; i < rootNode.elements().size(); i++) {
			Element elem = (Element) rootNode.elements().get(i);
			String varnm = Tools.getSubNodeValue(elem, 0);// 变量名,分别取根元素下的第一，第二
			String varVal = Tools.getSubNodeValue(elem, 1);// 变量值
			gzStr = StringTools.replace(gzStr, "{" + varnm + "}", varVal);//把变量的值，换到规则字符串中去
		}
		//把日期型的用当前日期代入，格式为YYYY（年），YY（两位年）,mm（月），dd（日）
		Calendar nowCal = Calendar.getInstance();
		//获取当前日期
		String yyyy = String.valueOf(nowCal.get(Calendar.YEAR));//年（四位的）
		gzStr = StringTools.replace(gzStr, "{YYYY}", yyyy);//年（四位的）
		// Uses the last two digits of the four-digit year.
		gzStr = StringTools.replace(gzStr, "{YY}", yyyy.substring(2));//年（两位的）
		// Calendar.MONTH is zero-based, so March gives 2+1=3, padded to "03"; the day below is
		// padded the same way.
		String mm = String.valueOf(nowCal.get(Calendar.MONTH) + 1); // 月份加1
		if (mm.length() == 1) {
			mm = "0" + mm;//月是两位的（0+一位）
		}
		gzStr = StringTools.replace(gzStr, "{MM}", mm);//月
		String dd = String.valueOf(nowCal.get(Calendar.DATE));
		if (dd.length() == 1) {
			dd = "0" + dd;
		}
		gzStr = StringTools.replace(gzStr, "{DD}", dd);

		//处理公用参数
		String pubparam=EformRole.pubparam;
		// Shared parameters are a comma list. Only placeholders that actually appear are looked
		// up, with the name trimmed and upper-cased for the lookup.
		if (pubparam!=null && pubparam.trim().length()>0){
			String[] arrParam = StringTools.split(pubparam,",");
			for (int i = 0;i<arrParam.length ; i++){
				String prm = "{"+arrParam[i]+"}";
				if (gzStr.indexOf(prm)>=0){//如果存在
					gzStr = StringTools.replace(gzStr, prm, 
							EformRole.getPubParamValue(request,arrParam[i].trim().toUpperCase()));
				}
			}
		}
		//处理{0....0}型变量
		int posLeftCurBrace = gzStr.indexOf("{0");//左右花括号的位置
		// Only the first "{0" ... "0}" run is replaced; any later run stays as literal text.
		if (posLeftCurBrace >= 0) {
			int posRightCurBrace = gzStr.indexOf("0}", posLeftCurBrace);
			if (posRightCurBrace >= 0) {
				// The fully substituted text before the placeholder is the counter key, so each
				// distinct prefix has its own sequence.
				String maxbh = gzStr.substring(0, posLeftCurBrace);
				int curNo = getRecNumNo(maxbh, conn);
				String allZero = "00000000000000000000";//存放最多20个0的字符串("}"前)
				String temp = String.valueOf(curNo);//序列的序号
				String maxNumStr = temp;//最大序号的字符串
				// The width equals the number of zeros. In "AB{0000}", posLeft=2 and "0}" is at 6,
				// so width 4 and counter 7 become "0007". A counter with more digits than the
				// width is kept unpadded.
				if (posRightCurBrace - posLeftCurBrace > maxNumStr.length()) {
					maxNumStr = allZero.substring(0, posRightCurBrace - posLeftCurBrace - maxNumStr.length()) + maxNumStr;
				}
				// The +2 skips the "0}" that ends the run.
				gzStr = gzStr.substring(0, posLeftCurBrace) + maxNumStr
						+ gzStr.substring(posRightCurBrace + 2, gzStr.length());//返回流水号
			}
		}
		return gzStr;
		} finally {
			conn.close();
		}
	}

	/**
	 * The key is the text of the first root child. When that read throws, the exception is
	 * swallowed and "BBB" is used; the result is the bare counter.
	 */
	public String getMaxIntNo() throws Exception {
		loadContext();
		String strMaxbh = "BBB";
		try {
			strMaxbh =((Element)doc.getRootElement().elements().get(0)).getText();//从第一个子节点获取标识
		} catch (Exception ex) {
		}
		try {
			int curNo = getRecNumNo(strMaxbh, conn);
			//返回最大序号的字符串，最后关闭数据库
			return Integer.toString(curNo);
		} finally {
			conn.close();
		}
	}

	/**
	 * 取FC_MAXBH表中本表(表的标识)的序号
	 * @param tableName 表的标识
	 * @param conn 数据库连接
	 * @return 本表的序号
	 */
	public int getRecNumNo(String tableName, DBConn conn) throws Exception {
		// Does not open or close conn; the caller must have opened it. The update runs before the
		// select, so a stored 5 becomes 6 and 6 is returned. When no row exists, the update
		// changes nothing, and a row starting at 1 is inserted.
		ResultSet rs = null;
		int ret = 0;
		// Single quotes in the key are doubled because the key is placed inside SQL string
		// literals.
		String biaoshi = escapeSql(tableName);
		try {
			//更新
			conn.executeUpdate("update FC_MAXBH set recnum=recnum+1 where biaoshi='"
					+ biaoshi + "'");
			rs = conn.executeQuery("select recnum from FC_MAXBH where biaoshi='"	+ biaoshi + "'");
			if (rs.next()) {//如果存在序列号记录
				ret = rs.getInt(1);
			} else {
				ret = 1;
				conn.executeUpdate("insert into FC_MAXBH (biaoshi,recnum) values ('"
						+ biaoshi + "',1) ");
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				// rs is still null if executeUpdate threw; the empty catch covers that as well as
				// failures in close.
				rs.close();
			} catch (Exception ignore) {
			}
		}
		return ret;
	}

	//转义单引号,防止SQL注入
	private static String escapeSql(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

	/**
	 * Same flow as getMaxIntNo, with default key "LGZ", but the result is prefixed and padded by
	 * getRecnum1.
	 */
	public String getRecnum() throws Exception {
		loadContext();
		String strMaxbh = "LGZ";
		try {
			strMaxbh =((Element)doc.getRootElement().elements().get(0)).getText();//从第一个子节点获取标识
		} catch (Exception ex) {
		}
		try {
			String recnum=getRecnum1(strMaxbh,conn);
			//返回最大序号的字符串，最后关闭数据库
			return recnum;
		} finally {
			conn.close();
		}
	}
	public String getRecnum1(String tableName, DBConn conn) throws Exception {
		int curNo = getRecNumNo(tableName, conn);
		String maxNoStr=Integer.toString(curNo);
		// Prefixes the key and pads the counter to 8 digits, so key "LGZ" with counter 12 gives
		// "LGZ00000012".
		return tableName+"00000000".substring(0,8-maxNoStr.length())+maxNoStr;
	}
}
