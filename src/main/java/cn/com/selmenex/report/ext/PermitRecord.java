package cn.com.selmenex.report.ext;

import cn.com.selmenex.ajax.SubmitEventParam;

/**
 * 权限控制
 * 
 *
 */
public final class PermitRecord {
		
	public SubmitEventParam sep = new SubmitEventParam();
	
	
	public PermitRecord(){
		
	}
	
	/**
	 * 记录是否允许显示。
	 * 
	 * @param sTableName 表名称
	 * @param sFCId 记录ID
	 * @return true=允许，false=不允许
	 */
	public  boolean isRecordCanShow(String sTableName,String sFCId){
		return true;
	}
}
