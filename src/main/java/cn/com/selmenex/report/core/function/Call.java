/*
 * Runs a stored procedure call whose text is the first argument, binding each later argument by
 * position and returning one output value. An argument equal to "@@result" in any case registers a
 * VARCHAR out parameter in its slot. The first such slot is read after execution and returned, or
 * null is returned when there is none.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;
import cn.com.selmenex.util.SQLTool;

import java.sql.CallableStatement;
import java.sql.Connection;

/**
 * <p> “执行过程"函数（call('过程名',...）)，此过程可以产生结果供报表使用;</p>
 * <p>例如：@call('过程名',...)。</p>
 */
public class Call extends FunctionUnit {
	  public Call() {
	  }

    public Object calculate() {
      try {
        Connection con = env.getConnection();
        if (con == null || con.isClosed()){
          // 没有有效连接
          throw new ReportError("过程调用函数执行异常，无有效数据库连接");
        }

        String enc = env.getDBCharset();
        
    	  if(paramList.size()==0){
    	  	throw new ReportError("过程调用函数参数列表为空");
    	  }

    	  Object o = ConvertTool.getValue(((ExpParse)paramList.get(0)).calculate());
        
    	  CallableStatement state = null;
        String proc = "";

        if(o instanceof String){
        	proc = ((String)o);
        	
        	// proc is the complete call text given to prepareCall, and argument i binds to
        	// placeholder i.
        	state = con.prepareCall(proc);
        	try {
            
        	int result = 0;
        	//设置参数
        	for(int i=1;i<paramList.size();i++){
        		ExpParse ep = (ExpParse)paramList.get(i);
		      if (ep == null){
			      throw new ReportError("过程调用函数出现无效参数");
		      }
            
		      Object param = ConvertTool.getValue(ep.calculate());
				  // Later "@@result" slots are registered as well, but only the first one is
				  // returned.
				  if(param!=null && param.toString().equalsIgnoreCase("@@result")){
				  	//结果按字符串类型处理,定义结果参数
					state.registerOutParameter(i,java.sql.Types.VARCHAR);
					if(result==0)
						result = i;
				  }else
					  SQLTool.setObject(state, i, param, enc);
      		}
        
        	state.execute();
        	String ret = result==0 ? null : state.getString(result);

        	state.close();
        	return ret;
        	} finally {
        		state.close();
        	}

        }else{
          throw new ReportError("过程调用函数参数1应为字符串");
        }
        
      }
      catch (Exception ex) {
        // Any failure, including the ReportErrors raised above, is rewrapped as a ReportError with
        // the cause kept.
        throw new ReportError("过程调用函数sql异常:" + ex.getMessage(), ex);
      }
    }
}
