/*
 * Answers AJAX requests about table and column structure, and keeps the FC_ENTITY and FC_ENTITYSUB
 * tables in step with the live schema. Each public request method calls init, which takes the
 * request XML, the connection and the request from MyEnv, opens the connection, and sets charset
 * only when the configuration enables encoding. Request arguments are read by position from the
 * children of the XML root. Output is HTML options, table rows for a drop-down list, or rows
 * followed by a dataset field schema. setDbStru reuses GetAllTables and getFieldInfoList inside
 * one transaction, using keepOpen so that the nested call leaves the shared connection open.
 */
package cn.com.selmenex.ajax;

import cn.com.selmenex.report.ext.DBConn;
import cn.com.selmenex.report.ext.GBTool;
import cn.com.selmenex.util.FieldInfo;
import cn.com.selmenex.util.SQLTool;
import cn.com.selmenex.util.Tools;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/* 类名: DbStru  
 * 功能：获取表或字段的数据结构 */
public class DbStru {
	/* xml文档对象  */
	private Document document = null;
	/* 数据库连接  */
	private DBConn dbConn=null;
	/* 请求  */
	private HttpServletRequest request=null;
	/* 环境  */
	private MyEnv env=null;
	/* 数据库编码   */
	private String charset = null;
	/* 嵌套调用时保持连接  */
	private boolean keepOpen = false;
	
	/**
	 *@描述:调用方法
	 *@param: env 环境
	 */
	public DbStru(MyEnv env){
		this.env=env;
	}
	
	/**
	 * @描述: 一些基础操作
	 */
	private void init() throws Exception{
		document=env.getXmlDocument();
		dbConn=env.getDBConn();
		request=env.getRequest();
		dbConn.open();
		// 获取数据库连接配置
		ConnectionConfig cc = dbConn.getConnectionConfig();
		// charset stays null unless isEncoding is set. It is later passed to SQLTool.getStr when
		// system-table columns are read.
		if (cc.getEncoding()) {
			charset = cc.getDbCharset();
		}
	}
	
	/**
	 * @描述:获取所有的表名
	 * @return XML 的开始标签 输出为数据结构
	 * @throws Exception	 * 
	 */
	public String GetAllTables() throws Exception {
		init();
		String iType = "option";
		String sTbName = "";
		String schemaPattern = dbConn.getConnectionConfig().getSchemaPattern();
		Element eRoot = (Element) document.getRootElement();
		// Child 0 of the request root chooses the output form (option, dropdownlist or dataset),
		// and child 1 is a table-name prefix.
		iType = Tools.getSubNodeValue(eRoot, 0);
		sTbName=Tools.getSubNodeValue(eRoot, 1);
		String bgtagnex = "";// 如果不是选项型即DSN格式
		// Only the drop-down form gets a fixed row height attribute.
		if (iType.equals("dropdownlist")) {
			bgtagnex = " height=\"16px\" ";
		}
		// An empty schema is turned into null because JDBC treats null as no schema filter. An
		// empty string would match only tables that have no schema.
		if (schemaPattern != null) {
			if (schemaPattern.length() == 0) {
				schemaPattern = null;
			}
		}
		ResultSet rs = null;// 结果集
		StringBuffer allTables = new StringBuffer();// 最终获得的所有表
		try {
			// Only objects of type TABLE are listed, so views are left out.
			rs = dbConn.getConnection().getMetaData().getTables(null,
					schemaPattern, null, new String[] { "TABLE" });
			if (iType.equals("dataset")) {
				allTables.append("<root>");
			}

			String tmpTbName = "";
			while (rs.next()) {
				tmpTbName = rs.getString("TABLE_NAME");
				// The prefix match ignores case: with prefix fc, FC_ENTITY and fc_log are kept and
				// SYS_X is skipped. An empty prefix keeps every table.
				if (sTbName.equals("") || tmpTbName.toUpperCase().startsWith(sTbName.toUpperCase())) {
					// An output form other than option, dataset or dropdownlist appends nothing
					// for a row, giving an empty result.
					if (iType.equals("option")) {
						allTables.append("<option value=\"");
						allTables.append(tmpTbName);
						allTables.append("\">");
						allTables.append(tmpTbName);
						allTables.append("</option>");
					} else if (iType.equals("dataset")||iType.equals("dropdownlist")) {
						allTables.append("<tr");// 声明一行的开始
						allTables.append(bgtagnex);// 下拉列表时指定行高
						allTables.append("><td>");// 保存值开始
						allTables.append(tmpTbName);
						allTables.append("</td><td>");// 显示值开始
						allTables.append(tmpTbName);
						allTables.append("</td></tr>");// 行结束
					}
				}
			}

			// The dataset form ends with a set element that declares the tbname and chnname
			// columns, and the rows above fill both with the table name.
			if (iType.equals("dataset")) {
				allTables
						.append("<set><pages>1</pages><fields><field><fieldname>tbname</fieldname><datatype>字符</datatype><displaylabel>表名</displaylabel><size>20</size><precision>0</precision><fieldkind>数据项</fieldkind><defaultvalue></defaultvalue><displayformat></displayformat><isnull>否</isnull><iskey>否</iskey><valid>否</valid><procvalid>否</procvalid><link>否</link><target>_blank</target><href></href><visible>是</visible><primarykey>否</primarykey></field>");
				allTables
						.append("<field><fieldname>chnname</fieldname><datatype>字符</datatype><displaylabel>中文表名</displaylabel><size>40</size><precision>0</precision><fieldkind>数据项</fieldkind><defaultvalue></defaultvalue><displayformat></displayformat><isnull>否</isnull><iskey>否</iskey><valid>否</valid><procvalid>否</procvalid><link>否</link><target>_blank</target><href></href><visible>是</visible><primarykey>否</primarykey></field>");
				allTables.append("</fields></set>");
				allTables.append("</root>");
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				rs.close();
			} catch (Exception se) {
			}
			// setDbStru sets keepOpen so that this nested call does not close the connection its
			// transaction still needs.
			if (!keepOpen) {
				dbConn.close();
			}
		}

		return allTables.toString();
	}

