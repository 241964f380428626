/*
 * Returns TRUE only when the first parameter evaluates to a list with no elements.
 */
package cn.com.selmenex.report.core.function;

import cn.com.selmenex.report.core.ExpParse;
import cn.com.selmenex.report.core.FunctionUnit;
import cn.com.selmenex.util.ReportError;

import java.util.List;

// 数据集是否空
public class IsEmpty extends FunctionUnit {
    @Override
    public Object calculate() {
        if (paramList.size() == 0) {
            throw new ReportError("函数isempty参数列表为空");
        }
        ExpParse pe = (ExpParse) paramList.get(0);
        // A null entry, a null value or any non-list value, even an empty string, gives FALSE,
        // since the raw result is tested without ConvertTool.getValue.
        if (pe != null) {
            Object obj = pe.calculate();
            if ((obj instanceof List<?>) && ((List<?>) obj).size() == 0) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
