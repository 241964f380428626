/*
 * Reads or replaces the text of one CLOB cell, located by a table, a column, a key column and a
 * key value taken from request parameters. Each public call first runs init, which opens the
 * connection supplied by the environment and reloads the four parameters. It then builds its SQL,
 * runs it, and closes the statement and the connection in a finally block. Identifiers pass
 * through checkName before they are spliced into SQL, while the key value is bound as a parameter.
 */
package cn.com.selmenex.ajax;

import cn.com.selmenex.report.ext.DBConn;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.sql.CLOB;

/* 类名: ClobField  
 * 功能：对clob类型字段进行读取和写入 */
public class ClobField {
	
	/* 数据库连接  */
	private DBConn dbConn=null;
	/* 请求  */
	private HttpServletRequest request=null;
	/* 环境  */
	private MyEnv env=null;
	
	//clob字段所属表名
	private String tableName = "";
	//clob字段名称
	private String imgName = "";
	//关键字名称
	private String keyName = ""; 
	//关键字值
	private String keyValue = "";
	
	//数据库语句
	private Statement statement=null;
	
	/**
	 *@描述:调用方法
	 *@param: env 环境
	 */
	public ClobField(MyEnv env){
		this.env=env;
	}
	
	/**
	 *@描述: 一些基础操作
	 *@throws Exception
	 */
	private void init() throws Exception{
		// This must run before any SQL. Parameters missing from the request stay null, and
		// checkName later rejects them.
		dbConn=env.getDBConn();
		request=env.getRequest();
		dbConn.open();
		// 获得传递过来的参数
		tableName = ((ServletRequest) request).getParameter("sTablename");
		imgName = ((ServletRequest) request).getParameter("sImgname");
		keyName = ((ServletRequest) request).getParameter("sKeyname");
		keyValue = ((ServletRequest) request).getParameter("sKeyvalue");
	}
	
	/* 检查表名或字段名只由字母、数字及 _ $ # . 组成 */
	private static String checkName(String name) throws SQLException {
		// Null or empty names fail here, so a missing request parameter comes back as an
		// SQLException message.
		if (name == null || name.length() == 0) {
			throw new SQLException("名称无效: " + name);
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// Each character must be a letter, a digit or one of _ $ # ., so a dotted name such as
			// SCHEMA.TBL passes, while quotes, spaces and parentheses never reach the SQL text.
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '.')) {
				throw new SQLException("名称无效: " + name);
			}
		}
		return name;
	}
	
	/**
	 *@描述: 对clob类型的字段进行读取
	 *@return 读取的内容，出错时为错误信息
	 *@throws Exception
	 */
	public String readClob() throws Exception {
		// init runs outside the try, so a failure to open the connection is thrown rather than
		// returned as a message.
		init();
		String rtnMsg="";
		StringBuffer tempStr=null;
		ResultSet rs=null;
        try {
        	//读取clob字段
        	tempStr=new StringBuffer();
        	// With sImgname=BODY, sTablename=DOC and sKeyname=ID, this builds select BODY from DOC
        	// where ID=?.
        	tempStr.append("select ").append(checkName(imgName)).append(" from ");
    		tempStr.append(checkName(tableName)).append(" where ");
    		tempStr.append(checkName(keyName)).append("=?");
    		PreparedStatement ps = dbConn.getConnection().prepareStatement(tempStr.toString());
    		// The statement is kept in the field so the finally block can close it.
    		statement = ps;
    		ps.setString(1, keyValue);
            rs = ps.executeQuery();
            // Only the first row is read. Having no row, or a SQL NULL value, leaves rtnMsg empty.
            Clob clob=rs.next()?rs.getClob(1):null;
            if(clob!=null){
            	int count=1;
            	// JDBC CLOB positions start at 1, so this call takes the whole value.
            	String paramValue = clob.getSubString(count, (int) clob.length());  
            	rtnMsg=paramValue;
            }
            rs.close();
		} catch (Exception e) {
			// The exception message replaces the result and is returned instead of thrown.
			rtnMsg=e.getMessage(); 
		} finally {
			try {
				// rs may be null or already closed here. Any failure is ignored so that the
				// connection still gets closed.
				rs.close();
			} catch (Exception se) {
			}
			
			try {
				statement.close();
			} catch (Exception se) {
			}
			dbConn.close();
		}
		return rtnMsg;
	}

	/**
	 *@描述: 对clob类型的字段进行写数据
	 *@return 成功时为空串，出错时为错误信息
	 *@throws Exception
	 */
	public String writeClob() throws Exception {
		init();
		String rtnMsg="";
		StringBuffer tempStr=null;
		ResultSet rs=null;
        try {
        	//开启事务
        	dbConn.beginTrans();
			
        	//置空clob类型字段
        	tempStr=new StringBuffer();
			// The cell is set to EMPTY_CLOB() first so that the row holds an empty LOB, which the
			// following SELECT FOR UPDATE can fetch and write into.
			tempStr.append("update ").append(checkName(tableName)).append(" set ");
			tempStr.append(checkName(imgName)).append("=EMPTY_CLOB()");
			tempStr.append(" where ").append(checkName(keyName)).append("=?");
			PreparedStatement ps = dbConn.getConnection().prepareStatement(tempStr.toString());
			statement = ps;
			ps.setString(1, keyValue);
			ps.executeUpdate();
			ps.close();
			
			//读取并修改clob类型字段
			tempStr=new StringBuffer();
			// Names are appended without checkName here. They already passed it in the update
			// above, because those three checks run before any statement executes.
			tempStr.append("SELECT ").append(imgName);
			tempStr.append(" from ").append(tableName);
			tempStr.append(" where ").append(keyName).append("=?");
			// FOR UPDATE locks the row within the transaction begun above, until commit or
			// rollback.
			tempStr.append(" FOR UPDATE ");
			ps = dbConn.getConnection().prepareStatement(tempStr.toString());
			statement = ps;
			ps.setString(1, keyValue);
            rs = ps.executeQuery();
            while(rs.next()){
            	// The value is cast to the Oracle driver's CLOB type. A Clob from another driver
            	// would raise ClassCastException, which is caught and returned as the message.
            	oracle.sql.CLOB clob = (CLOB) rs.getClob(1);
                //通过CLOB的方法得到输出流，然后向其中写入数据 
            	BufferedWriter writer = new BufferedWriter(clob.getCharacterOutputStream()); 
            	int ch = 0;
            	// The new value is the raw request body, not a parameter. It is decoded as UTF-8
            	// and copied into the CLOB one character at a time.
            	BufferedReader reader=new BufferedReader(new InputStreamReader(((ServletRequest) request).getInputStream(),"UTF-8"));
            	while((ch = reader.read()) != -1){ 
            		writer.write(ch); 
            	}
            	reader.close();
            	// Closing the writer flushes its buffer into the LOB.
            	writer.close();
            }
            rs.close();
			// 正确则提交事务
            dbConn.commit();
		} catch (Exception e) {
			// Any failure rolls back both the EMPTY_CLOB update and any partial write, so the
			// previous value stays.
			rtnMsg=e.getMessage(); 
			try {
				dbConn.rollback();
			} catch (Exception e1) {
			}
		} finally {
			try {
				rs.close();
			} catch (Exception se) {
			}
			
			try {
				statement.close();
			} catch (Exception se) {
			}
			dbConn.close();
		}
		return rtnMsg;
	}
}
