/*
 * Implements the expression function tobigdouble, which converts a string or number argument to a
 * BigDecimal and passes null through unchanged.
 */
package cn.com.selmenex.report.core.function.tool;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

import java.math.BigDecimal;

/**
 * 转换为大浮点数
 * 
 * tobigdouble(param)
 *
 * @see cn.com.selmenex.report.core.FunctionUnit#calculate()
 */
public class ToBigDouble extends FunctionUnit { 
    /* (non-Javadoc)
     * @see cn.com.selmenex.report.core.FunctionUnit#calculate()
     */
    public Object calculate() {
        if (paramList.size() == 0)
            throw new ReportError("tobigdouble函数参数为空");
        Object param = ConvertTool.getValue((((ExpParse) paramList.get(0))
                .calculate()));
        if(param == null)
            return null;

        if (param instanceof String) {
        	try {
			    // The BigDecimal string constructor keeps the written scale, so "12.50" becomes
			    // 12.50 with scale 2; text with spaces or grouping commas such as "1,000" fails
			    // and becomes a ReportError.
			    return new BigDecimal((String) param);
        	}catch (NumberFormatException e) {
				throw new ReportError("tobigdouble函数不能将非法字符串转换成大浮点数");
			}
			
        }
        else if (param instanceof Number) {
            // Numbers go through ConvertTool.toBigDecimal instead of the string constructor.
            return ConvertTool.toBigDecimal(param);
        }
        else
            throw new ReportError("tobigdouble函数参数1应为合法字符串或数字");
    }
}
