/*
 * Runs SQL taken from the request XML and returns the result as XML text. getTreeXml nests rows
 * into TreeNode elements by the length of the first column. sqltotreedata returns flat
 * code/fathercode/name/id rows. Both read strings with the database charset when the connection
 * config enables encoding, and both close the connection in finally. A failure while querying
 * returns the exception message as the result instead of throwing it.
 */
package cn.com.selmenex.ajax;

import cn.com.selmenex.report.ext.DBConn;
import cn.com.selmenex.report.ext.GBTool;
import cn.com.selmenex.util.SQLTool;
import cn.com.selmenex.util.Tools;

import java.sql.ResultSet;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 从数据库获取结构,并生成树的格式信息
 */
public class SqlToTree {
	private Document doc = null;
	private DBConn conn = null;
	private HttpServletRequest request = null;
	private MyEnv env = null;
	//根据数据库连接获取数据库Charset
	private String dbCharset = null;

	public SqlToTree(MyEnv env) {
		this.env = env;
	}

	private void loadContext() throws Exception {
		this.doc = env.getXmlDocument();
		this.conn = env.getDBConn();
		this.request = env.getRequest();
		//根据参数打开数据库
		conn.open();
		ConnectionConfig connectionConfig = conn.getConnectionConfig();
		if(connectionConfig.getEncoding()){
			dbCharset = connectionConfig.getDbCharset();
		}
	}
	//转义XML特殊字符
	private static String escapeXml(String s){
		if(s==null){
			return "";
		}
		return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");
	}
	//返回结点ID在列表中的位置(从1开始),找不到返回-1
	private int findLevel(ArrayList id,int fatherId){
		for(int i=0;i<id.size();i++){
			if(Integer.parseInt(id.get(i).toString(),10)==fatherId){
				return i+1;
			}
		}
		return -1;
	}

	/**
	 * 把SQL表的列转为树状结构，组成XML格式
	 */
	public String getTreeXml() throws  Exception {
		loadContext();
		Element rootNode = doc.getRootElement();//返回要处理的节点
		String sql = Tools.getSubNodeValue(rootNode, 0);//从根节点中获取SQL语句
		StringBuffer ret = new StringBuffer();//存放结果

		String text="";
		String commstring1="";
		String code="";
		// The code column is optional: the first failing read of column 3 disables it for all
		// later rows.
		boolean useCode=true;//是否含code列
		int id=0;
		int tempid=0;
		int icount=0;
		int curlevel=0;//当前结点的层数
		ArrayList idlist = new ArrayList();//所有结点的序列ID(长度)
		ResultSet srsc = null;
		try {
			srsc = conn.executeQuery(sql);
			//取结点级别列表
			while (srsc.next()) {
				tempid=curlevel;
				commstring1 = SQLTool.getStr(srsc, 1,dbCharset).trim();
				text = SQLTool.getStr(srsc, 2,dbCharset).trim();
				if(useCode){
					try {
						code = SQLTool.getStr(srsc, 3,dbCharset).trim();
					}catch(Exception e){
						useCode=false;
					}
				}

				// The level comes from the length of column 1: codes "01", "0101" and "010101"
				// (lengths 2, 4, 6) give levels 1, 2 and 3. A length is recorded only when it
				// exceeds the last one, so a row of length 3 after 2 and 4 matches no level.
				id=commstring1.length();
				Integer iid=new Integer(id);
				if(idlist.size()==0){
					curlevel=1;
					idlist.add(iid.toString());
				}else{
					int iidlastItem = Integer.parseInt(idlist.get(idlist.size()-1).toString(),10);
					if(iidlastItem<id){//如果比最后一个大
						idlist.add(iid.toString());//加入列表
					}
					curlevel = findLevel(idlist,id);//返回结点ID在列表中的位置
					if(curlevel==-1){//如果找不到
						// A row with no matching level is skipped and the previous level is kept.
						curlevel=tempid;
						continue;
					}
					// The previous tag is still open. At the same or a shallower level, it is
					// self-closed and tempid-curlevel ancestors are closed; deeper, ">" makes the
					// new node its child. Levels 1,2,2,1 give a> b/> c/></TreeNode> d.
					if(tempid>=curlevel){//如果上一个比当前的大
						ret.append("/>");
						for(int i=0;i<tempid-curlevel;i++){
							ret.append("</TreeNode>");
						}
					}else{
						ret.append(">");
					}
				}
				//把本行(结点)插入
				ret.append("<TreeNode text=\"" + escapeXml(text) + "\" ");
				if(useCode)
					ret.append("code=\"" + escapeXml(code) + "\" ");

			}
			// Runs only when at least one node was written; it closes the last node and its open
			// ancestors.
			if (ret.length() > 0) {
				ret.append("/>");
				for(int i=1;i<curlevel;i++){
					ret.append("</TreeNode>");
				}
			}
			srsc.close();
		} catch (Exception e) {
			return e.getMessage();
		} finally {
			try {
				// srsc is null if the query threw; a second close is ignored.
				srsc.close();
			} catch (Exception ignore) {
			}
			conn.close();
		}
		return ret.toString();
	}

	/**
	 * 从数据库中把树型字典数据取出来
	 */
	public String sqltotreedata() throws Exception {
		loadContext();
		// The SQL passes through GBTool.fcTrans before it runs.
		String sql = GBTool.fcTrans(Tools.getSubNodeValue(doc.getRootElement(), 0));
		StringBuffer result = new StringBuffer();
		ResultSet srsc = null;
		try {
			srsc = conn.executeQuery(sql);
			int columnCount = srsc.getMetaData().getColumnCount();
			String v = "";
			while (srsc.next()) {
				result.append("<tr>");
				// Code and father code are trimmed, while name and id are kept as read.
				v = SQLTool.getStr(srsc, 1,dbCharset);
				if (v == null)
					v = "";
				result.append("<code>" + escapeXml(v.trim()) + "</code>");

				v = SQLTool.getStr(srsc, 2,dbCharset);
				if (v == null)
					v = "";
				result.append("<fathercode>" + escapeXml(v.trim()) + "</fathercode>");

				v = SQLTool.getStr(srsc, 3,dbCharset);
				if (v == null)
					v = "";
				result.append("<name>" + escapeXml(v) + "</name>");


				// 取ID字段
				if(columnCount>3){
					v = SQLTool.getStr(srsc, 4,dbCharset);
					if (v == null)
						v = "";
					result.append("<id>" + escapeXml(v) + "</id>");
				}


				result.append("</tr>");
			}
			srsc.close();
		} catch (Exception e) {
			return e.getMessage();
		} finally {
			try {
				srsc.close();
			} catch (Exception ignore) {
			}
			conn.close();
		}

		return "<root>" + result.toString() + "</root>";
	}
}