	/**
	 * @描述:获取表字段名称
	 * @return XML 的开始标签 输出为数据结构
	 * @throws Exception	 * 
	 */
	public String GetFieldName() throws Exception{
		init();
		Element eRoot = (Element)document.getRootElement();
		// Positions differ from GetAllTables. Child 0 goes through GBTool.fcTrans and is run as a
		// query when no table is given, child 1 is the output form, and child 2 is the table name.
		String iType = Tools.getSubNodeValue(eRoot, 0);
		String sTbName = Tools.getSubNodeValue(eRoot, 1);
		String sDs = Tools.getSubNodeValue(eRoot, 2);

		// An empty output form defaults to option.
		if (sTbName == null || sTbName.length() == 0) {
			sTbName = "option";
		}

		// 如果不是选项型即DSN格式
		String bgtagnex = "";
		if (sTbName.equals("dropdownlist")) {
			bgtagnex = " height=\"16px\" ";
		}

		String fieldName = GBTool.fcTrans(iType);
		ResultSet rs = null;
		String allFields = "";// 最终返回的结果

		try {
			StringBuffer sb = new StringBuffer();
			if (sTbName.equals("dataset"))
				sb.append("<root>");

			// 有设置表名时按表取字段
			if (!sDs.equals("")) {
				ArrayList aList = getFieldInfoList(sDs, dbConn.getConnectionConfig().getDbType(),dbConn);
				for (int i = 0; i < aList.size(); i++) {
					FieldInfo fi = (FieldInfo) aList.get(i);
					if (sTbName.equals("option")) {
						sb.append("<option>");
						sb.append(fi.name);
						sb.append("</option>");
					} else if (sTbName.equals("dropdownlist")) {
						sb.append("<tr");// 声明一行的开始
						sb.append(bgtagnex);// 下拉列表时指定行高
						sb.append("><td>");// 保存值开始
						sb.append(fi.name);
						sb.append("</td><td>");// 显示值开始
						sb.append(fi.name);
						sb.append("</td></tr>");// 行结束
					} else if (sTbName.equals("dataset")) {
						// The dataset row holds the name twice, then type, size and decsize,
						// matching the five fields declared after the loop.
						sb.append("<tr><td>");
						sb.append(fi.name);
						sb.append("</td><td>");
						sb.append(fi.name);
						sb.append("</td><td>");
						sb.append(fi.type);
						sb.append("</td><td>");
						sb.append(fi.size);
						sb.append("</td><td>");
						sb.append(fi.decsize);
						sb.append("</td></tr>");
					}
				}
			}
			// DataSet表或视图
			else {

				// The query result is used only for its metadata. No rows are read.
				rs = dbConn.executeQuery(fieldName);

				ResultSetMetaData rsmd = rs.getMetaData();
				int iFcount = rsmd.getColumnCount();
				for (int cou = 1; cou <= iFcount; cou++) {
					fieldName = rsmd.getColumnName(cou);// 获得字段名
					if (sTbName.equals("option")) {
						sb.append("<option>");
						sb.append(fieldName);
						sb.append("</option>");
					} else if (sTbName.equals("dropdownlist")) {
						sb.append("<tr");// 声明一行的开始
						sb.append(bgtagnex);// 下拉列表时指定行高
						sb.append("><td>");// 保存值开始
						sb.append(fieldName);
						sb.append("</td><td>");// 显示值开始
						sb.append(fieldName);
						sb.append("</td></tr>");// 行结束
					} else if (sTbName.equals("dataset")) {
						sb.append("<tr");// 声明一行的开始
						sb.append(bgtagnex);// 下拉列表时指定行高
						sb.append("><td>");// 保存值开始
						sb.append(fieldName);
						sb.append("</td><td>");// 显示值开始
						sb.append(fieldName);
						sb.append("</td>");
						// 数据集还要求把类型给搞出来
						String fc = "";
						String fcl = "";
						try {
							// If the driver cannot report the type or width, the column is shown
							// as 字符 with width 10.
							fc = Tools.getDsType(rsmd.getColumnTypeName(cou));
							fcl = String.valueOf(rsmd.getColumnDisplaySize(cou));
						} catch (Exception ex4) {
							fc = "字符";
							fcl = "10";// 如果获取失败则默认是字符型
						}
						sb.append("<td>");
						sb.append(fc);
						sb.append("</td><td>");
						sb.append(fcl);
						sb.append("</td>");
						sb.append("</tr>");// 行结束
					}
				}// for
			}// else

			if (sTbName.equals("dataset")) {
				sb
						.append("<set><pages>1</pages><fields><field><fieldname>fdname</fieldname><datatype>字符</datatype><displaylabel>字段名</displaylabel><size>20</size><precision>0</precision><fieldkind>数据项</fieldkind><defaultvalue></defaultvalue><displayformat></displayformat><isnull>否</isnull><iskey>否</iskey><valid>否</valid><procvalid>否</procvalid><link>否</link><target>_blank</target><href></href><visible>是</visible><primarykey>否</primarykey></field>");
				sb
						.append("<field><fieldname>chnname</fieldname><datatype>字符</datatype><displaylabel>字段中文名</displaylabel><size>40</size><precision>0</precision><fieldkind>数据项</fieldkind><defaultvalue></defaultvalue><displayformat></displayformat><isnull>否</isnull><iskey>否</iskey><valid>否</valid><procvalid>否</procvalid><link>否</link><target>_blank</target><href></href><visible>是</visible><primarykey>否</primarykey></field>");

				sb
						.append("<field><fieldname>fdtype</fieldname><datatype>字符</datatype><displaylabel>类型</displaylabel><size>6</size><precision>0</precision><fieldkind>数据项</fieldkind><defaultvalue></defaultvalue><displayformat></displayformat><isnull>否</isnull><iskey>否</iskey><valid>否</valid><procvalid>否</procvalid><link>否</link><target>_blank</target><href></href><visible>是</visible><primarykey>否</primarykey></field>");
				sb
						.append("<field><fieldname>fdsize</fieldname><datatype>整数</datatype><displaylabel>宽度</displaylabel><size>4</size><precision>0</precision><fieldkind>数据项</fieldkind><defaultvalue></defaultvalue><displayformat></displayformat><isnull>否</isnull><iskey>否</iskey><valid>否</valid><procvalid>否</procvalid><link>否</link><target>_blank</target><href></href><visible>是</visible><primarykey>否</primarykey></field>");
				sb
						.append("<field><fieldname>fddec</fieldname><datatype>整数</datatype><displaylabel>精度</displaylabel><size>4</size><precision>0</precision><fieldkind>数据项</fieldkind><defaultvalue></defaultvalue><displayformat></displayformat><isnull>否</isnull><iskey>否</iskey><valid>否</valid><procvalid>否</procvalid><link>否</link><target>_blank</target><href></href><visible>是</visible><primarykey>否</primarykey></field>");

				sb.append("</fields></set>");
				sb.append("</root>");
			}
			allFields = sb.toString();

		} catch (Exception ex) {
			throw ex;
		} finally {
			try {
				rs.close();
			} catch (Exception se) {
			}
			// keepOpen is not checked here, so the connection is closed after every call.
			dbConn.close();
		}
		return allFields;
	}


