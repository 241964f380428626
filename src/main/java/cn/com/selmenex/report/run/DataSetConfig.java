/*
 * Holds one dataset's settings: name, data source, SQL, typed SQL parameters, paging rows, class
 * name, field texts and index columns. parse reads them from comma-separated key=value text using
 * UnitSet, ArgToken and Escape. toString writes the same kind of text back. sqlArguments and
 * argumentTypes are parallel lists, with types stored as numeric strings. The add, remove and
 * clear methods change both lists at the same index to keep them aligned. The type word maps to a
 * TYPE_ code, and unknown or missing words fall back to TYPE_NORMAL.
 */
package cn.com.selmenex.report.run;

import cn.com.selmenex.util.ArgToken;
import cn.com.selmenex.util.Escape;
import cn.com.selmenex.util.UnitSet;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 数据集配置
 * <p>这里为数据集提供配置属性的设置和获取方法。</p>
*/

public class DataSetConfig{
	private String dataSourceName;
	private String name;
	private String sql;

	/**数据源连接调用的参数表*/ 
	private ArrayList sqlArguments;
	/**数据源连接调用参数类型表*/ 
	private ArrayList argumentTypes;	
	/**
	 * Index column names from the "indexCols" key, kept as strings.
	 */
	private ArrayList indexCols;
	private boolean indexSorted; 
	private boolean indexIsUnique;
	/**
	 * Field texts from the "fieldText" key, split on ':'.
	 */
	private ArrayList fieldTextList;
	public static final int TYPE_BUILDIN = 8;
	/**Proc过程*/
	public static final int TYPE_PROC = 3;
	/**分页报表*/
	public static final int TYPE_PAGE = 4;
	/**复杂格式*/
	public static final int TYPE_COMPLEX = 2;
	/**正常格式*/
	public static final int TYPE_NORMAL = 1;
	/**文本格式*/
	public static final int TYPE_TEXT = 5;
	/**xml对象格式*/
	public static final int TYPE_XML = 6;	
	/**olap格式*/
	public static final int TYPE_OLAP = 9;	
	/**自定义数据源*/
	public static final int TYPE_SELF = 7;	
	
	/**
	 * Holds one of the TYPE_ codes. toString maps it back to its word.
	 */
	private int sqlType;

	private boolean cached;
	/**
	 * Paging bounds are kept as raw text and not checked as numbers.
	 */
	private String beginRow;
	private String endRow;
	private String className;	
	
	/**
	 * The lists are created up front so parse and the add methods can append without null checks.
	 */
	public DataSetConfig() {
		sqlArguments = new ArrayList(5);		
		argumentTypes = new ArrayList(5);
		fieldTextList = new ArrayList(5);		
		indexCols = new ArrayList(5);				

	}

	/**
	 * 初始化一个DataSetConfig实例，使其代表指定参数信息。
	 * <p>该参数信息的格式相当于一个DataSetConfig实例的toString()方法的返回结果。</p>
	 * @param param 对应一个DataSetConfig实例的数据集配置信息的文本形式。
	 * @see #toString
	 */

	public DataSetConfig(String param) {
		this();
		parse(param); 
	}

	/**
	 * Builds "arg:type" pairs joined by ';', for example args [a,b] with types [6,12] give
	 * "a:6;b:12". The result is escaped and quoted for the "param" key. If the types list is
	 * shorter, the pair ends in a bare colon.
	 */
	private String buildParams(){
		StringBuffer str = new StringBuffer(sqlArguments.size()*10);
		for(int i=0,isize=sqlArguments.size();i<isize;i++){
			if(i>0) str.append(';');
		    str.append(sqlArguments.get(i)).append(":");
		    if(argumentTypes.size() >= (i+1)) str.append(argumentTypes.get(i));
		}
		return Escape.addEscAndQuote(str.toString());
	}
  
