/*
 * Implements the expression function istime, which returns Boolean.TRUE when the string argument
 * parses with the default-locale time format and Boolean.FALSE otherwise.
 */
package cn.com.selmenex.report.core.function.tool;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

import java.text.DateFormat;
import java.text.ParseException;

/**
 * 判断字符串是否是时间格式
 * 
 * istime(str)
 * 
 * 返回true或false
 */
public class IsTime extends FunctionUnit { 
    /* (non-Javadoc)
     * @see cn.com.selmenex.report.core.FunctionUnit#calculate()
     */
    public Object calculate() {
        if (paramList.size() == 0)
            throw new ReportError("istime函数参数为空");
        Object result;
        Object param = ConvertTool.getValue((((ExpParse) paramList.get(0))
                .calculate()));
        // Null is simply not a time, whereas any other non-string value raises an error.
        if(param == null)
            return Boolean.FALSE;
        if(!(param instanceof String))
            throw new ReportError("istime函数参数1应为字符串");
        DateFormat df = DateFormat.getTimeInstance();
        try{
            // DateFormat.parse(String) may stop before the end of the text, so a valid time
            // followed by extra characters still counts as a time.
            df.parse((String)param);
            result = Boolean.TRUE;
        }catch(ParseException e){
            result = Boolean.FALSE;
        }
        return result;
    }
    
}