	/* 获取表的字段结构：db2和mysql通过查询结果的元数据获取，
	 * sqlserver和oracle通过系统表查询获取，其它类型返回空列表 */
	private ArrayList getFieldInfoList(String tableName, String dbType,DBConn dbConn) {
		ResultSet rs = null;
		ArrayList v = new ArrayList();
		// For db2 and mysql, the column list comes from the metadata of a query that returns no
		// rows, since 1=2 is always false.
		if (dbType.equals("db2")||dbType.equals("mysql")) {
			try {
				rs = dbConn.executeQuery("select * from " + tableName + " where 1=2");
				ResultSetMetaData rsmd = rs.getMetaData();
				int cnt = rsmd.getColumnCount();
				for (int cou = 1; cou <= cnt; cou++) {
					FieldInfo fi = new FieldInfo();
					// Names are upper-cased in every branch so that later comparisons with
					// FC_ENTITYSUB names line up.
					fi.name = rsmd.getColumnName(cou).toUpperCase(); // 字段名
					try {
						// If the type cannot be read, realType and type are left unset, while size
						// is still filled.
						fi.realType = rsmd.getColumnTypeName(cou); // 字段类型
						fi.type = Tools.getDsType(fi.realType);
					} catch (Exception ex) {}
					fi.size = rsmd.getColumnDisplaySize(cou); // 字段大小
					v.add(fi);
				}
				rs.close();
				return v;
			} catch (Exception ex) {
				// Failures become unchecked RuntimeExceptions, which the callers' catch blocks
				// still receive.
				throw new RuntimeException(ex.getMessage(), ex);
			}
			finally {
				try {
					rs.close();
				} catch (Exception se) {
				}
			}
		}
		String mySql = "";
		// SqlServer 系统表查询语句
		if(dbType.equals("sqlserver")||dbType.equals("oracle")){
		if (dbType.equals("sqlserver")) {
			// Single quotes in the table name are doubled so that the name stays one SQL string
			// literal, and sysobjects.xtype='U' restricts the query to user tables.
			mySql = "select syscolumns.name,systypes.name,syscolumns.length from syscolumns,sysobjects,systypes where syscolumns.id=sysobjects.id and  syscolumns.xtype=systypes.xtype  and sysobjects.xtype='U' and sysobjects.name='"
					+ tableName.replace("'", "''") + "'";
		} 
		// Oracle系统表查询语句
		else {
			// Oracle compares upper-cased names, so Doc and DOC find the same table.
			// user_tab_columns covers only the current schema's tables.
			mySql = "select distinct COLUMN_NAME,DATA_TYPE,DATA_LENGTH from user_tab_columns where upper(table_name)='"
					+ tableName.toUpperCase().replace("'", "''") + "'";
		}
		try {
			rs = dbConn.executeQuery(mySql);
			while(rs.next()){
				FieldInfo fi = new FieldInfo();
				// Text columns are read through SQLTool.getStr with the charset from init. Size
				// comes from the third column, length or DATA_LENGTH.
				fi.name = SQLTool.getStr(rs,1,charset).toUpperCase(); 
				fi.realType = SQLTool.getStr(rs,2,charset);
				fi.type = Tools.getDsType(fi.realType);
				fi.size = rs.getInt(3);
				v.add(fi);
			}
			rs.close();
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
		finally {
			try {
				rs.close();
			} catch (Exception se) {
			}
		}
		
		}
		return v;
	}

	/**
	 * 从ArrayList中去除指定字符串
	 * @param aList ArrayList要处理的ArrayList
	 * @param fieldName String要去除的字段名称
	 * @return boolean true：存在，false：不存在
	 */	
	private boolean removeFieldName(ArrayList aList ,String fieldName){
		// The comparison trims and ignores case. Only the first match is removed, so a duplicate
		// entry stays in the list.
		fieldName = fieldName.trim().toUpperCase();
		for(int i=0;i<aList.size();i++){
			String item = ((String)aList.get(i)).trim().toUpperCase();
			if(item.equals(fieldName)){
				aList.remove(i);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * @param tbName String表名
	 * @param conn DBConn数据库连接
	 * @return ArrayList表中的全部字段
	 */		
	public ArrayList getFieldInfos(String tbName,DBConn conn){
		// An entry point for other callers. It uses the given connection's dbType rather than the
		// one from init, and does not call init.
		return getFieldInfoList(tbName,conn.getConnectionConfig().getDbType(),conn);
	}
	
	/**
	 * @描述:更新表结构
	 * @return 成功时为空串，出错时为错误信息
	 * @throws Exception	 * 
	 */	
	public String setDbStru() throws Exception{
		init();
		Element eRoot =(Element)document.getRootElement();
		// Child 3 names the database type used for column lookup. Empty means oledb, for which
		// getFieldInfoList returns an empty list.
		String sDbType = Tools.getSubNodeValue(eRoot,3);
		if (sDbType == null || sDbType.length() == 0) {
			sDbType = "oledb";
		}

		String sTableXml = "";
		// An optional child 4 holds the table list as XML, where each child element's text is one
		// table name.
		if (eRoot.elements().size() > 4) {
			sTableXml =((Element) (eRoot.elements().get(4))).asXML();
		}
		String msg = "";
		String tmpTable = "";
		String fdname = "";
		String fdtype = "";
		int fdsize = 0;
		ArrayList aListField=new ArrayList();
		ResultSet rs = null;
		try {
			// 开始事务处理
			dbConn.beginTrans();
			String tableXml = sTableXml;
			// Without a list, every table from GetAllTables is used. Its output is wrapped in a
			// root element so that its elements become the children iterated below, and it reads
			// children 0 and 1 of this same request for its form and prefix.
			if (tableXml.equals("")) {
				keepOpen = true;
				try {
					tableXml = "<root>" + GetAllTables() + "</root>";
				} finally {
					keepOpen = false;
				}
			}

			// 如果返回的不是XML则解析失败
			Document doc = null;
			try {
				doc = DocumentHelper.parseText(tableXml);
			} catch (Exception e) {
				throw e;
			}

			// mn.getRecNumNo supplies the sortNo for each inserted row, with ENT for tables and
			// ENS for fields.
			MaxNo mn = new MaxNo(env);

			Element root = doc.getRootElement();
			// 这是当前节点的所有的子节点
			Iterator topics = root.elementIterator();
			while (topics.hasNext()) {
				Element oneElement = (Element) topics.next();
				tmpTable = oneElement.getText();// 真正的表名

				// Columns are fetched before the name is upper-cased and escaped, so the lookup
				// uses the name exactly as given.
				ArrayList aList = getFieldInfoList(tmpTable, sDbType,dbConn);

				tmpTable = tmpTable.toUpperCase().trim().replace("'", "''");// 返回大写
				// 先查一下FC_ENTITY表中是否存在该表
				rs = dbConn.executeQuery("select tbname from FC_ENTITY where tbname='" + tmpTable + "'");
				boolean bExist = rs.next();
				rs.close();
				
				// 如果没有的话就把该表加进去
				if (!bExist) {
					// A new table is registered with its name as both tbname and tbchnname.
					String ssql = "insert into FC_ENTITY(tbname,tbchnname,sortNo) values ('"
							+ tmpTable
							+ "','"
							+ tmpTable
							+ "',"
							+  mn.getRecNumNo("ENT",dbConn)
							+ ")";
					dbConn.executeUpdate(ssql);				}
				// 下面是字段的比对

				rs = dbConn.executeQuery("select fdname from FC_ENTITYSUB where tbname='" + tmpTable + "'");
				// 把已有的字段数据放到一个数组中
				aListField=new ArrayList();
				while (rs.next()) {
					// These are the field names already registered for this table. The loop below
					// strikes out every one that still exists.
					aListField.add(rs.getString(1));
				}
				rs.close();
				// 统一按大写比对
				for (int n = 0; n < aList.size(); n++) {
					FieldInfo fi = (FieldInfo)aList.get(n);
					fdname = fi.name;
					fdtype = fi.type;
					fdsize = fi.size;

					// 比对一下如果没有的话插入一条,同时把库中存在的字段在数组中删掉,除掉后剩的就是要删的项了
					if (!removeFieldName(aListField,fdname)) {
						String ssql = "insert into FC_ENTITYSUB(tbname,fdname,chnname,fdtype,fdsize,sortNo) values ('"
								+ tmpTable
								+ "','"
								+ fdname
								+ "','"
								+ fdname
								+ "','"
								+ fdtype
								+ "',"
								+ fdsize
								+ ","
								+  mn.getRecNumNo("ENS",dbConn)
								+ ")";
						dbConn.executeUpdate(ssql);
					}					
				}
				
				//删除在数组中多出的字段
				for (int m = 0; aList.size() > 0 && m < aListField.size(); m++) {
					dbConn.executeUpdate("delete from FC_ENTITYSUB where tbname='" + tmpTable + "' and fdname='"	+ (String)aListField.get(m) + "'");
				}

			}// 一个表

			// 递交没有异常的数据
			dbConn.commit();
		} catch (Exception ex) {
			// 把异常写到回应信息中
			msg = ex.getMessage();
			// 如果这里有错误则回滚
			try {
				// Rollback undoes every insert and delete made for all tables in this call. The
				// message is returned, so these errors are not thrown to the caller.
				dbConn.rollback();
			} catch (Exception exx) {
			}
		} finally {
			// The connection is closed here on success as well, since keepOpen is already false
			// again by this point.
			dbConn.close();
		}
		return msg;
		
	}
	
	
}
