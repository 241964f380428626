/*
 * Describes one data source taken from a shared XML element of ds entries, and opens connections
 * to it. The static oDsXml must be loaded before an instance is created. init runs from both
 * constructors: it picks either the first child element or the ds element whose name attribute
 * matches, then copies that element's attributes into the public fields. It leaves them null when
 * oDsXml or the match is missing. getConnection later reads the same element to choose between a
 * JNDI lookup, a DriverManager connection, or null for the fcpool type.
 */
package cn.com.selmenex.ajax;

import java.sql.Connection;
import java.sql.DriverManager;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.dom4j.Element;
import org.dom4j.Node;

public class ConnectionConfig {
	
	// 数据库类型
	public String dbType = null;
	// 数据库字符集
	public String dbCharset = null;
	// 是否编码SQL语句
	public boolean isSqlEncoding = false;
	// 是否转换编码
	public boolean isEncoding = false;
	// 模式模板
	public String schemaPattern = null;
	// 连接类型
	public String type = null;
	//所有数据源描述内容
	public static Element oDsXml = null;
	
	//数据源名称
	private String datasourceName = null;
	
	
	//当前连接
	private Element curNode=null;
	
	public static String wfDesignFilePath=null;
	
	/**
	 * 不带参数的构造函数，使用第一个数据源配置
	 */
	public ConnectionConfig(){
		init();
	}
	
	
	/**
	 * 带数据源名称的构造函数
	 * @param dsName 数据源名称
	 */
	public ConnectionConfig(String dsName){
		// A null or blank name falls back to the first ds element in init.
		datasourceName = dsName;
		init();
	}
	
	
	
	/**
	 * 获取数据源名称
	 * @return 数据源名称
	 */
	public String getDatasourceName(){
		return this.datasourceName;
	}
	/**
	 * 获取数据库连接类型,值为jndi或jdbc或fcpool
	 * @return 数据库连接类型
	 */
	public String getType(){
		return this.type;
	}
	/**
	 * 获取数据库类型，可能为oracle或db2或sqlserver或mysql
	 * @return 数据库类型
	 */
	public String getDbType(){
		return this.dbType;
	}
	/**
	 * 获取数据库中字符编码
	 * @return 数据库中字符编码
	 */
	public String getDbCharset(){
		return this.dbCharset;
	}
	/**
	 * 获取数据库中模式，如结构chemaPattern="dbo"
	 * @return 数据库中模式
	 */
	public String getSchemaPattern(){
		return this.schemaPattern;
	}
	/**
	 * 获取是否编码SQL语句
	 * @return 是否编码SQL语句：true or false
	 */
	public boolean getSqlEncoding(){
		return this.isSqlEncoding;
	}
	/**
	 * 获取是否转换编码
	 * @return 是否转换编码：true or false
	 */
	public boolean getEncoding(){
		return this.isEncoding;
	}
	
	/**
	 * 获取数据库连接，fcpool类型返回null
	 * @return 连接项
	 * @throws Exception 
	 */
	public Connection getConnection() throws Exception{
		
		Connection tmp = null;
		
		if(tmp==null) {
			// curNode is null when oDsXml was not loaded before construction, or when no ds
			// element matched the name.
			if(curNode == null){
				throw new Exception("数据源配置信息没有找到!");
			}
			// The type attribute must be present. Only the exact, case-sensitive values jndi, jdbc
			// and fcpool are recognised: fcpool yields null and anything else throws.
			String sType = curNode.attributeValue("type");
			if(sType.equals("jndi")){
				tmp = getJndiConnection(curNode.attributeValue("jndiPrefix"),curNode.attributeValue("jndiName"));
			}else if(sType.equals("jdbc")){
				tmp = getJdbcConnection(curNode.attributeValue("jdbcDriver"),curNode.attributeValue("jdbcUrl"),curNode.attributeValue("user"),curNode.attributeValue("password"));
			}else if(!sType.equals("fcpool")){
				throw new Exception("数据源配置不正确!");
			}
		}
		
		return tmp;
	}
	
	
	/**
	 * 获取数据源对应的select选项
	 * @return 数据源对应的select选项
	 */
	public static String getDsns(){
		// The list starts with an empty option so that a select can show no choice. One option
		// follows per child of oDsXml, using its name attribute as both value and text, so oDsXml
		// must already be loaded.
		StringBuffer sb = new StringBuffer("<option value=\"\"></option>");
		//遍历每个节点

		for(int i=0;i<oDsXml.elements().size();i++){
			
			Element oEle = (Element)oDsXml.elements().get(i);
			String dsnName = oEle.attributeValue("name");
			sb.append("<option value=\"");
			sb.append(dsnName);
			sb.append("\">");
			sb.append(dsnName);
			sb.append("</option>");
		}
		return sb.toString();
		
	}
	
