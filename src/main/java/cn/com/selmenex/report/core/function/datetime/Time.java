/*
 * Parses a time string from one argument through DateTimeTool.parseTime and returns its result. A
 * null argument passes through as null, a ParseException becomes a ReportError, and a non-string
 * argument is rejected.
 */
package cn.com.selmenex.report.core.function.datetime;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.DateTimeTool;
import cn.com.selmenex.util.ReportError;

import java.text.ParseException;

public class Time extends FunctionUnit
{
    public Object calculate()
    {
        if (paramList.size() == 0)
        {
            throw new ReportError("time函数参数列表为空");
        }
        Object result=ConvertTool.getValue(((ExpParse)paramList.get(0)).calculate());
        if (result==null)
            return result;
        // Only strings are accepted; unlike the date functions here, a value that is already a
        // Date is rejected by the throw below.
        if (result instanceof String)
        {
            try{
                result=DateTimeTool.parseTime((String)result);
            }
            catch (ParseException ex)
            {
                // The parser's message is kept so that the report error shows why the string was
                // refused.
                throw new ReportError("time函数执行异常:" + ex.getMessage());
            }
            return result;
        }
        throw new ReportError("time函数参数应该为字符串");
    }
}
