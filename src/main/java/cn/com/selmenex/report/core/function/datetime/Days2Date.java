package cn.com.selmenex.report.core.function.datetime;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ConvertData;
import cn.com.selmenex.util.ReportError;

/**
 * <b>函数名</b>：days2date 输入一个基准时间，从基准时间返回目标时间的天数
 * <p>
 * <b>语法</b>：days2date(&lt;基准时间&gt;, &lt;目标时间&gt;)<br>
 * <b>参数</b>：基准时间为时间类型,目标时间为时间类型<br>
 * <b>功能</b>：返回基准时间到目标时间的天数差<br>
 * </p> <b>示例</b>：<br>
 * days2date('2013-7-14','2013-8-30')<br>
 * days2date(us15!C3,"2013-7-12 13:57:10.000")<br>
 * </p>
 */
public class Days2Date extends FunctionUnit {
    /**
     * Returns the target time minus the base time in whole days, so an earlier target gives a
     * negative count. Strings on either side are parsed as dates first. Null on either side gives
     * null.
     */
    public Object calculate() {
        if (paramList.size() < 2)
            throw new ReportError("days2date函数参数数目应为2");
        ExpParse e1 = (ExpParse) paramList.get(0);
        ExpParse e2 = (ExpParse) paramList.get(1);
        Object o1 = ConvertTool.getValue(e1.calculate());
        Object o2 = ConvertTool.getValue(e2.calculate());
        if (o1 == null || o2 == null)
            return null;
        if (o1 instanceof String) {
            o1 = ConvertTool.parseDate((String) o1);
            if (!(o1 instanceof java.util.Date)) {
                throw new ReportError("字符串" + o1 + "不能转换成日期");
            }
        }
        if (o2 instanceof String) {
            o2 = ConvertTool.parseDate((String) o2);
            if (!(o2 instanceof java.util.Date)) {
                throw new ReportError("字符串" + o2 + "不能转换成日期");
            }
        }
        if (!(o1 instanceof java.util.Date && o2 instanceof java.util.Date))
            throw new ReportError("days2date函数参数类型不正确");
        long l1 = ((java.util.Date) o1).getTime();
        long l2 = ((java.util.Date) o2).getTime();
        // Dividing by 86,400,000 truncates toward zero, so 36 hours gives 1 and minus 36 hours
        // gives -1.
        return ConvertData.getInteger((int) ((l2 - l1) / (24 * 60 * 60 * 1000)));
    }

}
