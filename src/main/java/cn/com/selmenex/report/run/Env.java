/*
 * Holds the state one report run reads. It keeps a default database connection with its charset,
 * type and two flags, plus the same settings per key in parallel maps. It also holds report
 * arguments and macros taken from a ReportDefine, computed data sets, the sub-report list, and the
 * servlet request and context. The ReportDefine constructors and setReportDefine call load, which
 * rebuilds params from the definition's arguments and takes its macros map and sub-report list.
 * Anything put into params before that is lost. Data set and eform field names are lowercased on
 * every put and get, while macro names keep their case.
 */
package cn.com.selmenex.report.run;

import cn.com.selmenex.report.core.SubReportList;
import cn.com.selmenex.report.dataset.DataSet;
import cn.com.selmenex.util.Arg;
import cn.com.selmenex.util.ArgDataType;
import cn.com.selmenex.util.Args;
import cn.com.selmenex.util.DateTimeFactory;
import cn.com.selmenex.util.PathTool;
import cn.com.selmenex.util.StringMap;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class Env {
	/**
	 * Static, so it is shared by every Env; each setRequest call overwrites it for all instances
	 * at once.
	 */
	public static String sRootPath="";  //应用的根路径
	//数据库连接信息
	private Connection connection;
	private String dbCharset;
	private String dbType;
	private boolean needTransSQLcode;
	private boolean isEncoding;
	
	/**
	 * Keyed counterparts of the default connection fields above; the keyed setConnection overloads
	 * fill them under the same key, and each keyed getter looks only in its own map.
	 */
	private StringMap connections = new StringMap(5);
	private StringMap dbCharsets = new StringMap(5);
	private StringMap dbTypes = new StringMap(5);
	private StringMap needTransFlags = new StringMap(5);
	private StringMap encodingFlags = new StringMap(5);
	private StringMap reserved = new StringMap(5);

	//宏,参数,数据集名称和调用的子报表列表等
	private StringMap macros; //计算过程中的各个宏
	private StringMap params;
	private StringMap dataSets = new StringMap(3);
	private SubReportList subRptList;

	//数据集计算模式
	private boolean autoCalcDataSet = true;	//自动计算数据集
	private boolean coverUserDataSet = false; //用用户的数据集覆盖报表设计的数据集
	
	//报表定义和应用环境
	private ReportDefine reportDefine;
	private ServletContext servletContext = null;
	private HttpServletRequest request;

	private StringMap eformFieldValues = new StringMap();
	private StringMap parameters = new StringMap(2);
	
	//私有的构建日期对象的工厂，用缺省格式
	private DateTimeFactory dateFactory = null;
	
	//备用对象
	Map extraMap = null;

	/**
	 * Starts with empty macro and param maps and no ReportDefine, so getReportDefine and
	 * getSubRptList return null until setReportDefine or setSubRptList is called.
	 */
	public Env() {
		macros = new StringMap();
		params = new StringMap();
		eformFieldValues = new StringMap();
		parameters = new StringMap(2);
	}

	public Env(ReportDefine reportDefine) {
		this.reportDefine = reportDefine;
		load(reportDefine);
	}
	
	public Env(ReportDefine reportDefine, boolean autoCalcDataSet, boolean coverUserDataSet) {
		this.autoCalcDataSet = autoCalcDataSet;
		this.coverUserDataSet = coverUserDataSet;
		this.reportDefine = reportDefine;
		load(reportDefine);
	}

	private void load(ReportDefine reportDefine) {
		Args ps = reportDefine.getArguments();
		// Names and Arg entries are paired by position, so names[i] must describe ps.get(i).
		String[] names = ps.getArgumentNames();
		params = new StringMap(names.length);
		Arg p;
		Object value;
		for (int i = 0; i < names.length; i++) {
			p = ps.get(i);
			// Each raw value is converted by ArgDataType according to the argument's type code, so
			// getParam returns the converted object.
			value = ArgDataType.getProperData(Integer.valueOf(p.type), p.value);
			params.put(names[i], value);
		}

		// macros now refers to the map the definition returned, so later putMacro calls write into
		// that map.
		macros = reportDefine.getMacros();
		this.subRptList = reportDefine.srl;
	}

	public boolean getAutoCalcDataSet() {
		return autoCalcDataSet;
	}

	public Connection getConnection() {
		return connection;
	}

	public Connection getConnection(String key) {
		return (Connection) connections.get(key);
	}

	public StringMap getConnections() {
		return connections;
	}

	public boolean getCoverUserDataSet() {
		return coverUserDataSet;
	}

	public String getDBCharset() {
		return dbCharset;
	}

	public String getDBCharset(String key) {
		return (String) dbCharsets.get(key);
	}

	public String getDBType() {
		return dbType;
	}

	public String getDBType(String key) {
		return (String) dbTypes.get(key);
	}

	public DataSet getDataSet(String name) {
		// The name is lowercased on lookup, so "Sales" and "sales" find the same entry stored by
		// putDataSet; a null name throws a NullPointerException.
		Object ds = dataSets.get(name.toLowerCase());
		if (ds == null)
			return null;
		return (DataSet) ds;
	}

	public StringMap getDataSetsMap() {
		return dataSets;
	}

	public DateTimeFactory getDateFactory() {
		// Created lazily on first use and then reused for the life of this Env.
		if (dateFactory == null)
			dateFactory = new DateTimeFactory();
		return dateFactory;
	}

	public Object getEformFieldValue(String name) {
		return eformFieldValues.get(name.toLowerCase());
	}

	public StringMap getEformFieldValueMap() {
		return eformFieldValues;
	}

	public boolean getIsEncoding() {
		return isEncoding;
	}

	public boolean getIsEncoding(String key) {
		// A key never registered, or one set only through the four-argument keyed setConnection,
		// has no flag and yields false.
		Boolean b = (Boolean) encodingFlags.get(key);
		if (b != null)
			return b.booleanValue();
		return false;
	}

	public String getMacro(String name) {
		Object value = macros.get(name);
		if (value == null)
			return null;
		return value.toString();
	}

	public StringMap getMacrosMap() {
		return this.macros;
	}

	public boolean getNeedTransSQLcode() {
		return needTransSQLcode;
	}

	public boolean getNeedTransSQLcode(String key) {
		Boolean b = (Boolean) needTransFlags.get(key);
		if (b != null)
			return b.booleanValue();
		return false;
	}

	public Object getParam(String name) {
		return params.get(name);
	}

	public String getParameter(String key) {
		return (String) parameters.get(key);
	}

	public StringMap getParamsMap() {
		return params;
	}

	public ReportDefine getReportDefine() {
		return reportDefine;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public SubReportList getSubRptList() {
		return subRptList;
	}

	public boolean isDataSetName(String name) {
		if (dataSets == null)
			return false;
		return dataSets.containsKey(name.toLowerCase());
	}

	public boolean isMacroName(String name) {
		if (macros == null)
			return false;
		return macros.containsKey(name);
	}
	
	public boolean isParamName(String name) {
		if (params == null)
			return false;
		return params.containsKey(name);
	}

	public void putDataSet(String name, DataSet ids) {
		dataSets.put(name.toLowerCase(), ids);
	}

	public void putDataSets(Map map) {
		if (map == null)
			return;
		// Keys are lowercased on copy, matching putDataSet, getDataSet and isDataSetName.
		for (Object o : map.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			dataSets.put(((String) e.getKey()).toLowerCase(), e.getValue());
		}
	}

	public void putEformFieldValue(String name, Object value) {
		if (name == null)
			eformFieldValues.put(name.toLowerCase(), null);
		else
			eformFieldValues.put(name.toLowerCase(), value);
	}

	public void putMacro(String name, String value) {
		macros.put(name, value);
	}

	public void putMacros(ReportDefine reportDefine) {
		putMacros(reportDefine.getMacros());
	}

	/**
	 * Entries are copied as given, so keys keep their case and existing names are overwritten.
	 */
	public void putMacros(Map map) {
		if (map == null)
			return;
		for (Object o : map.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			macros.put(e.getKey(), e.getValue());
		}
	}

	public void putParam(String name, Object value) {
		if (name == null)
			params.put(name.toLowerCase(), null);
		else
			params.put(name.toLowerCase(), value);
	}

	/**
	 * Keys are copied without lowercasing, unlike putParam.
	 */
	public void putParams(Map map) {
		if (map == null)
			return;
		for (Object o : map.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			params.put(e.getKey(), e.getValue());
		}
	}

	public void setAutoCalcDataSet(boolean autoCalc) {
		this.autoCalcDataSet = autoCalc;
	}

	/**
	 * Only replaces the connection; charset, type and flags keep their earlier values, and the
	 * longer overloads below set more of the default fields.
	 */
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public void setConnection(Connection connection, String charset) {
		this.connection = connection;
		this.dbCharset = charset;
	}

	public void setConnection(Connection connection, String charset,
			String dbType) {
		this.connection = connection;
		this.dbCharset = charset;
		this.dbType = dbType;
	}

	public void setConnection(Connection connection, String charset,
			String dbType, boolean needTransSQLcode, boolean isEncoding) {
		this.connection = connection;
		this.dbCharset = charset;
		this.dbType = dbType;
		this.needTransSQLcode = needTransSQLcode;
		this.isEncoding = isEncoding;
	}

	/**
	 * Stores under key but leaves the two flag maps untouched, so the keyed flag getters keep any
	 * earlier values for this key, or false.
	 */
	public void setConnection(String key, Connection connection,
			String charset, String dbType) {
		connections.put(key, connection);
		dbCharsets.put(key, charset);
		dbTypes.put(key, dbType);
	}

	public void setConnection(String key, Connection connection,
			String charset, String dbType, boolean needTransSQLcode,
			boolean isEncoding) {
		connections.put(key, connection);
		dbCharsets.put(key, charset);
		dbTypes.put(key, dbType);
		// Boolean.valueOf(String.valueOf(flag)) yields a Boolean equal to flag, e.g. true becomes
		// "true" and then TRUE.
		needTransFlags.put(key, Boolean.valueOf(String.valueOf(needTransSQLcode)));
		encodingFlags.put(key, Boolean.valueOf(String.valueOf(isEncoding)));
	}

	/**
	 * Replaces only the connection map; the keyed charset, type and flag maps stay as they were.
	 */
	public void setConnections(StringMap connections) {
		this.connections = connections;
	}

	public void setCoverUserDataSet(boolean coverUserDataSet) {
		this.coverUserDataSet = coverUserDataSet;
	}

	public void setDBCharset(String dbCharset) {
		this.dbCharset = dbCharset;
	}

	public void setDBType(String dbType) {
		this.dbType = dbType;
	}

	public void setIsEncoding(boolean isEncoding) {
		this.isEncoding = isEncoding;
	}

	public void setNeedTransSQLcode(boolean needTransSQLcode) {
		this.needTransSQLcode = needTransSQLcode;
	}

	/**
	 * A null key is ignored; these string values are kept apart from params and macros.
	 */
	public void setParameter(String key, String value) {
		if (key == null)
			return;
		parameters.put(key, value);
	}

	/**
	 * Reloading replaces params with a fresh map built from the definition, dropping values added
	 * through putParam, and points macros at the definition's map.
	 */
	public void setReportDefine(ReportDefine reportDefine) {
		this.reportDefine = reportDefine;
		load(reportDefine);
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
		// Also recomputes the shared static root path from this request, which affects every Env.
		Env.sRootPath = PathTool.getRootPath(request);
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public void setSubRptList(SubReportList subRptList) {
		this.subRptList = subRptList;
	}
}
