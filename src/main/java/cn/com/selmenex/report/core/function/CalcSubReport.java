/*
 * Evaluates subreport(name, names, values[, mode]). The name is looked up in the environment's
 * subreport list to get an address and a source type. loadDefine reads a ReportDefine from that
 * source, and runSubReport computes it in a fresh Env and CellExt1, returning that cell set as the
 * function's value. The subreport shares the main report's connection and request and receives
 * parameters pairwise from the two lists; mode 0 or no mode embeds, and any other integer imports.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.CalcReport;
import cn.com.selmenex.report.core.CellExt1;
import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.report.core.SubReportList;
import cn.com.selmenex.report.ext.ToDatabase;
import cn.com.selmenex.report.run.Env;
import cn.com.selmenex.report.run.ReportDefine;
import cn.com.selmenex.util.PathTool;
import cn.com.selmenex.util.ReportError;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * <p>Title: 子报表运算函数</p>
 * <p>Description: 用于子报表运算</p>
 */

public class CalcSubReport extends FunctionUnit{
	public CalcSubReport(){
		
	}
	
	
    /**
     * Names and values pair by index; a null name skips its value, and lists of different sizes
     * fail before any parameter is set.
     */
    private Object runSubReport(ReportDefine def,List paramnames,List params,int SubRptType){
    	
    	Env env = new Env(def);
    	Env mainEnv = cs.getEnv();
    	
    	//把主报表连接，当前request，保存到子报表的env
    	env.setConnection(mainEnv.getConnection());
    	env.setRequest(mainEnv.getRequest());
    	
    	if (paramnames != null && params != null) {
    		if(paramnames.size()!=params.size())
    			throw new ReportError("子报表参数名列表和参数表达式列表个数不一致");
         for(int i=0;i<paramnames.size();i++){
         	String pname =(String)paramnames.get(i);
         	Object pvalue = params.get(i);
         	
         	if(pname!=null)
         		env.putParam(pname,pvalue);
         }
    	}

    	//使用子报表的单元格集进行运算
    	CellExt1 cs = new CellExt1(env);
    	//设置导入还是嵌套
    	if(SubRptType == 0)
    		cs.setSubRptType(CellExt1.SRT_EMBED);
    	else
    		cs.setSubRptType(CellExt1.SRT_IMPORT);
    	
    	// The definition's cells are loaded into the new set first, then calcRpt computes the
    	// report into it.
    	cs.read(def.getCellSet());
    	
    	CalcReport.calcRpt(def,true,cs); //传递执行模式
    	
    	return cs;
    }
    
    private ReportDefine loadDefine(String subaddr,String subtype){
    	ReportDefine returndef = null;
    	
    	// subtype selects the source: an absolute file path, a report name loaded from the
    	// database through the request, a path under the web root, or a URL. Any other subtype
    	// returns null.
    	if("绝对路径".equalsIgnoreCase(subtype)){
    		FileInputStream fis = null;
    		try {
				fis = new FileInputStream(subaddr);
	      } catch (FileNotFoundException e1) {
	        	throw new ReportError("没有找到子报表指定目录下的文件");
	      }
	      try {
					returndef = new ReportDefine(fis); //读取子报表
	      } catch (Exception e) {
					throw new ReportError("从子报表指定目录下的文件创建报表定义时出错："+e.getMessage());
	      } finally {
					try {
						// The file is closed whether or not parsing succeeds, and errors on close
						// are ignored.
						fis.close();
					} catch (IOException e2) {
					}
	      }
    		
    	}else if("库中报表名".equalsIgnoreCase(subtype)){
    		String result = ToDatabase.Load(cs.getEnv().getRequest(),subaddr);
    		if(result == null || result.length() == 0)
    			throw new ReportError("从数据库中读出的子报表内容为空!");
    		try {
    			returndef = new ReportDefine(result,1);
    	  } catch (Exception e) {
    			throw new ReportError("从子报表指定目录下的文件创建报表定义时出错："+e.getMessage());
    	  } 
    	}else if("相对路径".equalsIgnoreCase(subtype)){
        
    		String serverpath = PathTool.getRootPath(cs.getEnv().getRequest());
  	
    		String path ="";
  		
    		// A leading slash is added so that the address joins the root path; e.g. "sub/r1"
    		// becomes the root path followed by "/sub/r1".
    		if (!subaddr.startsWith("/"))
    			subaddr="/"+subaddr;
    		path =serverpath+subaddr;
    		
	      try {
					returndef = new ReportDefine(path);
	      } catch (Exception e) {
					throw new ReportError("从子报表指定目录下的文件创建报表定义时出错："+e.getMessage());
	      }
    		
    	}else if("url".equalsIgnoreCase(subtype)){
	    	URL url = null;
	    	try {
	      	url = new URL(subaddr);
	    	} catch (MalformedURLException e) {
	      	throw new ReportError("子报表的url格式不正确");
	    	}
	    	InputStream is = null;
	    	try {
	      	is = url.openStream();
	      	returndef = new ReportDefine(is); //读取子报表
	    	} catch (IOException e1) {
	      	// An IOException from opening or reading becomes an access error, and any other
	      	// failure becomes a definition error.
	      	throw new ReportError("子报表的url访问被拒绝或出错");
	    	} catch (Exception e) {
	      	throw new ReportError("从子报表的url读入并创建报表定义的时候出错："+e.getMessage());
	    	} finally {
	      	if (is != null) {
	      		try {
	      			is.close();
	      		} catch (IOException e2) {
	      		}
	      	}
	    	}
    	}
    	return returndef;
    }
	
