/*
 * Returns the day of the month of a date as an Integer, taken from the environment's date factory.
 * A string argument is first parsed with ConvertTool.parseDate.
 */
package cn.com.selmenex.report.core.function.datetime;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ConvertData;
import cn.com.selmenex.util.ReportError;

/**
 * <b>函数名</b>：day 输入一个日期，返回这个日期是这个月的第几天，正整数
 * <p>
 * <b>语法</b>：day(&lt;日期类型&gt;)<br>
 * <b>参数</b>：日期类型或可转换成日期的字符串<br>
 * <b>功能</b>：返回输入日期的天，正整数<br>
 * </p>
 * <b>示例</b>：<br>
 * day('2013-7-2')<br>
 * day(us15!C3)<br>
 * </p>
 */
public class Day extends FunctionUnit {
    public Object calculate() {
        if (paramList.size() == 0)
            throw new ReportError("day函数参数列表为空");
        Object o = ((ExpParse) paramList.get(0)).calculate();
        o = ConvertTool.getValue(o);
        // A null value returns null rather than raising an error.
        if (o == null)
            return o;
        if (o instanceof String) {
            o = ConvertTool.parseDate((String) o);
            if (!(o instanceof java.util.Date)) {
                // A string that parseDate cannot turn into a Date stops evaluation here with a
                // ReportError.
                throw new ReportError("字符串" + o + "不能转换成日期");
            }
        }
        if (o instanceof java.util.Date) {
            // The day comes from env.getDateFactory().day, so that factory's calendar rules decide
            // the answer.
            return ConvertData.getInteger(env.getDateFactory().day((java.util.Date) o));
        } else
            throw new ReportError("day函数参数类型不正确，应为日期型或字符型");
    }
}