	private void parse(String param){
		String s = null;
		UnitSet units = new UnitSet(param,',');

		dataSourceName = units.get("dsn");

		name = units.get("name");
		// Names may be stored quoted, so the quotes are removed here.
		name = trimAndUnquote(name);

		//fieldtext
		s = units.get("fieldText");
		ArgToken fieldToken = new ArgToken(s,':');
		while(fieldToken.hasMoreTokens()) {
			s = fieldToken.nextToken();
			fieldTextList.add(s);
		}


		// 是否缓存
		s = units.get("cached");
		// Only the exact value "1" turns caching on. Missing or any other value means off.
		cached = "1".equals(s) ? true:false;

		// type 

		s = trimAndUnquote(units.get("type"));
		// The type word is trimmed, unquoted and compared ignoring case, so "PAGE" and "page" both
		// give TYPE_PAGE.
		if(s == null || s.length() == 0) {
			sqlType = TYPE_NORMAL;
		} else if("complex".equalsIgnoreCase(s)) {
			sqlType = TYPE_COMPLEX;
		} else if("page".equalsIgnoreCase(s)) {
			sqlType =  TYPE_PAGE;
		} else if("proc".equalsIgnoreCase(s)) {
			sqlType = TYPE_PROC;
		} else if("text".equalsIgnoreCase(s)) {
			sqlType = TYPE_TEXT;
		} else if("xml".equalsIgnoreCase(s)) {
			sqlType = TYPE_XML;			
		} else if("self".equalsIgnoreCase(s)) {//自定义数据源
			sqlType = TYPE_SELF;
		} else if("buildin".equalsIgnoreCase(s)) {//内置数据源
			sqlType = TYPE_BUILDIN;
		} else if("olap".equalsIgnoreCase(s)) {
			sqlType = TYPE_OLAP;
		} else {
			sqlType = TYPE_NORMAL;
		}

		// SQL 语句
		sql = units.get("sql");
		sql = trimAndUnquote(sql);


		// SQL 参数
		ArgToken paramsToken;

		s = trimAndUnquote(units.get("param"));
		// Parameters are read only when name, sql and param are all non-empty. Otherwise both
		// argument lists stay empty.
		if(name!= null && name.length() >0 && sql!=null && sql.length() > 0 && s != null && s.length() > 0)  {

			paramsToken = new ArgToken(s,';');
			while(paramsToken.hasMoreTokens()) {
				ArgToken paramToken2 = new ArgToken(paramsToken.nextToken(),':');
				// The part before ':' is the argument value and the part after is its type. A
				// missing type defaults to "6", the same default getArgumentTypes uses.
				sqlArguments.add(paramToken2.nextToken()); 
				if(paramToken2.hasMoreTokens()) {
					argumentTypes.add(paramToken2.nextToken()); 
				}else {
					//默认类型
					argumentTypes.add(String.valueOf(6)); 
				}
			}
		}


		//分页参数
		beginRow = units.get("beginrow");
		endRow = units.get("endrow");

		className = units.get("className");

		s = trimAndUnquote(units.get("indexCols"));
		StringToArray indexColsArray = new StringToArray(s);
		indexCols.addAll(indexColsArray.toVector());

		// Boolean.valueOf gives true only for "true" ignoring case, so a missing key means false.
		indexSorted = Boolean.valueOf(units.get("indexSorted")).booleanValue();
		indexIsUnique = Boolean.valueOf(units.get("indexIsUnique")).booleanValue();	
	}  

	/**
	 * Trims the value. If it then starts with a double quote and has at least two characters,
	 * Escape.removeEscAndQuote is applied and the result trimmed again. Null stays null.
	 */
	private static String trimAndUnquote(String s) {
	    if(s != null) s = s.trim();
	    if (s != null && s.length() >= 2 && s.charAt(0) == '"') {
	      s = Escape.removeEscAndQuote(s).trim();
	    }
	    return s;
	  }  


	/**
	 * 添加一个数据源连接调用的参数项。
	 * <p>SQL语句编译后数据源连接时实际调用，参数列表中的参数有严格的顺序之分。该方法在指定参数列表中指定位置插入指定的一个参数项。</p>
	 * @param insertPos int 指定一个插入位置参数的索引值，该参数表示需要插入的位置在当前SQL语句连接调用的参数列表中的位置（从0开始）。
	 * @param argument String 指定一个将插入到当前连接调用参数列表中的参数项。
	 */
	public void addSQLArgument(int insertPos,String argument,int type){
		// insertPos must lie between 0 and the current size, or ArrayList throws. The type goes in
		// at the same index to keep both lists aligned.
		sqlArguments.add(insertPos,argument);
		argumentTypes.add(insertPos,String.valueOf(type));
	}

	/**
	 * 为SQL语句编译后数据源连接时调用添加一个参数项。
	 * <p>SQL语句编译后数据源连接时实际调用，参数列表中的参数有严格的顺序之分。该方法在参数列表的尾部添加一个参数项。</p>
	 * @param argument String 指定一个将添加到当前连接调用参数列表尾部的参数。
	 */
	public void addSQLArgument(String argument,int type){
		sqlArguments.add(argument);
		argumentTypes.add(String.valueOf(type));	    
	 }

	/**
	 * 清空SQL语句连接调用参数列表。
	 * <p>调用该方法后将清空参数列表里的所有参数项。</p>
	 */
	public void clearArguments(){
		sqlArguments.clear();
		argumentTypes.clear();
	 }