	/*
	 * 子报表运算函数，参数形如：
	 * subreport(子报表名, 参数名列表, 参数表达式列表[, 导入或嵌套])
	 * 第四个参数为0表示嵌套，其他值表示导入，缺省为嵌套
	 */
	public Object calculate() {
		// The report has to declare its subreports, and the call has to have three or four
		// arguments.
		SubReportList subRptList = cs.getEnv().getSubRptList();
		if (subRptList == null)
			throw new ReportError("当前报表没有引入子报表，不能进行子报表运算");
		if(paramList.size()<3 || paramList.size()>4)
			throw new ReportError("子报表运算函数的参数格式应为subreport(rpt, List1, List2) 或者 subreport(rpt, List1, List2,importOrEmbed)");
    
		// 第一个参数为引入的子报表名
		ExpParse rptExp = (ExpParse) paramList.get(0);
		if (rptExp == null)
			throw new ReportError("子报表运算函数出现无效参数");
		Object logicName = ConvertTool.getValue(rptExp.calculate());
		
		//如果没有第四个参数，认为用嵌套的方式
		int SubRptType = 0;
		if(paramList.size() == 4){
			//第四个参数：0对应嵌套，其他对应导入
			ExpParse subTypeExp = (ExpParse) paramList.get(3);
			if (subTypeExp == null)
				throw new ReportError("子报表运算函数出现无效参数");
			Object typeValue = ConvertTool.getValue(subTypeExp.calculate());
			
			try{
				// A fourth argument that is not an Integer falls back to embedding (0).
				SubRptType = ((Integer)typeValue).intValue();
			}catch(Exception e){
				SubRptType = 0;
			}
		}
    
		  
		if(logicName instanceof String){
			//按子报表名找到地址和类型，读取子报表定义
			ReportDefine CSdef = loadDefine(subRptList.getAddress((String)logicName),subRptList.getType((String) logicName));
			//父子报表关联参数名集合
			ExpParse mainparamnames = (ExpParse) paramList.get(1);
			//父子报表关联参数表达式集合
			ExpParse mainparam = (ExpParse) paramList.get(2);
			
			//运算表达式，获得参数名集和参数值集
			if(mainparamnames== null || mainparam==null){
				// When either list expression is missing, or either result is not a List, the
				// subreport runs with no parameters.
				return runSubReport(CSdef,null,null,SubRptType);
			}else{
				Object mainparamnamelist = ConvertTool.getValue(mainparamnames.calculate());
				Object mainparamlist = ConvertTool.getValue(mainparam.calculate());
				
				//不是列表时按没有传入参数处理
				if(mainparamnamelist instanceof List && mainparamlist instanceof List){
					return runSubReport(CSdef,(List)mainparamnamelist,(List)mainparamlist,SubRptType);
				}else{
					return runSubReport(CSdef,null,null,SubRptType);
				}
				
			}
		}else{
			throw new ReportError("子报表运算函数第一个参数应为引入的子报表名");
		}
		
	}

  protected boolean canOptimized() {
    return false;
  }
}
