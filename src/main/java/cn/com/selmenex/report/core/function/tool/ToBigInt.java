/*
 * Implements the expression function tobigint, which converts a string or number argument to a
 * BigInteger and passes null through unchanged.
 */
package cn.com.selmenex.report.core.function.tool;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

import java.math.BigInteger;

/**
 * 转换为大整数
 * 
 * tobigint(param)
 * 
 * 返回BigInteger类型
 * 
 * @see cn.com.selmenex.report.core.FunctionUnit#calculate()
 */
public class ToBigInt extends FunctionUnit { 

    /* (non-Javadoc)
     * @see cn.com.selmenex.report.core.FunctionUnit#calculate()
     */
    public Object calculate() {
        if (paramList.size() == 0)
            throw new ReportError("tobigint函数参数为空");
        Object param = ConvertTool.getValue((((ExpParse) paramList.get(0))
                .calculate()));
        if(param == null)
            return null;

        if (param instanceof String) {
        	try {
				// Only whole-number text is accepted: "3.5" throws NumberFormatException, which is
				// reported as a ReportError.
				return 	new BigInteger((String)param);
			}catch (NumberFormatException e) {
				throw new ReportError("tobigint函数不能将非法字符串转换成大整数");
			}
        }
        else if (param instanceof Number){
        	// Numbers take a BigDecimal detour and toBigInteger drops any fraction toward zero, so
        	// a BigDecimal 3.9 gives 3 and -3.9 gives -3.
        	return ConvertTool.toBigDecimal(param).toBigInteger();
        }
        else
            throw new ReportError("tobigint函数参数1应为合法字符串或数字");
    }
}
