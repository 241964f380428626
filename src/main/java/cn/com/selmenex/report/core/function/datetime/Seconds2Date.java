/*
 * Returns the number of whole seconds from the first date argument to the second, as an Integer.
 * Each argument may be a Date or a string turned into one by ConvertTool.parseDate. Null in either
 * yields null, and a value that is still not a Date raises a ReportError. The difference is taken
 * on epoch milliseconds, so it does not depend on time zone.
 */
package cn.com.selmenex.report.core.function.datetime;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ConvertData;
import cn.com.selmenex.util.ReportError;

import java.util.Date;

public class Seconds2Date extends FunctionUnit
{
    public Object calculate()
    {
        // Only the first two arguments are read; any further ones are ignored.
        if (paramList.size() < 2)
        {
            throw new ReportError("seconds2date函数参数数目应为2");
        }
        ExpParse exp1=(ExpParse)paramList.get(0);
        ExpParse exp2=(ExpParse)paramList.get(1);
        Object value1=ConvertTool.getValue(exp1.calculate());
        Object value2=ConvertTool.getValue(exp2.calculate());
        // Both arguments are evaluated before the null check, so each expression runs even when
        // the other is null.
        if (value1==null||value2==null) return null;
        if (value1 instanceof String)
        {
            value1=ConvertTool.parseDate((String)value1);
            if (!(value1 instanceof Date))
                throw new ReportError("字符串"+value1+"不能转换成日期");
        }
        if (value2 instanceof String)
        {
            value2=ConvertTool.parseDate((String)value2);
            if (!(value2 instanceof Date))
                throw new ReportError("字符串"+value2+"不能转换成日期");
        }
        if (!(value1 instanceof Date&&value2 instanceof Date) )
        {
            throw new ReportError("seconds2date函数参数类型不正确");
        }
        else{
            long msg1=((Date)value1).getTime();
            long msg2=((Date)value2).getTime();
            // Division truncates toward zero: 90500 ms gives 90 and -1500 ms gives -1. The result
            // is negative when the first date is later than the second.
            int seconds=(int)((msg2-msg1)/1000);
            return ConvertData.getInteger(seconds);
        }
    }
}
