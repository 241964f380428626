package cn.com.selmenex.report.ext;

import cn.com.selmenex.ajax.SubmitEventParam;

/**
 * 自定义表单实现类。
 * 
 *
 */
public class SubmitEvent {
		
	public SubmitEventParam sep = new SubmitEventParam();
	
	
	public SubmitEvent(){
		
	}
	
	/**
	 * 事件运行前。
	 * @throws Exception 
	 */
	public  void eventBefore() throws Exception{
		
	}
	
	/**
	 * 保存数据集前。
	 * @throws Exception 
	 */
	public  void eventSaveDsBefore() throws Exception{
		
	}
	
	/**
	 * 删除一条记录前。
	 * 
	 * @param sTbName 数据集表名
	 * @param sFCId faceControl的数据记录标识
	 * @throws Exception 
	 */
	public  void eventDeleteRecordBefore(String sTbName,String sFCId) throws Exception{
		
	}
	
	/**
	 * 保存一条记录前。
	 * @throws Exception 
	 */
	public  void eventSaveRecordBefore() throws Exception{
		
	}
	
	/**
	 * 事件运行后。
	 * @throws Exception 
	 */
	public  void eventAfter() throws Exception{
		
	}
	
	/**
	 * 保存数据集后。
	 * @throws Exception 
	 */
	public  void eventSaveDsAfter() throws Exception{
		
	}
	
	/**
	 * 删除一条记录后。
	 * @param sTbName 数据集表名
	 * @param sFCId faceControl的数据记录标识
	 * @throws Exception 
	 */
	public  void eventDeleteRecordAfter(String sTbName,String sFCId) throws Exception{
		
	}
	
	/**
	 * 保存一条记录后。
	 * @throws Exception 
	 */
	public  void eventSaveRecordAfter() throws Exception{
		
	}
}
