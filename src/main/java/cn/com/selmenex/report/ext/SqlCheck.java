/*
 * isRun lets every statement through. tableName throws a RuntimeException when a statement of the
 * type SqlParse reports as 101 names any table starting with AR.
 */
package cn.com.selmenex.report.ext;

import cn.com.selmenex.util.SqlParse;
import cn.com.selmenex.util.StringTools;

import java.util.ArrayList;

/**
 * SQL语句检查。
 * 
 *
 */
public class SqlCheck {

	/**
	 * 是否允许运行。
	 * 
	 * @param sSQLText
	 *            要运行的sql语句
	 * @return true=允许运行
	 */
	public static boolean isRun(String sSQLText) {
		return true;
	}

	public static void tableName(String sSQLText) {
		String sName="";
		ArrayList names=new ArrayList(0);
		SqlParse sp=new SqlParse(sSQLText);
		if(sp.parseSQLType()==101){
	       	String s = sp.getClause(1);
	       	String[] sArray=StringTools.split(s,",");
	       	for(int i=0;i<sArray.length;i++){
	       		boolean isJoin=false;
	       		ArrayList joinNames=new ArrayList(0);
	       		// Each comma-separated entry is uppercased and its JOIN chain unwrapped, taking
	       		// the first word before every JOIN and after the last one. Example: a x JOIN ar_b
	       		// y ON ... yields A and AR_B, and AR_B throws. An entry without JOIN is kept
	       		// whole, alias included.
	       		sName=sArray[i].toUpperCase().trim();
	       		int k=sName.indexOf(" JOIN ");
	       		while(k>=0){
	       			int j=sName.indexOf(" ");
	       			if(j<0)
	       				j=sName.length();
	       			joinNames.add(sName.substring(0,j).trim());
	       			sName=sName.substring(k+6).trim();
	       			k=sName.indexOf(" JOIN ");
					isJoin=true;
	       		}
	    		if(isJoin){
	    			k=sName.indexOf(" ");
	    			if(k<0)
	    				k=sName.length();
	    			joinNames.add(sName.substring(0,k).trim());
	    		}
	    		else{
	    			joinNames.add(sName);
	    		}
				names.addAll(joinNames);
	       	}
	       	for(int i=0;i<names.size();i++){
	       		sName=(String)names.get(i);
	       		if(sName!=null && sName.length()>0){
	       			if(sName.startsWith("AR")){
	       				throw new RuntimeException("查询SQL语句的表名不合法!");
	       			}
	       			
	       		}
	       	}
		}
	}

}