	/**
	 * Converts the stored type strings to ints. Null or blank entries become 6, for example
	 * ["12"," ",null] gives [12,6,6]. A non-numeric entry throws NumberFormatException.
	 */
	public int[] getArgumentTypes(){
	 	Object[] objs = argumentTypes.toArray();
		if(objs == null) {
			return null;
		}else{
		 	int[] result = new int[objs.length]; 
		 	for(int i=0;i<objs.length;i++){
		 		if(objs[i] != null && ((String)objs[i]).trim().length() > 0){
			 		result[i] = Integer.parseInt((String)objs[i]);		 			
		 		}else{
		 			result[i] = 6;
		 		}
		 	}
		 	return result;
		}		
	}

	/**
	 * 返回当前数据集的分页显示开始行。
	 */
	public java.lang.String getBeginRow() {
		return beginRow;
	}
	public java.lang.String getClassName() {
		return className;
	}	
	public java.lang.String getDataSourceName(){	return dataSourceName; }

	/**
	 * 返回当前数据集的分页显示结束行。
	 */
	public java.lang.String getEndRow() {
		return endRow;
	}
	public java.util.ArrayList getFieldTextList() {
		return fieldTextList;
	}
	/**
	 * Null entries come back as empty strings.
	 */
	public String[] getIndexCols() {
	 	Object[] objs = indexCols.toArray();
		if(objs == null) {
			return null;
		}else{
		 	String[] result = new String[objs.length]; 
		 	for(int i=0;i<objs.length;i++){
		 		if(objs[i]!=null){
			 		result[i] = objs[i].toString();		 			
		 		}else{
		 			result[i] = "";
		 		}
		 	}
		 	return result;
		}	    
	}
	public boolean getIndexSorted() {
		return indexSorted;
	}  
	public String getName(){ return name;}

	public String getSQL(){	return sql; }

	public int getSQLType(){ return sqlType; }

	/**
	 * Returns a new array each call. Null entries come back as empty strings.
	 */
	public String[] getSqlArguments(){
	 	Object[] objs = sqlArguments.toArray();
		if(objs == null) {
			return null;
		}else{
		 	String[] result = new String[objs.length]; 
		 	for(int i=0;i<objs.length;i++){
		 		if(objs[i]!=null){
			 		result[i] = objs[i].toString();		 			
		 		}else{
		 			result[i] = "";
		 		}
		 	}
		 	return result;
		}
	}

	/**
	 * 判断指定的对象是否为有效的非空字符串。
	 * @param s 指定需要判断的对象。
	 */
	public static boolean isValid(Object s) {

	  // Non-strings and whitespace-only strings count as invalid.
	  if(s == null) return false; 
	  if(!(s instanceof String)) return false;
	  if("".equals(((String)s).trim())) return false;
	  return true;
	}

	/**
	 * 将SQL语句连接调用参数列表中的指定位置的参数项删除。
	 * <br>调用该方法后将把指定索引位置处的参数从参数列表中删除，后面的参数将从其位置开始依次前移。
	 * @param index int 指定需删除的参数在参数列表中的的索引值，即该参数在列表中的位置。
	 */
	public void removeSQLArgument(int index){
	 	// Removes from both lists at the same index, so later arguments and their types shift down
	 	// together.
	 	sqlArguments.remove(index);
	 	argumentTypes.remove(index); 
	 }

	/**
	 * Replaces only the types and does not check the count against sqlArguments. Use the two-array
	 * setSQLArguments to set both.
	 */
	public void setArgumentTypes(int[] value){
		argumentTypes.clear();
	 	for(int i=0;i<value.length;i++){
	 		argumentTypes.add(String.valueOf(value[i]));	 		
	 	}
	 }

