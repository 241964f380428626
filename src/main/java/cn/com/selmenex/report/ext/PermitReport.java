/*
 * Report-level permission hook whose isRunReport always returns ok, so every report name may run.
 */
package cn.com.selmenex.report.ext;

import cn.com.selmenex.ajax.SubmitEventParam;

/**
 * 权限控制
 * 
 *
 */
public class PermitReport {
		
	public SubmitEventParam sep = new SubmitEventParam();
	
	
	public PermitReport(){
		
	}
	
	/**
	 * 本报表是否允许运行。
	 * 
	 * @param sReportName 报表名称
	 * @return 是否正确，"ok"为正确，其它值是错误信息。
	 */
	public  String isRunReport(String sReportName){
		return "ok";
	}

}