	/**
	 * JNDI形式获取数据库连接方法
	 * @param jndiPrefix jndi前缀
	 * @param dsName 数据源名称
	 * @return 数据库连接项
	 * @throws Exception
	 */
	public static Connection getJndiConnection(String jndiPrefix,String dsName) throws Exception {
		
		Connection con = null;
		
		Context ctx = null;
		try{
    	
	    	
			ctx = new InitialContext( );
	    	DataSource tmpDs = null;
	    	try{
	    		// A failed direct lookup of the name is swallowed so that the prefixed context can
	    		// be tried next, for example prefix java:comp/env with name jdbc/ds.
	    		tmpDs = (DataSource)ctx.lookup(dsName);
	    	}
	    	catch (Exception e){
	    	}
	    	
	    	if(tmpDs==null){
				Context envCtx = (Context) ctx.lookup(jndiPrefix);
				
				tmpDs = (DataSource) envCtx.lookup(dsName);
	    	}
	    	
	    	con = tmpDs.getConnection();
		}
		catch (Exception ex){
			// Any failure, including a missing prefix context, is rewrapped with the prefix and
			// name joined, followed by the cause's message.
			throw new Exception("数据源" + jndiPrefix + dsName +"没找到，请检查服务器配置！\n" + ex.getMessage());
		}finally{
			// The naming context is closed even on failure, while the connection obtained before
			// that stays open for the caller.
			if(ctx!=null)ctx.close();
		}
    	return con;
	}

	/**
	 * JDBC形式获取数据库连接方法
	 * @param jdbcDriver jdbc驱动程序类名
	 * @param jdbcUrl jdbc连接URL
	 * @param jdbcUser 数据库用户名
	 * @param jdbcPwd 数据库密码
	 * @return 数据库连接项
	 * @throws Exception
	 */
	public static Connection getJdbcConnection(String jdbcDriver,String jdbcUrl,String jdbcUser,String jdbcPwd) throws Exception {
		
		// The driver class is loaded so that it can register with DriverManager before the URL is
		// resolved.
		Class.forName(jdbcDriver);
		return DriverManager.getConnection(jdbcUrl, jdbcUser, jdbcPwd);
	}

	//初始化，根据数据源名获取数据源配置节点，并取得相应的连接数据
	private void init(){
		
		if(oDsXml == null){
			return;
		}
		
		Node oNode = null;
		// A null or whitespace-only name selects the first child element.
		if(datasourceName==null || datasourceName.trim().length()==0){
			//取第一个节点
			oNode = (Node)oDsXml.elements().get(0); 
		}else{
			// XPath match on a ds child whose name attribute equals the given name. Only the first
			// match is used.
			oNode = oDsXml.selectSingleNode("ds[@name='" + datasourceName + "']");
		}
		
		curNode = (Element)oNode;
		if(curNode == null){
			return;
		}
		
		this.type = curNode.attributeValue("type");
		this.dbType = curNode.attributeValue("dbType");
		this.dbCharset = curNode.attributeValue("dbCharset");
		
		String sIsSqlEncoding = curNode.attributeValue("isSqlEncoding");
		// The flag becomes true only for the exact string 1. A missing attribute keeps the default
		// false.
		if(sIsSqlEncoding != null){
			this.isSqlEncoding = sIsSqlEncoding.equals("1");
		}
		
		
		String sIsEncoding = curNode.attributeValue("isEncoding");
		if(sIsEncoding != null){
			this.isEncoding = sIsEncoding.equals("1");
		}
		
		this.schemaPattern = curNode.attributeValue("schemaPattern");
		
	}
	
}
