/*
 * Parses the first argument, a string, into a date, using the second argument as the format: a
 * pattern string for a new SimpleDateFormat, or a DateFormat value used as is. Both arguments are
 * evaluated and unwrapped first, and null in either yields null. A wrong type or a failed parse
 * raises a ReportError.
 */
package cn.com.selmenex.report.core.function.datetime;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class FormatDateTime extends FunctionUnit
{
    public Object calculate()
    {
        // Only the first two arguments are read; any further ones are ignored.
        if (paramList.size() < 2)
        {
            throw new ReportError("formatdatetime函数参数数目应为2");
        }
        Object value1=ConvertTool.getValue(((ExpParse)paramList.get(0)).calculate());
        Object value2=ConvertTool.getValue(((ExpParse)paramList.get(1)).calculate());
        if (value1==null||value2==null) return null;
        if (value1 instanceof String)
        {
            Object result=null;  
            DateFormat format=null;
            if (value2 instanceof String)
                format=new SimpleDateFormat((String)value2);
            else if (value2 instanceof DateFormat)
                format=(DateFormat)value2;
            else
                throw new ReportError("formatdatetime函数参数2应为字符串");
            try{
                // DateFormat.parse starts at the beginning of the string and accepts trailing text
                // after a successful match, so "2024-01-05xyz" with pattern yyyy-MM-dd still
                // parses.
                result=format.parse((String)value1);
            }
            catch (ParseException ex)
            {
                // The ParseException is rethrown as a ReportError so that callers deal with one
                // error type.
                throw new ReportError("formatdatetime函数执行异常:" + ex.getMessage());
            }
            return result;
        }
        throw new ReportError("datetime2函数参数1应该为字符串");
    }
}