	/**
	 * 设置当前数据集的分页显示开始行。
	 */
	public void setBeginRow(java.lang.String newBeginRow) {
		beginRow = newBeginRow;
	}
	public void setClassName(java.lang.String newClassName) {
		className = newClassName;
	}
	public void setDataSourceName(String dataSourceName){ this.dataSourceName = dataSourceName; }
	public void setIndexCols(String[] value) {
		indexCols.clear();
	 	for(int i=0;i<value.length;i++){
	 		indexCols.add(value[i]);	 		
	 	}
	}
	public void setIndexSorted(boolean indexSorted) {
		this.indexSorted = indexSorted;
	} 	
	/**
	 * 设置当前数据集的分页显示结束行。
	 */
	public void setEndRow(java.lang.String newEndRow) {
		endRow = newEndRow;
	}
	public void setFieldTextList(List fieldTextList) {
		// Copies the list, so later changes to the caller's list do not reach this config.
		this.fieldTextList = new ArrayList(fieldTextList);
	}
	public void setName(String name){ this.name = name; }
	public void setSQL(String sql){ this.sql = sql; }
	/**
	 * Replaces the values but keeps the old types list.
	 */
	public void setSQLArguments(String[] value){
		sqlArguments.clear();
	 	for(int i=0;i<value.length;i++){
	 		sqlArguments.add(value[i]);	 		
	 	}
	}
	public void setSQLArguments(String[] value,int[] valueTypes){
		setSQLArguments(value);
		setArgumentTypes(valueTypes);
	}
	/**
	 * 设置当前数据集的格式。
	 */
	public void setSQLType(int sqlType){ this.sqlType = sqlType; }
	  
	/**
	 * 返回当前数据集配置对象的描述信息。
	 * <p>返回结果中包含有当前配置对象的所有配置信息。</p>
	 * @return String 对象的描述信息。
	 */

  	public String toString() {
		// Writes keys in a fixed order: name, quoted sql, type, param, then paging, classname,
		// dsn, cached, fieldText, indexCols and the two index flags. Invalid optional values are
		// omitted, and the output is meant to be read back by parse.
		StringBuffer sb = new StringBuffer(100);

		// set name
		if(isValid(name)) {
			sb.append("name=").append(name).append(',');
		}
		// set sql
		if(isValid(sql)) {
			sb.append("sql=").append(Escape.addEscAndQuote(sql)).append(',');
		}
		// set type
		sb.append("type=");
		// A code outside the TYPE_ constants is written as "normal".
		String typeStr = "normal";
		switch (sqlType) {
		case TYPE_NORMAL: 
			typeStr = "normal";
			break;
		case TYPE_COMPLEX: 
			typeStr = "complex";
			break;
		case TYPE_PROC: 
			typeStr = "proc";
			break;
		case TYPE_PAGE: 
			typeStr = "page";
			break;
		case TYPE_TEXT: 
			typeStr = "text";
			break;
		case TYPE_XML: 
			typeStr = "xml";
			break;
		case TYPE_BUILDIN: 
			typeStr = "buildin";
			break;
		case TYPE_OLAP: 
			typeStr = "olap";
			break;
		case TYPE_SELF: 
			typeStr = "self";
			break;
		}  
		sb.append(typeStr);
	    
		// set sql parameters
		if(sqlArguments.size() >0){
			sb.append(",param=");
			sb.append(buildParams());
		}
	    
		// The separator is always appended after type or param, so each optional key that follows
		// starts cleanly.
		sb.append(",");
	    
	    
		if(isValid(beginRow)){
			sb.append("beginrow=").append(beginRow).append(",");
		}
		if(isValid(endRow)){
			sb.append("endrow=").append(endRow).append(",");
		}
		if(isValid(className)){
			sb.append("classname=").append(className).append(",");	        
		}
		if(isValid(dataSourceName)){
			sb.append("dsn=").append(dataSourceName).append(",");	    
		}
	    
		if(cached) {
			sb.append("cached=1,");
		}else {
			sb.append("cached=0,");
		}	   
	    
		if(fieldTextList.size() >0){
			sb.append("fieldText=");
			for(int i=0,isize=fieldTextList.size();i<isize;i++){
				Object o = fieldTextList.get(i);
				sb.append(o).append(":");
			}		
			// Drops the trailing separator, so texts [A,B] give "fieldText=A:B".
			if(sb.charAt(sb.length()-1) == ':') sb.deleteCharAt(sb.length()-1);
		}
	    
		//indexs
		if(indexCols.size() >0){
			sb.append(",indexCols="); 
			// The columns are joined with StringToArray and then escaped and quoted. parse undoes
			// this with trimAndUnquote.
			sb.append(Escape.addEscAndQuote(new StringToArray(getIndexCols()).toString())); 
		}
	    
		// String.valueOf(boolean) always yields "true" or "false", so both index flags are always
		// written.
		String indexSortedText = String.valueOf(indexSorted);
		if(isValid(indexSortedText)){
			sb.append(",indexSorted=".concat(String.valueOf(String.valueOf(indexSortedText))));
		}    
	    
		String indexUniqueText = String.valueOf(indexIsUnique);
		if(isValid(indexUniqueText)){
			sb.append(",indexIsUnique=".concat(String.valueOf(String.valueOf(indexUniqueText))));
		}	    
	    
	    return sb.toString();
	}
}
