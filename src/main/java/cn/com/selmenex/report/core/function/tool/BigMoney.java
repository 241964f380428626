/*
 * Implements the expression function bigmoney, which evaluates its first argument and hands it as
 * a double to StringUtils.toRMB, returning that string.
 */
package cn.com.selmenex.report.core.function.tool;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;
import cn.com.selmenex.util.StringUtils;

/**
 * 将数字转换成人民币的大写
 * 
 * 返回：
 * 		String
 * @see cn.com.selmenex.report.core.FunctionUnit#calculate()
 */
public class BigMoney extends FunctionUnit { 
    /*(non-Javadoc)
     * @see cn.com.selmenex.report.core.FunctionUnit#calculate()
     */
    public Object calculate() {
        if (paramList.size() == 0)
            throw new ReportError("bigmoney函数参数列表为空");
        Object param = ConvertTool.getValue((((ExpParse) paramList.get(0))
                .calculate()));
        // A null argument gives null rather than an error.
        if(param == null)
            return null;

        if (!(param instanceof Number))
            throw new ReportError("bigmoney函数参数1应为数字");
        // Every Number subtype is widened to double first, so an Integer 100 reaches toRMB as
        // 100.0.
        double money = ((Number)param).doubleValue();
        return StringUtils.toRMB(money);
    }
}
