package cn.com.selmenex.report.ext;

import cn.com.selmenex.ajax.SubmitEventParam;

/**
 * 权限控制
 * 
 *
 */
public class PermitForm {
		
	public SubmitEventParam sep = new SubmitEventParam();
	
	
	public PermitForm(){
		
	}
	
	/**
	 * 本类是否允许运行。
	 * 
	 * @param sFormName 表单名称
	 * @param sUserId 用户ID
	 * @return 是否正确，"ok"为正确，其它值是错误信息。
	 */
	public  String isRunForm(String sFormName,String sUserId){
		return "ok";
	}
}
