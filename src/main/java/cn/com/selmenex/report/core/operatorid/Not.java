/*
 * Evaluates and prints a logical not node that uses only its right operand and flips a Boolean
 * result.
 */
package cn.com.selmenex.report.core.operatorid;

import cn.com.selmenex.report.core.ConvertTool;
import cn.com.selmenex.report.core.Unit;
import cn.com.selmenex.util.ReportError;

/**
 * not操作
 *
 */
public class Not extends Unit
{

    public Not()
    {
        // 13 is the highest priority value in this package.
        priority = 13;
    }

    public Object calculate()
    {
        if (right == null)
        {
            throw new ReportError("not操作缺少右操作数");
        }
        // The unwrapped value must be a Boolean; anything else, null included, falls through to
        // the error below.
        Object valueRight = ConvertTool.getValue(right.calculate());
        if (valueRight instanceof Boolean)
        {
            if (Boolean.TRUE.equals(valueRight))
            {
                return Boolean.FALSE;
            }
            else
            {
                return Boolean.TRUE;
            }
        }
        throw new ReportError("not操作的右操作数应为布尔值");
    }

    public String getExp()
    {
        if (right == null)
        {
            throw new ReportError("not操作缺少右操作数");
        }
        // Prints as (!x), bracketed like the binary operators.
        return "(!" + right.getExp() + ")";
    }

    protected boolean isExtended()
    {
        return false;
    }
}
