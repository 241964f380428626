/*
 * Implements the expression function isdate, which returns Boolean.TRUE when the string argument
 * parses with the default-locale date format and Boolean.FALSE otherwise.
 */
package cn.com.selmenex.report.core.function.tool;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

import java.text.DateFormat;
import java.text.ParseException;

/**
 * 判断字符串是否是日期格式
 * 
 * isdate(str)
 * 
 * 返回true或false
 */
public class IsDate extends FunctionUnit {
    /*
     * (non-Javadoc)
     * 
     * @see cn.com.selmenex.report.core.FunctionUnit#calculate()
     */
    public Object calculate() {
        if (paramList.size() == 0) {
            throw new ReportError("isdate函数参数为空");
        }
        Object result;
        Object param = ConvertTool.getValue(((ExpParse) paramList.get(0))
                .calculate());
        // A null argument is not a String, so it raises an error here instead of returning false.
        if (!(param instanceof String))
            throw new ReportError("isdate函数参数1应为字符串");
        // The DEFAULT style of the JVM's default locale decides which texts count as dates, so the
        // answer can differ between machines.
        DateFormat df = DateFormat.getDateInstance();
        try {
            df.parse((String) param);
            result = Boolean.TRUE;
        } catch (ParseException e) {
            result = Boolean.FALSE;
        }
        return result;
    }

}
